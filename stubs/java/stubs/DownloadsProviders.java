// Stand-ins for two download providers of other apps, not here: the system's ("downloads") and the secure
// downloads app's ("garsadex_downloads"). Each answers any query with one row naming itself in column "from".
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public abstract class DownloadsProviders extends ContentProvider {
    abstract String name();

    public static class System extends DownloadsProviders {
        String name() {
            return "system";
        }
    }

    public static class Secure extends DownloadsProviders {
        String name() {
            return "secure";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"from"});
        cursor.addRow(new Object[] {name()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
