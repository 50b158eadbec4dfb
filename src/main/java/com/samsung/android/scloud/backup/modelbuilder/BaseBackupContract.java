/*
 * Groups column and key names, plus integer field-type codes, under nested interfaces that each
 * data source's contract can inherit.
 */
package com.samsung.android.scloud.backup.modelbuilder;

public interface BaseBackupContract {
    /**
     * Integer codes for field types, numbered 0 through 4 from null to blob.
     */
    interface TYPE {
		int FIELD_TYPE_NULL = 0;
		int FIELD_TYPE_INTEGER = 1;
		int FIELD_TYPE_FLOAT = 2;
		int FIELD_TYPE_STRING = 3;
		int FIELD_TYPE_BLOB = 4;
	}
	
	interface Constants {
		String BACKUP = "BACKUP";
		String DETAILS = "DETAILS";
	}
	
	interface BaseColumns {
		String DATE = "date";
		String TIMESTAMP = "timestamp";
		String SOURCE_ID = "source_id";
		String KEY = "key";
		String VALUE = "value";
		String TRANSACTION_ID = "transaction_id";
		String _ID = "_id";
	}
	
	/**
	 * Redeclares KEY with the same value as BaseColumns.KEY, so either reference resolves to
	 * "key".
	 */
	interface SourceColumns extends BaseColumns {
	    String KEY = "key";
	    String DIRTY = "dirty";
	    String BACKUP = "backuped";
	    String DELETED = "deleted";
	}
	
	interface ProgressColumns extends BaseColumns {
	    String OPERATION = "operation";
	    String LOCAL_PROGRESS = "localProgress";
	    String REMOTE_PROGRESS = "remoteProgress";
	    String LOCAL_STATUS = "localStatus";
	    String REMOTE_STATUS = "remoteStatus";
	}

	/**
	 * KEY and DATE repeat the BaseColumns values, hiding the inherited constants without changing
	 * them.
	 */
	interface Backup extends BaseColumns {
	    String KEY = "key";
	    String SOFTWARE_VER = "software_version";
	    String ANDROID_VER = "android_version";
	    String DID = "did";
	    String DATE = "date";
	    String DEVICE_ID = "device_id";
	    String NAME = "name";
	    String STATUS = "status";
	    String OPERATION = "operation";
	}
}
