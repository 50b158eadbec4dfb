/*
 * Builds and sends the HTTP requests for a file-storage API rooted at
 * ServerConstants.ORSApi.ORS_API, with one static method per operation. The operations are a
 * timestamp query, a directory listing, upload, download, file and folder deletes, and a
 * transaction group: start, end, cancel, plus upload, delete and tag calls that carry a
 * transaction key and sequence number. Each method checks that AuthManager has a base URL, then
 * appends the API path, the remote path and the query from getPutApiParamsWithCid. It then adds
 * the optional revision, tag or modified_after parameters and always ctid, sends the request
 * through NetworkUtil, and passes the response to the caller's handler via
 * NetworkUtil.extractResponse. The class keeps no state beyond its log tag, and results reach the
 * caller only through the handler, never as a return value.
 */
package com.samsung.android.scloud.backup.server;

import android.content.Context;

import com.samsung.android.scloud.backup.auth.AuthManager;
import com.samsung.android.scloud.backup.common.BNRException;
import com.samsung.android.scloud.backup.common.BackupConstants;
import com.samsung.android.scloud.backup.core.network.CountingInputStreamEntity;
import com.samsung.android.scloud.backup.core.network.NetworkUtil;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.FileResponseHandler;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.JSONResponseHandler;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.PDMProgressListener;
import com.samsung.android.scloud.backup.core.network.NetworkUtil.StringResponseHandler;
import com.samsung.android.scloud.backup.model.IModel;
import com.samsung.android.scloud.backup.util.LOG;
import com.samsung.android.scloud.backup.util.UriTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ORSServiceManager {

	private static final String TAG = "ORSServiceManager";

	/**
	 * Sends a GET to ORS_API + "timestamp" carrying only the auth query and ctid, and the JSON
	 * response goes to the handler.
	 */
	public static void getTimestamp(Context context, AuthManager authManager, IModel model, String ctid, JSONResponseHandler handler) {

		LOG.i(TAG, "listDirectory!!!!!!!!!! - " + ctid);

		// Every method runs this check first, and a missing base URL ends the call with a
		// BNRException (unchecked, since no throws clause is declared) before any URL is built, so
		// the handler is never called in that case.
		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TIMESTAMP);
		// The auth query follows the "?" directly, so it forms the first parameters, and
		// everything added later by UriTool.addUrlParameter comes after it.
		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.get(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * parentPath is appended straight after "ls", so "/docs" gives a path ending in
	 * ".../ors/v2/ls/docs", and an empty parentPath leaves ".../ls".
	 */
	public static void listDirectory(Context context, AuthManager authManager, String ctid, IModel model, String parentPath, int revision, String startKey, int count, long modifiedAfter, JSONResponseHandler handler) {

		LOG.i(TAG, "listDirectory!!!!!!!!!! - " + ctid);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.LIST);
		targetURL.append(parentPath);
		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		// Zero or negative values mean "not set": modifiedAfter 0 and revision 0 send neither
		// parameter, while modifiedAfter 1500 sends modified_after with the string "1500"
		// (""+value gives the decimal form).
		if ( modifiedAfter > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.MODIFIED_AFTER_PARM, ""+modifiedAfter, false);
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.get(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * POSTs the local file as an octet-stream body to "upload" + toRemoteFile, and the string
	 * response goes to the handler; send progress is reported to progressListener through
	 * CountingInputStreamEntity.
	 */
	public static void uploadFile(Context context, AuthManager authManager, IModel model, String fromLocalFile, String toRemoteFile, String tag, int revision, String ctid, PDMProgressListener progressListener, StringResponseHandler handler) {

		LOG.i(TAG, "uploadFile!!!!!!!!!! - " + ctid + ", from : " + fromLocalFile + "-> to : " + toRemoteFile);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.UPLOAD);
		targetURL.append(toRemoteFile);

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		// A null tag sends no tag parameter, and a non-null tag is sent unchanged.
		if ( tag != null ) UriTool.addUrlParameter(targetURL, ServerConstants.TAG_PARM, ""+tag, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		InputStream inputStream = null;
		File file = new File(fromLocalFile);
		// The existence check runs before the stream is opened, so a missing file fails with a
		// FAIL_FILE_IO message naming the path and no request is sent; a file that exists but
		// cannot be opened still reaches the FileNotFoundException catch below.
		if (!file.exists()) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, "File not exists : " + fromLocalFile);
		}
		try {
			inputStream = new FileInputStream(file);

			// The same file.length() value sets the body size on the counting entity, which
			// reports bytes to progressListener, and on NetworkUtil.post.
			CountingInputStreamEntity reqEntity = new CountingInputStreamEntity(inputStream, file.length(), progressListener);
			reqEntity.setContentType("application/octet-stream");

			HttpResponse reponseEntity = NetworkUtil.post(model.getCid(), targetURL.toString(), reqEntity, file.length(), null);

			// The response is extracted inside the try, so the stream stays open until the handler
			// has run, and the finally block closes it on success or on any exception.
			NetworkUtil.extractResponse(reponseEntity, handler);
		} catch (FileNotFoundException e) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
		} finally {
			// close the input stream
			if ( inputStream != null ) {
				// inputStream is still null only when the FileInputStream constructor threw, and a
				// failed close is rethrown as FAIL_FILE_IO.
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
				}
			}
		}
	}

	/**
	 * GETs "download" + fromRemoteFile and passes the toLocalFile path together with the
	 * FileResponseHandler to the three-argument extractResponse.
	 */
	public static void downloadFile(Context context, AuthManager authManager, IModel model, String toLocalFile, String fromRemoteFile, int revision, String ctid, FileResponseHandler handler) {

		LOG.i(TAG, "downloadFile!!!!!!!!!! - " + ctid + ", from : " + fromRemoteFile + "-> to : " + toLocalFile);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.DOWNLOAD);
		targetURL.append(fromRemoteFile);// remote file

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.get(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, toLocalFile, handler);
	}

	/**
	 * Sends an HTTP DELETE to "rmdir" + remoteFolder, adding revision only when it is positive.
	 */
	public static void deleteFolder(Context context, AuthManager authManager, IModel model, String remoteFolder, int revision, String ctid, StringResponseHandler handler) {

		LOG.i(TAG, "deleteFolder!!!!!!!!!! - " + ctid + ", path : " + remoteFolder);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.DELETE_DIRECTORY);
		targetURL.append(remoteFolder);// remote folder

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.delete(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * Same shape as deleteFolder, but the path segment is "rm" and the target is a single remote
	 * file.
	 */
	public static void deleteFile(Context context, AuthManager authManager, IModel model, String remoteFile, int revision, String ctid, StringResponseHandler handler) {

		LOG.i(TAG, "deleteFile!!!!!!!!!! - " + ctid + ", file : " + remoteFile);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.DELETE_FILE);
		targetURL.append(remoteFile);// remote file

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.delete(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * POSTs with no body to "tx/start". It uses the cid argument directly, not a model, for both
	 * the auth query and NetworkUtil.post, and the JSON reply goes to the handler.
	 */
	public static void transactionStart(Context context, AuthManager authManager, String ctid, String cid, JSONResponseHandler handler) {

		LOG.i(TAG, "transactionStart!!!!!!!!!! - " + ctid);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_START);

		targetURL.append("?"+authManager.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.post(cid, targetURL.toString());

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * txKey follows "tx/end/" with no separator, so txKey "abc" gives ".../ors/v2/tx/end/abc";
	 * tx_count is always sent, even when txCnt is 0.
	 */
	public static void transactionEnd(Context context, AuthManager authManager, String txKey, int txCnt, String ctid, String cid, JSONResponseHandler handler) {

		LOG.i(TAG, "transactionEnd!!!!!!!!!! - " + ctid);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_END + txKey);

		targetURL.append("?"+authManager.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(targetURL, ServerConstants.TX_COUNT_PARM, ""+txCnt, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.post(cid, targetURL.toString());

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * Sends an HTTP DELETE to "tx/cancel/" + txKey. Its String parameters come in the order cid,
	 * ctid, txKey, unlike transactionEnd's txKey, ..., ctid, cid, so callers must match them by
	 * position.
	 */
	public static void transactionCancel(Context context, AuthManager authManager, String cid, String ctid, String txKey, JSONResponseHandler handler) {

		LOG.i(TAG, "transactionCancel!!!!!!!!!! - " + ctid);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_CANCEL + txKey);

		targetURL.append("?"+authManager.getPutApiParamsWithCid(cid));
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.delete(cid, targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * Works like uploadFile, but the path carries txKey and txSeq, the body is sent with PUT
	 * instead of POST, and the reply goes to a JSON handler.
	 */
	public static void uploadFileInTx(Context context, AuthManager authManager, String txKey, int txSeq, IModel model, String fromLocalFile, String toRemoteFile, String tag, int revision, String ctid, PDMProgressListener progressListener, JSONResponseHandler handler) {

		LOG.i(TAG, "uploadFile!!!!!!!!!! - " + ctid + ", from : " + fromLocalFile + "-> to : " + toRemoteFile);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_UPLOAD);
		// No separator is added before the remote path: txKey "k1", txSeq 2 and toRemoteFile
		// "/a/b.bin" give ".../tx/upload/k1/2/a/b.bin", so toRemoteFile must start with "/" or its
		// first segment merges with the sequence number.
		targetURL.append(txKey+"/"+txSeq);
		targetURL.append(toRemoteFile);

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		if ( tag != null ) UriTool.addUrlParameter(targetURL, ServerConstants.TAG_PARM, ""+tag, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		InputStream inputStream = null;
		File file = new File(fromLocalFile);
		if (!file.exists()) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, "File not exists : " + fromLocalFile);
		}
		try {
			inputStream = new FileInputStream(file);

			CountingInputStreamEntity reqEntity = new CountingInputStreamEntity(inputStream, file.length(), progressListener);
			reqEntity.setContentType("application/octet-stream");

			// The stream handling matches uploadFile, with the stream kept open through
			// extractResponse and closed in finally.
			HttpResponse reponseEntity = NetworkUtil.put(model.getCid(), targetURL.toString(), reqEntity, file.length(), null);

			NetworkUtil.extractResponse(reponseEntity, handler);
		} catch (FileNotFoundException e) {
			throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
		} finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new BNRException(BackupConstants.ResultCode.FAIL_FILE_IO, e);
				}
			}
		}
	}

	/**
	 * Sends an HTTP DELETE to "tx/rmdir/" + txKey + "/" + txSeq + remoteFolder, with the same
	 * leading-slash need as uploadFileInTx.
	 */
	public static void deleteFolderInTx(Context context, AuthManager authManager, String txKey, int txSeq, IModel model, String remoteFolder, int revision, String ctid, StringResponseHandler handler) {

		LOG.i(TAG, "deleteFolder!!!!!!!!!! - " + ctid + ", path : " + remoteFolder);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_DELETE_DIRECTORY);
		targetURL.append(txKey+"/"+txSeq);
		targetURL.append(remoteFolder);// remote folder

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.delete(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * Sends an HTTP DELETE to "tx/rm/" + txKey + "/" + txSeq + remoteFile, with the string reply
	 * going to the handler.
	 */
	public static void deleteFileInTx(Context context, AuthManager authManager, String txKey, int txSeq, IModel model, String remoteFile, int revision, String ctid, StringResponseHandler handler) {

		LOG.i(TAG, "deleteFile!!!!!!!!!! - " + ctid + ", file : " + remoteFile);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_DELETE_FILE);
		targetURL.append(txKey+"/"+txSeq);
		targetURL.append(remoteFile);// remote file

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.delete(model.getCid(), targetURL.toString(), null);

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

	/**
	 * POSTs with no body to TX_SET_TAG ("tx/chdir/") plus the key, sequence and remote file.
	 */
	public static void updateTagInTx(Context context, AuthManager authManager, String txKey, int txSeq, IModel model, String remoteFile, String tag, int revision, String ctid, StringResponseHandler handler) {

		LOG.i(TAG, "updateTimestamp!!!!!!!!!! - " + ctid + ", to : " + remoteFile + ", tag : " + tag);

		if ( authManager.getBaseUrl() == null ) {
			LOG.f(TAG, "There is NO Base URL.");
			throw new BNRException(BackupConstants.ResultCode.FAIL_AUTHENTICATION);
		}
		StringBuilder targetURL = new StringBuilder(authManager.getBaseUrl());

		targetURL.append(ServerConstants.ORSApi.ORS_API + ServerConstants.ORSApi.TX_SET_TAG);// ors change tag
		targetURL.append(txKey+"/"+txSeq);
		targetURL.append(remoteFile);// remote file

		targetURL.append("?"+authManager.getPutApiParamsWithCid(model.getCid()));
		if ( revision > 0 ) UriTool.addUrlParameter(targetURL, ServerConstants.REVISION_PARM, ""+revision, false);
		// Unlike the upload methods, the tag parameter is added here whether or not tag is null.
		UriTool.addUrlParameter(targetURL, ServerConstants.TAG_PARM, tag, false);
		UriTool.addUrlParameter(targetURL, ServerConstants.CTID_PARM, ctid, false);

		HttpResponse reponseEntity = NetworkUtil.post(model.getCid(), targetURL.toString());

		NetworkUtil.extractResponse(reponseEntity, handler);
	}

}
