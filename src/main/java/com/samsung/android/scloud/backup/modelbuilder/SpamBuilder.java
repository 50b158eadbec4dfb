/*
 * Backs up and restores the rows of a provider table reached through the model's content URI.
 * Backup reads the table a page at a time in ID order and turns each row into a JSON record keyed
 * by device ID and row ID. It streams those records into a file as a JSON array and returns items
 * that carry only each record's key and size. Restore parses the records back into insert
 * operations, applies them in batches and collects the new row IDs.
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
 * myModel is inherited and supplies the content URI, the provider authority and the source key
 * that the methods below use; column names come from SpamContract.
 */
public class SpamBuilder extends IBuilder{
	private static final String TAG = "SpamBuilder";

	public SpamBuilder(IModel model) {
		super(model);
	}

	@Override
	public String[] getSourceProjection() {
		// These are the columns queried for backup. getItemFromOEM serializes each row read
		// through this projection, and the row ID doubles as the paging order and the key suffix.
		String[] project = {
				SpamContract.SPAM.ID,
				SpamContract.SPAM.FILTER_TYPE,
				SpamContract.SPAM.ENABLE,
				SpamContract.SPAM.FILTER,
				SpamContract.SPAM.CRITERIA
				};
		return project;
	}
	
	@Override
	public String getOrderByColumnName() {
		// OFFSET paging needs this fixed ascending order so that consecutive windows of 500 rows
		// line up.
		return SpamContract.SPAM.ID;
	}

	@Override
	public String getWhere() {
		return null;
	}

	@Override
	public void preOperationOnRestore(Context context){
		// Runs before any restore inserts; the VIP builder leaves this hook empty.
		BNRUtil.setSMSMode(context);
	}
    
	@Override
	public void postOperationOnBackup(Context context, boolean backupSuccess) {

	}

	/**
	 * Returns at most leftTobackup items and stops before the records' JSON text would reach
	 * leftsize characters; itemcount is the row offset where reading starts. On normal return the
	 * file holds a closed JSON array, "[]" when no row qualifies.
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
		
		// Rows fetched per query page.
		int limit = 500;
		long r_count = 0;
		// itemcount is the query offset to start from
		int i = itemcount;
		
		// Starts as a 13-digit value; the scaling inside the loop works from it.
		long localTimestamp = 1000000000000L;

		// Every record gets this same transaction id.
		String transactionId = "0" ;
		String tkey = null;
		String totaData = null;			
		
		FileWriter file = null;
		boolean isBreak = false;
		
		try {
		    // The false argument truncates any earlier content instead of appending; failure to
		    // open becomes FAIL_OEM_GET.
		    file = new FileWriter(new File(filePath), false);
		} catch (IOException e){
		    throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
		}
		
		try { 
		    file.write("[");
	        String[] sourceProjection = getSourceProjection();
	        final Uri oemUri = myModel.getOemContentUri();
	        String orderBy = getOrderByColumnName();
	        // The key filter is built from keyList by inherited helpers and stays the same for
	        // every page.
	        String selectionID = getSelectionID() + getWhereKey(getIDKey(keyList));
	        // QueryAgain never changes, so the loop ends normally only through a break on a null
	        // or empty cursor, or through the return once a limit is hit.
	        do{
	            // With itemcount 0 the offsets run 0, 500, 1000 and so on; a short last page is
	            // followed by one more query that finds no rows and ends the loop.
	            cursor = context.getContentResolver().query(oemUri, sourceProjection, selectionID, null, orderBy + " ASC LIMIT " + limit + " OFFSET " + i);
	            if(cursor != null){
	                if(cursor.getCount() == 0){
	                    cursor.close();
	                    break;
	                }
	            }else{
	                break;
	            }
	            
	            // i advances by the whole page before its rows are read; it only positions the
	            // next query of this call and is not returned.
	            i = i + cursor.getCount();
	            
	            while(cursor.moveToNext()){
					// Count limit: with leftTobackup 3, the fourth row stops the loop before
					// anything is written for it.
					if (r_count >= leftTobackup) {
						LOG.i(TAG , "getItemFromOEM is Done !! : " + myModel.getSourceKey() +" returned item count : " + r_count +", totalLength : "+totalLength);
					    isBreak = true;
					    break;
					}
					
					subObject = new JSONObject();
					
					try {
					    // Replaces the empty object created just above; a conversion failure
					    // aborts the backup with FAIL_JSON.
					    subObject = JSONParser.toJSON(cursor);
					} catch (JSONException e){
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					int col = cursor.getColumnIndex(SpamContract.SPAM.ID);
					long id  = -1;
					// If the projection lacks _id, id stays -1 and the key ends in "_-1".
					if(col != -1)
					    id = cursor.getLong(col);
									
					tkey = "BACKUP_SPAM_" + BNRUtil.getClientDeviceId(context) + "_" + id ;
					
					try {
					    subObject.put("transaction_id", transactionId);
					}catch (JSONException e) {
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					// Multiplies by 10^(13 - getLength(localTimestamp)); for the 13-digit start
					// value, if getLength returns 13 the factor is 10^0 = 1 and the value is
					// unchanged.
					localTimestamp = (long) (Math.pow(10, (13-getLength(localTimestamp)))) * localTimestamp;
					contentObj = new JSONObject();
					try {
					    // The row is nested as a JSON string under "value"; putItemToOEM later
					    // rebuilds it with new JSONObject(data.getString("value")).
					    contentObj.put("value", subObject.toString());
					    contentObj.put("timestamp", localTimestamp);
					    contentObj.put("key", tkey);
					} catch (JSONException e) {
					    throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
					}
					
					totaData = contentObj.toString();
					
					// size counts the characters of the record string; the commas and brackets
					// written around it are not counted.
					size = totaData.length();
	                // The >= also rejects a record that would hit leftsize exactly: with leftsize
	                // 1000, a running total of 900 and a record of 100, the loop stops.
	                if(totalLength + size >= leftsize){
						LOG.i(TAG , "getItemFromOEM is Done !! : " + myModel.getSourceKey() +" returned item count : " + r_count +", totalLength : "+totalLength);
						isBreak = true;
						break;
	                }
	                
	                totalLength = totalLength + size;
	                
	    			tempItem = new BNRItem(tkey);
	    			tempItem.setSize(size);
					// This writes a comma before every record except the first one written in this
					// call, including before the first row of a later page.
					if(!cursor.isFirst() || (cursor.isFirst() && r_count > 0)){
	                    file.write(",");
					}
					
	                file.write(totaData);
	                file.flush();
					itemList.add(tempItem);
					r_count++;
				}
				// The cursor is nulled after closing so the finally block does not close it again.
				cursor.close();
				cursor = null;
				
				// A limit was hit, so the array is closed and the collected items are returned;
				// the remaining rows of this page stay unread.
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
		    // The finally block also runs after the explicit closes above; closing an already
		    // closed Writer has no effect.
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
	 * Returns false for a null or empty list, when a batch throws, or when a batch yields null.
	 * Row IDs from the batches are appended to insertedKeys as decimal strings; if a later batch
	 * fails, the IDs and rows from earlier batches remain.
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
			// A null entry ends the loop: it and every later item get no insert, but the
			// operations built so far are still applied below.
			if(item == null) {
				LOG.d(TAG, "putDataToOEM(): item is null");
				break;
			}
			
			data = item.getData();
			
			valueCV = JSONParser.fromJSON(new JSONObject(data.getString("value")));
			// Only these four columns are inserted; the backed-up _id is left out of the values.
			CV.put(SpamContract.SPAM.FILTER_TYPE, valueCV.getAsInteger(SpamContract.SPAM.FILTER_TYPE));
			CV.put(SpamContract.SPAM.ENABLE, valueCV.getAsInteger(SpamContract.SPAM.ENABLE));
			CV.put(SpamContract.SPAM.FILTER, valueCV.getAsString(SpamContract.SPAM.FILTER));
			CV.put(SpamContract.SPAM.CRITERIA, valueCV.getAsInteger(SpamContract.SPAM.CRITERIA));
			opList.add(ContentProviderOperation.newInsert(oemUri).withValues(CV).build());
		}
		
		final int total = opList.size(); 
		ContentProviderResult[] result = null;
		final int BULK_INSERT_SPAM_SIZE = 250;
		ArrayList<ContentProviderOperation> opSubList = new ArrayList<ContentProviderOperation>(BULK_INSERT_SPAM_SIZE);
		int start = 0;
		int end = 0;
		while (total > start) {
			// With 600 operations the batches are [0,250), [250,500) and [500,600).
			end = (start + BULK_INSERT_SPAM_SIZE < total)? start + BULK_INSERT_SPAM_SIZE : total;
			opSubList.clear();
			opSubList.addAll(opList.subList(start, end));
			try {
				result = mResolver.applyBatch(myModel.getOemAuthority(), opSubList);
				// Progress is reported once per applied batch, using that batch's size.
				statusListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, opSubList.size());
			} catch (RemoteException | OperationApplicationException e) {
				return false;
			}
			
			if (result != null) {
				for(ContentProviderResult cpresult: result){
					// Each result URI ends in the new row's ID, which parseId extracts.
					insertedKeys.add(Long.toString(ContentUris.parseId(cpresult.uri)));
				}
				// The logged size is cumulative and includes any entries insertedKeys held before
				// this call.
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
		// Holds only _id, unlike the five-column projection used for backup.
		String[] projection = {SpamContract.SPAM.ID};
		return projection;
	}

	@Override
	public void backupCleared(Context mContext) {
		return;
	}

}
