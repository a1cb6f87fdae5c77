/*
 * Collects device and app facts into public static fields, and offers helpers that read
 * identifiers and network addresses on demand and hash or sign strings. initDeviceInfos fills most
 * of the fields by reading Build constants, this package's PackageInfo and manifest metadata, the
 * telephony service and a stored preference. getDeviceInfoForUserAgent only joins fields that call
 * has already set, so calling it earlier yields "null" segments. The getIMEI, getIMSI,
 * getMacAddress and getLocalIpAddress family ignore those fields and query system services on
 * every call. generateDeviceId and generate_DeviceId concatenate such values and pass them through
 * MD5Helper.
 */
package cn.evralin.qianbaikuai.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import cn.evralin.qianbaikuai.AppContext;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * Manifest meta-data value under UMENG_CHANNEL; null until fetchUmeng runs, or if the key is
     * absent.
     */
    public static String mUmengChannel;

    /**
     * Filled from Build.VERSION.RELEASE; unlike mFirmware it is not part of
     * getDeviceInfoForUserAgent.
     */
    public static String mVersionString;

    public static String mDeviceManufacturer;

    public static String mDeviceModel;

    public static String mOs;

    public static String mFirmware;

    public static String mClientVersionCode;

    public static String mClientVersionDescription;

    /**
     * Set by fetchImeiImsi: empty when telephony is missing or access is refused, and null if the
     * service itself returns null.
     */
    public static String mImei;

    public static String mImsi;

    /**
     * Stays null unless the IMSI starts with one of the four prefixes checked in fetchImeiImsi.
     */
    public static String mProvidersName;

    /**
     * A random 8-character id kept in preferences, so the same value comes back on later launches.
     */
    public static String mDeviceId;

    /**
     * Only ever set to true, and only inside fetchImeiImsi when an IMEI is present.
     */
    public static boolean mIsSimulator;

    /**
     * The same algorithm name builds both the key spec and the Mac instance, so the two always
     * agree.
     */
    private static final String MAC_NAME = "HmacSHA1";
    private static final String ENCODING = "UTF-8";


    /**
     * Needs AppContext.getContext() to return a Context, and must run before anything reads the
     * static fields. Each step sets its own fields independently of the others.
     */
    public static void initDeviceInfos(){
        fetchDeviceManufacturer();
        fetchDeviceModel();
        fetchOs();
        fetchFirmware();
        fetchVersionString();
        fetchClientVersionCode();
        fetchClientVersionDescription();
        fetchImeiImsi();
        fetchDeviceId();
        fetchUmeng();

    }

    /**
     * Reads this app's own manifest meta-data. On NameNotFoundException the field keeps whatever
     * it held before.
     */
    private static void fetchUmeng() {
        try {
            mUmengChannel = AppContext.getContext().getPackageManager().getApplicationInfo(
                    AppContext.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key under which fetchDeviceId stores its id, in the same preferences file
     * SharedPreferencesUtil uses for every key.
     */
    public static final String TRAY_PREFERENCE_DEVICE_ID = "tray_preference_device_id";

    /**
     * Joins seven values with "/", e.g. maker/model/android/19/42/1.0.3/en_US. A field that is
     * still null appears as the text null.
     */
    public static String getDeviceInfoForUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append(mDeviceManufacturer).append("/");
        sb.append(mDeviceModel).append("/");
        sb.append(mOs).append("/");
        sb.append(mFirmware).append("/");
        sb.append(mClientVersionCode).append("/");
        sb.append(mClientVersionDescription).append("/");
        sb.append(Locale.getDefault().toString());
        return sb.toString();
    }

    private static void fetchDeviceManufacturer() {
        mDeviceManufacturer = android.os.Build.MANUFACTURER;
    }

    private static void fetchDeviceModel() {
        mDeviceModel = android.os.Build.MODEL;
    }

    private static void fetchOs() {
        mOs = "android";
    }

    private static void fetchFirmware() {
        mFirmware = android.os.Build.VERSION.SDK;
    }

    private static void fetchVersionString() {
        mVersionString = android.os.Build.VERSION.RELEASE;
    }

    /**
     * Stores the integer versionCode as text, e.g. 42 becomes "42"; falls back to "unknown" if the
     * package lookup fails.
     */
    private static void fetchClientVersionCode() {
        try {
            Context context = AppContext.getContext();
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            mClientVersionCode = "" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mClientVersionCode = "unknown";
        }
    }

    /**
     * Reuses a stored id when there is one; otherwise it makes a new 8-character id through
     * StringUtil and writes it back, so later launches read the same value. Any failure while
     * reading counts as no stored id and leads to a fresh one.
     */
    private static void fetchDeviceId() {
        String deviceId = null;
        try {
            deviceId = SharedPreferencesUtil.getStringValue(
                    AppContext.getContext(), TRAY_PREFERENCE_DEVICE_ID);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = StringUtil.getRandomCharAndNumr(8);
        }
        // A reused id is written back as well; this check only keeps an empty generated value from
        // being stored.
        if (!TextUtils.isEmpty(deviceId)) {
            SharedPreferencesUtil.putStringValue(AppContext.getContext(),
                    TRAY_PREFERENCE_DEVICE_ID, deviceId);
            mDeviceId = deviceId;
        }
    }

    private static void fetchClientVersionDescription() {
        try {
            Context context = AppContext.getContext();
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            // A null versionName is stored as the text "null", because string concatenation turns
            // null into that text.
            mClientVersionDescription = "" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mClientVersionDescription = "unknown";
        }
    }

    /**
     * With no telephony service, both IMEI and IMSI become empty strings and the provider and
     * emulator checks are skipped. Without the phone-state permission (or where the system keeps
     * the device id from apps) they become empty strings too.
     */
    private static void fetchImeiImsi() {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            mImei = "";
            mImsi = "";
            return;
        }
        try {
            mImei = tm.getDeviceId();
            mImsi = tm.getSubscriberId();
        } catch (SecurityException e) {
            mImei = "";
            mImsi = "";
        }

        // Compares the IMSI's leading country-and-network code; any other prefix leaves
        // mProvidersName unchanged.
        if (!TextUtils.isEmpty(mImsi)) {
            if (mImsi.startsWith("46000") ||
                    mImsi.startsWith("46002")) {
                mProvidersName = "中国移动";
            } else if (mImsi.startsWith("46001")) {
                mProvidersName = "中国联通";
            } else if (mImsi.startsWith("46003")) {
                mProvidersName = "中国电信";
            }
        }

        //测试手机检测模拟器。
        if (!TextUtils.isEmpty(mImei)) {
            // Flags an emulator when the IMEI is all zeros or the model is an SDK image name.
            // Because this sits inside the IMEI check, a missing IMEI skips it even on those
            // models.
            if (mImei.equals("000000000000000")
                    || Build.MODEL.equals("sdk")
                    || Build.MODEL.equals("google_sdk")) {
                mIsSimulator = true;
            }
        }
    }

    /**
     * 获取手机机器码 <uses-permission
     * android:name="android.permission.ACCESS_WIFI_STATE" />
     */
    public static String getLocalMacAddress() {
        // Returns the Wi-Fi MAC without colons, e.g. "aa:bb:cc:11:22:33" becomes "aabbcc112233".
        // Returns "Unknown" when there is no connection info or no address.
        WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            String info_str = info.getMacAddress() == null ? "Unknown" : info.getMacAddress();
            info_str = info_str.replace(":", "");
            return info_str;
        } else {
            return "Unknown";
        }

    }

    // 0 means the cell id is unavailable.
    public static int getCid() {
        int cid = 0;

        TelephonyManager mTelephonyManager;
        mTelephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            CellLocation cellLocation = mTelephonyManager.getCellLocation();
            if (cellLocation != null) {
                // 中国移动和中国联通获取LAC、CID的方式
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation loc = (GsmCellLocation) cellLocation;
                    cid = loc.getCid();
                }
                // 中国电信获取LAC、CID的方式
                else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation loc = (CdmaCellLocation) cellLocation;
                    cid = loc.getBaseStationId();
                }
            }
        }
        return cid;
    }

    /**
     * Hashes IMEI, IMSI, model, brand and MAC, concatenated with no separators, into 32 lowercase
     * hex digits. getIMSI may itself return an MD5 of the other parts, or null, which is then
     * added as the text "null".
     */
    public static String generateDeviceId() {
        String unifiedId = "";
        unifiedId = getIMEI() + // Device id
                getIMSI() + // Subscriber id
                getDeviceName() + // Device name
                getBrandName() + // Brand name
                getMacAddress(); // Mac address
        return MD5Helper(unifiedId);
    }

    /**
     * Never returns null. Spaces are stripped, and a null, empty or throwing lookup, including a
     * missing service, yields an empty string.
     */
    public static String getIMEI() {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            if (imei != null && imei.length() > 0)
                imei = imei.replace(" ", "");
            else
                imei = "";
        } catch (Exception e) {
            e.printStackTrace();
            imei = "";
        }
        return imei;
    }

    /**
     * When the subscriber id is missing or empty, substitutes generate_DeviceId's MD5 of IMEI,
     * model, brand and MAC. If a call throws, the result is whatever imsi held at that moment,
     * which can be null.
     */
    public static String getIMSI() {
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
            if (imsi != null && imsi.length() > 0) {
                imsi = imsi.replace(" ", "");
                // An id made only of spaces, e.g. "   ", becomes empty after replace and also
                // falls back to the hash.
                if (TextUtils.isEmpty(imsi)) {
                    imsi = generate_DeviceId();
                }
            } else {
                imsi = generate_DeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imsi;
    }

    /**
     * Same as generateDeviceId but without the IMSI, so getIMSI can call it without recursing into
     * itself.
     */
    private static String generate_DeviceId() {
        String unifiedId = "";
        unifiedId = getIMEI() + // Device id
                getDeviceName() + // Device name
                getBrandName() + // Brand name
                getMacAddress(); // Mac address
        return MD5Helper(unifiedId);
    }

    /**
     * 机器型号名称
     */
    public static String getDeviceName() {
        // Maps a null or empty MODEL to "", so the id builders never concatenate the text "null"
        // from here.
        String deviceName = android.os.Build.MODEL;
        if (deviceName == null || deviceName.length() <= 0)
            deviceName = "";
        return deviceName;
    }

    /**
     * 品牌名称
     */
    public static String getBrandName() {
        String brandName = android.os.Build.BRAND;
        if (brandName == null || brandName.length() <= 0)
            brandName = "";
        return brandName;
    }

    /**
     * 获取mac地址
     */
    public static String getMacAddress() {
        // Unlike getLocalMacAddress, keeps the colons and returns "" rather than "Unknown". A
        // missing Wi-Fi service or missing connection info throws inside the try and also yields
        // "".
        String macAddress = "";
        try {
            WifiManager wifiMgr = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            if (macAddress == null || macAddress.length() <= 0)
                macAddress = "";
        } catch (Exception e) {
            e.printStackTrace();
            macAddress = "";
        }
        return macAddress;
    }


    /**
     * Hex-encodes the 16-byte MD5 of the UTF-8 input, padding each byte to two digits, so the
     * result is always 32 characters. A null input throws NullPointerException at getBytes, which
     * is not caught.
     */
    public static String MD5Helper(String input) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input.getBytes("UTF-8"));
            byte[] resultByte = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < resultByte.length; i++) {
                // Byte 0x0a gives "a" from toHexString, so a leading "0" is added to make "0a";
                // without it the digest string would lose digits.
                if (Integer.toHexString(0xFF & resultByte[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & resultByte[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & resultByte[i]));
                }
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 or UTF-8 is unavailable; throws rather than returning null.
        throw new RuntimeException("no device Id");
    }

    /**
     * 使用HMAC-SHA1签名方法对对encryptText进行签名
     *
     * @param encryptText 被签名的字符串
     * @param encryptKey  密钥
     * @return byte[]
     */
    public static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) {
        // Returns the 20-byte HMAC-SHA1 of the UTF-8 text, keyed by the UTF-8 bytes of encryptKey,
        // or null if any step throws (a null argument, for example). Callers must check for null.
        byte[] rawHmac = null;

        try {
            byte[] data = encryptKey.getBytes(ENCODING);
            //根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
            SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);
            //生成一个指定 Mac 算法 的 Mac 对象
            Mac mac = Mac.getInstance(MAC_NAME);
            //用给定密钥初始化 Mac 对象
            mac.init(secretKey);

            byte[] text = encryptText.getBytes(ENCODING);
            //完成 Mac 操作
            rawHmac = mac.doFinal(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rawHmac;
    }

    /**
     * 获取系统IP地址
     */
    public static String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off there is no Wi-Fi address; the user's setting is left as it is.
        if(!wifiManager.isWifiEnabled()) {
            return intToIp(0);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The IPv4 address arrives packed in an int, and it is 0 when the device is not connected.
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    private static String intToIp(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF ) ;
    }
}
