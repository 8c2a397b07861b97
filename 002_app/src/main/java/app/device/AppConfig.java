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
    public static String channelKws = "060026";

    /*
     * Named settings. The channel ids that nothing in the code fixes are empty, so no channel
     * matches them and every feature keeps the path it takes on an unknown channel; the wake-up
     * (kws) channel is channelKws and the pre-O foreground-notification channel is codeA.
     */
    public static String channelSupreme = "";
    public static String channelSupreme2 = "";
    public static String channelOfficial = "";
    public static String channelOfficial2 = "";
    public static String channelNimble = "";
    public static String channelMarket2 = "";
    public static String channelOem = "";
    public static String channelOem2 = "";
    public static String volumeTriggerChannelId = "";
    public static String limitedChannelId = "";
    public static boolean specialDeviceFlag = false;

    /**
     * Where the "install the app" offers download from; empty means none is configured, and the
     * user only hears that the function is missing.
     */
    public static String navigationUpdateUrl = "";
    public static String snacksAppUrl = "";
    public static String APP_INSTALL_URL = "";

    /**
     * Ticks of the update tasks between two checks, and the largest step of the licence and
     * status reports, which grow by 5 ticks a call.
     */
    public static int updateCheckInterval = 3 * 10;
    public static int AUTHORIZE_MAX_INTERVAL = 6 * 10;
    public static int MAX_ONLINE_TIME = 6 * 10;

    /**
     * The semantic task waits this many seconds for an answer to its "open X?" prompt.
     */
    public static boolean promptWaitEnabled = true;
    public static int promptWaitSeconds = 3;

    public static boolean checkInstallPermission = true;
    public static boolean phoneControlDisabled = false;

    /**
     * Mirrors of the settings of the same names; GeneralManagerTask and CustomerController set
     * them from the preferences. A missing "muteRecording" reads as muteRecordingDefault.
     */
    public static boolean muteRecordingDefault = true;
    public static boolean muteRecording = true;
    public static boolean asrAnimationTop = false;
    public static boolean disableAsrPrompt = false;
    public static boolean enableSilentInstall = false;
    public static boolean enableDebugMode = false;
    public static boolean enableBroadcastStatus = false;
    public static boolean enableGoogleRc = false;
    public static boolean enableHotKey = false;
    public static boolean muteSystemVolume = false;
    public static boolean adjustSystemVolume = true;
    public static boolean featureLimited = false;
    public static int customKeyScanCode = 0;

    /**
     * Recognition: the music stream is turned down to 1 while listening (lowerVolume) unless
     * stream mute is chosen; the other switches are off.
     */
    public static boolean useStreamMute = false;
    public static boolean lowerVolume = true;
    public static boolean streamMuteControl = false;
    public static boolean muteSystemStream = false;
    public static boolean longResultDelay = false;
    public static boolean shortMicTimeout = false;
    public static boolean saveRecordData = false;
    public static boolean portraitMode = false;

    /**
     * Screens: every part is shown.
     */
    public static boolean hideCallButton = false;
    public static boolean hideSecondTab = false;
    public static boolean hideVolumeTrigger = false;
    public static boolean useFallbackMac = false;

    /** Google TTS: its level follows the music stream, mapped onto the system stream. */
    public static boolean googleVolumeFix = true;

    /** Channels that register their training apps and smart-home gateways by themselves; none known. */
    public static String trainingChannel = "";
    public static String trainingChannelAlt = "";
    public static String gatewayChannel = "";
    public static String gatewayChannelAlt = "";

    /** Channels whose Baidu overlay shows their own icon; their ids are not known here. */
    public static String channelDefault = "";
    public static String channelBasic = "";
    public static String channelKs = "";
    public static String channelTq = "";
    public static String channelDl = "";
}
