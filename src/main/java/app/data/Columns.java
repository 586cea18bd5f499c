package app.data;

import android.database.Cursor;

/**
 * Reads one column of a cursor's current row by name; a missing column or NULL reads as 0 or "".
 */
final class Columns {

    private Columns() {
    }

    static int intCol(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    static long longCol(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    static String textCol(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }
}
