/*
 * A content provider that gives the successor package, and only that package, a key taken from
 * Dashboard.draagOver, as a one-row cursor with the single column "sleutel". It answers only in
 * sideloaded builds. The write and type methods do nothing, returning null or 0.
 * Overstap.haalSleutel reads column 0 of this cursor on the successor's side.
 */
package nl.brimevo.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class OverstapBron extends ContentProvider {

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] kolommen, String waar, String[] args, String sorteer) {
        Context context = getContext();
        if (context == null || !Uitgifte.zijlading()) return null;

        String opvolger = Overstap.opvolger(context.getPackageName());
        // The caller is known through getCallingPackage and must equal the successor registered
        // for this package. Any other caller, or a package with no successor, gets null.
        String aanvrager = getCallingPackage();
        if (opvolger == null || !opvolger.equals(aanvrager)) {
            Log.w("player", "overstap: sleutel gevraagd door " + aanvrager + ", geweigerd");
            return null;
        }

        String sleutel = new Dashboard(context).draagOver();
        // An empty key is reported as null rather than as an empty row, so the requester sees a
        // missing or empty cursor.
        if (sleutel.isEmpty()) {
            Log.i("player", "overstap: geen sleutel om over te dragen aan " + aanvrager);
            return null;
        }
        Log.i("player", "overstap: sleutel overgedragen aan " + aanvrager);
        MatrixCursor c = new MatrixCursor(new String[]{"sleutel"});
        c.addRow(new Object[]{sleutel});
        return c;
    }
}
