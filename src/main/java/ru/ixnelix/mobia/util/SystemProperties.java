/*
 * Static helpers that build device identifier strings and MD5 hex digests. `getID` needs an
 * Activity context. If READ_PHONE_STATE is not granted it only requests the permission and returns
 * an empty string; otherwise it returns the telephony device ID from `getIMEI`. `getIMEI` reads
 * the context stored by `getID`, so `getID` must run before it. The other ID methods join Build
 * fields and settings values with no separators.
 */
package ru.ixnelix.mobia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemProperties extends AppCompatActivity {

    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 7;
    /**
     * Shared between `getID`, which sets it, and `getIMEI`, which reads it; it holds the context
     * from the most recent `getID` call.
     */
    private static Context myContext;

    static String getFINGERPRINT(){return Build.FINGERPRINT;}

    @SuppressLint("HardwareIds")
    static String getAndroidID(Context context){ return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);}

    public static String getID(Context context){
        myContext = context;
        String myIMEI = "";
        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException.
        if(ActivityCompat.checkSelfPermission((Activity) myContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so this call returns "" and the user's answer is
            // delivered to that activity's permission callback with request code 7.
            ActivityCompat.requestPermissions((Activity) myContext, new String[]{android.Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
        else{
            myIMEI = getIMEI();}
            return myIMEI;
        }

    @SuppressLint("HardwareIds")
    public static String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String getID_old(Context context){
        return getFINGERPRINT() + getAndroidID(context);}

    public static String getID2(Context context){
        return "" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.USER  + Build.SERIAL;
    }

    /**
     * Hashes the bytes of `s` in the platform default charset and returns 32 lowercase hex
     * characters, or "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff" and not
                // "ffffffff". Byte 0x0a gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);}
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
