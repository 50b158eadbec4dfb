/*
 * Chooses region- and device-specific behaviour and text from the product name in Build.PRODUCT
 * and from system properties read by reflection through android.os.SystemProperties.get. The
 * region checks feed getStringIdByRegion, which swaps selected string resource ids for
 * alternatives on devices that isChinaDevice accepts. Each property reader falls back to "xx" when
 * reflection fails, so callers get a default string instead of an exception. No state is kept
 * between calls.
 */
package com.samsung.android.scloud.backup.util;

import android.content.Context;
import android.os.Build;

import com.samsung.android.scloud.backup.R;

import java.lang.reflect.Method;

public class ControlRegionalData {

    private static final String TAG = "ControlRegionData";

    // Camera Devices
    public static final String DEVICE_CAMERA = "gd1";
    public static final String DEVICE_CAMERA_U0 = "u0lte";
    public static final String DEVICE_CAMERA_ATT = "gd1att";

    public static final String REG_KOR_COUNTRY_CODE = "KOREA";

    private static final String REG_CHN_COUNTRY_ISO = "CN";
    private static final String REG_CHN_OPEN = "zc";
    private static final String REG_CHN_CTC = "tc";
    private static final String REG_CHN_CMCC = "zm";

    private static final String REG_JP_DCM = "DCM";
    private static final String REG_JP_KDI = "KDI";

    private static final String REG_EUR_OPEN = "xx";

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_CAMERA  = 1;
    public static final int TYPE_CAMERA_ATT = 2;

    /**
     * Ids not listed pass through unchanged, as do all ids on other devices. The backup and the
     * restore Wi-Fi requirement ids both map to the same backup Wi-Fi variant.
     */
    public static int getStringIdByRegion(Context context, int orgTextId) {
        // If this device is CHINA type, return defined value.
        if (isChinaDevice(context)) {
            switch (orgTextId) {
            case R.string.samsung_autobackup_data_summary:
                orgTextId = R.string.samsung_autobackup_data_summary_chn;
                break;

            case R.string.samsung_backup_require_wificonnection:
                orgTextId = R.string.samsung_backup_require_wificonnection_chn;
                break;

            case R.string.samsung_autobackup_description:
                orgTextId = R.string.samsung_autobackup_description_chn;
                break;

            case R.string.samsung_cannotbackup5days_notification_description:
                orgTextId = R.string.samsung_cannotbackup5days_notification_description_chn;
                break;

            case R.string.auto_backup_popup_msg:
                orgTextId = R.string.auto_backup_popup_msg_wlan;
                break;
            case R.string.samsung_restore_require_wificonnection:
                orgTextId = R.string.samsung_backup_require_wificonnection_chn;
                break;

            default:
                break;
            }
        }
        return orgTextId;
    }

    public static boolean isJapanDevice(Context context) {
        boolean ret = false;

        // The sales code must equal one of two codes exactly. If reading the property fails, the
        // fallback "xx" matches neither and the result is false.
        String salesCode = getSalesInfo(context);
        if (salesCode != null) {
            if (salesCode.equals(REG_JP_DCM) || salesCode.equals(REG_JP_KDI)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean isChinaDevice(Context context) {
        boolean ret = false;

        // Either test alone is enough. For example, a product name such as "abcdzm" gives true
        // through its last two characters whatever the country property says, and a country ISO of
        // "CN" gives true for any product name.
        String regInfo = getDeviceRegionInfo(2); // by building code
        if (regInfo.equals(REG_CHN_OPEN) ||
            regInfo.equals(REG_CHN_CTC) ||
            regInfo.equals(REG_CHN_CMCC)) {
            ret = true;
        }
        String countryIso = getCountryIsoCode(context); //by country iso code
        if (countryIso.equals(REG_CHN_COUNTRY_ISO)) {
            ret = true;
        }

        return ret;
    }

    // Find out whether this device is Camera.
    public static int isCameraDevice() {
        int ret = TYPE_DEFAULT ;
        // If PRODUCT has fewer than 3 characters, both prefixes keep the placeholder. With 3 or 4
        // characters the first substring succeeds but the second throws, so only productPrefix3
        // holds a real value.
        String productPrefix3 = "DeviceName_is_NONE",productPrefix5="DeviceName_is_NONE";
        try{
            //Product name is : u0lte, gd1att.. etc.
            productPrefix3 = Build.PRODUCT.substring(0, 3);
            productPrefix5= Build.PRODUCT.substring(0,5);
        }
        catch(IndexOutOfBoundsException e){
            LOG.f(TAG, "ro.product.nama is too short. : "+productPrefix3);
        }

        LOG.d(TAG, "This device is ............. " + Build.PRODUCT);
        LOG.d(TAG, "This device is ............. " + productPrefix3);

        // The exact match is tested first because "gd1att" also starts with "gd1" and would
        // otherwise be classed as TYPE_CAMERA. Examples: "gd1att" gives 2, "gd1xx" gives 1,
        // "u0ltexx" gives 1 through its five-character prefix, and "abcde" gives 0.
        if (Build.PRODUCT.equals(DEVICE_CAMERA_ATT)) {  // AT&T model
            ret = TYPE_CAMERA_ATT;
        }
        else if (productPrefix3.equals(DEVICE_CAMERA) || productPrefix5.equals(DEVICE_CAMERA_U0)) {
            ret = TYPE_CAMERA;
        } else {
            LOG.d(TAG, "This device is not camera device. ");
        }

        LOG.d(TAG, "This device type is ............. " + ret);
        LOG.d(TAG, "This PRODUCT(ro.product.name)  is ............. " + Build.PRODUCT);
        LOG.d(TAG, "This device is ............. " + productPrefix3);

        return ret;
    }

    /**
     * Returns the last len characters of the product name; for example, "abcdzc" with len 2 gives
     * "zc". A null product or a name of 3 characters or fewer gives "xx".
     */
    public static String getDeviceRegionInfo(int len) {
        String ret = REG_EUR_OPEN;

        if (Build.PRODUCT != null) {
            int lent = Build.PRODUCT.length();
            if (lent > 3) {
                ret = Build.PRODUCT.substring(lent - len);
                LOG.i("ControlRegionalData", "=========== Region Information :  " + ret);
            } else {
                LOG.i("StringPackage", "Product Name is too short. Use Opea Value. ");
            }

        }

        return ret;
    }

    private static String getSalesInfo(Context context) {
        String ret = REG_EUR_OPEN;
        try {
            // get is static, so the Class object passed to invoke as receiver is ignored. Any
            // exception, including IllegalArgumentException, leaves the "xx" fallback.
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Class<?>[] paramTypes = { String.class };
            Method m = c.getMethod("get", paramTypes);
            Object[] params = new Object[] { new String("ro.csc.sales_code") };
            ret = (String) m.invoke(c, params);
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Same reflective read for the country ISO property, which isChinaDevice compares with "CN".
     */
    private static String  getCountryIsoCode(Context context) {
        String ret = REG_EUR_OPEN;

        try {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Class<?>[] paramTypes= new Class[]{String.class};
            Method m = c.getMethod("get",paramTypes);
            Object[] params = new Object[]{new String("ro.csc.countryiso_code")};
            ret = (String)m.invoke(c, params);
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }

        return ret;
    }

    // Gets the basic country code (ro.csc.country_code).
    public static String  getCountryCode(Context context) {
        // Public reflective read of the same kind; on any failure the result stays "xx".
        String ret = REG_EUR_OPEN;

        try {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Class<?>[] paramTypes= new Class[]{String.class};
            Method m = c.getMethod("get",paramTypes);
            Object[] params = new Object[]{new String("ro.csc.country_code")};
            ret = (String)m.invoke(c, params);
        } catch (IllegalArgumentException iae) {
        } catch (Exception e) {
        }

        return ret;
    }
}
