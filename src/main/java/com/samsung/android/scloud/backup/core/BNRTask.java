/*
 * Backs up and restores one model's items against a key-value backup server, with attachment files
 * moved through a separate file server, and fetches backup history with retries. Backup pages the
 * server keys, reads local keys through the model's OEM control, and compares them by key and
 * timestamp to get upload and delete lists. It then uploads items in batches along with their
 * changed attachments, deletes server entries and folders, and finally sends the detail set.
 * Restore pages the source device's keys with sizes and batches them by count and byte total into
 * restoreItems, which downloads attachments and writes each batch through putDataToOEM. Both paths
 * store a progress total in MetaManager, report increments through the listener, and call
 * onFinished with SUCCESS when they return normally; a thrown BNRException skips that call.
 */
package com.samsung.android.scloud.backup.core;

import android.content.Context;
import android.util.Log;

import com.samsung.android.scloud.backup.auth.AuthManager;
import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.common.MetaManager;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.server.BNRServiceManager;
import com.samsung.android.scloud.backup.server.KVSResponseHandler;
import com.samsung.android.scloud.backup.server.ORSServiceManager;
import com.samsung.android.scloud.backup.server.ServerConstants;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.FileTool;
import com.samsung.android.scloud.backup.util.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BNRTask {
	/**
	 * Byte limit of 5 MiB (5,242,880) given to getDataFromOEM for each upload batch and to
	 * backupDelete.
	 */
	private static final long MAX_UPLOAD = 5 * 1024 * 1024;
	/**
	 * Restore closes a download batch once the summed item sizes reach 1 MiB (1,048,576 bytes).
	 */
	private static final long MAX_DOWNLOAD = 1 * 1024 * 1024;
	/**
	 * Item-count limit passed to getDataFromOEM and backupDelete.
	 */
	private static final int MAX_COUNT = 1000;
	/**
	 * Page size for restoreKeys, and also the item-count limit of a restore download batch.
	 */
	private static final int MAX_KEY_GET_COUNT = 500;
	private static final String TAG = "BNRTask-";
	
	@SuppressWarnings("unchecked")
	public static void backup(final Context context, final IModel model, final AuthManager auth, final String ctid, final IStatusListener listener) {
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : backup start !!");
		
		/************************************************************************************
         * 1. Get server keys 
         ************************************************************************************/
		// The handler is an anonymous class and cannot assign a local, so the next page key is
		// passed back through this one-element array. The loop condition reads it, so the handler
		// must have run before restoreKeys returns.
		final String[] _startKey = { "" };
		final List<BNRItem> serverKeys = new ArrayList<BNRItem>();
		// On a first backup no paging happens, so serverKeys stays empty: every local key is
		// uploaded and nothing is deleted.
		if(!MetaManager.getInstance(context).isFirstBackup(model.getSourceKey())) {
			do {
				BNRServiceManager.restoreKeys(context, auth, ctid, model, _startKey[0], MAX_KEY_GET_COUNT, BNRUtil.getClientDeviceId(context), new KVSResponseHandler() {
					@Override
					public void handleKVSResponse(int rCode, JSONObject json, JSONArray KVSResult) {
						listener.checkAndLog(Log.INFO, TAG + model.getSourceKey(), "restoreKeys Finished - "+ ctid +" : " + rCode);
						_startKey[0] = json.optString("nextKey");

						if(KVSResult != null) {
							boolean hasFile = model instanceof IModel.IHasFile;
							for(int i = 0; i < KVSResult.length(); i++) {
								JSONObject item = (JSONObject) KVSResult.opt(i);
								String key = item.optString("key");
								boolean deleted = item.optBoolean("deleted");
								long timeStamp = item.optLong("timestamp");
								// Entries flagged deleted are dropped. For file models, the record
								// keyed "attachment_file_info_" plus the source key is also
								// dropped; for example, source key "memo" drops
								// "attachment_file_info_memo".
								if(!deleted && (!hasFile ||!key.equals("attachment_file_info_" + model.getSourceKey()))) {
									BNRItem serverItem = new BNRItem(key);
									serverItem.setTimeStamp(timeStamp);
									serverKeys.add(serverItem);
								}
							}
						}
					}
				});
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get server keys - count : "
						+ serverKeys.size());
			} while(_startKey[0] != null && !"".equals(_startKey[0]));
		} else {
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : First backup - do not call restoreKeys");
		}
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get server keys ends !!");

		/************************************************************************************
         * 2. Get total item list from OEM DB
         ************************************************************************************/
		List<BNRItem> localKeys = model.getOEMControl().getTotalKeys(context, listener, model);
		
		
		/************************************************************************************
         * 3. Get toUploadList/toDeleteList
         ************************************************************************************/
		List<String> toUploadList = new ArrayList<String>();
		List<String> toDeleteList = new ArrayList<String>();
		// Every local key starts as an upload candidate, and the comparison below removes the ones
		// the server already has up to date.
		for(BNRItem local : localKeys) {
			toUploadList.add(local.getKey());
		}

		// Each server key is matched against the local list. A local copy whose timestamp is not
		// newer is not uploaded, and a server key with no local match is deleted. Example: local
		// A@300 with server A@200 uploads A; local A@200 with server A@200 skips it; server-only B
		// is deleted.
		for(BNRItem server : serverKeys) {
			boolean isInLocal = false;
			for(BNRItem local : localKeys) {
				if(local.getKey().equals(server.getKey())) {
					if(local.getTimeStamp() <= server.getTimeStamp()) {
						toUploadList.remove(local.getKey());
					}
					isInLocal = true;
					break;
				}
			}
			if(!isInLocal) {
				toDeleteList.add(server.getKey());
			}
		}
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Compare end - local : " + localKeys.size() +
				", server : " + serverKeys.size() + ", toUpload : " + toUploadList.size() + ", toDelete : " + toDeleteList.size());
		// Progress weights are 1 per delete and 1.3 per upload (0.3 on reading, 0.8 on transfer,
		// 0.2 on completion), plus 1 per item for file models. Example: 2 deletes and 10 uploads
		// give 2 + 13 = 15, or 27 with files.
		float totalProc = toDeleteList.size() + 1.3f * toUploadList.size();
		if(model instanceof IModel.IHasFile) {
			totalProc += 1 * (toDeleteList.size() + toUploadList.size()) ;
		}
		// The total is zero only when both lists are empty, and in that case no total is stored.
		if(totalProc <= 0 ) {
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : there is no items to backup !!");
		} else {
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Total Count : " + totalProc);
			MetaManager.getInstance(context).setTotalValue(model.getSourceKey(), totalProc);
		}
		/************************************************************************************
         * 4. Get data per key and 5. upload file and 6. backup itemSet
         ************************************************************************************/
		if(toUploadList.size() > 0) {
			int idx = 0;
			Map<String, Map<String, String>> serverFileMap = new HashMap<String, Map<String, String>>();
			Map<String, Map<String, String>> nextServerFileMap = new HashMap<String, Map<String, String>>();
			final List<BNRItem> toUploadItems = new ArrayList<BNRItem>();
			// Batch file under the app's files directory, named by source key; getDataFromOEM is
			// given this path and backupSet sends it.
			String tmpFile = context.getFilesDir() + "/" + model.getSourceKey();
			// Each call gets the start index idx, MAX_COUNT and MAX_UPLOAD and fills
			// toUploadItems; the loop runs while it returns true, and idx moves ahead by the batch
			// size before the next call.
			while(model.getOEMControl().getDataFromOEM(context, listener, model, toUploadList, idx, MAX_COUNT, MAX_UPLOAD, toUploadItems, tmpFile)) {
				idx += toUploadItems.size();
				// This is the 0.3-per-item reading share of the upload weight.
				listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP, 0.3f * toUploadItems.size());
				for(BNRItem item : toUploadItems) {
					if(model instanceof IModel.IHasFile) {
						final IModel.IHasFile fileModel = (IModel.IHasFile)model;
						
						Map<String, String> itemFileMap = item.getAttachmentFileInfo();

						Map<String, String> serverFileMapByKey = serverFileMap.get(item.getKey());
						
						List<String> toUploadFileList = new ArrayList<String>();
						List<String> toDeleteFileList = new ArrayList<String>();
						
						// Every server file for this key starts as a delete candidate; files still
						// attached locally are removed from the list below.
						if(serverFileMapByKey != null && !serverFileMapByKey.isEmpty()) {
							toDeleteFileList.addAll(serverFileMapByKey.keySet());
						}
						
						if(!nextServerFileMap.containsKey(item.getKey())) {
							nextServerFileMap.put(item.getKey(), new HashMap<String, String>());
						}
						
						
						// A local file is skipped when the server holds the same name with an
						// equal value; otherwise it is uploaded. Example: server {a:1, b:2} and
						// local {a:1, c:3} upload c, delete b and skip a.
						if(itemFileMap != null) {
							for(String file : itemFileMap.keySet()) {
								toDeleteFileList.remove(file);
								nextServerFileMap.get(item.getKey()).put(file, itemFileMap.get(file));
								if(serverFileMapByKey != null && serverFileMapByKey.containsKey(file)) {
									if(serverFileMapByKey.get(file).equals(itemFileMap.get(file))) {
										listener.checkAndLog(Log.INFO, TAG,"This file already be in server : - key : " + item.getKey() + ", file : " + file);
										continue;
									}
								}
								toUploadFileList.add(file);
							}
						}
						
						// The item's single progress unit is split across its file operations;
						// with 4 files, each upload reports up to 0.25.
						final float fileCnt = toUploadFileList.size() + toDeleteFileList.size();
						
						listener.checkAndLog(Log.INFO, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : upload - key : " + item.getKey() + ", toUploadFileList : "
								+ toUploadFileList.size() + ", toDeleteFileList : " + toDeleteFileList.size());
						listener.checkAndLog(Log.INFO, TAG, "uploadFile start - "+ ctid + ", key : " + item.getKey());
						
						
						for(final String file :toUploadFileList) {
							// Local and server paths are the model's per-item prefixes with the
							// file name appended; the server prefix uses this device's client id.
							ORSServiceManager.uploadFile(context, auth, model, fileModel.getLocalFilePathPrefix(context, item) + file,
								fileModel.getServerFilePathPrefix(BNRUtil.getClientDeviceId(context), item) + file, null, 0, ctid,
								new NetworkUtil.PDMProgressListener() {
									@Override
									public void transferred(long now, long transferred, long total) {
										float per = (float) now / total;
										
										listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,  per /fileCnt);
									}

								}, new KVSResponseHandler() {
									@Override
									public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
										listener.checkAndLog(Log.INFO, TAG, "uploadFile Finished - "+ ctid +" : " + rCode + ", file : " + file);
									}
								});
						}
						
						listener.checkAndLog(Log.INFO, TAG, "deleteFile start - "+ ctid +", key : " + item.getKey());
						for(final String file : toDeleteFileList) {
							ORSServiceManager.deleteFile(context, auth, model,
								fileModel.getServerFilePathPrefix(BNRUtil.getClientDeviceId(context), item) + file, 0, ctid,
								new KVSResponseHandler() {
									@Override
									public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
										listener.checkAndLog(Log.INFO, TAG,"deleteFile Finished - "+ ctid +" : " + json + ", file : " + file);
										// Each finished delete adds its equal share of the item's
										// unit.
										listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,  (float)1 / fileCnt);
										
									}
								});
						}
						
						// An item with no file work still reports its full unit, so the file
						// weight added to the total is always accounted for.
						if (fileCnt == 0 ) {
							listener.checkAndLog(Log.INFO, TAG, "uploadFile : no file to upload or delete - key : " + item.getKey());
							listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,
									1);
						}
						listener.checkAndLog(Log.INFO, TAG, "uploadFile Finished All - key : "
								+ item.getKey());
					}
				}
				
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : BNR set - count : " + toUploadItems.size());
				// Transfer progress is scaled so a full transfer reports 0.8 per item, and
				// completion adds 0.2. Example: 50 items halfway through gives 0.5 × 50 × 0.8 =
				// 20.
				BNRServiceManager.backupSet(context, auth, ctid, model, tmpFile,
						
					new NetworkUtil.PDMProgressListener() {
						@Override
						public void transferred(long now, long transferred, long total) {
							float per = (float)now / total * toUploadItems.size() * 0.8f;
							listener.checkAndLog(Log.INFO, TAG, "backupSet transferred - "+ ctid +" : " + now + ", " + total + ", " + per);
							listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP, per );
						}
					}
					, new KVSResponseHandler() {
						@Override
						public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
							listener.checkAndLog(Log.INFO, TAG, "backupSet Finished - "+ ctid +" : " + rCode);
							listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,  toUploadItems.size() * 0.2f);
						}
				});
				
				// Emptied before the next getDataFromOEM call, which fills this same list.
				toUploadItems.clear();
			}
			
			
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : backup set - end !!");
		}
		
		/************************************************************************************
         * 7. backup delete
         ************************************************************************************/
		if(toDeleteList.size() > 0) {

			// Server folders of file items are removed before the single backupDelete call for all
			// keys.
			for(final String key : toDeleteList) {
				
				// The item is rebuilt from the key string alone, and hasFile on that result
				// decides whether a folder delete is sent.
				BNRItem item = BNRItem.parseToBNRItem(key);
				if(item.hasFile()) {
					listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : delete server File - key : " + item.getKey());
					try {
						// The cast requires the model to implement IHasFile whenever a key parses
						// as having files.
						ORSServiceManager.deleteFolder(context, auth, model, ((IModel.IHasFile)model).getServerFilePathPrefix(BNRUtil.getClientDeviceId(context), item), 0, ctid,
							new KVSResponseHandler() {
								@Override
								public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
									listener.checkAndLog(Log.INFO, TAG, "backupDelete - file delete Finished - "+ ctid +" key : " + key);
									listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,  1);
								}
						});
					} catch (BNRException e) {
						// A message with rcode 31002 is logged as an already deleted folder and
						// the loop moves on without a progress step. Any other error propagates
						// and aborts the backup before backupDelete.
						if(e.getMessage().contains("\"rcode\":31002")) {
							listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : Already deleted folder. key : " + item.getKey());
						} else {
							throw e;
						}
					}
				}
			}
			
			// All keys are sent at once, with the same count and byte limits as uploads.
			BNRServiceManager.backupDelete(context, auth, ctid, model, toDeleteList, MAX_COUNT, MAX_UPLOAD,
					new KVSResponseHandler() {
						@Override
						public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
							listener.checkAndLog(Log.INFO, TAG, "backupDelete Finished - "+ ctid +" : " + rCode);

						}
					});
			
			// Adds the 1-per-delete weight for all keys together after the call.
			listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.BACKUP,  toDeleteList.size());

		}
		
		/************************************************************************************
         * 8. backup detail set
         ************************************************************************************/
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : backup delete end !!");
		// The detail set is sent even when nothing was uploaded or deleted.
		BNRServiceManager.backupDetailSet(context, auth, ctid, model, new KVSResponseHandler() {
			@Override
			public void handleKVSResponse(int rCode, final JSONObject json, final JSONArray arr) {
				listener.checkAndLog(Log.INFO, TAG, "backupDetailSet Finished - "+ ctid +" : " + rCode);
			}
		});
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : backup detail set end !!");
		listener.onFinished(model.getSourceKey(), BackupConstants.ServiceType.BACKUP, BackupConstants.ResultCode.SUCCESS, null);
		
	}

	@SuppressWarnings("unchecked")
	public static void restore(final Context context, final IModel model, final AuthManager auth, final String ctid, final String srcDevice, final List<String> processedKeyList, final IStatusListener listener) {
        /************************************************************************************
         * 1. Get server keys 
         ************************************************************************************/
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore start !!");
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : get server data !!");
		
		final String[] _startKey = { "" };
		final List<BNRItem> serverKeys = new ArrayList<BNRItem>();
		
		do {
			// srcDevice selects whose backup is read; backup instead passes this device's own
			// client id.
			BNRServiceManager.restoreKeys(context, auth, ctid, model, _startKey[0], MAX_KEY_GET_COUNT, srcDevice, new KVSResponseHandler() {
				@Override
				public void handleKVSResponse(int rCode, JSONObject json, JSONArray KVSResult) {
					listener.checkAndLog(Log.INFO, TAG + model.getSourceKey(), "restoreKeys Finished - "+ ctid +" : " + rCode);
					_startKey[0] = json.optString("nextKey");

					if (KVSResult != null) {
						boolean hasFile = model instanceof IModel.IHasFile;
						for (int i = 0; i < KVSResult.length(); i++) {
							JSONObject item = (JSONObject) KVSResult.opt(i);
							String key = item.optString("key");
							boolean deleted = item.optBoolean("deleted");
							// The stored size drives the byte limit used when batching downloads.
							long size = item.optLong("size");
							if (!deleted
									&& (!hasFile || !key.equals("attachment_file_info_"
											+ model.getSourceKey()))) {
								BNRItem serverItem = new BNRItem(key, size);
								serverKeys.add(serverItem);
							}
						}
					}
				}
			});
		} while(_startKey[0] != null && !"".equals(_startKey[0]));

		/************************************************************************************
         * 2. Get data per key with lower limit size and 3. download file and 4. write to OEM 
         ************************************************************************************/
		
		long keySize = serverKeys.size();
		// Weight is 2 per key plus 1/9 per key, plus 1 per key for file models. Example: 90 keys
		// give 180 + 10 = 190, or 280 with files.
		float totalProc = 2 *  keySize + keySize / 9f;
		if(model instanceof IModel.IHasFile) {
			totalProc +=  1 * keySize;
		}
		
		// Unlike backup, the total is stored even when it is zero.
		MetaManager.getInstance(context).setTotalValue(model.getSourceKey(), totalProc);
		
		listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore items !! Count : " +totalProc );
		long size = 0;
		// The total is positive exactly when at least one server key survived filtering.
		if (totalProc > 0) {
			Map<String, BNRItem> toDownloadList = new HashMap<String, BNRItem>();
			Map<String, Map<String, String>> serverFileMap = new HashMap<String, Map<String, String>>();
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore items start !!");
			for (BNRItem item : serverKeys) {
				// Limits are checked before the current item is added, so the item that crosses 1
				// MiB stays in the earlier batch. Example: sizes 600 KB, 600 KB and 100 KB flush
				// the first two together when the third arrives.
				if (toDownloadList.size() >= MAX_KEY_GET_COUNT || size >= MAX_DOWNLOAD) {
					listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore items1 - size : " + size + ", cnt :" + toDownloadList.size());
					// The same serverFileMap is passed to every batch.
					restoreItems(context, model, auth, ctid, srcDevice, processedKeyList, listener, toDownloadList, serverFileMap);
					size = 0;
					toDownloadList.clear();
				}
				// The map is keyed by item key, so a repeated key keeps one entry while its size
				// is counted twice.
				toDownloadList.put(item.getKey(), item);
				size += item.getSize();
			}
			// Sends the final partial batch, or the only batch when the limits were never reached.
			if (toDownloadList.size() > 0) {
				listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore items2 - size : " + size + ", cnt :" + toDownloadList.size());
				restoreItems(context, model, auth, ctid, srcDevice, processedKeyList, listener, toDownloadList, serverFileMap);
			}
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore items finished !!");
		} else {
			listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : there is no backed up data !!");
		}
        listener.checkAndLog(Log.INFO, TAG, "[" + model.getSourceKey() + "](" + ctid + ") : restore ends !!");
        listener.onFinished(model.getSourceKey(), BackupConstants.ServiceType.RESTORE, BackupConstants.ResultCode.SUCCESS, srcDevice);
	}
	
	@SuppressWarnings({ "unchecked"})
	private static void restoreItems(final Context context, final IModel model, final AuthManager auth, final String ctid, final String srcDevice, final List<String> processedKeyList,
			final IStatusListener listener, Map<String, BNRItem> toDownloadList, final Map<String, Map<String, String>> serverFileMap) {
		// The handler parses each returned item, downloads its attachments, and only then writes
		// the whole batch to the OEM store.
		BNRServiceManager.restoreItems(context, auth, ctid, model, srcDevice, toDownloadList, new KVSResponseHandler() {
			@Override
			public void handleKVSResponse(int rCode, JSONObject json, JSONArray KVSResult) {
				listener.checkAndLog(Log.INFO, TAG, "restoreItems Finished - "+ ctid +" : " + rCode);
				final List<BNRItem> toRestoreItems = new ArrayList<BNRItem>();
				for (int i = 0; i < KVSResult.length(); i++) {
					JSONObject json2 = KVSResult.optJSONObject(i);
					final BNRItem item = model.parseToBNRItem(json2);
					toRestoreItems.add(item);
					
					// Adds any file entries known for this key to the item's own attachment info
					// before hasFile is checked.
					if(serverFileMap.containsKey(item.getKey())) {
						Map<String, String> fileMap = serverFileMap.get(item.getKey());
						for(String file : fileMap.keySet()) {
							item.putAttachmentFileInfo(file, fileMap.get(file));
						}
					}
					
					if(item.hasFile()) {
						
						final IModel.IHasFile fileModel = (IModel.IHasFile)model;
						
						// Each item's progress unit is split evenly across its attachment files.
						final float fileCnt = item.getAttachmentFileInfo().size();
						for(String file : item.getAttachmentFileInfo().keySet()) {
							listener.checkAndLog(Log.INFO, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : Download File - key : " + item.getKey() + ", " + file);
							// A file name that resolves outside the local prefix directory is
							// skipped, but it still reports its progress share.
							if (!isWithinLocalPrefix(fileModel.getLocalFilePathPrefix(context, item), file)) {
								listener.checkAndLog(0, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : Invalid file name, skipped. key : " + item.getKey() + ", file : " + file);
								listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.RESTORE, 1 / fileCnt);
								continue;
							}
							try {
								ORSServiceManager.downloadFile(context, auth, model, fileModel.getLocalFilePathPrefix(context, item) + file,
									fileModel.getServerFilePathPrefix(srcDevice, item) + file, 0, ctid, new NetworkUtil.FileResponseHandler() {
										@Override
										public void handleResponse(final String file, long size, final InputStream in) {
											listener.checkAndLog(Log.INFO, TAG, "downloadFile Finished - key : " + item.getKey() + ", file : " + file + ", size : " + size);
	
											final IModel.IHasFile fileModel = (IModel.IHasFile)model;
											// Writes to the path given as the handler's own file
											// argument, which shadows the loop variable.
											FileTool.writeToFile(in, size, file, new NetworkUtil.PDMProgressListener() {
												
												@Override
												public void transferred(long now, long transferred, long total) {
													float per = (float) now / total;
													listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.RESTORE,  per / fileCnt);
												}
											});
											listener.checkAndLog(Log.INFO, TAG, "downloadFile fileWrite Finished - key : " + item.getKey() + ", file : " + fileModel.getLocalFilePathPrefix(context, item) + file);
										}
									});
							} catch (BNRException e) {
								// With rcode 32002 and an alternate path available, the download
								// is retried under a server prefix built from
								// getAlternatePathParameter instead of srcDevice. A second 32002
								// is logged and skipped; other errors are rethrown.
								if (e.getMessage().contains("\"rcode\":32002") && fileModel.isAlternateDownloadPathAvailable()) {
									listener.checkAndLog(0, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : Download from alternate path !!!");
									try {
										ORSServiceManager.downloadFile(context, auth, model,
											fileModel.getLocalFilePathPrefix(context, item) + file,
											fileModel.getServerFilePathPrefix(fileModel.getAlternatePathParameter(),
													item) + file, 0, ctid,
											new NetworkUtil.FileResponseHandler() {
												@Override
												public void handleResponse(final String file, long size, final InputStream in) {
													listener.checkAndLog(Log.INFO, TAG, "downloadFile Finished from alternate path - key : " + item.getKey() + ", file : " + file + ", size : " + size);
	
													final IModel.IHasFile fileModel = (IModel.IHasFile)model;
													FileTool.writeToFile(in, size, file, new NetworkUtil.PDMProgressListener() {
														
														@Override
														public void transferred(long now, long transferred, long total) {
															float per = (float) now / total;
															listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.RESTORE,  per / fileCnt);
														}
													});
													listener.checkAndLog(Log.INFO, TAG, "downloadFile fileWrite Finished from alternate path - key : " + item.getKey() + ", file : " + fileModel.getLocalFilePathPrefix(context, item) + file);
												}
											});
									} catch (BNRException e2) {
										if(e2.getMessage().contains("\"rcode\":32002")) {
										listener.checkAndLog(0, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : File does not exist in the alternath path. key : " + item.getKey() + ", file : " + file);
										} else {
											throw e2;
										}
									}
								}
								else if(e.getMessage().contains("\"rcode\":32002")) {
									listener.checkAndLog(0, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : File does not exists. key : " + item.getKey() + ", file : " + file);
								}
								else {
									throw e;
								}
							}

						}
					}
					// One unit per item is reported after its files are handled, whether or not
					// downloads succeeded.
					listener.onProgress(model.getSourceKey(), BackupConstants.ServiceType.RESTORE, 1);
				}
				// The batch is written in one call, and a false result aborts the restore with
				// FAIL_OEM_INSERT thrown from inside the handler.
				if(!model.getOEMControl().putDataToOEM(context, listener, model, toRestoreItems, processedKeyList)) {
		            throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_INSERT);
				}
				listener.checkAndLog(Log.INFO, TAG, "["+ model.getSourceKey() + "](" + ctid + ") : Restored to OEM DB - count : " + toRestoreItems.size());
			}
		});
	}

	/**
	 * Checks that prefix plus file, after canonicalization, stays under the prefix's directory;
	 * null input or an IOException gives false. Example: prefix "/d/files/" and file "../x"
	 * resolve to "/d/x", which is outside "/d/files/", so the result is false.
	 */
	private static boolean isWithinLocalPrefix(String prefix, String file) {
		if (prefix == null || file == null) {
			return false;
		}
		try {
			// A prefix ending in a separator is itself the directory. Otherwise the prefix is
			// treated as a file-name stem, and its parent directory is used, or "." when there is
			// no parent.
			File base = prefix.endsWith("/") || prefix.endsWith(File.separator) ? new File(prefix) : new File(prefix).getParentFile();
			if (base == null) {
				base = new File(".");
			}
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// Canonicalizing removes ".." segments, so names that climb out of the directory are
			// caught.
			String targetPath = new File(prefix + file).getCanonicalPath();
			// The trailing separator added to basePath keeps a sibling such as "/d/files2" from
			// matching "/d/files".
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Requests the backup details. rCode 0 reports them through onFinished; any other code sleeps
	 * RETRY_INTERVAL and calls again with cnt + 1, and once cnt reaches MAX_RETRY_COUNT it throws
	 * FAIL_RESTORE_READY carrying the code. Starting from 0, that allows MAX_RETRY_COUNT + 1
	 * requests.
	 */
	public static void getBackedupHistory(final int cnt, final Context context, final AuthManager auth, final String ctid, final IStatusListener listener) {
		BNRServiceManager.getDetails(context, auth, ctid, new KVSResponseHandler() {
			@Override
			public void handleKVSResponse(int rCode, JSONObject json, JSONArray KVSResult) {
				listener.checkAndLog(Log.INFO, TAG, "getDetails Finished - "+ ctid +" : " + rCode);
				if(rCode == 0) {
					listener.onFinished("REQUEST_GETDETAIL", BackupConstants.ServiceType.GET_DETAILS, BackupConstants.ResultCode.SUCCESS, KVSResult);
				} else {
					if(rCode == ServerConstants.BNR_SERVER_NOT_READY) {
						listener.checkAndLog(Log.INFO, TAG, "Wating for DETAILS from server");
					}
					if(cnt >= BackupConstants.MAX_RETRY_COUNT) {
	                   throw new BNRException(BackupConstants.ResultCode.FAIL_RESTORE_READY,"" + rCode);
					} else {
						try {
							listener.checkAndLog(Log.INFO, TAG, "restoreReady sleep for retry - "+ ctid +" : " + rCode);
							Thread.sleep(BackupConstants.RETRY_INTERVAL);
						} catch (InterruptedException e) {
							LOG.e(TAG, "restoreReady retry sleep err", e);
						}
						// The retry is made inside the handler, so each attempt nests one call
						// level deeper.
						getBackedupHistory(cnt + 1, context, auth, ctid, listener);
					}
				}
			}
		});
	}

}
