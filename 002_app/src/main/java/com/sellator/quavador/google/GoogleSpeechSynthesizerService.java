/*
 * Runs as a started Android service that turns intent extras into audio output. Text goes to the
 * platform TextToSpeech engine, while URLs, cache-directory files, packaged assets and raw
 * resources are played through a single MediaPlayer. onStartCommand reads the extras and hands
 * them to speakText or to one of the play methods. Every play method first stops and releases
 * whatever player the field holds, so only one clip plays at a time. Text that arrives before the
 * engine finishes initialising is parked in pendingText and spoken from the init callback. The
 * useSystemStream flag and the static savedVolume decide how music-stream volume is copied onto
 * the system stream.
 */
package com.sellator.quavador.google;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.device.AppConfig;
import com.sellator.quavador.utils.SpeechUtils;
import app.device.SystemHelper;

public class GoogleSpeechSynthesizerService extends Service{

    /**
     * Null until onCreate builds it, and set back to null when stop or shutdown throws; synthesize
     * checks for null before using it.
     */
    private TextToSpeech tts;
    private AudioManager audioManager;

    /**
     * Chooses STREAM_SYSTEM over STREAM_MUSIC for MediaPlayer output. onStartCommand writes it,
     * and it is read both when a player is set up and when that player completes.
     */
    private boolean useSystemStream = false;
    // Set once the engine reports a successful init; text that comes before is kept and spoken then.
    private boolean ttsReady = false;
    /**
     * Holds only the latest text sent before init succeeds, so earlier texts are overwritten; both
     * cancel paths clear it.
     */
    private String pendingText;

    /**
     * The one player in use. Each play method releases any previous player first, and the
     * completion listeners release it and set it back to null through setMediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Cache directory with a trailing separator, set in onCreate and passed to
     * SystemHelper.ensureAssetFile; playCacheFile builds the same prefix itself.
     */
    private String cacheDirPath;

    private final static String trackTAG = "GoogleTTs";

    private void initDefaults() {
    }

    // logs the default engine once the TTS engine is initialised, then speaks text that came before
    private void initTextToSpeech() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine name is logged whatever the status. Only SUCCESS sets ttsReady, so
                // after a failed init synthesize keeps storing text in pendingText and never
                // speaks it.
                MyLog.d(trackTAG, "tts package: " + getTextToSpeech(GoogleSpeechSynthesizerService.this).getDefaultEngine());
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    // speakText skips a null or empty pendingText, so an init with nothing waiting
                    // speaks nothing. ttsReady is set first so that synthesize does not park the
                    // text again.
                    speakText(pendingText);
                    pendingText = null;
                }
            }
        });
    }

    /**
     * Only codes other than SUCCESS are logged, so a successful call leaves no line in the log.
     */
    private void logErrorCode(int code, String method) {
        if (code != TextToSpeech.SUCCESS) {
            logInfo("error code :" + code + " method:" + method);
        }
    }

    private void logInfo(String info) {
        MyLog.i(trackTAG, info);
    }

    private void speakText(String text) {
        if (!TextUtils.isEmpty(text)) {
            synthesize(text);
        }
    }

    /**
     * Maps a key to a file in the cache directory. The notice and processor keys play fixed wav
     * names; the changing, unknown and executing keys use a string resource as the file name; any
     * other key is used as the name itself. Except for the first two keys,
     * SystemHelper.ensureAssetFile is called with the name and cacheDirPath before playing.
     */
    private void playFromKey(String audioKey) {
        if (TextUtils.isEmpty(audioKey)) {
            return;
        }
        if ("asr.audio.play.notice".equals(audioKey)) {
            playCacheFile("notice.wav");
        } else if ("asr.audio.play.processor".equals(audioKey)) {
            playCacheFile("processor.wav");
        } else if ("asr.audio.play.changing".equals(audioKey)) {
            String changeTip = getString(R.string.vui_tip_changing);
            SystemHelper.ensureAssetFile(this, changeTip, cacheDirPath);
            playCacheFile(changeTip);
        }
        else if ("asr.audio.play.unknown".equals(audioKey)) {
            String changeTip = getString(R.string.vui_tip_unknown_cmd);
            SystemHelper.ensureAssetFile(this, changeTip, cacheDirPath);
            playCacheFile(changeTip);
        }
        else if ("asr.audio.play.executing".equals(audioKey)) {
            String changeTip = getString(R.string.vui_tip_executing);
            SystemHelper.ensureAssetFile(this, changeTip, cacheDirPath);
            playCacheFile(changeTip);
        }
        else {
            SystemHelper.ensureAssetFile(this, audioKey, cacheDirPath);
            playCacheFile(audioKey);
        }
    }

    /**
     * Static, so it is shared across service instances. onCreate resets it to 0, and synthesize
     * captures the music volume into it once.
     */
    private static int savedVolume = 0;
    /**
     * These static accessors let the anonymous listeners read and write the outer instance's
     * fields through an explicit service reference.
     */
    private static AudioManager getAudioManager(GoogleSpeechSynthesizerService service) {
        return service.audioManager;
    }

    private static boolean isSystemStream(GoogleSpeechSynthesizerService service) {
        return service.useSystemStream;
    }

    private static TextToSpeech getTextToSpeech(GoogleSpeechSynthesizerService service) {
        return service.tts;
    }

    private static MediaPlayer getMediaPlayer(GoogleSpeechSynthesizerService service) {
        return service.mediaPlayer;
    }

    private static void setMediaPlayer(GoogleSpeechSynthesizerService service, MediaPlayer mediaPlayer) {
        service.mediaPlayer = mediaPlayer;
    }

    /**
     * Scales the music volume onto the system stream's range so that system-stream playback sounds
     * as loud. For example, music 10 of max 15 with a system max of 7 gives 10*7/15 = 4.67, which
     * is set as 4. Results below 1 are raised to 1, so a silent music stream still leaves the
     * system stream audible. Any exception is printed and the volume stays as it was.
     */
    private void syncSystemVolume() {
        if (audioManager == null) {
            return;
        }
        try {
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            float systemVolume = (volume * maxSystemVolume) / maxMusicVolume;
            systemVolume = systemVolume < 1 ? 1 : systemVolume;
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) systemVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Speaks text only when the engine exists, is ready and is silent. Before init the text is
     * parked; while the engine is speaking, new text is dropped rather than queued.
     */
    private void synthesize(String text) {
        if (tts == null) {
            logInfo("[ERROR], 初始化失败");
            return;
        }
        if (!ttsReady) {
            pendingText = text;
            return;
        }
        if (tts.isSpeaking()) {
            return;
        }
        // google tts 音量与其他通道融合
        if (savedVolume == 0) {
            // Captured only when it is still 0, so later music volume changes are not picked up
            // until onCreate resets it. A music volume of 0 leaves it at 0, so the next call reads
            // the volume again.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Same scaling as syncSystemVolume but based on savedVolume, and applied only when
        // AppConfig.googleVolumeFix is set.
        if (AppConfig.googleVolumeFix) {
            float currentVolume = savedVolume;
            float maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            float newSystemVolume = (currentVolume * maxSystemVolume) / maxMusicVolume;
            newSystemVolume = newSystemVolume < 1 ? 1 : newSystemVolume;
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int)newSystemVolume, 0);
        }
        // Picks the language from the default locale's country. An empty country uses the default
        // locale itself, HK selects Cantonese with country HKG, and otherwise BaseUtils.isZh
        // chooses between simplified Chinese and English.
        String locale = Locale.getDefault().getCountry();
        MyLog.d(trackTAG, "locale, " + locale);
        // This initial value is overwritten on every branch below.
        int localResult = TextToSpeech.LANG_MISSING_DATA;
        if (TextUtils.isEmpty(locale)) {
            localResult = tts.setLanguage(Locale.getDefault());
        } else {
            if (locale.equals("HK")) {
                Locale yuHk = new Locale("yue", "HKG");
                localResult = tts.setLanguage(yuHk);
            } else if (BaseUtils.isZh(this))  {
                MyLog.d(trackTAG, "set chinese");
                localResult = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            } else {
                MyLog.d(trackTAG, "set english");
                localResult = tts.setLanguage(Locale.ENGLISH);
            }
        }
        // If the engine lacks data for the chosen language or does not support it, English is set
        // instead, and that second result is not checked.
        if(localResult == TextToSpeech.LANG_MISSING_DATA || localResult == TextToSpeech.LANG_NOT_SUPPORTED){
            MyLog.d(trackTAG, "set default english");
            tts.setLanguage(Locale.ENGLISH);
        }
        // QUEUE_FLUSH drops anything still queued in the engine. The result is logged only when it
        // is not SUCCESS, after the fixed success message.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        logInfo("Synthesize success, ready to play");
        logErrorCode(result, "speak");
    }

    /**
     * Stops both speech and media. It clears pendingText so that init does not speak it later,
     * stops the engine, unmutes music when googleVolumeFix is set, and stops and releases the
     * player. stop on a player in the wrong state throws IllegalStateException, which is caught so
     * that release still runs.
     */
    private void cancelPlayback() {
        pendingText = null;
        try {
            if (tts != null) {
                int result = tts.stop();
                logErrorCode(result, "stop");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An engine that throws is dropped; later synthesize calls then log and return at the
            // null check.
            tts = null;
        }

        if (AppConfig.googleVolumeFix) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Same as cancelPlayback without touching the MediaPlayer, so a clip keeps playing while
     * speech stops.
     */
    private void cancelSynthesizer() {
        pendingText = null;
        try {
            if (tts != null) {
                int result = tts.stop();
                logErrorCode(result, "stop");
            }
        } catch (Exception e) {
            e.printStackTrace();
            tts = null;
        }

        if (AppConfig.googleVolumeFix) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Plays a file named relative to the cache directory; for example, notice.wav becomes the
     * cache path plus separator plus notice.wav. Preparation is asynchronous and start happens in
     * the prepared callback, so the method returns before sound begins. Any exception during setup
     * releases the new player and leaves the field null.
     */
    private void playCacheFile(String filePath) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            File cacheDirs = getCacheDir();
            String cachePath = cacheDirs.getAbsolutePath() + File.separator;
            String filePathName = cachePath + filePath;
            mediaPlayer.setDataSource(filePathName);
            // On the system stream, the system volume is first synced from the music volume so
            // that the clip matches the user's level.
            if (useSystemStream) {
                syncSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When playback used the system stream, the music stream is unmuted on
                    // completion. If unmuting fails, that is only logged, and the player is still
                    // released.
                    if (isSystemStream(GoogleSpeechSynthesizerService.this)) {
                        try {
                            getAudioManager(GoogleSpeechSynthesizerService.this).setStreamMute(AudioManager.STREAM_MUSIC, false);
                        } catch (Exception e) {
                            MyLog.e(trackTAG, "volume control error!");
                        }
                    }
                    // Releases whichever player the field holds at completion time and clears the
                    // field, so the next play method does not stop a released player.
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).release();
                    setMediaPlayer(GoogleSpeechSynthesizerService.this, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Same setup as playCacheFile but with the URL as the data source, so the audio can come from
     * a remote address; completion handling is identical.
     */
    private void playUrl(String url) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            if (useSystemStream) {
                syncSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (isSystemStream(GoogleSpeechSynthesizerService.this)) {
                        try {
                            getAudioManager(GoogleSpeechSynthesizerService.this).setStreamMute(AudioManager.STREAM_MUSIC, false);
                        } catch (Exception e) {
                            MyLog.e(trackTAG, "volume control error!");
                        }
                    }
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).release();
                    setMediaPlayer(GoogleSpeechSynthesizerService.this, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Opens a packaged asset by name and prepares it synchronously on the calling thread. The
     * do-while(false) body runs once; an IOException there releases the player and returns before
     * any listener is set. Unlike the cache and URL paths, completion here only releases the
     * player and does not unmute music.
     */
    private void playAssetFile(String assets) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            AssetManager am = getAssets();
            do {
                try {
                    AssetFileDescriptor assetFileDescriptor = am.openFd(assets);
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                    if (useSystemStream) {
                        syncSystemVolume();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    mediaPlayer.setLooping(false);
                    mediaPlayer.prepare();
                    assetFileDescriptor.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }
            }while (false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).release();
                    setMediaPlayer(GoogleSpeechSynthesizerService.this, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }


    /**
     * Same flow as playAssetFile but with a raw resource id. openRawResourceFd sits outside the
     * inner try, so a failure there reaches the outer catch, which releases the new player.
     */
    private void playRawResource(int resId) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
            do {
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    if (useSystemStream) {
                        syncSystemVolume();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
                    mediaPlayer.setLooping(false);
                    mediaPlayer.prepare();
                    afd.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }
            }while (false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    getMediaPlayer(GoogleSpeechSynthesizerService.this).release();
                    setMediaPlayer(GoogleSpeechSynthesizerService.this, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Resets the static savedVolume so that each new instance captures the music volume afresh. A
     * failure while constructing the engine shows a toast and leaves tts null, which synthesize
     * then reports.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
        savedVolume = 0;
        mediaPlayer = null;
        cacheDirPath = getCacheDir().getAbsolutePath() + File.separator;
        initDefaults();
        try {
            initTextToSpeech();
        } catch (Exception e) {
            e.printStackTrace();
            SpeechUtils.toastShow(this, getString(R.string.vui_tip_init_failed));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tts = null;
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // This is reset on every intent that has extras, defaulting to false. The
                // completion handlers read the field when playback ends, so a later intent decides
                // whether music gets unmuted.
                useSystemStream = extras.getBoolean("asr.audio.stream.system", false);
                String text = extras.getString("asr.audio.text");
                if (!TextUtils.isEmpty(text)) {
                    MyLog.d(trackTAG, "get audio text:" + text);
                    this.speakText(text);
                }
                String url = extras.getString("asr.audio.url");
                if (!TextUtils.isEmpty(url)) {
                    MyLog.d(trackTAG, "get audio url: ai jdoe");
                    this.playUrl(url);
                }
                String filePath = extras.getString("asr.audio.play");
                if (!TextUtils.isEmpty(filePath)) {
                    MyLog.d(trackTAG, "get audio file:" + filePath);
                    this.playFromKey(filePath);
                }
                String command = extras.getString("asr.audio");
                if (!TextUtils.isEmpty(command)) {
                    if (command.equals("asr.audio.cancel")) {
                        this.cancelPlayback();
                    } else if (command.equals("asr.audio.cancel.synthesizer")) {
                        cancelSynthesizer();
                    }
                }
                String assetsFile = extras.getString("asr.audio.play.assets");
                if (!TextUtils.isEmpty(assetsFile)) {
                    MyLog.d(trackTAG, "get audio file:" + assetsFile);
                    this.playAssetFile(assetsFile);
                }
                // 0 is both the default and not a valid id, so only positive ids are played.
                int resId = extras.getInt("asr.audio.play.res", 0);
                if (resId > 0) {
                    MyLog.d(trackTAG, "get audio file:" + resId);
                    this.playRawResource(resId);
                }
            }
        }
        // Returns the base Service result, so restart behaviour is the platform default.
        return super.onStartCommand(intent, flags, startId);
    }
}
