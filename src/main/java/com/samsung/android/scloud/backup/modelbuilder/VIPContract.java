/*
 * Names the VIPLIST list and its columns; apart from _id the column names are mixed case, and ID
 * orders paging and ends each backup key.
 */
package com.samsung.android.scloud.backup.modelbuilder;

public interface VIPContract extends BaseBackupContract {

    public interface VIP extends BaseBackupContract.SourceColumns {
        public static final String VIPLIST = "VIPLIST";
        
        public static final String ID = "_id";
        public static final String CONTACT_ID = "Contact_Id";
        public static final String EMAIL_ID = "Email_Id";
        public static final String EMAIL_ADDRESS = "EmailAddress";
        public static final String DISPLAY_NAME = "DisplayName";
    }
}
