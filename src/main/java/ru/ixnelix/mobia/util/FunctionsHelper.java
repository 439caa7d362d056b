/*
 * Converts date strings and computes MD5 hex digests through two static methods, which use no
 * activity state despite the AppCompatActivity superclass.
 */
package ru.ixnelix.mobia.util;

import android.support.v7.app.AppCompatActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FunctionsHelper extends AppCompatActivity {

    /**
     * Only an 18-character string is taken as a tick count: ten-millionths of a second, shifted by
     * a fixed offset. Any other length is parsed as "yyyy-MM-dd HH:mm:ss", which gives null on a
     * mismatch.
     */
    public static Date DateFromEpochOrDatetime(String datetime) {
        Date date;
        if (datetime.length() == 18) {
            Long epochTime = Long.valueOf(datetime);
            Long windowsTicks;
            // The offset is (718685 - 2) days in the same units: days times 86,400 seconds times
            // 10,000,000.
            Long windowsTicksToUnixEpoch = (Math.round(718685f) - 2) * 24L * 60L * 60L * 10000000L;
            windowsTicks = (epochTime - windowsTicksToUnixEpoch) / 10000000L;
            date = new Date(windowsTicks * 1000L);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(datetime, new ParsePosition(0));
        }
        return date;
    }

    /**
     * Yields 32 lowercase hex digits from the string's default-charset bytes, two digits per
     * digest byte, or "" if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
