/*
 * Copies MMS messages between the phone's message provider and JSON for cloud backup and restore.
 * On backup, getItemFromOEM reads messages in pages of 500 rows and builds one JSON object per
 * message through parse. That object holds the message row, its address rows, its part rows,
 * Base64 attachment bytes and any pending row, and it is wrapped with a key and timestamp and
 * streamed into a JSON array file. On restore, putItemToOEM calls insert, which calls
 * restoreBackedDataToPhone for each item to rebuild the thread, message, address and part rows and
 * write attachments back. Attachments are matched to parts by the "_data" path suffix starting at
 * "PART_", kept as keys of the "DataValue" array.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Base64;

import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.IStatusListener;
import com.samsung.android.scloud.backup.data.BNRItem;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.model.Mms;
import com.samsung.android.scloud.backup.util.BNRUtil;
import com.samsung.android.scloud.backup.util.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBuilder extends IBuilder {
	static final String TAG = "MMSBuilder";
	/**
	 * Query parameter name, appended once per address when asking the thread id URI for a thread.
	 */
	private static final String RECIPIENT = "recipient";
	
	public MmsBuilder(IModel mModel) {
		super(mModel);
	}

	@Override
	public String[] getSourceProjection() {
		// Message columns copied per message; restoreBackedDataToPhone reads most of the same
		// names back from the "MMS" object.
		return  new String[] {
				"_id",
				"date",
				"msg_box",
				"read",

				"m_id",
				"sub",
				"ct_t",
				"ct_l",

				"exp",
				"m_cls",
				"m_type",
				"v",
				"m_size",
				"pri",
				"rr",
				"tr_id",

				"d_rpt",
				"locked",
				"reserved",
				"date_sent",
				"sub_cs",

				"rpt_a",
				"resp_st",
				"st",
				"retr_st",
				"retr_txt",
				"retr_txt_cs",
				"read_status",
				"ct_cls",
				"d_tm",
				"resp_txt",
				"seen"};
	}

	@Override
	public String getWhere() {
		// No extra filter is added by this builder.
		return null;
	}

	@Override
	public String getOrderByColumnName() {
		// Sorting by _id keeps the LIMIT/OFFSET pages of getItemFromOEM in a fixed order, so
		// consecutive pages neither overlap nor skip rows.
		return "_id";
	}

	private JSONObject parse(Context mContext, Cursor mCursor, 
			JSONObject obj) throws JSONException  {
		// parseMMS must run first because it returns the message _id that the address, part and
		// pending queries filter on; the cursor must already sit on a row.
		String id_mms = parseMMS(mCursor, obj);
		parseAddr(mContext, id_mms, obj);
		parsePart(mContext, id_mms, obj);
		parsePending(mContext, id_mms, obj);
		return obj;		
	}
	
	/**
	 * Copies the whole current row, then adds transaction_id "0" and source_id, the _id as a
	 * string, which restore reads back with getLong.
	 */
	private String parseMMS(Cursor mCursor, JSONObject obj) throws JSONException {
		LOG.d(TAG, "parseMMS() is called ");
		JSONObject MMSTable = JSONParser.toJSON(mCursor);
		MMSTable.put("transaction_id", "0");
		int columnIndex = mCursor.getColumnIndex("_id");		
		String MMSID = Integer.toString(mCursor.getInt(columnIndex));
		
		MMSTable.put("source_id", MMSID);			
		obj.put("MMS", MMSTable);
		return MMSID;
	}
	
	private void parseAddr(Context mContext, String MMSID, JSONObject obj){
		LOG.d(TAG, "parseAddr() is called ");
		JSONArray ADDRESS = new JSONArray();
		JSONObject Addrtable = null;
		Cursor addr_cursor = null;
		String selection = "msg_id= ? ";
		String[] selectionArgs = new String[]{MMSID};
		// For message 42 this appends "/42/addr" to the model's content URI and also filters on
		// msg_id = 42.
		addr_cursor = mContext.getContentResolver().query(myModel.getOemContentUri().buildUpon().appendPath(MMSID).appendPath("addr").build(), null,selection ,selectionArgs, null);
		if(addr_cursor!= null){
			try
			{
				while(addr_cursor.moveToNext()){
					Addrtable = JSONParser.toJSON(addr_cursor);					
					Addrtable.put("transaction_id", "0");

					if (Addrtable.length() == 0){
						LOG.d(TAG, "GetReminders: Unable to parse ");
						continue;
					}
					ADDRESS.put(Addrtable);
				}
				// Stored only after the loop, so a JSONException mid-loop leaves no "ADDRESS" key;
				// restore calls getJSONArray("ADDRESS") and returns false without it.
				obj.put("ADDRESS", ADDRESS);
			}
			catch(JSONException e)
			{
				LOG.e(TAG, "==getAddress: Unable to parse: "+e.getMessage()+"====",e);
			}
			finally
			{
				// Closing in finally releases the cursor on both the success and the JSONException
				// path.
				addr_cursor.close();
			}

		}
	}

	/**
	 * Stores every part row under "PART" and, for parts whose _data path contains "PART_", their
	 * file bytes under "DataValue". The two arrays are not index-aligned; restore pairs them by
	 * filename.
	 */
	private void parsePart(Context mContext, String MMSID, JSONObject obj){
		LOG.d(TAG, "parsePart() is called ");
		String selection = "mid= ?";
		String[] selectionArgs = new String[]{MMSID};
		JSONArray PART = new JSONArray();
		JSONObject Parttable = null;
		Cursor part_cursor = null;
		JSONArray datalist = new JSONArray();
		part_cursor = mContext.getContentResolver().query(myModel.getOemContentUri().buildUpon().appendPath(MMSID).appendPath("part").build(), null,selection ,selectionArgs, null);
		
		if(part_cursor!= null){
			try
			{
				while(part_cursor.moveToNext()){
					Parttable = JSONParser.toJSON(part_cursor);
					
					Parttable.put("transaction_id", "0");
					
					if (Parttable.length() == 0){
						LOG.d(TAG, "GetReminders: Unable to parse ");
						continue;
					}					
					PART.put(Parttable);		
					// Called while the cursor still points at the part row just copied, so the
					// helper reads that part's _id and _data.
					JSONObject jsondata=getJSONFromMmsAttachment(mContext,part_cursor);
					if(jsondata != null) {
						datalist.put(jsondata);
						LOG.d(TAG, "dataValue is inserting ");						
					}
				}
				obj.put("PART", PART);
				// Both arrays are written together after the loop; a JSONException mid-loop drops
				// both.
				obj.put("DataValue", datalist);
			}
			catch(JSONException e)
			{
				LOG.e(TAG, "==getPART: Unable to parse: "+e.getMessage()+"====",e);
			}
			finally
			{
				part_cursor.close();
			}

		}
	}
	
	/**
	 * Backs up at most one pending row, the first one matching the message, as a one-element
	 * "PENDING" array; with no row the key is absent, which restore reads as no pending entry.
	 */
	private void parsePending(Context mContext, String MMSID, JSONObject obj) {
		LOG.d(TAG, "parsePending() is called ");
		Cursor pending_cursor = null;
		JSONObject pendingTable = null;
		String pendingwhere = "msg_id =? ";
		String[] selectionArgs = new String[]{MMSID};
		
		// Filtered by msg_id against the pending table URI from Mms rather than the model URI.
		pending_cursor = mContext.getContentResolver().query(Mms.TARGET_PENDING_CONTENT_URI, null, pendingwhere, selectionArgs, null);
		if(pending_cursor!= null){
			try{
				if(pending_cursor.moveToFirst()) {				
					pendingTable = JSONParser.toJSON(pending_cursor);
					if(pendingTable.length()>0) {
						obj.put("PENDING",new JSONArray().put(pendingTable));
					}
				}
			}catch(JSONException e){
				LOG.e(TAG, "==Get Pending: Unable to parse: "+e.getMessage()+"====",e);
			}finally{
				pending_cursor.close();
			}
		}
	}
	
	/**
	 * Returns an object mapping the filename to Base64 file content, where the filename is the
	 * _data path from "PART_" onward, e.g. ".../PART_77_pic.jpg" gives key "PART_77_pic.jpg".
	 * Returns null when _data is missing, null or lacks "PART_", and returns an empty object when
	 * reading fails.
	 */
	private JSONObject getJSONFromMmsAttachment(Context mContext,Cursor mCursor) {
		LOG.d(TAG, "getJSONFromMmsAttachment() is called ");
		int columnIndex = mCursor.getColumnIndex("_id");
		long partId = mCursor.getLong(columnIndex);
		JSONObject PartTable = null;		
		try
		{
			if(mCursor.getCount() != 0) {
				PartTable = JSONParser.toJSON(mCursor);				
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		JSONObject jsonObj = new JSONObject();
		InputStream is = null;
		try {
			if (!PartTable.has("_data"))
				return null;
			String datapath = PartTable.getString("_data");
			if (datapath == null)
				return null;
			int index = datapath.indexOf("PART_");
			if (index == -1)
				return null;
			String Filename = datapath.substring(index);
			
			Uri partURI = Uri.parse("content://mms/part/" + partId);
            is = mContext.getContentResolver().openInputStream(partURI);
            ByteArrayOutputStream totalbuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads 256-byte chunks until read returns -1, collecting all bytes in memory before
            // encoding.
            int len = is.read(buffer);
            while (len >= 0)
            {
                totalbuffer.write(buffer,0,len);
                len = is.read(buffer);
            }

            totalbuffer.flush();
            // Base64.DEFAULT adds line breaks; getMmsAttachment decodes with the same flag.
            String encodedata = Base64.encodeToString(totalbuffer.toByteArray(), Base64.DEFAULT);
            jsonObj.put(Filename,encodedata);
           
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed in finally even when reading or the JSON put fails.
			if (is != null)
			{
				try
				{
					is.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return jsonObj;
	}

	/**
	 * Overwrites filePath with a JSON array of {"value": serialized message, "timestamp", "key"}
	 * objects and returns one BNRItem per written element with the same key and length. Stops
	 * early at maxresult items or before an item that would bring the total length to maxsize or
	 * more; in both cases the array is closed with "]".
	 */
	@Override
	public List<BNRItem> getItemFromOEM(Context mContext,
			List<String> serverkey, int startIndex, int maxresult, long maxsize, String filePath) {
		
		LOG.i(TAG, "getItemFromOEM() is called!!! : "+myModel.getSourceKey());		
		Cursor mCursor = null;
		List<BNRItem> items = new ArrayList<BNRItem>();
		FileWriter fWriter = null;
		try {
			int start = startIndex;
			fWriter = new FileWriter(new File(filePath), false);
			fWriter.write("[");

			long count = 0;
			long totalLength =0L;
			// Page size for each provider query.
			int limit = 500;
			boolean isNext = true;
			Uri oemuri = myModel.getOemContentUri();
			String order = getOrderByColumnName();
			// No selection args are used; getSelectionID() and the server-key clause are
			// concatenated into the selection text.
			String selection = getWhereKey(getIDKey(serverkey));
			while (isNext)
			{			
				// Paging lives in the sort string: with startIndex 0, the first query uses OFFSET
				// 0 and, after 500 rows, the next uses OFFSET 500.
				mCursor = mContext.getContentResolver().query(oemuri, null, getSelectionID() + selection, null,  order + " ASC LIMIT " + limit+" OFFSET "+start);
				// A null or empty page means no more rows and ends the loop.
				if(mCursor== null || mCursor.getCount() == 0 ) {
					if(mCursor != null) mCursor.close();
					break;
				}
				start = start + mCursor.getCount();

				while(mCursor.moveToNext()) {
					// Checked before building a row, so exactly maxresult items are returned; with
					// maxresult 3 the fourth row triggers the return.
					if(count>=maxresult) {
						if (mCursor != null) { mCursor.close(); mCursor = null; }
						LOG.i(TAG, "getItemFromOEM is Done !! : "+myModel.getSourceKey()+" returned item count : "+count+", totalLength : "+totalLength );
						fWriter.write("]");
						fWriter.close();
						return items;
					}
					
					JSONObject mJsonArray = new JSONObject();
					int columnIndex = mCursor.getColumnIndex("_id");
					parse(mContext, mCursor, mJsonArray);
					// Key combines the client device id and the message _id, e.g. device "D1" and
					// _id 42 give "BACKUP_MMS_D1_42".
					String itemkey = "BACKUP_MMS_" + BNRUtil.getClientDeviceId(mContext) + "_" + mCursor.getLong(columnIndex);
					
					mJsonArray.put("transaction_id", "0");
					
					JSONObject mTotalJsonArray = new JSONObject();
					mTotalJsonArray.put("value", mJsonArray.toString());
					
					columnIndex = mCursor.getColumnIndex("date");
					long timeStamp = mCursor.getLong(columnIndex);
					// A non-positive date becomes a 13-digit fallback, then the value is
					// multiplied by ten until getLength reports at least 13.
					if (timeStamp <= 0) timeStamp = 1000000000000L;
					while (getLength(timeStamp) < 13) timeStamp = timeStamp * 10;
					mTotalJsonArray.put("timestamp", timeStamp);
					mTotalJsonArray.put("key", itemkey);
										
					String item = mTotalJsonArray.toString();
					long itemLength = item.length();
					// Sizes are String lengths in chars; with maxsize 1000 and totalLength 900, a
					// 100-char item gives 1000 >= 1000, so it is dropped and the file closed.
					if ((totalLength + itemLength) >= maxsize) {
						LOG.i(TAG, "getItemFromOEM() is Done : return Item count is :"+count + " , totalLength : "+totalLength);
						fWriter.write("]");
						fWriter.close();
						mCursor.close();
						return items;
					}

					totalLength += itemLength;
					// Writes a comma before every element except the first in the whole file; the
					// first row of a later page still gets one because count is already above
					// zero.
					if (!mCursor.isFirst() || (mCursor.isFirst() && count>0))
						fWriter.write(",");
					fWriter.write(item);
					fWriter.flush();

					BNRItem bnrItem= new BNRItem(itemkey);
					bnrItem.setSize(itemLength);
					
					items.add(bnrItem);
					
					count++;
				}
				
				mCursor.close();
				mCursor = null;

			}
			fWriter.write("]");
			fWriter.close();
			LOG.i(TAG, "getItemFromOEM is Done !! : "+myModel.getSourceKey()+" returned item count : "+count+", totalLength : "+totalLength );
		} catch (JSONException e) {
			// JSON and I/O failures are rethrown as BNRException with distinct result codes;
			// finally closes whatever is still open.
			throw new BNRException(BackupConstants.ResultCode.FAIL_JSON, e);
		} catch (IOException e) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_OEM_GET, e);
		} finally {
			if (mCursor != null) mCursor.close();
			if (fWriter != null)
			{
				try
				{
					fWriter.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return items;
	}

	@Override
	public boolean putItemToOEM(Context mContext, IStatusListener statusListener,
			List<BNRItem> inputData, List<String> oemsourceID) throws JSONException {
		LOG.i(TAG, "putDataToOem() is called !!!");
		boolean bSuccess = false;
		
		if (inputData != null && inputData.size() != 0) {

			if (!insert(mContext, inputData, oemsourceID)) {
					LOG.i(TAG, "insert() is failed : MMS data is not inserted");
			}else{
				LOG.d(TAG, "insert() is Done : All data is inserted");
				bSuccess = true;
				
				statusListener.onProgress(myModel.getSourceKey(), BackupConstants.ServiceType.RESTORE, inputData.size());
			}
		}
		else {
			LOG.i(TAG, "putDataToOem() is Done : inputData is null or 0");
		}
		
		return bSuccess;

	}
	
	private void getMmsAttachment(Context mContext,int id , String data,HashMap<String,String> mmsDataMap) throws JSONException {
		LOG.d(TAG, "getMmsAttachment() is called");
		
		String partID = "content://mms/part/" + id;
		Uri partURI = Uri.parse(partID);
		if (data != null && !data.isEmpty()) {
			int index = data.indexOf("PART_");
			if (index == -1) 
				return;
			String Filename = data.substring(index);
			String encodedata = mmsDataMap.get(Filename); 
			if(encodedata == null) return;
			try{
				byte [] buffer = Base64.decode(encodedata, Base64.DEFAULT);
				try (OutputStream os = mContext.getContentResolver().openOutputStream(partURI)) {
					os.write(buffer);
				}
			}		
			catch (FileNotFoundException e)
			{
				LOG.e(TAG, "getMmsAttachment() : fileNotfound..",e);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				LOG.e(TAG, "getMmsAttachment() : IOException..",e);
				e.printStackTrace();
			}
			
		}
		return;

	}
	
	/**
	 * Restores one message in order: recipients, thread id, message row, pending fix-up, address
	 * rows, part rows and attachments. Any exception returns false; rows already inserted stay,
	 * and the new message id is already in inserted.
	 */
	protected boolean restoreBackedDataToPhone(JSONObject jsonob,
			Context mContext, List<String> inserted) 
	{
		LOG.d(TAG, "restoreBackedDataToPhone() is called");
		JSONObject mmsJson = jsonob.optJSONObject("MMS");
		ContentResolver CR = mContext.getContentResolver();
		ContentValues CV = new ContentValues();
		// LinkedHashSet drops duplicate addresses while keeping backup order for the thread
		// lookup.
		LinkedHashSet<String> recipientsList = new LinkedHashSet<String>();
		JSONArray addrJson;
		boolean bIsMessageTypeSent = true;
		ContentValues pendingValues = new ContentValues();
		
		try
		{
			long ThreadId;
			long backedupMsgId = mmsJson.getLong("source_id");
			long msg_type = mmsJson.getLong("m_type");
			
			addrJson = jsonob.getJSONArray("ADDRESS");
			if(addrJson.length()>0) {
				int addrCount = addrJson.length();
				// Inbox messages count as received unless m_type is 134 or 135; for received ones
				// only type-137 addresses are collected, for sent ones every other type. Example:
				// an inbox message with "A" type 137 and "B" type 151 yields {A}.
				if (mmsJson.optInt("msg_box") == Telephony.Mms.MESSAGE_BOX_INBOX) {
					bIsMessageTypeSent = false;
				}
				if (msg_type == 134L || 
					msg_type == 135L) {
					bIsMessageTypeSent = true;
				}
				
				for(int pos=0;pos<addrCount;pos++) {
					JSONObject obj = addrJson.getJSONObject(pos);
					if(obj.optInt("type") == 137 && !bIsMessageTypeSent ) {
						recipientsList.add(obj.getString("address"));
					}else if (obj.optInt("type") != 137 && bIsMessageTypeSent)
					{
						recipientsList.add(obj.getString("address"));
					}

				}
			}

			//Check if this message present in JSON pending links
			pendingValues.clear();
			JSONArray pendingJson = jsonob.optJSONArray("PENDING");
			// Fills pendingValues from the first "PENDING" element when present.
			boolean bHasPending = hasPendingEntry(pendingJson, backedupMsgId, pendingValues );
			
		    // A failed lookup returns -1, which is stored as thread_id unchanged.
		    ThreadId = getOrCreateThreadId(mContext, recipientsList);
		    recipientsList.clear();
			CV.clear();
			CV.put("thread_id", ThreadId);
		    CV.put("date", mmsJson.getLong("date"));
		    CV.put("msg_box", mmsJson.getLong("msg_box"));
		    CV.put("read", mmsJson.getLong("read"));

		    if(mmsJson.has("m_id")) {
			    CV.put("m_id", mmsJson.getString("m_id"));
			}
		    if(mmsJson.has("sub"))
			    CV.put("sub", mmsJson.getString("sub"));
		    if(mmsJson.has("ct_t"))
		    	CV.put("ct_t", mmsJson.getString("ct_t"));
			if(mmsJson.has("ct_l"))
				CV.put("ct_l", mmsJson.getString("ct_l"));
			
			if(mmsJson.has("exp"))
				CV.put("exp", mmsJson.getLong("exp"));
			if(mmsJson.has("m_cls"))
				CV.put("m_cls", mmsJson.getString("m_cls"));
			
			// With a pending entry the row is inserted with m_type 130, then updated to the
			// backed-up m_type once the new id is known.
			if (bHasPending) {

				CV.put("m_type", 130);

			} else {
				CV.put("m_type", mmsJson.getLong("m_type"));
			}

		    if(mmsJson.has("v"))
		    	CV.put("v", mmsJson.getLong("v"));
		    if(mmsJson.has("m_size"))
		    	CV.put("m_size", mmsJson.getLong("m_size"));
			if(mmsJson.has("reserved"))
				CV.put("reserved", mmsJson.getLong("reserved"));

			// pri, rr and d_rpt are written only when non-zero; optLong yields 0 for a missing
			// key, so missing and zero are treated alike.
			long mms_val = 0;
			if(mmsJson.has("pri")){
				mms_val = mmsJson.optLong("pri");
			}
			if(mms_val != 0) CV.put("pri", mms_val);

			mms_val = mmsJson.optLong("rr");
			if(mms_val != 0) CV.put("rr",mms_val );

			if(mmsJson.has("tr_id"))
				CV.put("tr_id", mmsJson.getString("tr_id"));

			mms_val = mmsJson.optLong("d_rpt");
			if(mms_val!=0) CV.put("d_rpt",mms_val);

			if(mmsJson.has("locked"))
				CV.put("locked", mmsJson.getLong("locked"));
			if(mmsJson.has("date_sent"))
				CV.put("date_sent", mmsJson.getString("date_sent"));
			if(mmsJson.has("sub_cs"))
				CV.put("sub_cs", mmsJson.getString("sub_cs"));
			if(mmsJson.has("rpt_a"))
				CV.put("rpt_a", mmsJson.getString("rpt_a"));
			if(mmsJson.has("resp_st"))
				CV.put("resp_st", mmsJson.getString("resp_st"));
			if(mmsJson.has("st"))
				CV.put("st", mmsJson.getString("st"));
			if(mmsJson.has("retr_st"))
				CV.put("retr_st", mmsJson.getString("retr_st"));
			if(mmsJson.has("retr_txt"))
				CV.put("retr_txt", mmsJson.getString("retr_txt"));
			if(mmsJson.has("retr_txt_cs"))
				CV.put("retr_txt_cs", mmsJson.getString("retr_txt_cs"));
			if(mmsJson.has("read_status"))
				CV.put("read_status", mmsJson.getString("read_status"));
			if(mmsJson.has("ct_cls"))
				CV.put("ct_cls", mmsJson.getString("ct_cls"));
			if(mmsJson.has("d_tm"))
				CV.put("d_tm", mmsJson.getString("d_tm"));
			if(mmsJson.has("resp_txt"))
				CV.put("resp_txt", mmsJson.getString("resp_txt"));
			if(mmsJson.has("seen"))
				CV.put("seen", mmsJson.getString("seen"));
		    // A null result stops the restore before any address or part row is written.
		    Uri msgUri = CR.insert(myModel.getOemContentUri(), CV);
		    if(msgUri == null)
		    {
		    	LOG.d(TAG, "Failed to insert into mms table");
		    	return false;
		    }
		    long msg_id = ContentUris.parseId(msgUri);
			// The new id is recorded before addresses and parts, so callers see it even if a later
			// step fails.
			inserted.add(Long.toString(msg_id));

			CV.clear();
			if (bHasPending) {
				CV.put("m_type", mmsJson.getLong("m_type"));
				CR.update(myModel.getOemContentUri(), CV,  "_id=" + msg_id, null);
				// Updates the pending row already keyed by the new msg_id; nothing is inserted
				// there.
				CR.update(Mms.TARGET_PENDING_CONTENT_URI, pendingValues,  "msg_id=" + msg_id, null );
				CV.clear();
			}

		    Uri systemAddrUri =  Uri.parse ("content://mms/" + msg_id + "/addr");
		    Uri systemPartUri = Uri.parse ("content://mms/" + msg_id + "/part");
			if(addrJson.length()>0) {
				int addrCnt = addrJson.length();
				for(int pos=0;pos<addrCnt;pos++) {
					CV.clear();
					JSONObject addr = addrJson.getJSONObject(pos);
					CV.put("msg_id", msg_id);
					if(addr.has("address"))
						CV.put("address", addr.getString("address"));
					if(addr.has("type"))
						CV.put("type", addr.getLong("type"));
					if(addr.has("charset"))
						CV.put("charset", addr.getLong("charset"));
					if(CR.insert(systemAddrUri, CV) == null) 
					{
						LOG.d(TAG, "restoreBackupedDataToPhone() : insert fail in ADDRESS table");
						return false;
					}
				}
			}
			
			// A missing "PART" array throws, which the outer catch turns into false.
			JSONArray partArray = jsonob.getJSONArray("PART");
			if(partArray.length()>0) {
				int partCnt = partArray.length();
				for(int pos=0;pos<partCnt;pos++) {
					CV.clear();
					JSONObject part = partArray.getJSONObject(pos);
					CV.put("mid", msg_id);
					if(part.has("seq"))
						CV.put("seq", part.getString("seq"));
					if(part.has("ct"))
						CV.put("ct", part.getString("ct"));
					if(part.has("name"))
						CV.put("name", part.getString("name"));
					if(part.has("chset"))
						CV.put("chset", part.getInt("chset"));
					if(part.has("cid"))
						CV.put("cid", part.getString("cid"));
					if(part.has("cl"))
						CV.put("cl", part.getString("cl"));
					// optString gives an empty value for a missing key, so the length check skips
					// attachment restore for parts without _data.
					String data = part.optString("_data");
					if(part.has("text"))
						CV.put("text", part.getString("text"));
					
					Uri partUri = CR.insert(systemPartUri, CV);
					
					if (data.length() > 0){
						int partId = (int) ContentUris.parseId(partUri);
						HashMap<String,String> mmsDataMap = new HashMap<String, String>();
						JSONArray mmsdata;				
						mmsdata = jsonob.getJSONArray("DataValue");
			
						if (mmsdata != null){
							// getMmsAttachment runs after each entry joins the map, with the map
							// built so far, and writes the part only once its own filename is
							// present.
							for(int i=0;i<mmsdata.length();i++){
								JSONObject temp = mmsdata.getJSONObject(i);
								if (temp != null){
									String filename = null;
									JSONArray filenames = temp.names();
									if (filenames != null)
									{
										try
										{
											filename = filenames.getString(0);
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
										mmsDataMap.put(filename,temp.getString(filename));
										getMmsAttachment(mContext,partId,data, mmsDataMap);
									}
								}
							}
						}
					}
				}
			}
		}

		catch(Exception e)
		{
			LOG.e(TAG, "RestoreBackedDataToPhone: Exception received: "+e.getMessage(),e);
			return false;
		}
		return true;
	}

	/**
	 * Builds the thread id URI with one recipient parameter per address and returns column 0 of
	 * the first row, or -1 when the cursor is null or empty.
	 */
	public  long getOrCreateThreadId(Context context, Set<String> recipients) {

		final String[] ID_PROJECTION = { "_id"};

		Uri.Builder uriBuilder = Mms.THREAD_ID_URI.buildUpon();

		for (String recipient : recipients) {
			uriBuilder.appendQueryParameter(RECIPIENT, recipient);
		}

		Uri uri = uriBuilder.build();
		Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION,
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}

		return -1;

	}
	
	/**
	 * Copies only the first pending element into CV; a missing field throws JSONException to the
	 * caller.
	 */
	private boolean hasPendingEntry(JSONArray pendingJson, long backedupMsgId,
			ContentValues CV) throws JSONException {
		int count;
		boolean bHasPending = false;

		if (pendingJson != null) {
			count = pendingJson.length();
			if (count > 0) {
				JSONObject obj = pendingJson.getJSONObject(0);
				CV.put("msg_type", obj.getString("msg_type"));
				CV.put("proto_type", obj.getInt("proto_type"));
				CV.put("err_code", obj.getInt("err_code"));
				CV.put("err_type", obj.getInt("err_type"));
				CV.put("due_time", obj.getInt("due_time"));
				CV.put("retry_index", obj.getInt("retry_index"));
				CV.put("last_try", obj.getLong("last_try"));
				bHasPending = true;

			}
		}

		return bHasPending;
	}
	
	/**
	 * Restores items in list order and stops at the first failure, leaving earlier items on the
	 * phone; inserted accumulates new message ids across items.
	 */
	private boolean insert(Context mContext, List<BNRItem> items, List<String> inserted)
	{
		int size = items.size();
		LOG.d(TAG, "insert() is called  ");

		for (int index = 0; index < size; index++)
		{
			BNRItem item = items.get(index);
			JSONObject jsonData = item.getData();
			JSONObject json = null;
			try
			{
				// A missing or unparsable "value" leaves json null and makes the whole insert
				// return false.
				json  = new JSONObject(jsonData.optString("value"));
			}
			catch (JSONException e)
			{
				LOG.e(TAG,"JsonObject.getJSONArray(MmsContract.Mms.VALUE)", e);
				e.printStackTrace();
			}
			if(json == null || json.length() == 0) {
				LOG.d(TAG, "insert() VALUE is null or 0");
				return false;
			}
			
		    if(!restoreBackedDataToPhone(json, mContext, inserted))
			{
		    	LOG.d(TAG, "restoreBackedDataToPhone() is failed : item index :"+index);
		    	return false;
			}
		    else
		    {
		    	LOG.d(TAG, "restoreBackedDataToPhone() is SUCCESS : item index :"+index);
		    }
		}
		return true;
		
	}

	@Override
	public void preOperationOnRestore(Context context)
	{
		// Runs before any restore work starts.
		BNRUtil.setSMSMode(context);
	}

	@Override
	public void postOperationOnBackup(Context mContext, boolean isSuccess) {
		// nothing
	}

	@Override
	public void backupCleared(Context mContext) {
		// nothing
	}

	@Override
	public String[] getProjection() {
		
		// Only _id and date are listed, the two columns getItemFromOEM reads by name for the key
		// and timestamp.
		String[] expectedCols = new String[] {
				"_id",
				"date"
		};
		
		return expectedCols;
	}

}
