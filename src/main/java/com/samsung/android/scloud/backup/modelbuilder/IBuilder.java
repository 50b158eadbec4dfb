/*
 * Declares what each source builder supplies: query columns, a filter and an order, lifecycle
 * hooks, and the two transfer methods. getItemFromOEM handles backup and putItemToOEM handles
 * restore, and all of them are bound to the IModel given at construction. The protected helpers
 * turn server item keys back into an SQL selection; for example, getSelectionID() +
 * getWhereKey(getIDKey(keys)) gives "_id IN (1,2)".
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.Context;

import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;

import java.util.List;

import org.json.JSONException;

/**
 * Base of the per-source builders that move rows between a phone provider and the backup
 * files. InternalOEMControl keeps one per source key.
 */
public abstract class IBuilder {

    protected final IModel myModel;

    public IBuilder(IModel model) {
        myModel = model;
    }

    /**
     * Columns for the key listing; the first is the row id that ends each item key.
     */
    public abstract String[] getProjection();

    /**
     * Columns written to the backup; null asks for all.
     */
    public abstract String[] getSourceProjection();

    public abstract String getWhere();

    public abstract String getOrderByColumnName();

    public abstract void preOperationOnRestore(Context context);

    public abstract void postOperationOnBackup(Context context, boolean success);

    public abstract void backupCleared(Context context);

    public abstract List<BNRItem> getItemFromOEM(Context context, List<String> serverKeys, int startIndex,
            int maxCount, long maxSize, String filePath) throws JSONException;

    public abstract boolean putItemToOEM(Context context, IStatusListener listener, List<BNRItem> items,
            List<String> insertedKeys) throws JSONException;

    /**
     * Counts decimal digits as InternalOEMControl does: zero gives 2, a negative value 1.
     */
    protected int getLength(long data) {
        // Examples: 5 gives 1, 12345 gives 5, and 1700000000000 gives 13. The loop never runs for
        // values below 10.
        if (data == 0L) {
            return 2;
        }
        int len = 1;
        for (long i = data; 10 <= i; i /= 10) {
            len++;
        }
        return len;
    }

    /**
     * The row ids that end the keys BACKUP_<SOURCE>_<device>_<id>, joined by commas.
     */
    protected String getIDKey(List<String> keys) {
        StringBuilder ids = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                // Takes everything after the last underscore, so "BACKUP_CALLLOGS_PHONE1_42"
                // yields 42. A key with no underscore is used whole.
                ids.append(key.substring(key.lastIndexOf('_') + 1));
            }
        }
        // A null or empty list gives an empty string, so the IN list comes out as "()".
        return ids.toString();
    }

    /**
     * Wraps the joined ids in brackets for an IN list.
     */
    protected String getWhereKey(String ids) {
        return "(" + ids + ")";
    }

    protected String getSelectionID() {
        return "_id IN ";
    }
}
