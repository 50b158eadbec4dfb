/*
 * Holds the content URIs and column names used to read SMS rows on backup and write them on
 * restore. The conversation, canonical-address and threadID URIs serve only the draft-message
 * lookups.
 */
package com.samsung.android.scloud.backup.modelbuilder;

import android.net.Uri;

public interface SmsContract extends BaseBackupContract {
    Uri TARGET_URI = Uri.parse("content://sms");
    Uri CONVERSATION_URI = Uri.parse("content://mms-sms/conversations");
    Uri CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
    Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");
    /**
     * Query parameter name that carries the address to the threadID endpoint.
     */
    String RECIPIENT = "recipient";
    String RECIPIENTS = "recipients";
    String RECIPIENT_IDS = "recipient_ids";

    interface BaseColumns {
        String _ID = "_id";
        String TRANSACTION_ID = "transaction_id";
    }

    /**
     * These names serve both as cursor columns during backup and as keys in restored
     * ContentValues.
     */
    interface Sms extends SourceColumns {
        String TYPE = "type";
        String DATE = "date";
        String ADDRESS = "address";
        String BODY = "body";
        String READ = "read";
        String REPLY_PATH = "reply_path_present";
        String DELIVERY_DATE = "delivery_date";
        String PRIORITY = "pri";
        String STATUS = "status";
        String LOCKED = "locked";
        String THREAD_ID = "thread_id";
        String RESERVED = "reserved";
        String SMS = "SMS";
    }
}
