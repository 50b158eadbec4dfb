/*
 * Shared constants for the backup server layer: request parameter names, query fragments, endpoint
 * paths, numeric server status codes, JSON response keys, API code strings, and the path segments
 * that ORSServiceManager joins into URLs. Interface fields are implicitly public, static and
 * final, so other classes read them without an instance.
 */
package com.samsung.android.scloud.backup.server;

public interface ServerConstants {

	/**
	 * Operation kinds numbered 0 to 6, each value distinct, with NONE as 0.
	 */
	interface Type {
		public static final int NONE 			= 0;
		public static final int BACKUP 			= 1;
		public static final int RESTORE 		= 2;
		public static final int UPLOAD 			= 3;
		public static final int DELETE 			= 4;
		public static final int DOWNLOAD 		= 5;
		public static final int AUTO_BACKUP 	= 6;
	}

	/**
	 * Status values numbered 0 to 7, each distinct, with NONE as 0.
	 */
	interface STATUS {
		public static final int NONE 			= 0;
		public static final int FAILED 			= 1;
		public static final int SUCCESS 		= 2;
		public static final int START 			= 3;
		public static final int PROGRESS 		= 4;
		public static final int QUOTA_FAILED 	= 5;
		public static final int SERVER_BUSY 	= 6;
		public static final int QUOTA_CLEARING 	= 7;
	}

	public static final String BOUNDARY = "AaB03x";
	public static final String BNR_CID = "BNR_CID_PLACEHOLDER";

	/**
	 * CTID and DID hold the same strings as CTID_PARM and DEVICE_ID_PARM, so either name gives the
	 * same parameter key.
	 */
	public static final String CDID = "cdid";
	public static final String CTID = "ctid";
	public static final String DID = "did";

	//Http RequestParameters
	public static final String DEVICE_ID_PARM 			= "did";
	public static final String USER_ID_PARM 			= "uid";
	public static final String CLIENT_DID_PARM 			= "client_did";
	/**
	 * ORSServiceManager adds ctid to every request it builds.
	 */
	public static final String CTID_PARM 				= "ctid";
	public static final String ACCESS_TOKEN_PARM 		= "access_token";

	public static final String START_PARM 				= "start";
	public static final String COUNT_PARM 				= "count";
	/**
	 * ORSServiceManager sends modified_after and revision only for positive values, and tag only
	 * when it is non-null, except in updateTagInTx.
	 */
	public static final String MODIFIED_AFTER_PARM 		= "modified_after";
	public static final String REVISION_PARM 			= "revision";
	public static final String TAG_PARM					= "tag";
	public static final String CID_PARM					= "cid";
	public static final String TRIGGER					= "trigger";

	/**
	 * transactionEnd sends tx_count as a query parameter, whereas ORSServiceManager puts the key
	 * and sequence into the URL path, not as tx_key or tx_seq.
	 */
	public static final String TX_COUNT_PARM 			= "tx_count";
	public static final String TX_KEY_PARM 				= "tx_key";
	public static final String TX_SEQ_PARM 				= "tx_seq";


	//URI Parameters
	public static final String CREATE_FOLDER 	= "?action=create";
	/**
	 * These action fragments begin with "?" and so open a query string, while FILE_TIMESTAMP,
	 * FOLDER_NAME and FILE_NAME begin with "&" and fit only after one.
	 */
	public static final String DOWNLOAD_FILE 	= "?action=download";
	public static final String UPLOAD_FILE 		= "?action=upload";
	public static final String DELETE_FILE 		= "?action=delete";

	public static final String FILE_TIMESTAMP = "&timestamp=";
	public static final String FOLDER_NAME 		= "&folder_name=";
	public static final String FILE_NAME 		= "&file_name=";
	public static final String GETMETADATA		= "?action=get";

	public static final String CONTENT_TYPE_URI		= "Application/JSON;charset=UTF-8";

	public static final String METADATA 		= "metadata";
	public static final String KEY 				= "key";


	//Http RequestParameters for BNR
	public static final String TRIGGER_BACKUP_MANUAL	= "backup_manual";
	public static final String TRIGGER_BACKUP_AUTO		= "backup_auto";
	public static final String TRIGGER_RESTORE			= "restore";
	public static final String TRIGGER_CLEAR			= "clear";


	/**
	 * Each path already ends in "?" or "&", so parameters are appended with no separator:
	 * BACKUP_SET + "k=v" gives "/bnr/?action=set&k=v".
	 */
	public static final String BACKUP_READY 			= "/bnr/backupready?";
	public static final String BACKUP_SET 				= "/bnr/?action=set&";
	public static final String BACKUP_COMMIT 			= "/bnr/?action=commit&";
	public static final String BACKUP_CLEAR_COMMIT 		= "/bnr/?action=clearcommit&";
	public static final String BACKUP_ROLLBACK 			= "/bnr/?action=rollback&";
	public static final String BACKUP_DELETE 			= "/bnr/?action=delete&";
	public static final String BACKUP_CLEAR 			= "/bnr/?action=clear&";
	public static final String BACKUP_CLEARALL 			= "/bnr/?action=clearall&";
	public static final String BACKUP_RELEASE_CLEARED 	= "/bnr/?action=releasecleared&";

	public static final String RESTORE_READY 		= "/bnr/restoreready?";
	public static final String RESTORE_KEYS 		= "/bnr/restorekeys?";
	public static final String RESTORE_ITEM 		= "/bnr/restoreitem?";

	public static final String CLOUD_PREPARE 		= "/cloud/prepare?";
	public static final String CLOUD_START 			= "/cloud/start?";
	public static final String CLOUD_END 			= "/cloud/end?";

	public static final String GET_DETAILS 			= "/bnr/details?";


	//Http ApiPath
	public static final String ORS 						= "/ors";

	// BNR Server Status define
	public static final int BAD_ACCESS_TOKEN 				= 19008;
	public static final int BNR_SERVER_MIGRATION 			= 20007;
	public static final int BNR_SERVER_NOT_READY 			= 20006;
	public static final int KVS_SERVER_STORAGE_FULL 		= 20003;
	public static final int ORS_SERVER_STORAGE_FULL 		= 39111;

	//Http response
	public static final String RESULT				= "result";
	/**
	 * RESULT_RCODE_SUC is the String "0", so a result code read from a response must be compared
	 * with equals, not ==.
	 */
	public static final String RESULT_RCODE			= "r";
	public static final String RESULT_RCODE_SUC		= "0";
	public static final String RESULT_ERROR			= "e";

	/**
	 * Key names for fields read from JSON server replies.
	 */
	interface Response {
		public static final String TIMESTAMP		= "timestamp";
		public static final String MAX_TIMESTAMP 	= "maxTimestamp";
		public static final String QUOTA 			= "quota";
		public static final String USAGE 			= "usage";
		public static final String AVAILABLE 		= "available";
		public static final String KEY 				= "key";
		public static final String SERVER_TIMESTAMP = "serverTimestamp";
		public static final String RCODE 			= "rcode";
		public static final String RMSG 			= "rmsg";
		public static final String LIST			 	= "list";
		public static final String VALUE 			= "value";
		public static final String FILE_LIST 		= "file_list";
		public static final String LEVEL 			= "level";
		public static final String SIZE 			= "size";
		public static final String STORAGEINFO 		= "storageinfo";
		public static final String DELETED 			= "deleted";
		public static final String NEXTKEY 			= "nextKey";
	}

	interface ORSApi {
		/**
		 * ORS_API starts and ends with "/", so a base URL ending in "/" yields a "//" in the path,
		 * and operation names follow with no separator. TX_END, TX_CANCEL and the other TX_ paths
		 * end in "/" because a key comes next, while TX_START does not.
		 */
		public static final String ORS_API 				= "/ors/v2/";
		public static final String LIST 				= "ls";
		public static final String UPLOAD 				= "upload";
		public static final String DOWNLOAD 			= "download";
		public static final String DELETE_FILE 			= "rm";
		public static final String DELETE_DIRECTORY		= "rmdir";
		public static final String TIMESTAMP 			= "timestamp";

		public static final String TX_START 			= "tx/start";
		public static final String TX_END 				= "tx/end/";
		public static final String TX_CANCEL 			= "tx/cancel/";

		public static final String TX_UPLOAD 			= "tx/upload/";
		public static final String TX_DELETE_FILE 		= "tx/rm/";
		public static final String TX_DELETE_DIRECTORY 	= "tx/rmdir/";
		/**
		 * updateTagInTx uses this path.
		 */
		public static final String TX_SET_TAG 			= "tx/chdir/";
	};

	/**
	 * The API codes are Strings, not ints, grouped by service with each group in its own hundred
	 * range, for example 310 to 319 and 210 to 217.
	 */
	interface API {

		// ORS
		public static final String ors_create 			= "310";
		public static final String ors_delete 			= "311";
		public static final String ors_rename 			= "312";
		public static final String ors_move 			= "313";
		public static final String ors_list 			= "314";
		public static final String ors_upload 			= "315";
		public static final String ors_download 		= "316";
		public static final String ors_copy 			= "317";
		public static final String ors_get 				= "318";
		public static final String ors_set 				= "319";

		// KVS
		public static final String kvs_key 				= "210";
		public static final String kvs_keys 			= "211";
		public static final String kvs_updates 			= "212";
		public static final String kvs_item 			= "213";
		public static final String kvs_items 			= "214";
		public static final String kvs_timestamp 		= "215";
		public static final String kvs_set 				= "216";
		public static final String kvs_delete 			= "217";

		// BNR
		public static final String bnr_backupready 		= "610";
		public static final String bnr_set 				= "611";
		public static final String bnr_delete 			= "612";
		public static final String bnr_commit 			= "613";
		public static final String bnr_rollback 		= "614";
		public static final String bnr_details 			= "615";
		public static final String bnr_restoreready 	= "616";
		public static final String bnr_restorekeys 		= "617";
		public static final String bnr_restoreitem 		= "618";
		public static final String bnr_restoreitems 	= "619";
		public static final String bnr_clear 			= "620";
		public static final String bnr_clearall 		= "621";
		public static final String bnr_releasecleared 	= "622";

		// Service
		public static final String service_activate 	= "510";
		public static final String service_activateon 	= "511";
		public static final String service_deactivate 	= "512";
		public static final String service_getdevicelist= "513";

		//Auth
		public static final String auth_oauth2_getuserinfo 		= "410";
		public static final String auth_oauth2_getuserinfoweb 	= "411";

		//Quota
		public static final String user_quota_total 	= "710";
		public static final String user_quota_appid 	= "711";
		public static final String user_quota_user 		= "712";
		public static final String user_quota_cid 		= "713";
		public static final String user_quota_device 	= "714";
		public static final String user_quota_all 		= "715";

		/**
		 * The cloud codes 810 to 812 sit in their own range after the quota group.
		 */
		public static final String cloud_prepare 		= "810";
		public static final String cloud_start 			= "811";
		public static final String cloud_end 			= "812";
	};
}
