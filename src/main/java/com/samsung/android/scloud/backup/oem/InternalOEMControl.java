/*
 * Routes backup and restore of several content-provider data kinds to per-kind builder objects,
 * chosen by the model's source key. A single eagerly created instance fills the builder map once,
 * from models fetched from ModelManager. getTotalKeys lists one key per provider row with a
 * 13-digit timestamp, the get and put methods hand reading and writing to the builder, and
 * postOperationOnRestore deletes provider rows according to the restore result. A source key
 * missing from the map yields a null builder, so the delegating calls throw NullPointerException.
 */
package com.samsung.android.scloud.backup.oem;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.IOEMControl;
import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.model.ModelManager;
import com.samsung.android.scloud.backup.modelbuilder.BlackListBuilder;
import com.samsung.android.scloud.backup.modelbuilder.CallRejectBuilder;
import com.samsung.android.scloud.backup.modelbuilder.CalllogBuilder;
import com.samsung.android.scloud.backup.modelbuilder.IBuilder;
import com.samsung.android.scloud.backup.modelbuilder.MmsBuilder;
import com.samsung.android.scloud.backup.modelbuilder.SmsBuilder;
import com.samsung.android.scloud.backup.modelbuilder.SpamBuilder;
import com.samsung.android.scloud.backup.modelbuilder.VIPBuilder;
import com.samsung.android.scloud.backup.modelbuilder.WallpaperBuilder;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class InternalOEMControl implements IOEMControl {
    private static String TAG = "OEMControl";
    /**
     * Created when the class loads, so ModelManager must be able to supply these models at that
     * time.
     */
    private static IOEMControl INSTANCE = new InternalOEMControl();
    /**
     * Holds eight entries, written only in the constructor and read by every delegating method.
     */
    private HashMap<String, IBuilder> mBuilderMap;

    private InternalOEMControl() {
        mBuilderMap = new HashMap<>();
        mBuilderMap.put("CALLLOGS", new CalllogBuilder(ModelManager.getInstance().getModel("CALLLOGS")));
        mBuilderMap.put("SMS", new SmsBuilder(ModelManager.getInstance().getModel("SMS")));
        mBuilderMap.put("MMS", new MmsBuilder(ModelManager.getInstance().getModel("MMS")));
        mBuilderMap.put("HOMESCREEN", new WallpaperBuilder(ModelManager.getInstance().getModel("HOMESCREEN")));
        mBuilderMap.put("VIPLIST", new VIPBuilder(ModelManager.getInstance().getModel("VIPLIST")));
        mBuilderMap.put("BLACKLIST", new BlackListBuilder(ModelManager.getInstance().getModel("BLACKLIST")));
        mBuilderMap.put("SPAM", new SpamBuilder(ModelManager.getInstance().getModel("SPAM")));
        mBuilderMap.put("CALLREJECT", new CallRejectBuilder(ModelManager.getInstance().getModel("CALLREJECT")));
    }

    public static IOEMControl getInstance() {
        return INSTANCE;
    }

    /**
     * Counts decimal digits by dividing by ten until the value drops below ten; for 1234 the value
     * runs 1234, 123, 12, 1, giving 4. Zero returns 2 and any negative value returns 1.
     */
    private static int getLength(long data) {
        long i = data;
        if (i != 0L) {
            int len;
            for (len = 1; 10 <= i; len++) {
                i /= 10;
            }
            return len;
        }
        // zero is counted like 10
        return 2;
    }

    @Override
    public List<BNRItem> getTotalKeys(Context context, IStatusListener listener, IModel model) {
        List<BNRItem> totalKeys = new ArrayList<>();

        // The first projection column is used both as the row id in each key and as the sort
        // column, so the builder must list the id column first.
        String[] projection = mBuilderMap.get(model.getSourceKey()).getProjection();
        Uri oemUri = model.getOemContentUri();
        String selection = mBuilderMap.get(model.getSourceKey()).getWhere();

        // A null cursor is skipped, and the method then returns an empty list.
        Cursor phnDB = context.getContentResolver().query(oemUri, projection, selection, null, projection[0] + " ASC");
        // Keys take the form BACKUP_, source key, device id, then the row id read from column 0.
        String bnrKey = "BACKUP_" + model.getSourceKey() + "_" + BNRUtil.getClientDeviceId(context) + "_";
        if (phnDB != null) {
            while (phnDB.moveToNext()) {
                BNRItem totalKey = new BNRItem(bnrKey + phnDB.getLong(0));
                // The date column is optional; without it the timestamp falls back below.
                int index = phnDB.getColumnIndex("date");
                long timeStamp = 0L;

                if (index != -1) {
                    timeStamp = phnDB.getLong(index);
                }

                // A missing, zero or negative date becomes 1000000000000, which already has 13
                // digits.
                if (timeStamp <= 0L) {
                    timeStamp = 1000000000000L;
                }

                // Multiplies by ten until the value has 13 digits; a seconds value such as
                // 1600000000 (10 digits) becomes 1600000000000. Values with 13 or more digits stay
                // unchanged.
                for (; getLength(timeStamp) < 13; timeStamp *= 10L);
                totalKey.setTimeStamp(timeStamp);
                totalKeys.add(totalKey);
            }
            phnDB.close();
        }
        return totalKeys;
    }

    /**
     * Builds a parenthesised, comma-separated list for an SQL IN clause; for ids 3 and 7 it goes
     * ",3,7", then ",3,7)", then "(3,7)". Null or empty input returns an empty string, and ids are
     * inserted as given.
     */
    private static String getWhereKey(List<String> ids) {
        String where = "";

        if (ids == null || ids.size() == 0) {
            return where;
        }

        for (String id : ids) {
            where += "," + id;
        }
        where += ")";
        where = "(" + where.substring(1);

        return where;
    }

    @Override public boolean getDataFromOEM(Context context,
            IStatusListener listener,
            IModel model,
            List<String> keys,
            int startIdx,
            int cnt,
            long memoryAvailable,
            List<BNRItem> output,
            String internalFilePath) {
        listener.checkAndLog(Log.INFO, TAG, "getDataFromOEM() is called!!! :" + model.getSourceKey());

        try {
            // On JSONException nothing from the builder is added, and the error is only logged.
            output.addAll(mBuilderMap.get(model.getSourceKey()).getItemFromOEM(context, keys, startIdx, cnt, memoryAvailable, internalFilePath));
        } catch (JSONException e) {
            LOG.e(TAG, "getDataFromOEM() : output.addAll(model.getBuilder().getItemFromOEM(context, keys, start, maxSize)) is Error", e);
        }

        listener.checkAndLog(Log.INFO, TAG, "getDataFromOEM() " + model.getSourceKey() + " : Done!!! : output size is : " + output.size());
        // Returns true if output holds any entries, including ones present before this call, since
        // output is not cleared.
        return (output.size() > 0);
    }

    @Override
    public boolean putDataToOEM(Context context, IStatusListener listener, IModel model, List<BNRItem> items, List<String> outKeys) {
        listener.checkAndLog(Log.INFO, TAG, "putDataToOEM() is called!!! :" + model.getSourceKey());

        // Stays false if the builder throws JSONException.
        boolean rslt = false;
        try {
            rslt = mBuilderMap.get(model.getSourceKey()).putItemToOEM(context, listener, items, outKeys);
        } catch (JSONException e) {
            LOG.e(TAG, "putDataFromOEM() : mBnrModel.getBuilder().putDataToOEM(context, items) is Error", e);
        }

        listener.checkAndLog(Log.INFO, TAG, "putDataToOEM() : " + rslt + ", " + model.getSourceKey() + " is Done!!! output Size :" + outKeys.size());
        return rslt;
    }

    @Override
    public void preOperationOnRestore(Context context, IStatusListener listener, IModel model) {
        mBuilderMap.get(model.getSourceKey()).preOperationOnRestore(context);
    }

    @Override
    public void postOperationOnRestore(Context context, IStatusListener listener, IModel model, List<String> outKeys, boolean result) {
        LOG.i(TAG, "postOperationOnRestoreOEM - start : " + outKeys.size());
        delete(context, listener, model.getOemContentUri(), outKeys, result, model.getSourceKey());
        listener.checkAndLog(Log.INFO, TAG, "postOperationOnRestoreOEM - end : " + outKeys.size());
    }

    /**
     * Picks one of three deletes: a false result with ids removes exactly those ids, a true result
     * with no ids removes every row at the URI, and a true result with ids removes rows whose _id
     * is below the first id. A false result with no ids deletes nothing, and null ids skip
     * everything, including progress.
     */
    private static void delete(Context context, IStatusListener listener, Uri oemUri, List<String> msgIds, boolean result, String sourceKey) {
        ContentResolver mResolver = context.getContentResolver();
        if (msgIds != null) {
            LOG.i(TAG, "oemDelete - start : " + oemUri + ", " + msgIds.size() + ", " + result);
            int cnt = 0;

            if (!result && msgIds.size() > 0) {
                cnt = mResolver.delete(oemUri, "_id IN " + getWhereKey(msgIds), null);
            } else if (result && msgIds.size() == 0) {
                cnt = mResolver.delete(oemUri, null, null);
            } else if (result) {
                cnt = mResolver.delete(oemUri, "_id < " + msgIds.get(0), null);
            }

            // Progress is the id count divided by 9.0, reported whichever branch ran.
            listener.onProgress(sourceKey, BackupConstants.ServiceType.RESTORE, msgIds.size() / 9.0f);
            listener.checkAndLog(Log.INFO, TAG, "oemDelete - end   : " + oemUri + ", " + msgIds.size() + ", " + result + ", " + cnt);
        }
    }

    /**
     * Intentionally does nothing; builders get no hook before backup.
     */
    @Override
    public void preOperationOnBackup(Context context, IStatusListener listener, IModel model) {

    }

    @Override
    public void postOperationOnBackup(Context context, IStatusListener listener, IModel model, boolean result) {
        mBuilderMap.get(model.getSourceKey()).postOperationOnBackup(context, result);
    }

    @Override
    public void backupCleared(Context context, IStatusListener listener, IModel model) {
        LOG.i(TAG, "backupCleared  : " + model.getSourceKey());
        // Passes on only the context; listener and model serve just to choose the builder and log.
        mBuilderMap.get(model.getSourceKey()).backupCleared(context);
    }
}
