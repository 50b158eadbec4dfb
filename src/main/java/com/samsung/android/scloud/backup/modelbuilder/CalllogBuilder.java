/*
 * Backs up call-log rows by paging through the provider in id order and writing each row as a JSON
 * record with a key, a 13-digit timestamp and the whole row as text. Restore replays those rows as
 * inserts, in batches. The hooks that run before restore, after backup and on clearing do nothing
 * for this source.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves call-log rows between content://logs/historys and a JSON backup file, written like
 * SmsBuilder: whole rows go up, and every backed-up column but the row id comes back.
 */
public class CalllogBuilder extends IBuilder {

    private static final String TAG = "CalllogBuilder";
    private static final String _ID = "_id";
    private static final String DATE = "date";

    public CalllogBuilder(final IModel mModel) {
        super(mModel);
    }

    @Override
    public String[] getProjection() {
        return new String[]{_ID, DATE};
    }

    @Override
    public String[] getSourceProjection() {
        return null;
    }

    @Override
    public String getWhere() {
        return null;
    }

    @Override
    public String getOrderByColumnName() {
        // Ordering by _id gives the LIMIT/OFFSET paging in getItemFromOEM a fixed row order to
        // step through.
        return _ID;
    }

    @Override
    public void preOperationOnRestore(Context ctx) {
    }

    @Override
    public void postOperationOnBackup(Context ctx, boolean success) {
    }

    @Override
    public void backupCleared(Context ctx) {
    }

    /**
     * Writes the chosen rows to filePath as one JSON array and returns one BNRItem per row. It
     * stops at maxCount rows, or before the row that would take the total to maxSize or more.
     */
    @Override
    public List<BNRItem> getItemFromOEM(Context context, List<String> serverKeys, int startPosition, int maxCount,
                                        long maxSize, String filePath) {
        LOG.i(TAG, "getItemFromOEM() is called!!! :" + myModel.getSourceKey());
        List<BNRItem> result = new ArrayList<>();
        long totalLength = 0;
        // Yields "_id IN (3,7)" when the server keys end in _3 and _7, which limits the query to
        // those rows.
        String selection = getSelectionID() + getWhereKey(getIDKey(serverKeys));
        int sIndex = startPosition;
        // Overwrites the file. The array is built by hand, and its closing bracket is written
        // before each normal return.
        try (FileWriter file = new FileWriter(new File(filePath), false)) {
            file.write("[");
            // Each pass fetches up to 500 rows from offset sIndex, until maxCount items are taken
            // or a query returns nothing.
            while (result.size() < maxCount) {
                try (Cursor c = context.getContentResolver().query(myModel.getOemContentUri(), getSourceProjection(),
                        selection, null, getOrderByColumnName() + " ASC LIMIT 500 OFFSET " + sIndex)) {
                    if (c == null || c.getCount() == 0) {
                        break;
                    }
                    sIndex += c.getCount();
                    while (c.moveToNext()) {
                        // The row id goes after the final underscore, where IBuilder.getIDKey
                        // reads it back.
                        String key = "BACKUP_CALLLOGS_" + BNRUtil.getClientDeviceId(context) + "_"
                                + c.getLong(c.getColumnIndex(_ID));
                        long time = c.getLong(c.getColumnIndex(DATE));
                        // A non-positive date becomes 1000000000000, which already has 13 digits.
                        // This keeps the scaling loop below away from zero and negative values,
                        // where it would never end.
                        if (time <= 0) {
                            time = 1000000000000L;
                        }
                        // Scales a shorter value up to 13 digits: 1700000000 has 10 digits and
                        // becomes 1700000000000 after three multiplications.
                        while (getLength(time) < 13) {
                            time *= 10;
                        }
                        JSONObject jo = new JSONObject();
                        // The row is stored as a JSON string, not as a nested object; putItemToOEM
                        // parses it back from this text.
                        jo.put("value", JSONParser.toJSON(c).toString());
                        jo.put("timestamp", time);
                        jo.put("key", key);
                        String line = jo.toString();
                        // The size check runs before the row is written and uses >=. With maxSize
                        // 1000 and 900 characters already counted, a 100-character row is left out
                        // and the array is closed.
                        if (result.size() >= maxCount || totalLength + line.length() >= maxSize) {
                            file.write("]");
                            return result;
                        }
                        totalLength += line.length();
                        // A comma goes before every row but the first, which keeps the hand-built
                        // array valid JSON.
                        file.write(result.isEmpty() ? line : "," + line);
                        BNRItem item = new BNRItem(key);
                        item.setSize(line.length());
                        result.add(item);
                    }
                }
            }
            file.write("]");
        } catch (JSONException e) {
            throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
        } catch (IOException e) {
            throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
        }
        LOG.i(TAG, "getItemFromOEM() is Done : " + result.size() + " , totalLength : " + totalLength);
        return result;
    }

    /**
     * Inserts the backed-up columns, 250 rows per applyBatch, and adds the new row ids to
     * insertedKeys.
     */
    @Override
    public boolean putItemToOEM(Context context, IStatusListener statusListener, List<BNRItem> items,
                                List<String> insertedKeys) throws JSONException {
        LOG.i(TAG, "putItemToOEM() is called :" + myModel.getSourceKey());
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (BNRItem item : items) {
            // A null item ends the loop, so no item after it is restored.
            if (item == null) {
                break;
            }
            ContentValues values = JSONParser.fromJSON(new JSONObject(item.getData().getString("value")));
            // The old id is dropped so that the provider assigns a new one.
            values.remove(_ID);
            operations.add(ContentProviderOperation.newInsert(myModel.getOemContentUri()).withValues(values).build());
        }
        // Works in batches of 250: 600 operations go in as 0-249, 250-499 and 500-599.
        for (int offset = 0; offset < operations.size(); offset += 250) {
            ArrayList<ContentProviderOperation> batch =
                    new ArrayList<>(operations.subList(offset, Math.min(offset + 250, operations.size())));
            try {
                ContentProviderResult[] inserted = context.getContentResolver().applyBatch(myModel.getOemAuthority(), batch);
                // Progress is reported once per batch, after the batch is applied, with the batch
                // size as the count.
                statusListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, batch.size());
                for (ContentProviderResult r : inserted) {
                    // The new row ids come from the returned uris, one per insert, in batch order.
                    insertedKeys.add(Long.toString(ContentUris.parseId(r.uri)));
                }
            } catch (RemoteException | OperationApplicationException e) {
                LOG.e(TAG, "putItemToOEM() FAIL :" + myModel.getSourceKey(), e);
                // A failed batch ends the restore. Batches already applied stay, and their ids
                // remain in insertedKeys.
                return false;
            }
        }
        return true;
    }
}
