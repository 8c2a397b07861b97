package app.device;

import android.os.Environment;

import java.io.File;

public abstract class AppConfig {

    /**
     * Fixed at null. Every other field here is non-final and may be reassigned at runtime.
     */
    public static final String codeE = null;
    /**
     * Codes are kept as strings so leading zeros, as in "000100", survive.
     */
    public static String codeA = "060028";
    public static int intValueA = 0;
    public static boolean flagB = false;
    public static String codeB = "060036";
    public static boolean flagC = true;
    public static String codeC = "080110";
    public static boolean flagD = false;
    public static boolean flagD2 = true;
    public static boolean flagE = false;
    /**
     * Resolved once at class load. A storage root of /storage/emulated/0 gives
     * /storage/emulated/0/pscmid.
     */
    public static final String pscmDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pscmid";
    /**
     * Same root, under Download, e.g. /storage/emulated/0/Download/pscmid.
     */
    public static final String pscmDownloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download"+ File.separator + "pscmid";
    public static boolean flagF = false;
    public static boolean flagG = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static boolean flagL = false;
    public static boolean flagM = false;
    public static boolean flagN = false;
    public static int intValueO = 5;
    public static boolean flagP = false;
    public static boolean flagQ = false;
    public static boolean flagR = true;
    public static boolean flagS = false;
    public static int valueF = 20;
    public static int valueG = 3 * 10;
    public static int valueH = 6 * 10;

    public static int valueI = 3 * 10;
    public static int valueJ = 3 * 10;
    public static int valueK = 3 * 10;
    public static String codeT = "000100";
    public static String codeU = "060003";
    public static String codeV = "060020";
    public static String codeW = "060010";
    public static String codeX = "060021";
    public static String codeY = "060025";
    public static String codeZ = "060026";
}
