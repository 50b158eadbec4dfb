/*
 * Backs up and restores blacklist rows held by a content provider. getItemFromOEM pages through
 * the provider 500 rows at a time. It wraps each row as a JSON record holding a key, a timestamp
 * and the row's own JSON. It streams those records into a JSON array file at datPath and returns
 * one BNRItem per record, stopping at maxCount items or maxSize characters. putItemToOEM reverses
 * this: it parses each item's stored value back into column values, inserts them in batches of 250
 * and collects the new row IDs.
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

public class BlackListBuilder extends IBuilder {
	private static final String TAG = "BlackListBuilder";

	public BlackListBuilder(IModel pDataModel) {
		super(pDataModel);
	}

	/**
	 * Columns read on backup; _id must be among them for the item key to carry the row's ID.
	 */
	@Override
	public String[] getSourceProjection() {
		return new String[] { BlackListContract.BList.ID,
				BlackListContract.BList.USER_NAME,
				BlackListContract.BList.EMAIL_ADDRESS,
				BlackListContract.BList.ACCOUNT_ID,
				BlackListContract.BList.LAST_ACCESSED_TIME_STAMP,
				BlackListContract.BList.IS_DOMAIN };
	}

	/**
	 * Ordering by _id gives LIMIT/OFFSET paging a fixed row order, so consecutive pages continue
	 * where the last one ended.
	 */
	@Override
	public String getOrderByColumnName() {
		return BlackListContract.BList.ID;
	}

	@Override
	public String getWhere() {
		return null;
	}

	/**
	 * Returns the items in the same order as their records in the file; fromRow is the offset of
	 * the first page.
	 */
	@Override
	public List<BNRItem> getItemFromOEM(Context pContext, List<String> pServerKeys, int fromRow, int maxCount, long maxSize, String datPath) {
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
			// The file is truncated, and the opening bracket is written first, so the file holds a
			// JSON array even when no row is written.
			fw = new FileWriter(new File(datPath), false);
			fw.write("[");
			
			String[] _projection = getSourceProjection();
			Uri _contentUri = myModel.getOemContentUri();
			String _orderBy = getOrderByColumnName();
			String _idKey = getIDKey(pServerKeys);
			String _where = getWhereKey(_idKey);
			int LIMIT = 500;
			while (isNext) {
				// Each pass asks for up to 500 rows after index; e.g. with fromRow 0 the first
				// query uses OFFSET 0 and the next OFFSET 500 once 500 rows came back.
				cur = pContext.getContentResolver().query(_contentUri, _projection, getSelectionID() + _where, null, _orderBy + " ASC LIMIT " + LIMIT + " OFFSET " + index);
				// A null cursor or an empty page ends paging.
				if (cur == null)
					break;
				if (cur.getCount() == 0) {
					cur.close();
					break;
				}
				// index advances by the whole page before its rows are read; this only matters
				// when the page is fully consumed, since any early stop also clears isNext.
				index = index + cur.getCount();
				while (cur.moveToNext()) {
					// Reaching maxCount closes the cursor and clears isNext, so the outer paging
					// loop ends too.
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

					// id stays -1 when the cursor has no _id column.
					long id = -1;
					int idIndex = cur.getColumnIndex(BaseBackupContract.BaseColumns._ID);
					if (idIndex != -1) {
						id = cur.getLong(idIndex);
					}
					// Key layout is BACKUP_BLACKLIST_, the client device ID, an underscore, then
					// the row ID.
					String key = "BACKUP_BLACKLIST_" + BNRUtil.getClientDeviceId(pContext) + "_" + id;
					try {
						// The transaction ID "0" goes inside the row JSON, so it ends up inside
						// the stored value string.
						json.put(BlackListContract.BList.TRANSACTION_ID, "0");
					} catch (JSONException e) {
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					JSONObject object = new JSONObject();
					// The timestamp is a constant, not taken from the row, multiplied by ten until
					// the inherited getLength reports at least 13.
					long timestamp = 1000000000000L;
					while (getLength(timestamp) < 13) {
						timestamp = timestamp * 10L;
					}
					try {
						object.put(BlackListContract.BList.VALUE, json.toString());
						object.put(BlackListContract.BList.TIMESTAMP, timestamp);
						object.put(BlackListContract.BList.KEY, key);
					} catch (JSONException e) {
						throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					String tmp = object.toString();
					long size = tmp.length();
					// A record that would bring the running total to maxSize or beyond is not
					// written and ends the whole scan; e.g. with maxSize 1000 and 900 already
					// used, a 100-character record stops it.
					if ((totalLength + size) >= maxSize) {
						cur.close();
						cur = null;
						isNext = false;
						break;
					} else {
						totalLength = totalLength + size;
						BNRItem item = new BNRItem(key);
						item.setSize(size);
						// A comma goes before every record but the first one written: the first
						// row of the first page only sets isFirstItem, and the first row of each
						// later page gets a comma.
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
				// Closing here lets the next pass open a fresh cursor for the following page.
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
	 * Returns false for a null or empty list, on any batch failure, or when a batch returns null
	 * results; earlier batches stay applied, so pNewGeneratedItems may be partly filled.
	 */
	@Override
	public boolean putItemToOEM(Context pContext, IStatusListener pListener, List<BNRItem> pItems, List<String> pNewGeneratedItems)throws JSONException {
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
			// A null item stops building operations; items after it are not restored, but the ones
			// before it still are.
			if (e == null) {
				LOG.d(TAG, "putDataToOEM(): item is null");
				break;
			}
			JSONObject line = e.getData();
			
			// Each item's data must hold the row JSON as a string under "value", as getItemFromOEM
			// writes it; only the five data columns are copied, so _id and transaction_id are left
			// out of the insert.
			value = JSONParser.fromJSON(new JSONObject(line.getString(BlackListContract.BList.VALUE)));
			cv.put(BlackListContract.BList.USER_NAME, value.getAsString(BlackListContract.BList.USER_NAME));
			cv.put(BlackListContract.BList.EMAIL_ADDRESS, value.getAsString(BlackListContract.BList.EMAIL_ADDRESS));
			cv.put(BlackListContract.BList.ACCOUNT_ID, value.getAsInteger(BlackListContract.BList.ACCOUNT_ID));
			cv.put(BlackListContract.BList.LAST_ACCESSED_TIME_STAMP, value.getAsLong(BlackListContract.BList.LAST_ACCESSED_TIME_STAMP));
			cv.put(BlackListContract.BList.IS_DOMAIN, value.getAsInteger(BlackListContract.BList.IS_DOMAIN));
			operationList.add(ContentProviderOperation.newInsert(uri).withValues(cv).build());
		}
		int size = operationList.size();
		int fromIndex = 0;
		int toIndex = 0;
		// Operations are applied in slices of 250; e.g. 600 operations run as 0-250, 250-500 and
		// 500-600.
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
				// Progress is reported with the slice size after each successful batch.
				pListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, _operationList.size());
			} catch (RemoteException e) {
				return false;
			} catch (OperationApplicationException e) {
				return false;
			}
			if (results != null) {
				for (ContentProviderResult result : results) {
					// The trailing ID of each inserted row's URI is recorded as a newly generated
					// item.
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
	 * Lists only _id, unlike the full source projection used for backup.
	 */
	@Override
	public String[] getProjection() {
		return new String[] { BlackListContract.BList.ID };
	}

	@Override
	public void backupCleared(Context pContext) {
	}
}
