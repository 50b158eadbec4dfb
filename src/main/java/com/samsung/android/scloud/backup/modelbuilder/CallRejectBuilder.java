/*
 * Backs up and restores call-reject entries held by a content provider. getItemFromOEM queries the
 * provider in pages of 500 rows and turns each row into a JSON record of key, timestamp and row
 * JSON. It appends each record to a JSON array file at datPath and returns one BNRItem per record,
 * until maxCount items or maxSize characters are reached. putItemToOEM reads each item's stored
 * row JSON back into reject number, checked and match values, then inserts them through batched
 * provider operations of 250, gathering the inserted row IDs.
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

public class CallRejectBuilder extends IBuilder{
	private static final String TAG = "CallRejectBuilder";

	public CallRejectBuilder(IModel pDataModel) {
		super(pDataModel);
	}

	/**
	 * Columns read on backup; _id is needed so each item key carries the row's ID.
	 */
	@Override
	public String[] getSourceProjection() {
		return new String[] {
				CallRejectContract.CallRejection.ID,
				CallRejectContract.CallRejection.REJECT_NUMBER, 
				CallRejectContract.CallRejection.REJECT_CHECKED, 
				CallRejectContract.CallRejection.REJECT_MATCH
				};
	}

	/**
	 * Sorting by _id keeps the row order fixed across LIMIT/OFFSET pages, so each page follows on
	 * from the previous one.
	 */
	@Override
	public String getOrderByColumnName() {
		return CallRejectContract.CallRejection.ID;
	}

	@Override
	public String getWhere() {
		return null;
	}

	/**
	 * Items come back in the order their records were written to the file; fromRow sets the offset
	 * of the first query.
	 */
	@Override
	public List<BNRItem> getItemFromOEM(Context pContext, List<String> pServerKeys, int fromRow,
			int maxCount, long maxSize, String datPath) {
		LOG.i(TAG, "getItemFromOEM() is called : " + myModel.getSourceKey());
		FileWriter fw = null;
		List<BNRItem> list = new ArrayList<BNRItem>();
		int index = fromRow;
		int count = 0;
		long totalLength = 0L;
		Cursor cur = null;
		boolean isNext = true;
		boolean isFirstItem = false;
		
		try {
			// Passing false truncates the file, and the opening bracket keeps it a JSON array even
			// if no row qualifies.
			fw = new FileWriter(new File(datPath), false);
			fw.write("[");
			
			String[] _projection = getSourceProjection();
			Uri _contentUri = myModel.getOemContentUri();
			String _orderBy = getOrderByColumnName();
			String _idKey = getIDKey(pServerKeys);
			String _where = getWhereKey(_idKey);
			int LIMIT = 500;
			while (isNext) {
				// Pages of up to 500 rows start at index; e.g. fromRow 1000 starts at OFFSET 1000,
				// then OFFSET 1500 after a full page.
				cur = pContext.getContentResolver().query(_contentUri, _projection, getSelectionID() + _where, null, _orderBy + " ASC LIMIT " + LIMIT + " OFFSET " + index);
				// A null cursor or a page with no rows ends paging.
				if (cur == null)
					break;
				if (cur.getCount() == 0) {
					cur.close();
					break;
				}
				// index moves past the whole page up front; if the page is cut short, isNext is
				// cleared as well, so the skipped rows are never queried.
				index = index + cur.getCount();
				while (cur.moveToNext()) {
					// Hitting maxCount closes the cursor and clears isNext, ending both loops.
					if (count >= maxCount) {
						if(cur != null) {
							cur.close();
							cur = null;
						}
						isNext = false;
						break;
					}
					JSONObject json = new JSONObject();
					try {
						json = JSONParser.toJSON(cur);
					} catch (JSONException e) {
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}

					// When the cursor lacks an _id column the key ends in -1.
					long id = -1;
					int idIndex = cur.getColumnIndex(BaseBackupContract.BaseColumns._ID);
					if (idIndex != -1) {
						id = cur.getLong(idIndex);
					}
					// Key layout is BACKUP_CALLREJECT_, the client device ID, an underscore, then
					// the row ID.
					String key = "BACKUP_CALLREJECT_" + BNRUtil.getClientDeviceId(pContext) + "_" + id;
					try {
						// Transaction ID "0" is added to the row JSON before that JSON is stored
						// as the value string.
						json.put(CallRejectContract.CallRejection.TRANSACTION_ID, "0");
					} catch (JSONException e) {
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					JSONObject object = new JSONObject();
					// The timestamp does not depend on the row; it starts from a constant and is
					// multiplied by ten until the inherited getLength reports at least 13.
					long timestamp = 1000000000000L;
					while (getLength(timestamp) < 13) {
						timestamp = timestamp * 10L;
					}
					try {
						object.put(CallRejectContract.CallRejection.VALUE, json.toString());
						object.put(CallRejectContract.CallRejection.TIMESTAMP, timestamp);
						object.put(CallRejectContract.CallRejection.KEY, key);
					} catch (JSONException e) {
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					String tmp = object.toString();
					long size = tmp.length();
					// The record that would make the running total reach or pass maxSize is
					// dropped and stops the scan; e.g. with maxSize 500 and 450 used, a
					// 60-character record gives 510 and ends it.
					if ((totalLength + size) >= maxSize) {
						cur.close();
						cur = null;
						isNext = false;
						break;
					} else {
						totalLength = totalLength + size;
						BNRItem item = new BNRItem(key);
						item.setSize(size);
						// Only the very first written record lacks a leading comma; the first row
						// of a later page is preceded by one because isFirstItem is already set.
						if (cur.isFirst()) {
							if (!isFirstItem) {
								isFirstItem = true;
							} else {
								fw.write(",");
							}
						} else {
							fw.write(",");
						}
						fw.write(tmp);
						fw.flush();
						list.add(item);
						count++;
					}
				}
				// Releases this page's cursor before the next query is made.
				if (cur != null) {
					cur.close();
					cur = null;
				}
			}
			fw.write("]");
			fw.close();
			LOG.i(TAG, "getItemFromOEM is Done !! : " + myModel.getSourceKey() + " returned item count : " + count + ", totalLength : " + totalLength);
		} catch (IOException e) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
		} finally {
			if(cur != null) {
				cur.close();
				cur = null;
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Returns false on null or empty input, on a failed batch, or when a batch returns null;
	 * batches already applied remain, and their IDs stay in pNewGeneratedItems.
	 */
	@Override
	public boolean putItemToOEM(Context pContext, IStatusListener pListener, List<BNRItem> pItems, List<String> pNewGeneratedItems) throws JSONException {
		if (pItems == null || pItems.size() == 0) { 
			LOG.d(TAG, "putItemToOEM() is Done !! : " + myModel.getSourceKey()+" : itemList is zero or null");
			return false;
		}
		ContentResolver cr = pContext.getContentResolver();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentValues cv = new ContentValues();
		ContentValues value = new ContentValues();
		Uri uri = myModel.getOemContentUri();
		// Prepare object
		for (BNRItem e : pItems) {
			cv.clear();
			value.clear();
			// A null item ends preparation; items before it are still inserted.
			if (e == null) {
				LOG.d(TAG, "putDataToOEM(): item is null");
				break;
			}
			JSONObject line = e.getData();
			
			// The stored value must be the row JSON string written on backup; only reject number,
			// checked and match are copied into the insert.
			value = JSONParser.fromJSON(new JSONObject(line.getString(CallRejectContract.CallRejection.VALUE)));
			cv.put(CallRejectContract.CallRejection.REJECT_NUMBER, value.getAsString(CallRejectContract.CallRejection.REJECT_NUMBER));
			cv.put(CallRejectContract.CallRejection.REJECT_CHECKED, value.getAsInteger(CallRejectContract.CallRejection.REJECT_CHECKED));
			cv.put(CallRejectContract.CallRejection.REJECT_MATCH, value.getAsString(CallRejectContract.CallRejection.REJECT_MATCH));
			operationList.add(ContentProviderOperation.newInsert(uri).withValues(cv).build());
		}
		int size = operationList.size();
		int fromIndex = 0;
		int toIndex = 0;
		// Batches hold at most 250 operations; e.g. 251 operations run as one batch of 250 and one
		// of 1.
		int length = 250;
		ContentProviderResult[] results;
		ArrayList<ContentProviderOperation> _operationList = new ArrayList<ContentProviderOperation>(length);
		while (size > fromIndex) {
			toIndex = fromIndex + length;
			if (size < toIndex) {
				toIndex = size;
			}
			_operationList.clear();
			_operationList.addAll(operationList.subList(fromIndex, toIndex));
			try {
				results = cr.applyBatch(myModel.getOemAuthority(), _operationList);
				// Progress is reported per batch with that batch's size.
				pListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, _operationList.size());
			} catch (RemoteException e) {
				return false;
			} catch (OperationApplicationException e) {
				return false;
			}
			if (results != null) {
				for (ContentProviderResult result : results) {
					// Each inserted row's ID is parsed from its result URI and recorded.
					pNewGeneratedItems.add(Long.toString(ContentUris.parseId(result.uri)));
				}
			}
			else{
				LOG.i(TAG, "putItemToOEM() FAIL :" +  myModel.getSourceKey() +" : Not inserted data " );
				return false;
			}
			LOG.i(TAG, "putItemToOEM() is Done !!!  " + myModel.getSourceKey() +" inserted item size : "+ pNewGeneratedItems.size() );
			
			fromIndex = toIndex;
		}
		return true;

	}

	@Override
	public void preOperationOnRestore(Context pContext) {
	}

	@Override
	public void postOperationOnBackup(Context pContext, boolean pHasDatData) {
	}

	/**
	 * Lists only _id, unlike the three data columns read on backup.
	 */
	@Override
	public String[] getProjection() {
		return new String[] { CallRejectContract.CallRejection.ID,
				};
	}

	@Override
	public void backupCleared(Context pContext) {
	}
}
