/*
 * Describes each backed-up data source through parallel tables: a server key, a cid, an owning
 * package, a display string resource and a content provider location. KEYS, ResIdArr and PACKAGES
 * list the same eight sources in the same order, so one index picks matching entries across the
 * three arrays.
 */
package com.samsung.android.scloud.backup.common;

import com.samsung.android.scloud.backup.R;

public class BackupSources {
    
    /**
     * Interface to contain the Keys used for Remote Server Communication.
     **/
    public interface Key{
        String CALL_LOGS  = "CALLLOGS";
        String MMS        = "MMS";
        String SMS        = "SMS";
        String WALLPAPER  = "HOMESCREEN";
        String VIPLIST    = "VIPLIST";
        String BLACKLIST  = "BLACKLIST";
        String SPAM       = "SPAM";
        String CALLREJECT = "CALLREJECT";
    }
    
    /**
     * Interface to contain the cids for the remote server communication.
     **/
    public interface Cids{
        String MMS_CID = "I7o6E6m1Lj";
        String SMS_CID = "N0iXqXm9oM";
        String BL_CID = "ns9bN4wyJe";
        String VIP_CID = "9xegaqQstu";
        String SPAM_CID = "I1rSCvAIKK";
        String LOGS_CID = "KNszpw41I3";
        String CALL_REJECT_CID = "BKXkYXSjDC";
        String WALLPAPER_CID = "zMxn0UENnJ";
    }
    
    /**Interface to contain the Package Name for a particular Source. **/
    public interface Package{
        /**
         * Several sources share one package, so a package name alone does not identify a source.
         */
        String CALL_LOGS = "com.android.mms";
        String MMS = "com.android.mms";
        String SMS = "com.android.mms";
        String WALLPAPER = "com.samsung.android.scloud.backup";
        String VIPLIST = "com.android.email";
        String BLACKLIST = "com.android.email";
        String SPAM = "com.android.mms";
        String CALLREJECT = "com.android.mms";
    }
    
    /**Interface to contain the String Id for a particular Source. **/
    public interface ResId{
        int CALL_LOGS = R.string.LOGS;
        int MMS = R.string.MMS;
        int SMS = R.string.SMS;
        int WALLPAPER = R.string.WALLPAPER;
        int VIPLIST = R.string.VIPLIST;
        int BLACKLIST = R.string.BLACKLIST;
        int SPAM = R.string.SPAM;
        int CALLREJECT = R.string.CALLREJECTION;
       
    }
    
    /**Interface to contain the OEM Authorities to have access to the Databases of each source. **/
    public interface OEMAuthorities {
        String MMS_OEM_AUTHORITY = "mms";
        String SMS_OEM_AUTHORITY = "sms";
        
        /**
         * VIP and blacklist share this authority and are told apart only by the path in their
         * content URIs.
         */
        String VIP_OEM_AUTHORITY = "com.android.email.provider";
        String BLACK_LIST_OEM_AUTHORITY = "com.android.email.provider";
        
        String WALLPAPER_OEM_AUTHORITY = "com.sec.android.sCloudWallpaperBackupProvider";
        String LOGS_OEM_AUTHORITY = "logs";
        String SPAM_OEM_AUTHORITY = "mms-sms";
        String CALL_REJECT_OEM_AUTHORITY = "com.android.phone.callsettings";
        
        String MMS_OEM_CONTENT_URI = "content://" + MMS_OEM_AUTHORITY;
        String SMS_OEM_CONTENT_URI = "content://" + SMS_OEM_AUTHORITY;
        String VIP_OEM_CONTENT_URI = "content://" + VIP_OEM_AUTHORITY + "/viplist";
        String BLACK_LIST_OEM_CONTENT_URI = "content://" + BLACK_LIST_OEM_AUTHORITY + "/blacklist";
        String WALLPAPER_OEM_CONTENT_URI = "content://"+WALLPAPER_OEM_AUTHORITY;
        String LOGS_OEM_CONTENT_URI = "content://"+ LOGS_OEM_AUTHORITY+"/historys";
        String SPAM_OEM_CONTENT_URI = "content://"+ SPAM_OEM_AUTHORITY+"/spam-filter";
        String CALL_REJECT_OEM_CONTENT_URI = "content://"+ CALL_REJECT_OEM_AUTHORITY+"/reject_num";
    }
    
    /**
     * Order is CALL_LOGS, MMS, SMS, WALLPAPER, VIPLIST, BLACKLIST, SPAM, CALLREJECT; a new source
     * must go into this array, ResIdArr and PACKAGES at the same index, or the index pairing
     * between the arrays breaks.
     */
    public static final String[] KEYS = {  Key.CALL_LOGS, Key.MMS, Key.SMS,
                                             Key.WALLPAPER, Key.VIPLIST, Key.BLACKLIST, Key.SPAM,
                                             Key.CALLREJECT };

    /**
     * ResId.CALLREJECT points to the R.string.CALLREJECTION resource, unlike the other entries
     * whose resource names match their keys.
     */
    public static final int[] ResIdArr = {  ResId.CALL_LOGS,
                                              ResId.MMS,  ResId.SMS,
                                              ResId.WALLPAPER,
                                              ResId.VIPLIST, ResId.BLACKLIST, ResId.SPAM ,
                                              ResId.CALLREJECT 
                                              };

    
    /**
     * Entry i is the package for KEYS[i]; the cids and OEM authorities have no matching array
     * here.
     */
    public static final String[] PACKAGES = {Package.CALL_LOGS,
        Package.MMS, Package.SMS,  Package.WALLPAPER,
        Package.VIPLIST, Package.BLACKLIST, 
        Package.SPAM, Package.CALLREJECT 
       
    };

}
