/*
 * Names the call-reject provider's columns for number, checked and match, with ID aliasing the
 * shared _id column.
 */
package com.samsung.android.scloud.backup.modelbuilder;

public interface CallRejectContract extends BaseBackupContract {

    interface CallRejection extends BaseBackupContract.SourceColumns {
		String CALL_REJECT_LIST = "CALLREJECT";
		String ID = BaseBackupContract.BaseColumns._ID;
		String REJECT_NUMBER = "reject_number";
		String REJECT_CHECKED = "reject_checked";
		String REJECT_MATCH = "reject_match";
	}
}
