/*
 * Holds process-wide mutable state in static fields, such as login, versions, photo name, device
 * code and the edit flag. data is the only instance field.
 */
package ru.ixnelix.mobia.util;

public class Global {

    public static String AGENT_ID;
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static String login;
    public static String pass;
    public static String VersionServer;
    public static String VersionCurrent;
    public static final String fotoFolder = "/imgMobia/";
    public static String fotoName;
    public static byte[] ph;
    public static Boolean isSynhroBase = false;
    public Photo[] data;
    public static String koddevice = "";
    public static boolean EditMMsg;
}
