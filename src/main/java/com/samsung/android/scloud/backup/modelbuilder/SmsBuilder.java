/*
 * Copies SMS rows between the device message provider and backup items, in both directions. On
 * backup, getItemFromOEM pages through the provider by ascending _id, 500 rows per query, and
 * writes each row to a file as one element of a JSON array. It returns one BNRItem per element
 * written, and stops at maxCount items or before maxSize characters. On restore, putItemToOEM
 * parses each item back into columns, builds insert operations and applies them in batches of 250,
 * collecting the new row ids. Draft messages need extra lookups each way: backup resolves their
 * address through the conversation, and restore swaps the address for a thread id.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;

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

public class SmsBuilder extends IBuilder {

    private static final String TAG = "SmsBuilder";

    public SmsBuilder(final IModel mModel) {
        super(mModel);
    }

    @Override
    public String[] getProjection() {
        // Declares only the key and date columns; the backup query in getItemFromOEM uses
        // getSourceProjection instead.
        return new String[]{
                SmsContract.BaseColumns._ID,
                SmsContract.Sms.DATE,
        };
    }

    @Override
    public String[] getSourceProjection() {
        // A null projection makes the provider return every column, so each exported JSON row also
        // carries type, thread_id and the other fields that restore reads.
        return null;
    }

    @Override
    public String getWhere() {
        return null;
    }

    @Override
    public void preOperationOnRestore(Context ctx) {
        BNRUtil.setSMSMode(ctx);
    }

    @Override
    public void postOperationOnBackup(Context ctx, boolean success) {
    }

    @Override
    public void backupCleared(Context ctx) {

    }

    @Override
    public List<BNRItem> getItemFromOEM(Context context, List<String> serverKeys, int startPosition, int maxCount,
                                        long maxSize, String filePathPrefix) {
        // Holds one entry per object actually written to the file, in the same order.
        List<BNRItem> result = new ArrayList<>();
        Cursor c = null;
        FileWriter file = null;
        try {
            LOG.i(TAG, "getItemFromOEM() is called!!! :" + myModel.getSourceKey());
            long totalLength = 0;
            long sourceCount = 0;

            // Truncates any existing file and opens the JSON array; every path that ends normally
            // writes the closing bracket.
            file = new FileWriter(new File(filePathPrefix), false);
            file.write("["); // fisrt starting

            String[] sourceProj = getSourceProjection();
            Uri cUri = myModel.getOemContentUri();

            String orderBy = getOrderByColumnName();

            // Rows are fetched in pages of this size, and sIndex is the OFFSET of the next page.
            int limit = 500;
            boolean next = true;
            int sIndex = startPosition;
            String whereKey = getWhereKey(getIDKey(serverKeys));
            while (next) {
                // Paging is expressed through the sort-order argument, so a call with
                // startPosition 0 asks for "_id ASC LIMIT 500 OFFSET 0".
                c = context.getContentResolver().query(
                        cUri,
                        sourceProj,
                        getSelectionID() + whereKey,
                        null,
                        orderBy + " ASC" + " LIMIT " + limit + " OFFSET "
                                + sIndex);

                // A null cursor or an empty page ends paging, and the array is then closed after
                // the loop.
                if (c == null) {
                    break;
                } else if (c.getCount() == 0) {
                    c.close();
                    break;
                }
                // The offset is advanced before the rows are consumed, so pages start at
                // startPosition, then +500, then +1000.
                sIndex = sIndex + c.getCount();

                while (c.moveToNext()) {
                    // The limit is checked before a row is read, so at most maxCount items are
                    // written; the array is closed here because the method returns early.
                    if (sourceCount >= maxCount) {
                        if (c != null) {
                            c.close();
                            c = null;
                        }
                        LOG.i(TAG, "getItemFromOEM() is Done : return Item count is :" + sourceCount
                                + " , totalLength : " + totalLength);
                        file.write("]");
                        file.close();
                        return result;
                    }

                    // The whole row is serialized, and restore later picks only the columns it
                    // needs.
                    JSONObject json = JSONParser.toJSON(c);

                    int dIndex = c.getColumnIndex(SmsContract.Sms.TYPE);
                    long type = c.getLong(dIndex);

                    // draft message: resolve the address from its thread
                    if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                        // The looked-up address replaces whatever address column the draft row
                        // had, and it is null if the lookup fails.
                        int tid_index = c.getColumnIndex(SmsContract.Sms.THREAD_ID);
                        String thread_id = c.getString(tid_index);
                        String address = getDarftAddress(context, thread_id);
                        json.put(SmsContract.Sms.ADDRESS, address);
                    }

                    // key
                    int keyIndex = c.getColumnIndex(SmsContract.BaseColumns._ID);
                    long index = c.getLong(keyIndex);
                    // Keys have the form BACKUP_SMS_<device id>_<_id>, so row 42 on a device gives
                    // a key ending in "_42".
                    String key = "BACKUP_SMS_" + BNRUtil.getClientDeviceId(context) + "_" + index;

                    // Every exported row has its transaction_id set to "0".
                    json.put(SmsContract.BaseColumns.TRANSACTION_ID, "0");
                    JSONObject jo = new JSONObject();
                    // The row is kept as a JSON string under "value", and putItemToOEM parses that
                    // string back.
                    jo.put("value", json.toString());

                    // Collect time, padded to 13 digits
                    int timeIndex = c.getColumnIndex(SmsContract.Sms.DATE);
                    long time = c.getLong(timeIndex);
                    // A missing or non-positive date is replaced with a fixed 13-digit value, so
                    // the padding loop below always ends.
                    if(time <= 0) {
                        time = 1000000000000L;
                    }
                    // Scales shorter values up by powers of ten, so a 10-digit date such as
                    // 1600000000 becomes 1600000000000.
                    while (getLength(time) < 13) {
                        time *= 10;
                    }
                    jo.put("timestamp", time);
                    jo.put("key", key);

                    String line = jo.toString();
                    // Size is counted in characters of the serialized object and leaves out the
                    // commas and brackets.
                    long itemLength = line.length();
                    // The row that would reach the limit is not written or counted. For example,
                    // with maxSize 1000 and 900 characters already written, a 150-character row
                    // ends the call.
                    if (totalLength + itemLength >= maxSize) {
                        c.close();
                        c = null;
                        LOG.i(TAG, "getItemFromOEM() is Done : return Item count is :" + sourceCount
                                + " , totalLength : " + totalLength);
                        file.write("]");
                        file.close();
                        return result;
                    }
                    totalLength += itemLength;
                    // Puts a comma before every object except the first one in the file; the first
                    // row of a later page still gets one because sourceCount is already above
                    // zero.
                    if (!c.isFirst() || (c.isFirst() && sourceCount > 0)) {
                        file.write(",");//for writing delimiter
                    }
                    file.write(line);
                    file.flush();
                    BNRItem it = new BNRItem(key);
                    it.setSize(itemLength);
                    result.add(it);
                    sourceCount++;
                }

                // Each page's cursor is closed before the next page is queried.
                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            file.write("]");
            file.close();

            LOG.i(TAG, "getItemFromOEM() is Done : return Item count is :" + sourceCount + " , totalLength : "
                    + totalLength);
        } catch (JSONException e) {
            throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
        } catch (IOException e) {
            throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public boolean putItemToOEM(Context context, IStatusListener statusListner, List<BNRItem> items,
                                List<String> insertedKeys) throws JSONException {
        LOG.i(TAG, "putItemToOEM() is called :" + myModel.getSourceKey());
        Uri uri = myModel.getOemContentUri();

        ContentResolver mResolver = context.getContentResolver();

        // One ContentValues instance is cleared and refilled for each item.
        ContentValues CV = new ContentValues();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (BNRItem item : items) {

            CV.clear();

            // A null item ends the loop, and the items before it are still inserted.
            if (item == null) {
                LOG.d(TAG, "putDataToOEM(): item is null");
                break;
            }
            JSONObject itemData = item.getData();

            // Reverses getItemFromOEM: the "value" string is parsed as a JSON row and turned into
            // column values.
            String value = itemData.getString("value");
            JSONObject jsonObj = new JSONObject(value);
            ContentValues values = JSONParser.fromJSON(jsonObj);

            long type = values.getAsLong(SmsContract.Sms.TYPE);

            // draft message: needs a thread id for its address
            if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                // A draft is stored with a thread id instead of an address. If no thread id is
                // found, the whole call returns false before any batch is applied.
                long ThreadId = getOrCreateThreadId(context, values.getAsString(SmsContract.Sms.ADDRESS));
                if (ThreadId == -1) {
                    LOG.i(TAG, "putItemToOEM() is failed : THREAD_ID - " + ThreadId);
                    return false;
                }
                CV.put(SmsContract.Sms.THREAD_ID, ThreadId);
            } else {
                // A non-draft row without an address is logged and is still inserted without that
                // column.
                String address = values.getAsString(SmsContract.Sms.ADDRESS);
                if (address != null) {
                    CV.put(SmsContract.Sms.ADDRESS, address);
                } else {
                    LOG.f(TAG, "putItemToOEM() is failed : ADDRESS is null");
                }
            }

            // Only these columns are copied; _id is omitted, so the provider assigns new row ids.
            CV.put(SmsContract.Sms.DATE, values.getAsLong(SmsContract.Sms.DATE));
            CV.put(SmsContract.Sms.REPLY_PATH, values.getAsLong(SmsContract.Sms.REPLY_PATH));
            CV.put(SmsContract.Sms.READ, values.getAsLong(SmsContract.Sms.READ));
            CV.put(SmsContract.Sms.BODY, values.getAsString(SmsContract.Sms.BODY));
            CV.put(SmsContract.Sms.LOCKED, values.getAsLong(SmsContract.Sms.LOCKED));
            CV.put(SmsContract.Sms.TYPE, type);
            CV.put(SmsContract.Sms.STATUS, values.getAsLong(SmsContract.Sms.STATUS));
            CV.put(SmsContract.Sms.PRIORITY, values.getAsLong(SmsContract.Sms.PRIORITY));
            CV.put(SmsContract.Sms.RESERVED, values.getAsLong(SmsContract.Sms.RESERVED));

            operations.add(ContentProviderOperation.newInsert(uri).withValues(CV).build());
        }

        int offset = 0;
        int sSize = operations.size();

        boolean result = true;
        // Operations are applied in slices, so 600 operations become three batches: 0–250, 250–500
        // and 500–600.
        int maxBatchSize = 250;

        ArrayList<ContentProviderOperation> subOperations = new ArrayList<ContentProviderOperation>(maxBatchSize);

        while (sSize > offset) {
            int end = offset+ maxBatchSize;
            if (sSize < end) {
                end = sSize;
            }
            subOperations.clear();
            subOperations.addAll(operations.subList(offset, end));

            try {
                ContentProviderResult[] inserted = mResolver.applyBatch(myModel.getOemAuthority(),
                        subOperations);
                // Progress is reported with the batch size after each successful batch.
                statusListner.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, subOperations.size());

                if (inserted != null) {
                    for (ContentProviderResult item : inserted) {
                        Uri rowUri = item.uri;
                        // Each result URI ends in the new row id, and ids from every batch
                        // accumulate in insertedKeys.
                        insertedKeys.add(Long.toString(ContentUris.parseId(rowUri)));
                    }
                    LOG.i(TAG, "putItemToOEM() is Done !!!  " + myModel.getSourceKey() + " inserted item size : "
                            + insertedKeys.size());
                } else {
                    LOG.i(TAG, "putItemToOEM() FAIL :" + myModel.getSourceKey() + " : Not inserted data ");
                    result = false;
                    break;
                }
            } catch (RemoteException re) {
                result = false;
                break;
            } catch (OperationApplicationException oae) {
                result = false;
                break;
            }
            offset = end;
        }

        return result;
    }


    /**
     * Queries the threadID endpoint with the recipient as a query parameter and returns the first
     * column of the first row. It returns -1 when the recipient is null or no row comes back.
     */
    public long getOrCreateThreadId(Context mContext, String recipient) {
        if (recipient == null) {
            return -1;
        } else {
            long threadId = -1;
            Cursor c = null;
            try {
                String THREAD_ID_COLUMN = "_id";
                String[] ID_PROJECTION = new String[]{THREAD_ID_COLUMN};
                Uri.Builder uriBuilder = SmsContract.THREAD_ID_URI.buildUpon();
                uriBuilder.appendQueryParameter(SmsContract.RECIPIENT, recipient);
                Uri uri = uriBuilder.build();
                c = mContext.getContentResolver().query(uri, ID_PROJECTION, null, null, null);
                if (c != null && c.moveToFirst()) {
                    threadId = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return threadId;
        }
    }

    /**
     * Makes two lookups: the conversation's recipients row gives recipient_ids, then the
     * canonical-address entry for that id gives the address. It returns null if the first cursor
     * is null, and any exception is logged and swallowed.
     */
    private String getDarftAddress(Context mContext, String threadID) {
        String rid = null;
        String address = null;
        Uri adress_uri = Uri.withAppendedPath(SmsContract.CONVERSATION_URI, threadID);
        adress_uri = Uri.withAppendedPath(adress_uri, SmsContract.RECIPIENTS);
        Cursor addrCursor = null;
        try {
            addrCursor = mContext.getContentResolver().query(adress_uri,
                    null, null, null, null);

            if (null != addrCursor) {
                addrCursor.moveToFirst();

                int index = addrCursor.getColumnIndex(SmsContract.RECIPIENT_IDS);
                rid = addrCursor.getString(index);
                addrCursor.close();

                adress_uri = Uri.withAppendedPath(SmsContract.CANONICAL_ADDRESS_URI, rid);
                addrCursor = mContext.getContentResolver().query(adress_uri,
                        null, null, null, null);
                if (addrCursor != null) {
                    addrCursor.moveToFirst();

                    index = addrCursor.getColumnIndex(SmsContract.Sms.ADDRESS);
                    address = addrCursor.getString(index);
                    addrCursor.close();
                }
            }
        } catch (Exception e) {
            LOG.e(TAG, "Exception recieved while getting draft address :-" + e.getMessage(), e);
            if (addrCursor != null) {
                addrCursor.close();
            }
        }
        return address;
    }

    @Override
    public String getOrderByColumnName() {
        // Ascending _id gives the stable order that LIMIT/OFFSET paging in getItemFromOEM relies
        // on.
        return SmsContract.BaseColumns._ID;
    }
}
