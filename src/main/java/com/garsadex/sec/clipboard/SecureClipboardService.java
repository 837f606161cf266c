/*
 * Stands in for the system clipboard binder as a proxy handler, keeping a pasted clip (secureClip)
 * drawn from the app's own copies, the system clipboard and clips other secure apps share through
 * permission-guarded broadcasts. invoke routes clipboard calls by method name to the local set,
 * get, has, description and listener methods and passes other calls to the real service. The flags
 * bits decide whether copies reach the system clipboard whole, truncated or not at all, and which
 * sources pastes read. Slot 0 holds the last system clip, slot 1 the last shared secure clip, and
 * mLatest says which came last; the three receivers write this state.
 */
package com.garsadex.sec.clipboard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garsadex.activityhook.HookInstaller;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.UiStrings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SecureClipboardService implements InvocationHandler {

    final Context context;

    /**
     * When false, invoke passes every call to the real clipboard unchanged.
     */
    private boolean enabled = true;

    private final String packageName;

    // bit 1: copy to system clipboard, bit 2: read from system clipboard,
    // bit 4: broadcast secure clipboard changes, bit 8: read from secure clipboard
    int flags;

    /**
     * 允许复制到系统剪贴板的字符长度，大于0时按此长度截取
     */
    private int mPermittedCopyLen = 0;

    /**
     * This is a default only until initApiLevel runs in the constructor; every system clipboard
     * call switches on it.
     */
    private ApiLevel apiLevel = ApiLevel.FROM4_3_TO_9;

    /**
     * Android user number derived from the uid by initUserId; it is passed in the Q and later call
     * forms.
     */
    private int userId = 0;

    /**
     * The real system clipboard binder; all system reads and writes and all passed-through calls
     * go to it.
     */
    private final IClipboard clipboardService;

    /**
     * Index 0 holds the last system clip adopted, index 1 the last clip shared by a secure app.
     */
    ClipData[] clipDataSlots = new ClipData[2];

    /**
     * 0 when slot 0 was filled last, 1 when slot 1 was; it is sent along in replies so a requester
     * knows which is newer.
     */
    int mLatest = 0;

    /**
     * The clip returned to pastes and whose description is reported; it may be null.
     */
    ClipData secureClip = null;

    /**
     * Set once a secure clip arrives. RequestReceiver answers only while it is true, and
     * InitReceiver takes just one reply.
     */
    boolean mHasSecureClip = false;

    /**
     * Holds IOnPrimaryClipChangedListener objects and is guarded by its own lock.
     */
    private final List primaryClipListeners = new ArrayList();

    /**
     * Package named in the last secure-clip message; it is checked against the isolation policy.
     */
    String mLatestCopiedSecureApp;

    /** The signature permission (declared in the manifest) that the secure apps hold: each clipboard broadcast asks for it, both ways. */
    static final String SECURE_CLIPBOARD_PERMISSION = "com.garsadex.permission.SECURE_CLIPBOARD";

    public SecureClipboardService(Context context, IClipboard clipboardService, int flags) {
        this.context = context;
        this.clipboardService = clipboardService;
        packageName = this.context.getPackageName();
        this.flags = flags;
        // userId and apiLevel must be set before the first system read below, because
        // getSystemPrimaryClip switches on them.
        initUserId(context);
        initApiLevel();

        // Starts with the current system clip in slot 0, marked newest; with flag 2 it is also
        // what pastes see.
        clipDataSlots[0] = getSystemPrimaryClip();
        mLatest = 0;
        if ( (this.flags & 2) != 0) {
            secureClip = clipDataSlots[0];
        }

        // Asks the other secure apps for their clip; the reply arrives later through InitReceiver.
        requestSecureClipData();

        // 请求SecureClipboard数据的广播随机优先级
        {
            // Priority falls in 0..999. In an ordered broadcast the highest-priority receiver
            // holding a secure clip answers and aborts, so lower ones never see the request.
            Random random = new Random(System.currentTimeMillis());
            IntentFilter filter = new IntentFilter("com.garsadex.action.ACTION_REQUEST_SECURE_CLIPBOARD_DATA");
            filter.setPriority(random.nextInt(1000));
            // The receiver fields are declared further down but are set by their initializers
            // before this constructor body runs.
            this.context.registerReceiver(requestReceiver, filter, SECURE_CLIPBOARD_PERMISSION, null);
        }
        this.context.registerReceiver(secureChangedReceiver, new IntentFilter("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED"), SECURE_CLIPBOARD_PERMISSION, null);
    }

    /**
     * Used when the source app is isolated for paste-in: with flag 2 the system clip replaces the
     * shared one, otherwise a plain-text placeholder from the UI strings does.
     */
    final void updateSecureClip() {
        if ( (flags & 2) != 0) {
            secureClip = getSystemPrimaryClip();
        } else {
            Item nullItem = new Item(UiStrings.StringResources.isolatedClipText, null, null);
            secureClip = new ClipData("text", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, nullItem);
        }
    }

    /**
     * True only when the first item carries an intent whose is_interceptedClipData extra is set,
     * the mark interceptClipData adds; null, empty or intent-less clips give false.
     */
    private boolean isInterceptedClipData(ClipData clipData) {
        if (clipData == null) {
            Log.warn("SecureClipboardServiceV29", "isInterceptedClipData clipdata is null");
            return false;
        }

        if (clipData.getItemCount() < 1) {
            return false;
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return false;
        }

        Intent intent = item.getIntent();
        if (intent == null) {
            return false;
        }

        return intent.getBooleanExtra("is_interceptedClipData", false);
    }

    /**
     * Returns null for a clip with no items.
     */
    private ClipData.Item getFirstItem(ClipData clipData) {
        if (clipData.getItemCount() > 0) {
            return clipData.getItemAt(0);
        }
        return null;
    }

    /**
     * Text of item 0 only; callers that rebuild clips from it drop further items and non-text
     * content.
     */
    private CharSequence getFirstText(ClipData clipData) {
        ClipData.Item item = getFirstItem(clipData);
        if (item != null) {
            return item.getText();
        }
        return null;
    }

    /**
     * Builds the copy written to the system clipboard when whole copies are not allowed. It is one
     * plain-text item from the first item's text, cut to mPermittedCopyLen, with an intent mark so
     * updateClipData will not adopt it back.
     */
    private ClipData interceptClipData(ClipData clipData) {
        if (clipData == null) {
            Log.warn("SecureClipboardServiceV29", "interceptClipData clipdata is null");
            return null;
        }

        CharSequence text = getFirstText(clipData);
        synchronized(this) {
            if (mPermittedCopyLen > 0  && text != null) {
                // Example: a limit of 5 and text "password123" give "passw"; text of 5 or fewer
                // characters, or a limit of 0, is kept whole.
                if (text.length() > mPermittedCopyLen) {
                    text = text.subSequence(0, mPermittedCopyLen);
                }
            }
        }
        Intent intent = new Intent();
        intent.putExtra("is_interceptedClipData", true);
        Item item = new Item(text, intent, null);

        ClipData interceptedClip = new ClipData("text",
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        return interceptedClip;
    }

    /**
     * Takes effect on the next call; a length of 0 or less turns truncated copying off.
     */
    public void setFlagsAndPermittedLen(int flags, int permittedCopyLen) {
        this.flags = flags;
        this.mPermittedCopyLen = permittedCopyLen;
    }

    /**
     * Copies the list under the lock and calls the listeners outside it, so a listener that adds
     * or removes itself cannot alter the array being walked. A RemoteException from one listener
     * is logged and the rest still run.
     */
    final void notifyPrimaryClipChanged() {
        Object[] listeners = null;
        synchronized(primaryClipListeners) {
            if (primaryClipListeners.size() <= 0) {
                return;
            }

            listeners = primaryClipListeners.toArray();
        }

        for (int i=0; i<listeners.length; ++i) {
            try {
                ((IOnPrimaryClipChangedListener)listeners[i]).dispatchPrimaryClipChanged();
            } catch (RemoteException e) {
                Log.error("SecureClipboardServiceV29", "", e);
            }
        }
    }

	private final BroadcastReceiver secureChangedReceiver = new SecureChangedReceiver(this);

    public void initUserId(Context context) {
        // Android gives each user a range of 100000 uids, so uid 1010123 gives user 10 and uid
        // 10123 gives user 0.
        userId = context.getApplicationInfo().uid / 100000;
    }

    /**
     * Example: SDK 31 is at least Q but below UPSIDE_DOWN_CAKE, so ANDROID10 is chosen and calls
     * pass the package name and userId.
     */
    private void initApiLevel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            apiLevel = ApiLevel.UNDER3;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            apiLevel = ApiLevel.FROM3_TO_4_2;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            apiLevel = ApiLevel.FROM4_3_TO_9;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            apiLevel = ApiLevel.ANDROID10;
        } else {
            apiLevel = ApiLevel.ANDROID14;
        }
    }

    /**
     * Any exception is logged and gives null, which callers treat as no system clip.
     */
    private ClipData getSystemPrimaryClip() {
        try {
            switch (apiLevel) {
                case  UNDER3:
                    return (ClipData) OlderClipboardForm.call(clipboardService, "getPrimaryClip");
                case  FROM3_TO_4_2: //Android3.0~Android4.2
                case FROM4_3_TO_9 :
                    return (ClipData) OlderClipboardForm.call(clipboardService, "getPrimaryClip", packageName);
                case ANDROID10:
                    // Q版本开始增加了 userId
                    return (ClipData) OlderClipboardForm.call(clipboardService, "getPrimaryClip", packageName, userId);
                default:
                    // API 34 and later use the direct binder form with attribution tag and device
                    // id.
                    return clipboardService.getPrimaryClip(packageName, context.getAttributionTag(), userId, context.getDeviceId());
            }

        } catch (Exception e) {
            Log.error("SecureClipboardServiceV29", "Get SystemClipboard Data Failed", e);
        }
        return null;
    }

    /**
     * API 16 added clip data on Intent; older releases carry the clip as a parcelable extra, which
     * getClipDataFromIntent reads back the same way.
     */
    @SuppressLint("NewApi")
    static Intent putClipDataIntoIntent(Intent intent, ClipData clipData) {
        if (Build.VERSION.SDK_INT >= 16) {
            intent.setClipData(clipData);
        } else {
            intent.putExtra("extra_clipdata", clipData);
        }
        return intent;
    }

    @SuppressLint("NewApi")
    static ClipData getClipDataFromIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 16) {
            return intent.getClipData();
        }
        return (ClipData) intent.getParcelableExtra("extra_clipdata");
    }

    /**
     * A null intent gives null; otherwise it returns the package name extra, which is null if
     * absent.
     */
    static String getPackageNameFromIntent(Intent intent) {
        if (intent == null) {
            Log.warn("SecureClipboardServiceV29", "getPackageNameFromIntent failed, reason: intent is null");
            return null;
        }
        return intent.getStringExtra("extra_packagename");
    }

    static Intent putPackageNameIntoIntent(Intent intent, String packageName) {
        if (intent == null) {
            Log.warn("SecureClipboardServiceV29", "putPackageNameIntoIntent failed, reason: intent is null");
            return null;
        }
        intent.putExtra("extra_packagename", packageName);
        return intent;
    }

    /**
     * Receives the reply to requestSecureClipData.
     */
    private final BroadcastReceiver respondReceiver = new InitReceiver(this);

    private final BroadcastReceiver requestReceiver = new RequestReceiver(this);

    /**
     * Registers for an action unique to this package before sending, so the receiver exists before
     * any reply. The request carries that action so the answerer knows where to send.
     * mHasSecureClip is cleared so InitReceiver accepts the first reply.
     */
    private void requestSecureClipData() {
        String action = context.getPackageName() + ".action.ACTION_RESPOND_SECURE_CLIPBOARD_DATA";
        IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(respondReceiver, filter, SECURE_CLIPBOARD_PERMISSION, null);

        mHasSecureClip = false;
        Intent respondIntent = new Intent("com.garsadex.action.ACTION_REQUEST_SECURE_CLIPBOARD_DATA");
        respondIntent.putExtra("extra_respond_action", action);
        // Ordered, so the first receiving app that holds a secure clip can stop it after
        // answering.
        context.sendOrderedBroadcast(respondIntent, SECURE_CLIPBOARD_PERMISSION);
    }

    /** Puts the clip on the system clipboard in the form of the method that this API level has. */
    private void setSystemPrimaryClip(ClipData clip) throws RemoteException {
        switch (apiLevel) {
            case UNDER3: //Android3.0以下
            case FROM3_TO_4_2: //Android3.0~Android4.2
                OlderClipboardForm.call(clipboardService, "setPrimaryClip", clip);
                break;
            case FROM4_3_TO_9 :
                OlderClipboardForm.call(clipboardService, "setPrimaryClip", clip, packageName);
                break;
            case ANDROID10:
                // Q版本开始增加了 userId
                OlderClipboardForm.call(clipboardService, "setPrimaryClip", clip, packageName, userId);
                break;
            default:
                clipboardService.setPrimaryClip(clip, packageName, context.getAttributionTag(), userId, context.getDeviceId());
        }
    }

    /**
     * An app copy. Pastes see the new clip at once and listeners hear of it before the system
     * clipboard is written. A RemoteException from that write propagates with secureClip already
     * set and skips the flag-4 broadcast.
     */
    public void setPrimaryClip(ClipData clipData, String callingPackage) throws RemoteException {
        Log.debug("SecureClipboardServiceV29", "setPrimaryClip");
        secureClip = clipData;

        notifyPrimaryClipChanged();
        // Flag 1: the system clipboard gets a plain-text copy of the first item, marked with
        // key_secure_latest.
        if ( (flags & 1) != 0) {
            Log.info("SecureClipboardServiceV29", "setPrimaryClip FLAG_CAN_COPY_TO_SYSTEM_CLIPBOARD:");
            setSystemPrimaryClip(wrapSecureClip(clipData));
        } else if (mPermittedCopyLen > 0) {
            Log.info("SecureClipboardServiceV29", "setPrimaryClip mPermittedCopyLen:" + mPermittedCopyLen);
            ClipData interceptedClip = interceptClipData(clipData);

            switch (apiLevel) {
                case UNDER3: //Android3.0以下
                case FROM3_TO_4_2: //Android3.0~Android4.2
                    OlderClipboardForm.call(clipboardService, "setPrimaryClip", interceptedClip);
                    break;
                case FROM4_3_TO_9 :
                    OlderClipboardForm.call(clipboardService, "setPrimaryClip", interceptedClip, packageName);
                    break;
                case ANDROID10:
                    // Q版本开始增加了 userId
                    OlderClipboardForm.call(clipboardService, "setPrimaryClip", interceptedClip, packageName, userId);
                    Log.info("SecureClipboardServiceV29", "setPrimaryClip mPermittedCopyLen:" + interceptedClip);
                    break;
                default:
                    clipboardService.setPrimaryClip(interceptedClip, packageName, context.getAttributionTag(), userId, context.getDeviceId());
            }
            Log.info("SecureClipboardServiceV29", "setPrimaryClip clipData:" + interceptedClip);
        } else {
            // With neither allowed, the current system clip is rewritten with the
            // key_secure_latest mark. A later read, once slot 1 holds a secure clip, then keeps
            // secureClip instead of adopting it.
            ClipData clipData1 = getSystemPrimaryClip();
            if (clipData1 != null) {
                setSystemPrimaryClip(wrapSecureClip(clipData1));
            }
        }

        // Flag 4 shares the full, untruncated clip with the other secure apps, which store it
        // through SecureChangedReceiver.
        if ( (flags & 4) != 0) {
            Intent intent = new Intent("com.garsadex.action.ACTION_SECURE_CLIPBOARD_CHANGED");
            SecureClipboardService.putClipDataIntoIntent(intent, clipData);
            SecureClipboardService.putPackageNameIntoIntent(intent, context.getPackageName());
            context.sendBroadcast(intent, SECURE_CLIPBOARD_PERMISSION);
            Log.info("SecureClipboardServiceV29", "setPrimaryClip sendBroadcast:" + clipData);
        }
    }

    /**
     * With flag 2 each read checks the system clipboard, and a null read leaves secureClip as it
     * is. Once slot 1 holds a secure clip, a clip carrying either mark also leaves it; any other
     * clip is adopted through updateClipData. Without flag 2, secureClip is returned unchanged.
     */
    public ClipData getPrimaryClip(String callingPackage) {
        Log.debug("SecureClipboardServiceV29", "getPrimaryClip");
        if ( (flags & 2) != 0) {
            ClipData data = getSystemPrimaryClip();
            Log.info("SecureClipboardServiceV29", "getPrimaryClip data FROM_SYSTEM_CLIPBOARD" + data);
            if (isSystemClipData(data)) {
                Log.info("SecureClipboardServiceV29", "getPrimaryClip SYSTEM_CLIPBOARD system:" + data);
                Log.info("SecureClipboardServiceV29", "getPrimaryClip SYSTEM_CLIPBOARD secure:" + clipDataSlots[1]);
            } else {
                updateClipData(data);
                Log.info("SecureClipboardServiceV29", "getPrimaryClip data else:" + wrapSecureClip(data));
            }
        }

        return secureClip;
    }

    /**
     * True if either enabled source has a clip: the system clipboard under flag 2, asked in this
     * API level's form, or a non-empty secureClip under flag 8. With neither flag it is false.
     */
    public boolean hasPrimaryClip(String callingPackage) throws RemoteException {
        Log.debug("SecureClipboardServiceV29", "hasPrimaryClip");
        boolean hasClip = false;
        if ( (flags & 2) != 0) {
            switch (apiLevel) {
                case UNDER3: //Android3.0以下
                case FROM3_TO_4_2: //Android3.0~Android4.2
                    // Comparing with Boolean.TRUE makes a null result count as false.
                    hasClip = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasPrimaryClip"));
                    break;
                case FROM4_3_TO_9 :
                    hasClip = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasPrimaryClip", callingPackage));
                    break;
                case ANDROID10:
                    // Q版本开始增加了 userId
                    hasClip = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasPrimaryClip", callingPackage, userId));
                    break;
                default:
                    hasClip = clipboardService.hasPrimaryClip(callingPackage, context.getAttributionTag(), userId, context.getDeviceId());
            }
            Log.info("SecureClipboardServiceV29", "hasPrimaryClip FROM_SYSTEM_CLIPBOARD:" + hasClip);
        }
        if ( (flags & 8) != 0) {
            Log.info("SecureClipboardServiceV29", "hasPrimaryClip FROM_SECURE_CLIPBOARD:" + (secureClip != null && secureClip.getItemCount() > 0));
            hasClip |= (secureClip != null && secureClip.getItemCount() > 0);
        }
        return hasClip;
    }

    /**
     * Like interceptClipData without truncation: one plain-text item from the first item's text,
     * with an intent whose key_secure_latest extra marks it as written here.
     */
    private ClipData wrapSecureClip(ClipData clipData) {
        if (clipData == null) {
            Log.warn("SecureClipboardServiceV29", "interceptClipData clipdata is null");
            return null;
        }
        CharSequence text = getFirstText(clipData);
        Intent intent = new Intent();
        intent.putExtra("key_secure_latest", true);
        Item item = new Item(text, intent, null);

        ClipData wrappedClip = new ClipData("text",
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        return wrappedClip;
    }

    /**
     * Decides whether getPrimaryClip should ignore a system clip. With slot 1 empty the answer is
     * false. Otherwise it is true for a null clip, a null first item, or a first item marked by
     * wrapSecureClip or interceptClipData, and false for an unmarked one.
     */
    private boolean isSystemClipData(ClipData clipData) {
        if (clipDataSlots[1] == null) {
            return false;
        }

        if (clipData == null || clipData.getItemCount() < 0) {
            Log.warn("SecureClipboardServiceV29", "isMarkedSysClipData clipdata is null");
            return true;
        }

        Item item = clipData.getItemAt(0);
        if (item == null) {
            Log.warn("SecureClipboardServiceV29", "isMarkedSysClipData clipdata is null");
            return true;
        }

        Intent intent = item.getIntent();
        if (intent == null) {
            return false;
        }

        if (intent.getBooleanExtra("key_secure_latest", false)) {
            return true;
        }

        if (intent.getBooleanExtra("is_interceptedClipData", false)) {
            return true;
        }
        return false;
    }

    /**
     * Describes secureClip whatever the flags; null when there is none.
     */
    private ClipDescription getPrimaryClipDescription(String callingPackage) {
        if (null != secureClip) {
            ClipDescription description = secureClip.getDescription();
            Log.info("SecureClipboardServiceV29", "getPrimaryClipDescription " + description);
            return description;
        }
        return null;
    }

    /**
     * The caller package is not stored, and a listener added twice is held twice.
     */
    private void addListener(IOnPrimaryClipChangedListener listener, String call) {
        Log.debug("SecureClipboardServiceV29", "addPrimaryClipChangedListener");
        synchronized(primaryClipListeners) {
            primaryClipListeners.add(listener);
        }
    }

    /**
     * ArrayList.remove drops only the first equal entry.
     */
    private void removeListener(IOnPrimaryClipChangedListener listener) {
        Log.debug("SecureClipboardServiceV29", "removePrimaryClipChangedListener");
        synchronized(primaryClipListeners) {
            primaryClipListeners.remove(listener);
        }
    }

    /**
     * Same shape as hasPrimaryClip, but the secure side needs non-empty text in item 0.
     */
    private boolean hasClipboardText(String call) throws RemoteException {
        Log.debug("SecureClipboardServiceV29", "hasClipboardText");
        boolean hasText = false;
        if ( (flags & 2) != 0) {
            switch (apiLevel) {
                case UNDER3: //Android3.0以下
                case FROM3_TO_4_2: //Android3.0~Android4.2
                    hasText = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasClipboardText"));
                    break;
                case FROM4_3_TO_9 :
                    hasText = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasClipboardText", call));
                    break;
                case ANDROID10:
                    // Q版本开始增加了 userId
                    hasText = Boolean.TRUE.equals(OlderClipboardForm.call(clipboardService, "hasClipboardText", call, userId));
                    break;
                default:
                    hasText = clipboardService.hasClipboardText(call, context.getAttributionTag(), userId, context.getDeviceId());
            }
        }
        if ( (flags & 8) != 0) {
            hasText |= (secureClip != null && secureClip.getItemCount() > 0 && !TextUtils.isEmpty(secureClip.getItemAt(0).getText()));
        }
        return hasText;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.info("SecureClipboardServiceV29", "packageName: " + context.getPackageName());
        Log.info("SecureClipboardServiceV29", "invoke: " + method.getName());
        if (!enabled) {
            return HookInstaller.invokeUnwrapped(clipboardService, method, args);
        }

        String methodName = method.getName();
        String callingPackage = packageName; // used when no caller parameter is passed
        if (methodName.equals("setPrimaryClip")) {
            // setPrimaryClip and addPrimaryClipChangedListener put the package second, after the
            // clip or listener; the getters and has-checks put it first.
            if (args.length >= 2) {
                callingPackage = (String)args[1];
            }
            setPrimaryClip((ClipData)args[0], callingPackage);
            return null;
        } else if (methodName.equals("getPrimaryClip")) {
            if (args != null && args.length >= 1) {
                callingPackage = (String)args[0];
            }
            return getPrimaryClip(callingPackage);
        } else if (methodName.equals("getPrimaryClipDescription")) {
            if (args != null && args.length >= 1) {
                callingPackage = (String)args[0];
            }
            return getPrimaryClipDescription(callingPackage);
        } else if (methodName.equals("hasPrimaryClip")) {
            Log.info("SecureClipboardServiceV29", "hasPrimaryClip:");
            if (args != null && args.length >= 1) {
                callingPackage = (String)args[0];
                Log.info("SecureClipboardServiceV29", "callingPackage:" + callingPackage);
            }
            return hasPrimaryClip(callingPackage);
        } else if (methodName.equals("addPrimaryClipChangedListener")) {
            if (args.length >= 2) {
                callingPackage = (String)args[1];
            }
            addListener((IOnPrimaryClipChangedListener)args[0], callingPackage);
            return null;
        } else if (methodName.equals("removePrimaryClipChangedListener")) {
            // After the local removal, execution falls through to the pass-through at the end, so
            // the real service gets the call too.
            removeListener((IOnPrimaryClipChangedListener)args[0]);
        } else if (methodName.equals("hasClipboardText")) {
            Log.info("SecureClipboardServiceV29", "hasClipboardText:");
            if (args != null && args.length >= 1) {
                callingPackage = (String)args[0];
                Log.info("SecureClipboardServiceV29", "hasClipboardText:" + callingPackage);
            }
            return hasClipboardText(callingPackage);
        } else if (methodName.equals("UpdateClipboardDB")) {
            return null;
        } else if (methodName.equals("addData")) {
            return null;
        } else if (methodName.equals("getData")) {
            return Collections.EMPTY_LIST; // 返回空
        }

        // Any other method goes unchanged to the real clipboard.
        return HookInstaller.invokeUnwrapped(clipboardService, method, args);
    }

    /**
     * Adopts a system clip into slot 0 and marks slot 0 newest. Null and intercepted clips are
     * skipped, so a truncated copy this app wrote is not read back as the pasted clip.
     */
    private void updateClipData(ClipData clipData) {
        if (clipData == null) {
            Log.info("SecureClipboardServiceV29", "handleMessage clipData is null");
            return;
        }

        if (isInterceptedClipData(clipData)) {
            Log.info("SecureClipboardServiceV29", "handleMessage isInterceptedClipData:true " + clipData);
            return;
        }

        clipDataSlots[0] = clipData;
        mLatest = 0;

        if ( (flags & 2) != 0) {
            secureClip = clipDataSlots[0];
        }
        Log.info("SecureClipboardServiceV29", "updateClipData success " + clipData);
    }

    /**
     * Read on each invoke call, so it switches interception on or off from the next call.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
