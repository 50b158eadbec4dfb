/*
 * Names the blacklist provider's columns, with ID aliasing the shared _id column and the other
 * keys inherited from SourceColumns.
 */
package com.samsung.android.scloud.backup.modelbuilder;

public interface BlackListContract extends BaseBackupContract {
    interface BList extends  SourceColumns {
		String BLACKLIST = "BLACKLIST";
		String ID = _ID;
		String USER_NAME = "userName";
		String EMAIL_ADDRESS = "emailAddress";
		String ACCOUNT_ID = "accountId";
		String LAST_ACCESSED_TIME_STAMP = "lastAccessedTimeStamp";
		String IS_DOMAIN = "isDomain";
	}
}
