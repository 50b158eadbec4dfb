/*
 * Names the SPAM list and the column names SpamBuilder queries and inserts; ID (_id) drives paging
 * order and ends each backup key.
 */
package com.samsung.android.scloud.backup.modelbuilder;

public interface SpamContract extends BaseBackupContract {

    public interface SPAM extends BaseBackupContract.SourceColumns {
        public static final String SPAM_LIST = "SPAM";
        
        public static final String ID = "_id";
        public static final String FILTER_TYPE = "filter_type";
        public static final String ENABLE = "enable";
        public static final String FILTER = "filter";
        public static final String CRITERIA = "criteria";

    }
}
