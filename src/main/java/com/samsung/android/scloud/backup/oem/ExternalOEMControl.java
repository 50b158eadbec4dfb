/*
 * Forwards each backup and restore step to another app's content provider, found at the model's
 * OEM content URI, through ContentResolver.call. Each call uses a method name from METHOD and
 * Bundle fields named in Key, and one shared instance serves every model. The pre and post steps
 * read a single success flag from the response and throw BNRException with FAIL_FROM_OEM when it
 * is false. The data steps read index-aligned arrays and turn them into BNRItem lists or
 * inserted-key lists. getDataFromOEM pages through the key list by a start offset and returns
 * false once start reaches the end, so a caller repeats it until then.
 */
package com.samsung.android.scloud.backup.oem;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.List;

public class ExternalOEMControl implements IOEMControl{
    private static final String TAG = "ExternalIOEMControl";
    /**
     * Built eagerly; the private constructor leaves getInstance as the only way to obtain it.
     */
    private static IOEMControl INSTANCE = new ExternalOEMControl();

    private ExternalOEMControl() {
    }

    public static IOEMControl getInstance() {
        return INSTANCE;
    }

    @Override
    public void preOperationOnBackup(Context context, IStatusListener listener, IModel backupable) {
        listener.checkAndLog(Log.INFO, TAG, "preOperationOnBackup : " + backupable.getSourceKey());

        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.PRE_OPERATION_ON_BACKUP, null, null);
        // A missing flag reads as false, so a response without is_success also fails the step.
        boolean isSuccess = response.getBoolean(Key.IS_SUCCESS);

        if (!isSuccess)
            throw new BNRException(BackupConstants.ResultCode.FAIL_FROM_OEM);
    }
    @Override
    public List<BNRItem> getTotalKeys(Context context, IStatusListener listener, IModel backupable) {
        listener.checkAndLog(Log.INFO, TAG, "getTotalKeys : " +  backupable.getSourceKey());

        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.GET_TOTAL_KEYS, null, null);
        List<BNRItem> list = new ArrayList<>();

        // key and timestamp are parallel arrays matched by index, so timestamp must be at least as
        // long as key.
        String[] key = response.getStringArray(Key.KEY);
        long[] timestamp = response.getLongArray(Key.TIMESTAMP);

        for (int i = 0; i < key.length; i++) {
            BNRItem item = new BNRItem(key[i]);
            item.setTimeStamp(timestamp[i]);
            list.add(item);
            listener.checkAndLog(Log.INFO, TAG, "Keys : " + key[i]);
        }

        return list;
    }
    @Override
    public boolean getDataFromOEM(Context context, IStatusListener listener, IModel backupable, List<String> keys, int start, int maxCount, long maxSize, List<BNRItem> items, String destFile) {
        listener.checkAndLog(Log.INFO, TAG, "getDataFromOEM : " + backupable.getSourceKey() + ", keys : " + keys.size() + ", start : " + start);

        // A start equal to the key count means every key has been sent, so no provider call is
        // made and false ends the paging; any other start is passed on together with the count and
        // byte limits.
        if (start == keys.size())
            return false;

        Bundle request = new Bundle();
        request.putStringArray(Key.TO_UPLOAD_LIST, keys.toArray(new String[keys.size()]));
        request.putInt(Key.START, start);
        request.putInt(Key.MAX_COUNT, maxCount);
        request.putLong(Key.MAX_SIZE, maxSize);
        // The destination becomes a URI under the fixed backup authority by cutting off the
        // files-directory prefix: with files dir /d/files and destFile /d/files/w/0.json, the path
        // part is /w/0.json.
        request.putString(Key.TO_UPLOAD_FILE_URI, "content://com.sec.android.sCloudBackupProvider" +
                destFile.replace(context.getFilesDir().toString(), ""));
        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.GET_DATA_FROM_OEM, null, request);

        // The provider decides how many keys fit the count and size limits; the four arrays are
        // indexed alike, one slot per processed key.
        String[] keysProcessed = response.getStringArray(Key.KEY);
        long[] sizeProcessed = response.getLongArray(Key.SIZE);
        String[] filesProcessed = response.getStringArray(Key.FILE_LIST);
        String[] checksumProcessed = response.getStringArray(Key.FILE_CHECKSUM_LIST);

        for (int i = 0; i < keysProcessed.length; i++) {
            BNRItem item = new BNRItem(keysProcessed[i]);
            item.setSize(sizeProcessed[i]);

            if (filesProcessed[i] != null) {
                listener.checkAndLog(Log.INFO, TAG, "getDataFromOEM [" +
                        backupable.getSourceKey() + "] file_list : " + filesProcessed[i]);
                // One key's files arrive as a comma-joined string, with checksums joined the same
                // way and paired by position: a.jpg,b.jpg with c1,c2 attaches a.jpg with c1 and
                // b.jpg with c2. A null file entry means the key has no attachments.
                String[] thisFileArr = filesProcessed[i].split(",");
                String[] checksumArr = checksumProcessed[i].split(",");

                for (int j = 0; j < thisFileArr.length; j++) {
                    listener.checkAndLog(Log.INFO, TAG, "getDataFromOEM [" +
                            backupable.getSourceKey() + "] file : " + thisFileArr[j]);
                    item.putAttachmentFileInfo(thisFileArr[j], checksumArr[j]);
                }
            }
            items.add(item);
        }

        // Returns true even when the provider processed no keys; items is appended to, not
        // replaced.
        return true;
    }
    @Override
    public void postOperationOnBackup(Context context, IStatusListener listener, IModel backupable, boolean isFullBackup) {
        listener.checkAndLog(Log.INFO, TAG, "postOperationOnBackup : " + backupable.getSourceKey());

        Bundle request = new Bundle();
        // The request's success flag carries isFullBackup, not the outcome of any earlier provider
        // call.
        request.putBoolean(Key.IS_SUCCESS, isFullBackup);

        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.POST_OPERATION_ON_BACKUP, null, request);
        boolean isSuccess = response.getBoolean(Key.IS_SUCCESS);

        if (!isSuccess)
            throw new BNRException(BackupConstants.ResultCode.FAIL_FROM_OEM);
    }
    @Override
    public void preOperationOnRestore(Context context, IStatusListener listener, IModel backupable) {
        listener.checkAndLog(Log.INFO, TAG, "preOperationOnRestore : " + backupable.getSourceKey());
        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.PRE_OPERATION_ON_RESTORE, null, null);

        boolean isSuccess = response.getBoolean(Key.IS_SUCCESS);

        if (!isSuccess)
            throw new BNRException(BackupConstants.ResultCode.FAIL_FROM_OEM);
    }
    /**
     * Nothing is sent to the provider for this step.
     */
    @Override
    public void backupCleared(Context context, IStatusListener listener, IModel backupable) {
    }

    @Override
    public boolean putDataToOEM(Context context, IStatusListener listener, IModel backupable, List<BNRItem> items, List<String> insertedKeys) {
        listener.checkAndLog(Log.INFO, TAG, "putDataToOEM : " + backupable.getSourceKey() + ", items : " + items.size());
        try {
            // data and fileList are parallel per item, and an item without files leaves its
            // fileList slot null.
            String data[] = new String[items.size()];
            String fileList[] = new String[items.size()];

            for (int i = 0; i < items.size(); i++) {
                BNRItem item = items.get(i);
                data[i] = item.getData().toString();
                if (item.hasFile()) {
                    StringBuilder sb = new StringBuilder();
                    for (String key : item.getAttachmentFileInfo().keySet()) {
                        // Each name is prefixed with a comma and the first comma is cut by
                        // substring(1), so x.jpg and y.jpg give x.jpg,y.jpg, the same joined form
                        // that getDataFromOEM splits.
                        sb.append("," + key);
                    }
                    fileList[i] = sb.toString().substring(1);
                }
            }

            Bundle request = new Bundle();
            request.putStringArray(Key.DATA, data);
            request.putStringArray(Key.FILE_LIST, fileList);
            // Restored files are fetched under the fixed authority, with the model's source key as
            // the path.
            request.putString(Key.TO_DOWNLOAD_FILE_URI, "content://com.sec.android.sCloudBackupProvider/" + backupable.getSourceKey());

            Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.PUT_DATA_TO_OEM, null, request);
            String[] res_inserted_key_list = response.getStringArray(Key.INSERTED_KEY_LIST);
            for(String k : res_inserted_key_list) {
                insertedKeys.add(k);
            }
        } catch (Exception e) {
            // Any failure in building the request or reading the response is logged and reported
            // as false rather than thrown, unlike the pre and post steps.
            LOG.e(TAG, "putDataToOEM oem err", e);
            return false;
        }
        return true;
    }
    @Override
    public void postOperationOnRestore(Context context, IStatusListener listener, IModel backupable, List<String> processedKeys, boolean isRestored) {
        listener.checkAndLog(Log.INFO, TAG, "postOperationOnRestore : " + backupable.getSourceKey() + ", success : " + isRestored);

        Bundle request = new Bundle();
        request.putBoolean(Key.IS_SUCCESS, isRestored);
        // Tells the provider which keys were restored and whether the restore as a whole
        // succeeded.
        request.putStringArray(Key.RESTORED_KEY_LIST, processedKeys.toArray(new String[processedKeys.size()]));

        Bundle response = context.getContentResolver().call(backupable.getOemContentUri(), METHOD.POST_OPERATION_ON_RESTORE, null, request);
        boolean isSuccess = response.getBoolean(Key.IS_SUCCESS);

        if (!isSuccess)
            throw new BNRException(BackupConstants.ResultCode.FAIL_FROM_OEM);
    }

    /**
     * Method names passed to ContentResolver.call; they must match the names the target provider
     * handles.
     */
    private interface METHOD {
        String PRE_OPERATION_ON_BACKUP = "preOperationOnBackup";
        String GET_TOTAL_KEYS = "getTotalKeys";
        String PUT_DATA_TO_OEM = "putDataToOEM";
        String GET_DATA_FROM_OEM = "getDataFromOEM";
        String POST_OPERATION_ON_BACKUP = "postOperationOnBackup";
        String PRE_OPERATION_ON_RESTORE = "preOperationOnRestore";
        String POST_OPERATION_ON_RESTORE = "postOperationOnRestore";
    }

    /**
     * Bundle field names shared by requests and responses; is_success is used in both directions.
     */
    private interface Key {
        String TO_UPLOAD_LIST = "to_upload_list";
        String TO_DOWNLOAD_FILE_URI = "to_download_file_uri";
        String TO_UPLOAD_FILE_URI = "to_upload_file_uri";
        String START = "start";
        String MAX_COUNT = "max_count";
        String MAX_SIZE = "max_size";
        String IS_SUCCESS = "is_success";
        String KEY = "key";
        String DATA = "data";
        String TIMESTAMP = "timestamp";
        String SIZE = "size";
        String INSERTED_KEY_LIST = "inserted_key_list";
        String RESTORED_KEY_LIST = "restored_key_list";
        String FILE_LIST = "file_list";
        String FILE_CHECKSUM_LIST = "file_checksum_list";
    }
}
