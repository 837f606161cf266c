// Stand-in for the aWork app's settings provider (content://com.garsadex.vpn.client.authinfo), which lives in
// another app, not here: it answers a call(method) with the Bundle a test has put under that method name.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AworkAuthInfoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.garsadex.vpn.client.authinfo";
    public static final Map<String, Bundle> answers = new HashMap<String, Bundle>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return answers.get(method);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
