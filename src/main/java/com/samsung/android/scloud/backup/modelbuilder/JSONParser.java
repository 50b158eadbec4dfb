/*
 * toJSON walks the cursor's columns and puts each value using the getter that matches the column's
 * reported type. fromJSON goes the other way, choosing the ContentValues put from the runtime type
 * of each JSON value. CalllogBuilder stores toJSON's output as text and later feeds it back
 * through fromJSON.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a cursor row into a JSONObject, each column under its own name with its own type, and
 * such an object back into ContentValues for an insert. A blob travels as Base64 text; a null
 * column is left out, so the builders' has() checks skip it.
 */
public final class JSONParser {

    private JSONParser() {}

    public static JSONObject toJSON(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case BaseBackupContract.TYPE.FIELD_TYPE_INTEGER:
                    json.put(name, cursor.getLong(i));
                    break;
                case BaseBackupContract.TYPE.FIELD_TYPE_FLOAT:
                    json.put(name, cursor.getDouble(i));
                    break;
                case BaseBackupContract.TYPE.FIELD_TYPE_STRING:
                    json.put(name, cursor.getString(i));
                    break;
                case BaseBackupContract.TYPE.FIELD_TYPE_BLOB:
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks.
                    json.put(name, Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                    break;
                default:
                    break;
            }
        }
        return json;
    }

    public static ContentValues fromJSON(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = json.get(name);
            // Integer and Long both go in as long; any other Number, such as a Double, goes in as
            // double.
            if (value instanceof Integer || value instanceof Long) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value);
            } else {
                // Strings land here, so a blob that was written as Base64 comes back as text, not
                // bytes; fromJSON does not decode it.
                values.put(name, value.toString());
            }
        }
        return values;
    }
}
