/*
 * Sits in front of a provider binder and routes each call to the original provider or to the
 * redirected one. invoke decides per call: downloads follow network isolation, media follows the
 * crypt-or-separate config, other authorities never redirect. When redirecting it rewrites the
 * first Uri argument using ContentProviderHook's prefix tables and may add a safe_file filter to
 * media queries; without a redirect provider it answers through dummyResult, which blocks the
 * operation and posts a toast. After openFile-style calls it checks the returned descriptor
 * against SecureProviderManager policy and registers it with CryptoFilesManager.
 */
package com.garsadex.sec.providerhook;

import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.config.SafeConfig;
import com.garsadex.config.SafeConfigManager;
import com.garsadex.sec.network.SecureDownloadManager;
import com.garsadex.ssl.safeapp.CryptoFilesManager;
import com.garsadex.ssl.vpn.common.LocaleResources;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class RedirectingProviderHandler implements InvocationHandler {

    private final String authority;
    private final Object mDelegate;
    private final Object mRedirectProvider;
    /**
     * Snapshot of crypt-or-separate at construction; it drives media redirection and gates the
     * post-open descriptor handling in every mode.
     */
    private final boolean redirectEnabled;

    /**
     * Bundle key under which the SQL selection is stored when query receives a Bundle, on API 26
     * and later.
     */
    final String selectionKey = "android:query-arg-sql-selection";
    final String selectionArgsKey = "android:query-arg-sql-selection-args";
    final String sortOrderKey = "android:query-arg-sql-sort-order";

    /**
     * 1 for media, 2 for downloads, 0 for anything else, fixed from the authority for this
     * handler's lifetime.
     */
    private final int redirectMode;

    public RedirectingProviderHandler(String authority, Object delegate, Object redirectProvider) {
        this.authority = authority;
        this.mDelegate = delegate;
        this.mRedirectProvider = redirectProvider;
        SafeConfig config = SafeConfigManager.getInstance().getConfig();
        this.redirectEnabled = config.fileCryptEnabled || config.separateEnabled;
        if ("media".equals(this.authority)) {
            redirectMode = 1;
        } else if ("downloads".equals(this.authority)) {
            redirectMode = 2;
        } else {
            redirectMode = 0;
        }
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        Object delegate = mDelegate;

        boolean shouldRedirect;
        // Downloads re-read network isolation on every call, so toggling it takes effect without
        // rebuilding the proxy.
        if (redirectMode == 2) {
            shouldRedirect = SecureDownloadManager.getInstance().isNetworkIsolationEnabled();
        } else {
            if (redirectMode == 1) {
                shouldRedirect = redirectEnabled;
            } else {
                shouldRedirect = false;
            }
        }

        Log.info("ContentProviderHook", "shouldRedirect: " + shouldRedirect);

        if (shouldRedirect) {
            // No redirect provider: delegate is cleared so the call is answered by dummyResult
            // below instead of reaching the original provider.
            if (mRedirectProvider == null) {
                Log.warn("ContentProviderHook", "mRedirectProvider is null, maybe not install SafeComponent yet. mAuthority:" + authority);
                delegate = null;
            } else if (rewriteUri(args)) {
                // Both branches route to mRedirectProvider; they differ only in whether
                // hideSafeFiles edits the selection in args first.
                if (redirectMode == 1 &&  !CryptoFilesManager.getInstance().isEnableDomainFile()) {
                    hideSafeFiles(args);
                    delegate = mRedirectProvider;
                } else {
                    delegate = mRedirectProvider;
                }
            }
        }

        // Reached only when mRedirectProvider is null, since nothing above clears delegate in any
        // other case.
        if (shouldRedirect && delegate == null) {
            Log.warn("ContentProviderHook", "shouldRedirect=true but delegate=null, maybe not install SafeComponent yet!mDelegate:" + mDelegate);
            return dummyResult(method, args);
        }

        // For a rewritten URI this goes to mRedirectProvider with the edited args, so the original
        // provider does not see the call.
        Object result = HookInstaller.invokeUnwrapped(delegate, method, args);
        // A null result, such as a query returning no cursor, is passed back as is and skips
        // descriptor handling.
        if (result == null) {
            Log.error("ContentProviderHook", "result is null " + method.getName());
            return null;
        }

        // Descriptor checks run only when crypt or separate is on, in every mode, including
        // downloads redirected by network isolation.
        if (!redirectEnabled) {
            return result;
        }

        if (methodName.equals("openFile")) {
            handleOpenFile(args, result);
        } else if (methodName.equals("openAssetFile")) {
            handleOpenAssetFile(args, result);
        } else if (methodName.equals("openTypedAssetFile")) {
            handleOpenTypedAssetFile(args, result);
        }

        return result;
    }

    private boolean rewriteUri(Object[] args) {
        if (args == null || args.length == 0) {
            return false;
        }

        int i = 0;
        for (; i < args.length; i++) {
            if (args[i] instanceof Uri) {
                break;
            }
        }

        if (i == args.length) {
            return false;
        }

        Uri uri = (Uri)args[i];

        String uriString = uri.toString();

        String replacement = null;

        Log.info("ContentProviderHook", "uri: " + uriString);

        for (int m = 0; m < ContentProviderHook.sourceUris.length; m++) {
            if (uriString.startsWith(ContentProviderHook.sourceUris[m])) {
                int endIndex = ContentProviderHook.sourceUris[m].length();

                if (uriString.length() <= endIndex || uriString.charAt(endIndex) == '/'
                        || uriString.charAt(endIndex) == '?') {
                    // The break makes the first matching table entry win.
                    replacement = ContentProviderHook.targetUris[m] + uriString.substring(endIndex);

                    break;
                }
            }
        }

        Log.info("ContentProviderHook", "replacement: " + replacement);

        if (replacement == null) {
            return false;
        }

        uri = Uri.parse(replacement);

        args[i] = uri;

        return true;
    }

    /**
     * Finds the opened URI by type at index 1, else 2, on API 18 and later, or at index 0 before;
     * because rewriteUri edits args in place, this is the rewritten URI when the call was
     * redirected.
     */
    private void handleOpenFile(Object[] args, Object result) {

        ParcelFileDescriptor pfd = (ParcelFileDescriptor)result;

        FileDescriptor fileDescriptor = pfd.getFileDescriptor();

        Uri uri = null;

        if (Build.VERSION.SDK_INT >= 18) {
            if (args[1] instanceof Uri) {
                uri = (Uri)args[1];
            } else if (args[2] instanceof Uri) {
                uri = (Uri)args[2];
            }
        } else {
            uri = (Uri)args[0];
        }

        if (uri == null) {
            Log.error("ContentProviderHook", "handleOpenFileEvent uri is null", "maybe the system interface or args has changed");
            return;
        }

        Log.info("ContentProviderHook", "handleOpenFileEvent uri " + uri);

        handleRemoteOpen(fileDescriptor, uri);
    }

    /**
     * Same URI lookup as handleOpenFile, for an AssetFileDescriptor result whose underlying
     * descriptor is what gets checked.
     */
    private void handleOpenAssetFile(Object[] args, Object result) {

        AssetFileDescriptor pfd = (AssetFileDescriptor)result;

        FileDescriptor fileDescriptor = pfd.getFileDescriptor();

        Uri uri = null;

        if (Build.VERSION.SDK_INT >= 18) {
            if (args[1] instanceof Uri) {
                uri = (Uri)args[1];
            } else if (args[2] instanceof Uri) {
                uri = (Uri)args[2];
            }
        } else {
            uri = (Uri)args[0];
        }

        if (uri == null) {
            Log.error("ContentProviderHook", "handleOpenAssertFileEvent uri is null", "maybe the system interface or args has changed");
            return;
        }

        Log.info("ContentProviderHook", "handleOpenAssertFileEvent uri " + uri);

        handleRemoteOpen(fileDescriptor, uri);
    }

    /**
     * Identical to handleOpenAssetFile apart from the log text.
     */
    private void handleOpenTypedAssetFile(Object[] args, Object result) {

        AssetFileDescriptor pfd = (AssetFileDescriptor)result;

        FileDescriptor fileDescriptor = pfd.getFileDescriptor();

        Uri uri = null;

        if (Build.VERSION.SDK_INT >= 18) {
            if (args[1] instanceof Uri) {
                uri = (Uri)args[1];
            } else if (args[2] instanceof Uri) {
                uri = (Uri)args[2];
            }
        } else {
            uri = (Uri)args[0];
        }

        if (uri == null) {
            Log.error("ContentProviderHook", "handleOpenTypedAssetFileEvent uri is null", "maybe the system interface or args has changed");
            return;
        }

        Log.info("ContentProviderHook", "handleOpenTypedAssetFileEvent uri " + uri);

        handleRemoteOpen(fileDescriptor, uri);
    }

    /**
     * Invalid descriptors are ignored and a missing policy counts as both flags off. Separate-mode
     * files are registered without a native check unless domain files are on; otherwise the native
     * check decides, receiving whether either policy flag is set.
     */
    private void handleRemoteOpen(FileDescriptor fileDescriptor, Uri uri) {

        if (!fileDescriptor.valid()) {
            return;
        }

        Log.info("ContentProviderHook", "handleRemoteOpenEvent uri " + uri.getAuthority() + " fileDescriptor=" + fileDescriptor);

        ProviderPolicy cryptoInfo = ContentProviderHook.hookInstance.getPolicyForUri(uri);

        if (cryptoInfo == null) {
            cryptoInfo = new ProviderPolicy();
            cryptoInfo.fileSeparateEnabled = false;
            cryptoInfo.fileCryptoEnabled = false;
            Log.warn("ContentProviderHook", "Cannot get crypto info, set to false");
        }

        if (cryptoInfo.fileSeparateEnabled && !CryptoFilesManager.getInstance().isEnableDomainFile()) {
            Log.info("ContentProviderHook", "isolated file, add it");
            CryptoFilesManager.getInstance().addRemoteDescriptor(fileDescriptor);
        } else if(isRemoteEncrypted(fileDescriptor, cryptoInfo.fileCryptoEnabled || cryptoInfo.fileSeparateEnabled)){
            Log.info("ContentProviderHook", "encrypted file, add it");
            CryptoFilesManager.getInstance().addRemoteDescriptor(fileDescriptor);
        }
    }



    // The native check runs on the main thread; other threads wait for its result.
    private static boolean isRemoteEncrypted(FileDescriptor fileDescriptor, boolean unencrypted) {
        // On the main thread the check runs directly, since posting to the main looper and then
        // blocking there would never release block().
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return CryptoFilesManager.nativeIsRemoteFileEncrypted(fileDescriptor, unencrypted);
        }

        // One-element array so the posted task can hand its answer back; the task writes it before
        // opening the condition variable this thread waits on.
        final boolean[] encrypted = {false};
        ConditionVariable mConditionVariable = new ConditionVariable();
        Runnable task = new RemoteEncryptionCheck(encrypted, fileDescriptor, unencrypted, mConditionVariable);
        HookedApplication.getInstance().getMainHandler().post(task);

        mConditionVariable.block();
        return encrypted[0];
    }

    /**
     * Answers a call when redirection is required but no redirect provider exists: writes and file
     * opens are refused with neutral values or exceptions, and a query still reaches the original
     * provider but with an always-false selection.
     */
    private Object dummyResult(Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        if (methodName.equals("query")) {
            showToast(LocaleResources.resources.blockedOperationTip);
            try {
                // Adds the always-false selection  1 < 0  so the original provider returns no
                // rows; a cursor that still has rows is closed and replaced by an empty
                // MatrixCursor with the same columns.
                blockAllQueries(args);
                Cursor cursor = (Cursor)HookInstaller.invokeUnwrapped(mDelegate, method, args);
                if (cursor != null) {
                    Log.info("ContentProviderHook", "cursor count:%d columns:%d", cursor.getCount(), cursor.getColumnCount());
                    if (cursor.getCount() > 0) {
                        Log.info("ContentProviderHook", "clear unsafe query cursor data!");
                        MatrixCursor newCursor = new MatrixCursor(cursor.getColumnNames());
                        cursor.close();
                        return newCursor;
                    }
                }
                return cursor;
            } catch (Throwable t) {
                Log.info("ContentProviderHook", "query failed ", t);
                return null;
            }
        } else if (methodName.equals("getType")) {
            return null;
        } else if (methodName.equals("insert")) {
            showToast(LocaleResources.resources.blockedOperationTip);
            // Downloads inserts get a non-null placeholder URI built from DUMMY_URI with id 0;
            // other modes get null.
            if (redirectMode == 2) {
                return ContentUris.withAppendedId(ContentProviderHook.DUMMY_URI, 0);
            }
            return null;
        } else if (methodName.equals("bulkInsert")) {
            showToast(LocaleResources.resources.blockedOperationTip);
            return 0;
        } else if (methodName.equals("delete")) {
            return 0;
        } else if (methodName.equals("update")) {
            return 0;
        } else if (methodName.equals("openFile")) {
            throw new FileNotFoundException("not support open file in dummy provider");
        } else if (methodName.equals("openAssetFile")) {
            throw new FileNotFoundException("not support open asset file in dummy provider");
        } else if (methodName.equals("applyBatch")) {
            throw new OperationApplicationException("not support applyBatch in dummy provider");
        } else if (methodName.equals("call")) {
            return null;
        } else if (methodName.equals("openTypedAssetFile")) {
            throw new FileNotFoundException("not support open typed asset file in dummy provider");
        }

        // Any method not named above goes to the original provider unchanged.
        return HookInstaller.invokeUnwrapped(mDelegate, method, args);
    }

    /**
     * Toasts are shown from the main looper, so the message is posted through the application's
     * main handler.
     */
    private void showToast(final String message) {
        Runnable task = new ToastTask(this, message);
        HookedApplication.getInstance().getMainHandler().post(task);
    }

    private boolean hideSafeFiles(Object args[]) {
        // Used on media calls when redirecting and domain files are off; combined with a caller
        // selection it becomes (safe_file = 1) AND (old selection).
        String filter = "safe_file = 1";
        return modifySelection(args, filter);
    }

    private boolean blockAllQueries(Object args[]) {
        String filter = " 1 < 0 ";
        return modifySelection(args, filter);
    }

    /**
     * Before API 26 args[3] is the selection string; from 26 on it is a query-args Bundle, created
     * and stored when null. Any other type at index 3 leaves args unchanged but still returns
     * true; an exception, such as args shorter than four, returns false.
     */
    private boolean modifySelection(Object args[], String filter) {
        if (args == null) {
            return false;
        }

        String select = null;

        try {
            String combinedSelection = null;

            if (Build.VERSION.SDK_INT < 26) {
                if (args[3] == null || args[3] instanceof String) {
                    select = (String) args[3];

                    combinedSelection = combineSelection(select, filter);

                    args[3] = combinedSelection;
                }
            } else {
                if (args[3] == null || args[3] instanceof Bundle) {
                    Bundle bundle = (Bundle) args[3];
                    if (bundle == null) {
                        bundle = new Bundle();
                        args[3] = bundle;
                    }
                    select = bundle.getString(selectionKey);
                    combinedSelection = combineSelection(select, filter);
                    bundle.putString(selectionKey, combinedSelection);
                }
            }

            Log.info("ContentProviderHook", "sdk(%d) update select arg [%s]-->[%s]",
                    Build.VERSION.SDK_INT,
                    select, combinedSelection);

        } catch (Throwable t) {
            Log.info("ContentProviderHook", "modifySelection failed ", t);
            return false;
        }

        return true;
    }

    private String combineSelection(String oldSelection, String filter) {
        String ret = null;

        // A null or empty selection is replaced by the filter alone; otherwise parentheses keep an
        // OR on either side from escaping the AND, e.g. a = 1 OR b = 2 becomes ( 1 < 0 ) AND (a =
        // 1 OR b = 2).
        if (TextUtils.isEmpty(oldSelection)) {
            ret = filter;
        } else {
            ret = "(" + filter + ") AND (" + oldSelection + ")";
        }

        return ret;
    }

}
