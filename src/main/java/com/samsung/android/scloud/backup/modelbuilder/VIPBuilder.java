/*
 * Backs up and restores rows of the provider table behind the model's content URI, using the
 * contact ID, email ID, email address and display name columns. Backup queries the table in pages
 * ordered by row ID. It wraps each row's JSON in a record with a device- and row-based key, writes
 * the records to a file as one JSON array and returns size-only items. Restore turns each record's
 * nested JSON back into insert values, applies them 250 at a time and records the IDs of the rows
 * created.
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

/**
 * URI, authority and source key all come from the inherited myModel; column names come from
 * VIPContract.
 */
public class VIPBuilder extends IBuilder{
	private static final String TAG = "VIPBuilder";

	public VIPBuilder(IModel model) {
		super(model);
	}

	@Override
	public String[] getSourceProjection() {
		// These columns are read during backup, and every column the cursor returns ends up in a
		// record's nested JSON.
		String[] project = {
				VIPContract.VIP.ID,
				VIPContract.VIP.CONTACT_ID,
				VIPContract.VIP.EMAIL_ID,
				VIPContract.VIP.EMAIL_ADDRESS,
				VIPContract.VIP.DISPLAY_NAME
				};
		return project;
	}
	
	@Override
	public String getOrderByColumnName() {
		// Ascending _id keeps the LIMIT/OFFSET windows consistent from one query to the next.
		return VIPContract.VIP.ID;
	}

	@Override
	public String getWhere() {
		return null;
	}

	@Override
	public void preOperationOnRestore(Context context){
	}
    
	@Override
	public void postOperationOnBackup(Context context, boolean backupSuccess) {

	}

	/**
	 * Stops at leftTobackup records, or before the records' JSON text would reach leftsize
	 * characters, whichever comes first; reading starts at row offset itemcount. The target file
	 * is overwritten and on normal return holds a closed JSON array.
	 */
	@Override
	public List<BNRItem> getItemFromOEM(Context context, List<String> keyList,
			int itemcount, int leftTobackup, long leftsize, String filePath) {
	    
		LOG.i(TAG , "getItemFromOEM() is called : " + myModel.getSourceKey());
		
		List<BNRItem> itemList = new ArrayList<BNRItem>();
		BNRItem tempItem;
		Cursor cursor = null;
		JSONObject subObject;
		JSONObject contentObj;
		boolean QueryAgain = true;
		long size = 0;
		long totalLength = 0;
		
		int limit = 500;
		long r_count = 0;
		// itemcount is the query offset to start from
		int i = itemcount;
		
		// The single 13-digit value each record's timestamp is derived from.
		long localTimestamp = 1000000000000L;

		String transactionId = "0" ;
		String tkey = null;
		String totaData = null;	
		
		FileWriter file = null;
		boolean isBreak = false;
		
		try {
		    // The file is opened for overwrite; an open failure becomes FAIL_OEM_GET.
		    file = new FileWriter(new File(filePath), false);
		} catch (IOException e){
		    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
		}
		
		try { 
		    file.write("[");
	        String[] sourceProjection = getSourceProjection();
	        final Uri oemUri = myModel.getOemContentUri();
	        String orderBy = getOrderByColumnName();
	        // Built once from keyList through inherited helpers and reused for every page query.
	        String selectionID = getSelectionID() + getWhereKey(getIDKey(keyList));
	        do{
	            // Each query reads up to 500 rows starting at offset i; a null or empty cursor
	            // ends the loop, because QueryAgain stays true.
	            cursor = context.getContentResolver().query(oemUri, sourceProjection, selectionID, null, orderBy + " ASC LIMIT " + limit + " OFFSET " + i);
	            if(cursor != null){
	                if(cursor.getCount() == 0){
	                    cursor.close();
	                    break;
	                }
	            }else{
	                break;
	            }
	            
	            // The offset for the next page is taken before this page is read and is never
	            // returned to the caller.
	            i = i + cursor.getCount();
	            
	            while(cursor.moveToNext()){
					// When r_count reaches leftTobackup, the current row is dropped and the array
					// is closed below.
					if (r_count >= leftTobackup) {
						LOG.i(TAG , "getItemFromOEM is Done !! : " + myModel.getSourceKey() +" returned item count : " + r_count +", totalLength : "+totalLength);
					    isBreak = true;
					    break;
					}
					
					subObject = new JSONObject();
					
					try {
					    subObject = JSONParser.toJSON(cursor);
					} catch (JSONException e){
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					// A missing _id column gives id -1 in the key.
					int col = cursor.getColumnIndex(VIPContract.VIP.ID);
					long id  = -1;
					if(col != -1)
					    id = cursor.getLong(col);
									
					// For example, row 12 yields BACKUP_VIPLIST_ followed by the client device ID
					// and _12.
					tkey = "BACKUP_VIPLIST_" + BNRUtil.getClientDeviceId(context) + "_" + id ;
					
					try {
					    subObject.put("transaction_id", transactionId);
					}catch (JSONException e) {
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					// The factor is 10 raised to 13 minus getLength's result; a result of 13
					// leaves the value as it is.
					localTimestamp = (long) (Math.pow(10, (13-getLength(localTimestamp)))) * localTimestamp;
					contentObj = new JSONObject();
					try {
					    // The row JSON is stored as a string, so it is escaped inside the outer
					    // record.
					    contentObj.put("value", subObject.toString());
					    contentObj.put("timestamp", localTimestamp);
					    contentObj.put("key", tkey);
					} catch (JSONException e) {
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					totaData = contentObj.toString();
					
					size = totaData.length();
	                // The size check happens before any write, so a record that does not fit
	                // leaves the file untouched; totalLength 950 plus size 50 against leftsize
	                // 1000 already stops.
	                if(totalLength + size >= leftsize){
						LOG.i(TAG , "getItemFromOEM is Done !! : " + myModel.getSourceKey() +" returned item count : " + r_count +", totalLength : "+totalLength);
						isBreak = true;
						break;
	                }
	                
	                totalLength = totalLength + size;
	                
	    			tempItem = new BNRItem(tkey);
	    			tempItem.setSize(size);
					// In effect, every record after the first one written in this call is preceded
					// by a comma, including across page boundaries.
					if(!cursor.isFirst() || (cursor.isFirst() && r_count > 0)){
	                    file.write(",");
					}
					
	                file.write(totaData);
	                // Flushed per record so the written text keeps pace with the returned items.
	                file.flush();
					itemList.add(tempItem);
					r_count++;
				}
				cursor.close();
				cursor = null;
				
				// On a limit stop the bracket is written and the list returned; unread rows of
				// this page are skipped.
				if(isBreak){
				    file.write("]");
				    file.close();
					return itemList;
				}
			} while (QueryAgain);
	        file.write("]");
	        file.close();
		} catch (IOException e){
		    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
		} finally {
		    // Also covers exception paths; closing the already closed writer again does nothing.
		    if (cursor != null) cursor.close();
		    if(file != null) {
		        try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		LOG.i(TAG , "getItemFromOEM is Done !! : " + myModel.getSourceKey() +" returned item count : " + r_count +", totalLength : "+totalLength);
		return itemList;
	}	

	/**
	 * Returns true only when every batch applies and returns results. A null or empty list, a
	 * failing batch or a null result gives false, and IDs from batches already applied remain in
	 * insertedKeys.
	 */
	@Override
	public boolean putItemToOEM(Context context, IStatusListener statusListener, List<BNRItem> itemList, List<String> insertedKeys) throws JSONException {
	    
		if(itemList == null || itemList.size() == 0){
			LOG.d(TAG , "putItemToOEM() is Done !! : " + myModel.getSourceKey() + " : itemList is zero or null");
			return false;
		}
		
		ContentResolver mResolver = context.getContentResolver();
        final Uri oemUri = myModel.getOemContentUri();
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		ContentValues CV = new ContentValues();
		ContentValues valueCV = new ContentValues();
		JSONObject data = null;

		for(BNRItem item : itemList){
			CV.clear();
			valueCV.clear();
			// The first null item stops building; operations for the items before it are still
			// applied.
			if(item == null) {
				LOG.d(TAG, "putDataToOEM(): item is null");
				break;
			}
			
			data = item.getData();
			
			// getString and the JSONObject constructor throw JSONException on a record without a
			// parseable "value", ending the whole restore.
			valueCV = JSONParser.fromJSON(new JSONObject(data.getString("value")));
			// The old _id is not restored; CONTACT_ID and EMAIL_ID are read as integers and the
			// other two columns as strings.
			CV.put(VIPContract.VIP.CONTACT_ID, valueCV.getAsInteger(VIPContract.VIP.CONTACT_ID));
			CV.put(VIPContract.VIP.EMAIL_ID, valueCV.getAsInteger(VIPContract.VIP.EMAIL_ID));
			CV.put(VIPContract.VIP.EMAIL_ADDRESS, valueCV.getAsString(VIPContract.VIP.EMAIL_ADDRESS));
			CV.put(VIPContract.VIP.DISPLAY_NAME, valueCV.getAsString(VIPContract.VIP.DISPLAY_NAME));
			opList.add(ContentProviderOperation.newInsert(oemUri).withValues(CV).build());
		}
		
		final int total = opList.size(); 
		ContentProviderResult[] result = null;
		final int BULK_INSERT_VIP_SIZE = 250;
		ArrayList<ContentProviderOperation> opSubList = new ArrayList<ContentProviderOperation>(BULK_INSERT_VIP_SIZE);
		int start = 0;
		int end = 0;
		while (total > start) {
			// end is capped at total, so 260 operations run as one batch of 250 and one of 10.
			end = (start + BULK_INSERT_VIP_SIZE < total)? start + BULK_INSERT_VIP_SIZE : total;
			opSubList.clear();
			opSubList.addAll(opList.subList(start, end));
			try {
				// Each batch is a separate applyBatch call on the model's authority.
				result = mResolver.applyBatch(myModel.getOemAuthority(), opSubList);
				statusListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, opSubList.size());
			} catch (RemoteException | OperationApplicationException e) {
				return false;
			}
			
			if (result != null) {
				for(ContentProviderResult cpresult: result){
					// parseId reads the trailing ID segment of each inserted row's URI.
					insertedKeys.add(Long.toString(ContentUris.parseId(cpresult.uri)));
				}
				LOG.i(TAG , "putItemToOEM() is Done !!!  "+ myModel.getSourceKey() + " inserted item size : " + insertedKeys.size());
			}else{
				LOG.i(TAG , "putItemToOEM() FAIL :" + myModel.getSourceKey() + " : Not inserted data ");
				return false;
			}
			start = end;
		}
		return true;
	}

	@Override
	public String[] getProjection() {
		// Only the row ID, not the full source projection.
		String[] projection = {VIPContract.VIP.ID};
		return projection;
	}

	@Override
	public void backupCleared(Context mContext) {
		return;
	}

}
