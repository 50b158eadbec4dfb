package com.samsung.android.scloud.backup.core;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.samsung.android.scloud.backup.auth.AuthControl;
import com.samsung.android.scloud.backup.auth.AuthManager;
import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.server.BNRServiceManager;
import com.samsung.android.scloud.backup.server.KVSResponseHandler;
import com.samsung.android.scloud.backup.server.ServerConstants;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.FileSavedList;
import com.samsung.android.scloud.backup.util.LOG;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BNRService manager class which control service starting and saving(progress) status.
 */
public class BNRManager implements IStatusListener {
    private static final String TAG = "BNRManager_";

    private final String mTAG;

    private AuthManager mAuthManager;
    private Context mContext;
    private MetaManager mMetaManager = null;
    private IModel mModel;

    private String mCtid;

    private boolean isPaused = false;
    private boolean isCanceled = false;
    /**
     * -1 means no failure recorded. Otherwise it holds the code of the first failure.
     */
    private int isFailed = -1;

    private boolean isInProcess = false;

    private int mServiceType;

    private final Object PAUSE_LOCK = new Object();

    private List<String> mProcessedKeyList;
    private static final String PROCESSED_KEY_FILE_NAME = "_processedKey";

    public BNRManager(Context c, IModel m) {
        mContext = c;
        mMetaManager = MetaManager.getInstance(c);
        mModel = m;
        mTAG = TAG + mModel.getSourceKey();
    }


    /**
     * Clear and Rollback function for restoring data which were failed on previous restoring.
     */

    public void clearPreRestoredData() {
        /* If there is saved restored keys in previous restoring, call the failed data remover and initialize the list. */
        LOG.d(mTAG, "clearPreRestoredData");
        // This also sets mProcessedKeyList, which BNRTask.restore and postOperationOnRestore use,
        // so it has to run before the restore task.
        mProcessedKeyList = FileSavedList.load(mContext, mModel.getSourceKey() + PROCESSED_KEY_FILE_NAME);
        if (mProcessedKeyList.size() > 0) {
            LOG.f(mTAG, "preOperation. remove restored values in previous failed restoring.. - " + mProcessedKeyList.size());
            // Success false asks the model to undo the values restored under these keys. The list
            // is then emptied so they are not undone twice.
            mModel.getOEMControl().postOperationOnRestore(mContext, this, mModel, mProcessedKeyList, false);
            mProcessedKeyList.clear();
        }
    }

    /**
     * Initialize common BNR logic and interact with the server. Can be called before backup & restore operations.
     *
     * @param trigger The identification string of the request
     * @throws BNRException Throws if initialization is failed
     */
    private void preOperation(String trigger) {
        // Only one operation per manager runs at a time. isInProcess is cleared only by
        // postOperation with a code other than 316, so the 316 thrown here is reported to the UI
        // without resetting the state of the run in progress.
        if (isInProcess) {
            throw new BNRException(BackupConstants.ResultCode.FAIL_IN_PROCESS);
        }

        isInProcess = true;
        // A new CTID per operation tags every server request of this run. postOperation empties
        // it.
        mCtid = BNRUtil.generateCTID(10);
        LOG.f(mTAG, "preOperation.. BNR VERSION - 3.4.6.KK_APP, CTID : " + mCtid);
        mMetaManager.initProgress(mModel.getSourceKey());

        LOG.i(mTAG, "Request auth information to dataRelay... ");
        mAuthManager = new AuthControl().getAuthInformation(mContext,mCtid);
        // The callback only logs, but checkAndLog in it can throw if a pause, cancel or failure is
        // pending.
        BNRServiceManager.serviceStart(mContext, mAuthManager, mCtid, mModel, trigger, new KVSResponseHandler() {
            @Override
            public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                checkAndLog(Log.INFO, mTAG, "serviceStart Finished - " + mCtid + " : " + rCode);

            }
        });
    }

    /**
     * Check the previous backup operation which was abnormally terminated, and inform the server or restore the files.
     * Should be called before backup data.
     *
     * @throws BNRException Throws if backup is failed
     */
    private void preOperationOnBackup() {
        checkAndLog(Log.INFO, mTAG, "preOperationOnBackup ");
        //call backup rollback when it's first backup or previous backup didn't finish successfully. //
        if (mMetaManager.isFirstBackup(mModel.getSourceKey()) || !mMetaManager.getOperationFinished(mModel.getSourceKey())) {
            // A first backup, or one whose previous run never reached commit or rollback, starts
            // by rolling back the server side.
            backupRollback(0);
        }

        backupReady(0);

        // The model's own backup preparation runs only after rollback and backup-ready have
        // returned.
        mModel.getOEMControl().preOperationOnBackup(mContext, this, mModel);
    }

    /**
     * Send "backup-ready" request to the server.
     * In case of failure, retry up to 3 times.
     */
    private void backupReady(final int cnt) {
        /*
         * backupReady Send a backup Start request to the server for the model.
		 */
        BNRServiceManager.backupReady(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {

            @Override
            public void handleKVSResponse(int rCode, JSONObject object,
                                          JSONArray arrayList) {
                checkAndLog(Log.INFO, mTAG, "backupReady Finished - " + mCtid + " : " + rCode);

                if (rCode == 0) {
                    sendMessageToActivity(BackupConstants.ServiceType.BACKUP, BackupConstants.Status.OPERATION_START, BackupConstants.ResultCode.SUCCESS);
                    // Marks the backup as open. Only a successful commit or rollback sets it back
                    // to true, so if a run stops in between, the next preOperationOnBackup sees it
                    // unfinished and rolls back first.
                    mMetaManager.setOperationFinished(mModel.getSourceKey(), false);
                } else {
                    if (rCode == ServerConstants.BNR_SERVER_NOT_READY) {
                        LOG.d(mTAG, "waiting server - backupReady.");
                    } else if (rCode == ServerConstants.BNR_SERVER_MIGRATION) {
                        LOG.f(mTAG, "waiting server - migration.");
                    } else if (rCode == 20008) {
                        LOG.f(mTAG, "Backup is  clearing");
                    } else if (rCode == 20009) {
                        LOG.f(mTAG, "Backup already cleared");
                        // The server reports the data already cleared. The model handles it first,
                        // then releaseCleared is sent, where 0 and 20010 both count as success.
                        // The retry below still follows.
                        mModel.getOEMControl().backupCleared(mContext, BNRManager.this, mModel);

                        BNRServiceManager.releaseCleared(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
                            @Override
                            public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                                checkAndLog(Log.INFO, mTAG, "releaseCleared Finished - " + mCtid + " : " + rCode);
                                if (rCode != 0 && rCode != 20010) {
                                    throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY,
                                            rCode + ",releasecleared failed");
                                }
                            }
                        });
                    }

                    // cnt starts at 0, so up to four backup-ready requests are sent, with 2000 ms
                    // before each retry. That is at least 6 s of waiting before failing with 309.
                    if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                        throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY, "" + rCode);
                    }

                    try {
                        checkAndLog(Log.INFO, mTAG, "backupReady sleep for retry - " + mCtid + " : " + rCode);
                        Thread.sleep(BackupConstants.RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        LOG.e(mTAG, "backupReady retry sleep err", e);
                    }
                    backupReady(cnt + 1);
                }
            }
        });

    }

    /**
     * Send "restore-ready" request to the server, and call preOperationOnRestore() implementation of each model if the request is successful.
     *
     * @param cnt       Retry count.
     * @param srcDevice Backup device id to be restored from
     */
    private void preOperationOnRestore(final int cnt, final String srcDevice) {
        checkAndLog(Log.INFO, mTAG, "preOperationOnRestore : retryCnt - " + cnt);

        // Undoes leftovers of a failed previous restore before asking the server to restore again.
        clearPreRestoredData();

        /*
		 * restoreReady Send a restore Start request to the server for the given 'modelType'.
		 * This request typically inform the server that restore is going to sstart for a specific model.
		 */
        BNRServiceManager.restoreReady(mContext, mAuthManager, mCtid, mModel, srcDevice, new KVSResponseHandler() {

            @Override
            public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                checkAndLog(Log.INFO, mTAG, "restoreReady Finished - " + mCtid + " : " + rCode);

                if (rCode == 0) {
                    sendMessageToActivity(BackupConstants.ServiceType.RESTORE, BackupConstants.Status.OPERATION_START, BackupConstants.ResultCode.SUCCESS);

                    // The model's restore preparation runs here only after the server accepted
                    // restore-ready.
                    mModel.getOEMControl().preOperationOnRestore(mContext, BNRManager.this, mModel);

                    checkAndLog(Log.INFO, mTAG, "preOperationOnRestore finished.. ");
                } else {
                    if (rCode == ServerConstants.BNR_SERVER_NOT_READY) {
                        LOG.d(mTAG, "waiting server - restoreReady.");
                    } else if (rCode == ServerConstants.BNR_SERVER_MIGRATION) {
                        LOG.f(mTAG, "waiting server - migration.");
                    }

                    // Four restore-ready requests at most, 2000 ms apart, then 310.
                    if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                        throw new BNRException(BackupConstants.ResultCode.FAIL_RESTORE_READY, "" + rCode);
                    }

                    try {
                        LOG.i(mTAG, "restoreReady sleep for retry - " + mCtid + " : " + rCode);
                        Thread.sleep(BackupConstants.RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        LOG.e(mTAG, "restoreReady retry sleep err", e);
                    }
                    preOperationOnRestore(cnt + 1, srcDevice);
                }
            }
        });
    }

    /**
     * Request to the server that the service is over, clean up temporary files for backing up and restoring, and send the result to the UI activity.
     *
     * @param serviceType BACKUP or RESTORE or INIT
     * @param rCode       The result code of the request
     * @param msg         The message to be written on log
     * @param obj         The data to be sent to the UI activity
     */
    private void postOperation(int serviceType, int rCode, String msg, Object obj) {
        LOG.i(mTAG, "postOperation " + serviceType + ", " + rCode + ", " + msg + ", " + obj);
        // When another operation is already running, only report the result.
        if (rCode != BackupConstants.ResultCode.FAIL_IN_PROCESS) {
            //if user cancel, report as user canceled. //
            if (isCanceled) {
                // A cancel overrides whatever code the operation ended with, so the UI sees 306
                // even when the failure came from the interrupted work.
                rCode = BackupConstants.ResultCode.FAIL_USER_CANCELED;
            }

            // Reset for the next run. Leaving any of these set would make the first checkAndLog of
            // the next operation throw.
            isCanceled = false;
            isPaused = false;
            isFailed = -1;

            boolean isSuc = false;
            // Only 301 is reported to the server as success. 302 (nothing to back up) is sent as
            // not successful.
            if (rCode == BackupConstants.ResultCode.SUCCESS) {
                isSuc = true;
            }

            // A serviceEnd failure is logged and swallowed, so temp files are still removed and
            // isInProcess is still cleared.
            try {
                BNRServiceManager.serviceEnd(mContext, mAuthManager, mCtid, mModel, isSuc, msg);
            } catch (Exception e) {
                LOG.e(mTAG, "postOperation-serviceEnd err ", e);
            }
            mCtid = "";

            // Deletes every plain file in the app files directory whose name starts with this
            // model's source key. The processed-key list name, sourceKey + "_processedKey", has
            // that prefix.
            File dir = mContext.getFilesDir();
            if (dir.exists() && dir.isDirectory()) {
                for (File tempFile : dir.listFiles()) {
                    LOG.i(mTAG, "Files : " + tempFile.getPath());
                    if (tempFile.exists() && tempFile.isFile()
                            && tempFile.getName().startsWith(mModel.getSourceKey())) {
                        LOG.i(mTAG, "Delete temp File : " + tempFile.getPath() + " - size: " + tempFile.length() + ", delete : " + tempFile.delete());
                    }
                }
            }
            isInProcess = false;
        }

        // With obj, the Object overload runs. It puts obj into the message only for service type
        // 103; other types still get the source key.
        if (obj != null) {
            sendMessageToActivity(serviceType, BackupConstants.Status.OPERATION_FINISHED, rCode, obj);
        } else {
            sendMessageToActivity(serviceType, BackupConstants.Status.OPERATION_FINISHED, rCode);
        }
    }

    /**
     * Write last backup time and call postOperationOnBackup() implementation of each model.
     *
     * @param cnt   Retry count.
     * @param rCode Result value of backup operation. Complete backup, partial backup or no backup.
     */
    private void postOperationOnBackup(final int cnt, final int rCode) {
        LOG.i(mTAG, "postOperationOnBackup : retryCnt - " + cnt);

        // The model hook runs before the server commit and gets success only for 301; 302 is
        // passed as false.
        mModel.getOEMControl().postOperationOnBackup(mContext, this, mModel, (rCode == BackupConstants.ResultCode.SUCCESS));

        // 302 commits the last backup time with no server call. The time is otherwise committed
        // only after a successful commit response.
        if (rCode == BackupConstants.ResultCode.DO_NOTHING) {
            /*Data is up to date, no need to backup*/
            LOG.i(mTAG, "backup Finished with Do_nothing - " + mCtid + " : " + rCode);

            mMetaManager.commitLastBackupTime();
        } else if (rCode == BackupConstants.ResultCode.SUCCESS) {

			/* Everything goes fine, backup is successful, so commit it */
            if (mMetaManager.isFirstBackup(mModel.getSourceKey())) {
                // A first backup uses clear-commit. On success it also clears the first-backup
                // flag, so later runs use backupCommit.
                BNRServiceManager.backupClearCommit(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
                    @Override
                    public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                        LOG.i(mTAG, "backupClearCommit Finished - " + mCtid + " : " + rCode);

                        switch (rCode) {
                            case 0:
                                mMetaManager.commitLastBackupTime();
                                mMetaManager.setFirstBackup(mModel.getSourceKey(), false);
                                mMetaManager.setOperationFinished(mModel.getSourceKey(), true);
                                // Quota info is optional. A parse failure is only printed and does
                                // not fail the commit.
                                if (object.has("storageinfo")) {
                                    try {
                                        JSONObject storagejson = object.getJSONObject("storageinfo");
                                        notifyQuota(storagejson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case ServerConstants.BNR_SERVER_NOT_READY:
                            case ServerConstants.BNR_SERVER_MIGRATION:
                            case 20008:
                            case 28000:
                            case 28001:
                            case 28002:
                                LOG.f(mTAG, "backupClearCommit :  - Not ready " + mCtid + " : " + rCode);
                                //Retry untill 3 times.
                                if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                                    throw new BNRException(BackupConstants.ResultCode.FAIL_RESTORE_READY, "backupClearCommit failed : " + rCode);
                                }

                                try {
                                    LOG.i(mTAG, "backupClearCommit sleep for retry - " + mCtid + " : " + rCode);
                                    Thread.sleep(BackupConstants.RETRY_INTERVAL);
                                } catch (InterruptedException e) {
                                    LOG.e(mTAG, "backupClearCommit retry sleep err", e);
                                }
                                postOperationOnBackup(cnt + 1, BackupConstants.ResultCode.SUCCESS);
                                break;
                            case ServerConstants.KVS_SERVER_STORAGE_FULL:
                                LOG.f(mTAG, "backupClearCommit :  - Out of storage. " + mCtid + " : " + rCode);
                                // Out of storage becomes 311, the one failure code checkAndLog
                                // rethrows unchanged.
                                throw new BNRException(BackupConstants.ResultCode.FAIL_SERVER_STORAGE_FULL);
                            case 20009:
                                LOG.f(mTAG, "backupClearCommit :  - Not ready. Data was cleared. " + mCtid + " : " + rCode);
                                //Release cleared data.
                                BNRServiceManager.releaseCleared(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
                                    @Override
                                    public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                                        checkAndLog(Log.INFO, mTAG, "releaseCleared Finished - " + mCtid + " : " + rCode);
                                        if (rCode != 0 && rCode != 20010) {
                                            throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY,
                                                    rCode + ",releasecleared failed");
                                        }
                                        checkAndLog(Log.INFO, mTAG, "firstBackupOperation Finished - " + mCtid + " : " + rCode);
                                    }
                                });

                                break;
                            case 20052:
                                LOG.f(mTAG, "backupClearCommit :  - This cdid device doent support clear API. " + mCtid + " : " + rCode);
                                throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY, rCode + ",backupClearCommit failed");
                            default:
                                throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY, rCode + ",backupClearCommit failed");
                        }
                    }
                });

            } else {
                BNRServiceManager.backupCommit(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {

                    @Override
                    public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                        LOG.i(mTAG, "backupCommit Finished - " + mCtid + " : " + rCode);

                        if (rCode == 0) {
                            mMetaManager.commitLastBackupTime();
                            mMetaManager.setOperationFinished(mModel.getSourceKey(), true);
                            if (object.has("storageinfo")) {

                                try {
                                    JSONObject storagejson = object.getJSONObject("storageinfo");
                                    notifyQuota(storagejson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            LOG.f(mTAG, "backupCommit is failed");

                            if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                                throw new BNRException(BackupConstants.ResultCode.FAIL_SERVER_ERR, rCode + "backupCommit failed");
                            }

                            try {
                                checkAndLog(Log.INFO, mTAG, "backupCommit sleep for retry - " + mCtid + " : " + rCode);
                                Thread.sleep(BackupConstants.RETRY_INTERVAL);
                            } catch (InterruptedException e) {
                                LOG.e(mTAG, "backupCommit retry sleep err", e);
                            }
                            postOperationOnBackup(cnt + 1, BackupConstants.ResultCode.SUCCESS);
                        }
                    }
                });
            }

        } else {
            // Any code other than 301 or 302 rolls back the server side. operationFinished becomes
            // true only when that rollback succeeds.
            BNRServiceManager.backupRollback(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
                @Override
                public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                    LOG.i(mTAG, "backupRollback Finished - " + mCtid + " : " + rCode);

                    if (rCode == 0) {
                        mMetaManager.setOperationFinished(mModel.getSourceKey(), true);
                    } else {
                        LOG.f(mTAG, "backupRollback is failed");

                        if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                            throw new BNRException(BackupConstants.ResultCode.FAIL_SERVER_ERR, rCode + "backupRollback failed");
                        }

                        try {
                            checkAndLog(Log.INFO, mTAG, "backupRollback sleep for retry - " + mCtid + " : " + rCode);
                            Thread.sleep(BackupConstants.RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            LOG.e(mTAG, "backupRollback retry sleep err", e);
                        }
                        postOperationOnBackup(cnt + 1, rCode);
                    }
                }
            });
        }

    }

    /**
     * Pass the restored list to postOperationOnRestore() of each model.
     *
     * @param rCode     Result value of restore operation.
     * @param srcDevice Backup device id to be restored from.
     */
    private void postOperationOnRestore(int rCode, String srcDevice) {
        // A pending cancel or recorded failure replaces rCode here, so the model gets false
        // instead of a success.
        try {
            checkAndLog(0, mTAG, "postOperationOnRestore ");
        } catch (BNRException e) {
            rCode = e.getExceptionCode();
        }

        mModel.getOEMControl().postOperationOnRestore(mContext, this, mModel, mProcessedKeyList, (rCode == BackupConstants.ResultCode.SUCCESS));
        // Emptied only after the model has used it.
        mProcessedKeyList.clear();

        if (rCode == BackupConstants.ResultCode.SUCCESS) {
            LOG.i(mTAG, "setFirstBackup - true ");
            // After a successful restore the model is flagged as a first backup again, so the next
            // backup commits through backupClearCommit instead of backupCommit.
            mMetaManager.setFirstBackup(mModel.getSourceKey(), true);
        }
    }

    /**
     * Control the overall flow of backup service.
     */
    public void backupStart(String trigger) {

        mServiceType = BackupConstants.ServiceType.BACKUP;

		/* Let others know that backup has started */
        try {
            preOperation(trigger);
			/* Step 2: rollback if needed and send backupReady */
            preOperationOnBackup();

            mMetaManager.initLastBackupTime(mModel.getSourceKey());

			/* Step 3: run the backup task of the model */
            try {
                // Task failures go through throwException, which records the failure and finishes
                // via onFinished. Failures before this point skip commit and rollback and go
                // straight to postOperation below.
                BNRTask.backup(mContext, mModel, mAuthManager, mCtid, this);
            } catch (BNRException e) {
                LOG.e(mTAG, e.getMessage(), e);
                throwException(mModel.getSourceKey(), BackupConstants.ServiceType.BACKUP, e);
            }
        } catch (BNRException e) {
            postOperation(BackupConstants.ServiceType.BACKUP, e.getExceptionCode(), e.getExceptionCode() + e.getMessage(), null);
        }
    }

    /**
     * Control the overall flow of restore service.
     *
     * @param srcDevice Backup device id to be restored from.
     */
    public void restoreStart(String trigger, String srcDevice) {

        mServiceType = BackupConstants.ServiceType.RESTORE;

		/* Let others know that restore has started */
        try {
            preOperation(trigger);
			/*Step 2: restoreReady: Model wise specific code*/
            preOperationOnRestore(0, srcDevice);
            try {
                BNRTask.restore(mContext, mModel, mAuthManager, mCtid, srcDevice, mProcessedKeyList, this);
            } catch (BNRException e) {
                LOG.e(mTAG, e.getMessage(), e);
                throwException(mModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, e);
            }
        } catch (BNRException e) {
            postOperation(BackupConstants.ServiceType.RESTORE, e.getExceptionCode(), e.getExceptionCode() + e.getMessage(),
                    null);
        }
    }

    /**
     * Control the overall flow of backup-history(backed-up list) service.
     */
    public void getBackedupDetails(String trigger) {

        mServiceType = BackupConstants.ServiceType.GET_DETAILS;

        // Sent before preOperation, so the UI gets 201 even when the request is refused with 316.
        sendMessageToActivity(BackupConstants.ServiceType.GET_DETAILS, BackupConstants.Status.OPERATION_START, BackupConstants.ResultCode.SUCCESS);
        try {
            preOperation(trigger);
            BNRTask.getBackedupHistory(0, mContext, mAuthManager, mCtid, this);
        } catch (BNRException e) {
            postOperation(BackupConstants.ServiceType.GET_DETAILS, e.getExceptionCode(),
                    e.getExceptionCode() + e.getMessage(), null);
        }
    }

    public void processBackupCleared(String trigger) {
        LOG.i(mTAG, "processBackupCleared!!");

        try{
            // Errors are only logged; the caller is not told.
            mModel.getOEMControl().backupCleared(mContext, BNRManager.this, mModel);
        }catch(BNRException e){
            LOG.e(mTAG, "err processBackupCleared : " + e.getMessage(), e);
        }
    }


    public void backupRollback(final int cnt) {
        checkAndLog(Log.INFO, mTAG, "preOperationOnBackup backupRollback!! - " + mCtid + ", isFirstBackup : " + mMetaManager.isFirstBackup(mModel.getSourceKey())
                + ", OperationFinished : " + mMetaManager.getOperationFinished(mModel.getSourceKey()));

        BNRServiceManager.backupRollback(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
            @Override
            public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                LOG.i(mTAG, "backupRollback Finished - " + mCtid + " : " + rCode);

                // 20006 is accepted like 0, so a server that is still waiting does not cause a
                // retry.
                if (rCode != 0 && rCode != ServerConstants.BNR_SERVER_NOT_READY) {
                    LOG.f(mTAG, "backupRollback is failed");
                    if (rCode == 20009) {
                        LOG.f(mTAG, "Backup already cleared");
                        mModel.getOEMControl().backupCleared(mContext, BNRManager.this, mModel);

                        BNRServiceManager.releaseCleared(mContext, mAuthManager, mCtid, mModel, new KVSResponseHandler() {
                            @Override
                            public void handleKVSResponse(int rCode, JSONObject object, JSONArray arrayList) {
                                checkAndLog(Log.INFO, mTAG, "releaseCleared Finished - " + mCtid + " : " + rCode);
                                if (rCode != 0 && rCode != 20010) {
                                    throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY,
                                            rCode + ",releasecleared failed");
                                }
                            }
                        });
                    }

                    // Same limit as backupReady: four requests at most, then 309.
                    if (cnt >= BackupConstants.MAX_RETRY_COUNT) {
                        throw new BNRException(BackupConstants.ResultCode.FAIL_BACKUP_READY, rCode + "backupRollback failed");
                    }

                    try {
                        checkAndLog(Log.INFO, mTAG, "backupRollback sleep for retry - " + mCtid + " : " + rCode);
                        Thread.sleep(BackupConstants.RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        LOG.e(mTAG, "backupRollback retry sleep err", e);
                    }
                    backupRollback(cnt + 1);
                }
            }
        });
    }


    /**
     * Set the pause flag and make the thread wait.
     * Used for temporarily stopping the total backup or total restore service.
     */
    public void requestPause() {
        synchronized (PAUSE_LOCK) {
            // Only sets the flag. Worker threads stop at their next checkAndLog call. isInProcess
            // is not checked.
            isPaused = true;
            sendMessageToActivity(mServiceType, BackupConstants.Status.OPERATION_PAUSED, BackupConstants.ResultCode.SUCCESS);
        }
    }

    /**
     * Cancel the total backup or total restore service that is running.
     *
     * @param callFrom The identification string of the caller
     */
    public void requestCancel(String callFrom) {
        synchronized (PAUSE_LOCK) {
            if (isInProcess) {
                isCanceled = true;
                // Clears the pause and wakes waiting threads, so they reach the cancel check and
                // throw 306 instead of staying blocked.
                isPaused = false;
                NetworkUtil.cancelRequestes(callFrom);
                PAUSE_LOCK.notifyAll();
                LOG.i(mTAG, "isPaused : notify!!" + isPaused);
            } else {
                LOG.d(TAG, "isInProcess is false.");
            }
        }
    }

    /**
     * Release the pause flag and stimulate threads on waiting.
     * Used for resume the total backup or total restore service.
     */
    public void requestResume() {
        synchronized (PAUSE_LOCK) {
            isPaused = false;
            PAUSE_LOCK.notifyAll();
            LOG.i(mTAG, "isPaused : notify!!" + isPaused);
            sendMessageToActivity(mServiceType, BackupConstants.Status.OPERATION_RESUMED, BackupConstants.ResultCode.SUCCESS);
        }
    }

    /**
     * Calculate the current progress including the processed value and send a message to the UI activity.
     *
     * @param srcKey      The name of each service
     * @param serviceType BACKUP or RESTORE
     * @param processed   The processed value
     */
    @Override
    public void onProgress(String srcKey, int serviceType, float processed) {
        int preProc = mMetaManager.getProgress(srcKey);
        // A negative stored progress means none is tracked for this key, so nothing is added or
        // sent.
        if (preProc >= 0) {
			/* Check if something has changed after adding it */
            mMetaManager.addProcessedValue(srcKey, processed);
            int progress = mMetaManager.getProgress(srcKey);
            // A message goes out only when the stored integer changes. For example, 41 stays 41
            // after adding a small fraction, so nothing is sent.
            if (preProc != progress) {
                checkAndLog(Log.INFO, mTAG, "onProgress : " + srcKey + ", " + serviceType + ", " + progress);
                sendMessageToActivity(serviceType, BackupConstants.Status.OPERATION_PROGRESS, BackupConstants.ResultCode.SUCCESS, progress);
            }
        }
    }

    /**
     * Provide service result code to postOperation function or throw BNRException based on it
     * @param srcKey      The name of each service
     * @param serviceType BACKUP or RESTORE
     * @param rCode       Result value of related service
     * @param obj         Some object passed along with the result. In the case of restore, it is used as the source device
     */
    @Override
    public void onFinished(String srcKey, int serviceType, int rCode, Object obj) {
        /* Record the last backup time */
        try {
            // Holds only for backup (101) results 301 or 302.
            if ((rCode == BackupConstants.ResultCode.SUCCESS || rCode == BackupConstants.ResultCode.DO_NOTHING)
                    && (serviceType != BackupConstants.ServiceType.GET_DETAILS && serviceType == BackupConstants.ServiceType.BACKUP)) {
                mMetaManager.setLastBackupTime(srcKey, System.currentTimeMillis());
            }

            if (serviceType == BackupConstants.ServiceType.GET_DETAILS || serviceType == BackupConstants.ServiceType.RESTORE) {
                // checkAndLog can throw here. A pending cancel or recorded failure then replaces
                // rCode with 306, 311 or 308 before anything is committed.
                checkAndLog(0, mTAG, "onFinished : " + srcKey + ", " + serviceType + ", " + rCode);
            } else {
                checkAndLog(0, mTAG, "onFinished : " + srcKey + ", " + serviceType + ", " + rCode + ", " + obj);
            }
        } catch (BNRException bnre) {
            rCode = bnre.getExceptionCode();
            LOG.f(mTAG, "Exception : rCode changed -  " + srcKey + ", " + serviceType + ", " + rCode + ", " + bnre);
        }

        if (serviceType != BackupConstants.ServiceType.GET_DETAILS) {
            boolean isFinish = true;
            boolean isSuc = true;
            boolean isDoNothing = true;
            boolean isUserCanceled = false;

            // rCode -1 means the task has not finished. Nothing is then committed, rolled back or
            // reported.
            isFinish &= (rCode != -1);
            isSuc &= (rCode == BackupConstants.ResultCode.SUCCESS);
            isDoNothing &= (rCode == BackupConstants.ResultCode.DO_NOTHING);

            isUserCanceled |= (rCode == BackupConstants.ResultCode.FAIL_USER_CANCELED);
            if (rCode != BackupConstants.ResultCode.DO_NOTHING && rCode != BackupConstants.ResultCode.SUCCESS && rCode != BackupConstants.ResultCode.FAIL_USER_CANCELED && isUserCanceled) {
                rCode = BackupConstants.ResultCode.FAIL_USER_CANCELED;
            }
            if (isDoNothing) rCode=BackupConstants.ResultCode.DO_NOTHING;
            try{
                LOG.log(0, mTAG, "onFinished : isFinish-" + isFinish + ", isSuc-" + isSuc + ", isDoNothing-" + isDoNothing + ", , isUserCanceled-" + isUserCanceled);
                if (isFinish) {
                    if (serviceType == BackupConstants.ServiceType.BACKUP) {
                        postOperationOnBackup(0, rCode);
                    } else if (serviceType == BackupConstants.ServiceType.RESTORE) {
                        postOperationOnRestore(rCode, obj.toString());
                    }
                    // Runs after the backup commit or restore hook. If either throws BNRException,
                    // the catch below reports that code instead.
                    postOperation(serviceType, rCode, BackupConstants.makeMassageCode(serviceType, BackupConstants.Status.OPERATION_FINISHED, rCode) + "", mModel.getSourceKey());
                }
            }catch (BNRException e){
                postOperation(serviceType, e.getExceptionCode(), e.getExceptionCode() + e.getMessage(), obj);
            }
        } else {
            try{
                postOperation(serviceType, rCode, BackupConstants.makeMassageCode(serviceType, BackupConstants.Status.OPERATION_FINISHED, rCode) + "", obj);
            }catch (BNRException e){
                postOperation(serviceType, e.getExceptionCode(), e.getExceptionCode() + e.getMessage(), obj);
            }


        }
    }

    /**
     * Save the current status and send it to the UI through the message
     * The received value of UI will be one of service type and status among the status values defined in the BackupConstant class
     *
     * @param serviceType BACKUP or RESTORE
     * @param status      Status of the service
     * @param rCode       Result code
     */
    public void sendMessageToActivity(int serviceType, int status, int rCode) {
        mMetaManager.setLatestStatus(serviceType, status, rCode);
		/*
		 * Send a message showing the progress
		 */
        int msgCode = BackupConstants.makeMassageCode(serviceType, status, rCode);
        LOG.i(mTAG, "sendMessageToActivity : " + msgCode);

        Message msg = Message.obtain();
        msg.what = msgCode;
        msg.obj = mModel.getSourceKey();
        BackupApp.sendMessageToActivities(msg);
    }

    /**
     * Save the current status and send it to the UI through the message.
     * For INIT, the parameter 'data' is sent to the UI.
     *
     * @param serviceType BACKUP or RESTORE
     * @param status      Status of the service
     * @param rCode       Result code
     * @param data        Data object.
     */
    public void sendMessageToActivity(int serviceType, int status, int rCode, Object data) {
        mMetaManager.setLatestStatus(serviceType, status, rCode);
		/*
		 * Send a message showing the progress
		 */
        int msgCode = BackupConstants.makeMassageCode(serviceType, status, rCode);
        LOG.i(mTAG, "sendMessageToActivity : " + msgCode);

        Message msg = Message.obtain();
        msg.what = msgCode;
        // Only the history request (103) carries data to the UI.
        if (serviceType == BackupConstants.ServiceType.GET_DETAILS) {
            msg.obj = data;
        } else {
            msg.obj = mModel.getSourceKey();
        }
        BackupApp.sendMessageToActivities(msg);
    }

    /**
     * The method is for broadcasting the current progress value.
     *
     * @param serviceType BACKUP or RESTORE
     * @param status      Status of the service
     * @param rCode       Result code
     * @param progress    Progress value
     */
    public void sendMessageToActivity(int serviceType, int status, int rCode, int progress) {
        // Unlike the other overloads, this one does not store the latest status; progress is only
        // broadcast.
        int msgCode = BackupConstants.makeMassageCode(serviceType, status, rCode);
        LOG.i(mTAG, "sendMessageToActivity : " + msgCode);

        Message msg = Message.obtain();
        msg.what = msgCode;
        msg.arg1 = progress;
        msg.obj = mModel.getSourceKey();
        BackupApp.sendMessageToActivities(msg);
    }

    /**
     * Log the message and determine whether the service status is unusable.
     * In case of unuseable status, throw related exception
     *
     * @param logLevel Log level of the message
     * @param tag      The name of each service
     * @param msg      The message to be written to log
     * @throws BNRException Throws if the service status is unusable.
     */
    @Override
    public void checkAndLog(int logLevel, String tag, String msg) {
		/* Log the message with the thread id */
        LOG.log(logLevel, tag + "[TID : " + Thread.currentThread().getId() + "]", msg);
		/*
		 * Lock check
		 */
        if (isPaused || isCanceled || isFailed != -1) {
            // The flags are first read without the lock, so plain logging does not synchronize.
            // They are read again under PAUSE_LOCK before acting.
            synchronized (PAUSE_LOCK) {
                if (isPaused) {
                    try {
                        LOG.f(mTAG, "isPaused : wait!! [TID : " + Thread.currentThread().getId() + "]- paused : " + isPaused);
                        // Blocks until requestResume or requestCancel calls notifyAll. After
                        // waking, cancel is checked first, so it wins over a recorded failure.
                        PAUSE_LOCK.wait();
                        LOG.f(mTAG, "isPaused : notified!! [TID : " + Thread.currentThread().getId() + "]- paused : " + isPaused);

                    } catch (InterruptedException e) {
                        LOG.e(mTAG, msg, e);
                        throw new BNRException(BackupConstants.ResultCode.FAIL_THREAD, e);
                    }
                }
                if (isCanceled) {
                    throw new BNRException(BackupConstants.ResultCode.FAIL_USER_CANCELED);
                } else if (isFailed != -1) {
                    // A recorded 311 is rethrown as 311. Every other recorded failure code becomes
                    // 308.
                    if (isFailed == BackupConstants.ResultCode.FAIL_SERVER_STORAGE_FULL) {
                        throw new BNRException(BackupConstants.ResultCode.FAIL_SERVER_STORAGE_FULL);
                    } else {
                        throw new BNRException(BackupConstants.ResultCode.FAIL_THREAD);
                    }
                }
            }
        }
    }

    /**
     * Undertakes status-change related to exception and handling. When classes and threads are for doing backup-service throw related error,
     * use this method and handling another workers (threads) based on BNRManager
     *
     * @param srcKey      The name of each service
     * @param serviceType BACKUP or RESTORE
     * @param e           Eroor type of BNRException
     */
    @Override
    public void throwException(String srcKey, int serviceType, BNRException e) {
        // Only the first failure is kept. Later exceptions still finish the operation but do not
        // replace the code that checkAndLog rethrows.
        if (isFailed == -1) {
            isFailed = e.getExceptionCode();
        }
        // The message string is passed as obj, so for restore postOperationOnRestore receives it
        // as srcDevice.
        onFinished(srcKey, serviceType, e.getExceptionCode(), e.getExceptionCode() + " : " + e.getMessage());
    }

    private void notifyQuota(JSONObject storagejson) {
        Intent warnintent = new Intent("com.sec.android.sCloudQuotaApp.QUOTA_WARNING");

        LOG.f(TAG, "Quota warning recieved. Available= :-" + storagejson.optString("available"));
        // optString gives "" for a missing key, so every extra is present as a string.
        warnintent.putExtra("level", storagejson.optString("level"));
        warnintent.putExtra("quota", storagejson.optString("quota"));
        warnintent.putExtra("usage", storagejson.optString("usage"));
        warnintent.putExtra("available", storagejson.optString("available"));
        mContext.sendBroadcast(warnintent);
    }
}
