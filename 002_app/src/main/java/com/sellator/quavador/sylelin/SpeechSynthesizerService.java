/*
 * Foreground Android service that plays speech and prompt audio on request. Each start intent's
 * extras choose one or more sources: text sent to a remote TTS endpoint, a URL, a cached prompt
 * file, an app asset, a raw resource, or a shared-memory buffer looked up by key. The extras can
 * also carry a cancel command. Each playback request runs on a new thread. The synchronized play
 * methods first stop and release the shared MediaPlayer, so the newest request to take the lock
 * owns the field. Memory-backed audio goes through a MediaDataSource on API 23+ and a raw PCM
 * AudioTrack loop below that, and both report completion through SpeechUtils.
 */
package com.sellator.quavador.sylelin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.MemoryFile;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.Md5Utils;
import com.sellator.quavador.utils.SpeechUtils;

import app.file.MemoryFileCache;

import app.device.AppConfig;
import app.device.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import speech.HttpUtils;
import speech.ResponseReadException;
import app.speech.MemoryFileDataSource;

public class SpeechSynthesizerService extends Service {
    private static final String TAG = "SynthesizerService";
    /**
     * The one current player shared by every MediaPlayer path. It is replaced under the service
     * lock by each synchronized play method and cleared by releaseCompleted only while it is still
     * the finished player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Used only by the PCM path below API 23 and recreated for each playback. cancelAudio stops
     * it, and that ends the write loop through the PLAYSTATE_STOPPED check.
     */
    private AudioTrack audioTrack;
    /**
     * 16 kHz matches the "pcm_16k_16bit" format requested from the TTS server on API levels below
     * 23, which is the only audio that reaches the AudioTrack path from TTS.
     */
    private static int sampleRate = 16000;
    /**
     * Minimum buffer size for 16 kHz mono 16-bit output. It is computed once in initAudioTrack and
     * passed to each new AudioTrack.
     */
    private int bufferSize;
    private AudioManager audioManager;
    /**
     * Cache directory path ending in a separator. ensureAssetFile uses it as the target when
     * copying prompt assets.
     */
    private String cacheDir;
    private Context context;
    /**
     * Holds the most recent TTS response. requestTts closes it and allocates a new one for each
     * audio response.
     */
    private MemoryFile memoryFile = null;
    /**
     * Multiplier applied to the music-stream volume ratio in applyVolume. At 1.0 the ratio is used
     * unchanged.
     */
    private float volumeScale = 1.0f;
    /**
     * Upper bound on the gain applyVolume sets. A value of 1 or more skips gain setting entirely.
     * limitCustomerVolume lowers it to 0.4 for one customer id.
     */
    private float maxVolume = 0.8f;
    /**
     * Set from the extras of every start intent that has them, defaulting to false. It is read
     * when playback is set up and read again in the completion callbacks.
     */
    private boolean useSystemStream;
    /**
     * Customer id, fetched lazily by limitCustomerVolume until it is non-empty. It is also sent as
     * the channel_id header and is part of the signed TTS parameters.
     */
    private String channelId = null;
    /**
     * Soft UUID from CustomerController. It is sent both as a header and as a signed parameter in
     * each TTS request.
     */
    private String uuid;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // startForegroundNotification runs before the rest of setup, so the service is promoted to
        // foreground as early as possible.
        super.onCreate();
        context = this;
        startForegroundNotification();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = null;
        cacheDir = this.getCacheDir().getAbsolutePath() + File.separator;
        init();
        initAudioTrack();
        uuid = CustomerController.getInstance(context).getSoftUUID();
        // Resolving the volume cap here means the first playback already uses it. applyVolume
        // repeats the lookup in case the customer id was not yet available.
        limitCustomerVolume();
    }

    private void init() {

    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        MemoryFileCache.getInstance().closeAll();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Because the default is false, an intent without this key switches later playback
                // back to the music stream.
                useSystemStream = bundle.getBoolean("asr.audio.stream.system", false);

                String text = bundle.getString("asr.audio.text");
                if (!TextUtils.isEmpty(text)) {
                    MyLog.d(TAG, "get audio text:" + text);
                    String lang = null;
                    // lang stays null when the key is absent, and playTtsText then falls back to
                    // zh_CN.
                    if(bundle.containsKey("asr.audio.text.language")){
                        lang = bundle.getString("asr.audio.text.language");
                    }
                    playTtsAudio(text, lang);
                }
                String url = bundle.getString("asr.audio.url");

                if (!TextUtils.isEmpty(url)) {
                    MyLog.d(TAG, "get audio url: ai examplevoice");
                    playUrlAudio(url);
                }

                String audioPlay = bundle.getString("asr.audio.play");

                if (!TextUtils.isEmpty(audioPlay)) {
                    MyLog.d(TAG, "get audio file:" + audioPlay);
                    playAudioFile(audioPlay);
                }

                String audio = bundle.getString("asr.audio");

                if (!TextUtils.isEmpty(audio)) {
                    // Both cancel values perform the same full stop.
                    if (audio.equals("asr.audio.cancel")) {
                        cancelAudio();
                    } else if (audio.equals("asr.audio.cancel.synthesizer")) {
                        cancelAudio();
                    }
                }

                String assetsPath = bundle.getString("asr.audio.play.assets");

                if (!TextUtils.isEmpty(assetsPath)) {
                    MyLog.d(TAG, "get audio file:" + assetsPath);
                    playAssetsAudio(assetsPath);
                }

                // getInt returns 0 for a missing key, so the positive check treats an absent key
                // as no request.
                int rawResId = bundle.getInt("asr.audio.play.res");
                if (rawResId > 0) {
                    MyLog.d(TAG, "get audio file:" + rawResId);
                    playRawAudio(rawResId);
                }

                String parcelKey = bundle.getString("asr.audio.play.parcel");
                if (!TextUtils.isEmpty(parcelKey)) {
                    playParcelAudio(parcelKey);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Queries the customer id only while channelId is empty, so once a non-empty id is found it is
     * never looked up again. Only one specific id lowers the cap, from 0.8 to 0.4. Any other id
     * keeps the current cap.
     */
    private void limitCustomerVolume() {
        if (TextUtils.isEmpty(channelId)) {
            channelId = CustomerController.getInstance(this).getCustomerId();
            if (!TextUtils.isEmpty(channelId)) {
                if (channelId.equals("080131")) {
                    maxVolume = 0.4f;
                    MyLog.i("tts", "reconfigure max vol: " + maxVolume);
                }
            }
        }
    }

    /**
     * Only the buffer size is prepared here. The AudioTrack itself is created for each playback in
     * playMemoryFileTrack.
     */
    private void initAudioTrack() {
        bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = null;
    }


    private void playUrlAudio(final String url) {
        // Runs on a separate thread because playUrl waits for the service lock. Any exception is
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playUrl(url);

                } catch (Exception e) {
                    MyLog.e(TAG, "playUrlAudio");
                }
            }
        }).start();
    }

    /**
     * Stops and releases any previous player, then builds a new one that prepares the URL
     * asynchronously. It starts in onPrepared, and on completion it unmutes music when the system
     * stream was used and is then released. Listeners are attached after prepareAsync but within
     * this same locked call.
     */
    private synchronized void playUrl(String url) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            applyVolume(mediaPlayer);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // boostSystemVolume runs before the stream type is chosen, so the system stream level
            // follows the user's music level before playback begins.
            if (useSystemStream) {
                boostSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // After playing on the system stream, the music stream is unmuted again.
                    if (useSystemStream) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        } catch (Exception e) {
                            MyLog.e(TAG, "volume control error!");
                        }
                    }

                    // Releases this specific player and clears the field only if a newer request
                    // has not replaced it.
                    releaseCompleted(player);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            // On any setup failure the partly built player is released so the field ends up null.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void playAssetsAudio(final String assets) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playAssetFile(assets);

                } catch (Exception e) {
                    MyLog.e(TAG, "playAssetsAudio");
                }
            }
        }).start();
    }

    /**
     * Unlike the URL path, this prepares synchronously, so the descriptor can be closed as soon as
     * prepare returns. An IOException from opening or preparing releases the player and returns
     * before any listener is attached.
     */
    private synchronized void playAssetFile(String assets) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            applyVolume(mediaPlayer);
            AssetManager assetManager = getAssets();
            try {
                // AssetManager.openFd only works for assets stored uncompressed in the package.
                // Other assets throw and are handled by the IOException branch.
                AssetFileDescriptor fd = assetManager.openFd(assets);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                if (useSystemStream) {
                    boostSystemVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    releaseCompleted(player);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void playAudioFile(final String path) {
        // Empty paths are ignored before any thread is started.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPromptAudio(path);
                } catch (Exception e) {
                    MyLog.e(TAG, "playAudio");
                }
            }
        }).start();
    }

    /**
     * Maps command tokens to cached audio files. The notice and processor tokens play files
     * straight from the cache directory without copying, so those files must already exist there.
     * The changing, unknown and executing tokens take an asset name from a string resource, copy
     * it into cacheDir with ensureAssetFile, and then play it. Any other value is treated as an
     * asset path and goes through the same copy-then-play steps.
     */
    private void playPromptAudio(String path) {
        if ("asr.audio.play.notice".equals(path)) {
            playCachedAudio("notice.mp3");
        } else if ("asr.audio.play.processor".equals(path)) {
            playCachedAudio("processor.mp3");
        } else if ("asr.audio.play.changing".equals(path)) {
            String assetPath = this.getString(R.string.ai_audio_changing);
            SystemHelper.ensureAssetFile(this, assetPath, cacheDir);
            playCachedAudio(assetPath);
        } else if ("asr.audio.play.unknown".equals(path)) {
            String assetPath = this.getString(R.string.ai_audio_unkown);
            SystemHelper.ensureAssetFile(this, assetPath, cacheDir);
            playCachedAudio(assetPath);
        } else if ("asr.audio.play.executing".equals(path)) {
            String assetPath = this.getString(R.string.ai_audio_executing);
            SystemHelper.ensureAssetFile(this, assetPath, cacheDir);
            playCachedAudio(assetPath);
        } else {
            SystemHelper.ensureAssetFile(this, path, cacheDir);
            playCachedAudio(path);
        }
    }

    private void playParcelAudio(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playParcel(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, "play parcel error");
                    // A failed parcel still sends a completion notice, with delay 500 instead of
                    // the 0 used after normal playback.
                    notifyPlaybackComplete(500);
                }
            }
        }).start();
    }

    /**
     * Empty text never reaches the network. Otherwise the request, download and playback all run
     * on one new thread.
     */
    private void playTtsAudio(final String text, final String language) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playTtsText(text, language);
                } catch (Exception e) {
                    MyLog.e(TAG, "play tts error");
                }
            }
        }).start();
    }

    /**
     * Resolves the name against getCacheDir, the same directory held in cacheDir, so it plays
     * exactly what ensureAssetFile copied there.
     */
    private synchronized void playCachedAudio(String path) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            applyVolume(mediaPlayer);
            String dir = this.getCacheDir().getAbsolutePath() + File.separator;
            String file = dir + path;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file);
            if (useSystemStream) {
                boostSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (useSystemStream) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        } catch (Exception e) {
                            MyLog.e(TAG, "volume control error!");
                        }
                    }

                    releaseCompleted(player);
                }

            });

        } catch (Exception e) {
            MyLog.d(TAG, "player error");
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }


    /**
     * Plays a shared-memory buffer through MediaPlayer. On completion it closes the data source
     * and sends the completion notice with no delay. Only after that does it unmute music and
     * release the player.
     */
    private synchronized void playMemoryDataSource(final MemoryFileDataSource dataSource) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            applyVolume(mediaPlayer);

            mediaPlayer.reset();
            mediaPlayer.setDataSource(dataSource);
            if (useSystemStream) {
                boostSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    try {
                        // Close failures are ignored so that the completion notice is always sent.
                        dataSource.close();
                    } catch (Exception e) {
                    }

                    notifyPlaybackComplete(0);

                    if (useSystemStream) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        } catch (Exception e) {
                            MyLog.e(TAG, "volume control error!");
                        }
                    }


                    releaseCompleted(player);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Fallback for API levels below 23. It writes raw 16-bit mono PCM from the memory file into a
     * streaming AudioTrack on the calling thread, blocking until done. Any existing track is
     * stopped and released first.
     */
    private void playMemoryFileTrack(MemoryFile memoryFile) {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            int streamType = AudioManager.STREAM_MUSIC;
            if (useSystemStream) {
                boostSystemVolume();
                streamType = AudioManager.STREAM_SYSTEM;
            }

            audioTrack = new AudioTrack(streamType, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            byte[] bytes_new = new byte[4096];

            // Reading starts at byte offset 44, so the first 44 bytes of the buffer are never sent
            // to the track.
            int length = 44;
            int number = 0;
            int count = 4096;

            // In MODE_STREAM, play is started before writing, and each write blocks until the data
            // fits in the track buffer.
            audioTrack.play();

            try {
                while (true) {
                    // Each pass reads up to 4096 bytes from the current offset. For a 12,000-byte
                    // file the reads start at 44, 4140 and 8236, and the loop ends once the offset
                    // reaches at least 12,000.
                    number = memoryFile.readBytes(bytes_new, length, 0, count);
                    length += number;
                    audioTrack.write(bytes_new, 0, number);

                    if (length >= memoryFile.length()) {

                        break;
                    }

                    // cancelAudio stops the track from another thread, and this check ends the
                    // loop early when that happens.
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        MyLog.d(TAG, "audio track play stopped, break.");
                        break;
                    }
                }
            } catch (Exception error) {
            }


            try {
                // Marks the shared memory purgeable and closes it after the loop, whether the loop
                // finished or failed.
                memoryFile.allowPurging(true);
                memoryFile.close();
            } catch (Exception error) {
            }

            // Sent before the track is released and before the stream is unmuted.
            notifyPlaybackComplete(0);

            try {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (useSystemStream) {
                try {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                } catch (Exception e) {
                    MyLog.e(TAG, "volume control error!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private void notifyPlaybackComplete(long delay) {
        // Forwards the delay unchanged to SpeechUtils, which tells listeners that the spoken
        // interaction has finished.
        SpeechUtils.sendInteractTextComplete(context, delay);
    }

    /**
     * Synchronized with the play methods. The identity check stops a finishing player from
     * clearing a newer player that a later request has installed.
     */
    private synchronized void releaseCompleted(MediaPlayer player) {
        try {
            player.reset();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaPlayer == player) {
            mediaPlayer = null;
        }
    }

    /**
     * Plays a shared-memory buffer registered in MemoryFileCache under the given key. A missing
     * key only logs and returns without a completion notice.
     */
    private void playParcel(String key) {
        MemoryFile parcel = MemoryFileCache.getInstance().getFile(key);
        if (parcel == null) {
            MyLog.d(TAG, "play parcel failed!");
            return;
        }

        System.out.println("got " + parcel.length() + "Bytes to mem");

        try {
            // MediaPlayer.setDataSource(MediaDataSource) exists from API 23 (M). Older devices
            // fall back to the AudioTrack PCM loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                playMemoryDataSource(new MemoryFileDataSource(parcel));
            } else {
                playMemoryFileTrack(parcel);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playRawAudio(final int res) {
        // Runs on its own thread, like the other play requests. Exceptions are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playRawResource(res);

                } catch (Exception e) {
                    MyLog.e(TAG, "playResRawAudio");
                }
            }
        }).start();
    }

    /**
     * Same synchronous-prepare flow as playAssetFile, but the descriptor comes from a raw resource
     * id.
     */
    private synchronized void playRawResource(int res) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            applyVolume(mediaPlayer);
            AssetFileDescriptor fd = getResources().openRawResourceFd(res);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                if (useSystemStream) {
                    boostSystemVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    releaseCompleted(player);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Sets the player gain to the music-stream level ratio times volumeScale, capped at maxVolume.
     * For example, music at 6 of 15 gives 0.4, which stays below a 0.8 cap. At 15 of 15 the ratio
     * of 1.0 is cut to 0.8, or to 0.4 for the limited customer.
     */
    private void applyVolume(MediaPlayer mp) {
        // Repeated for each playback so the customer cap applies once the id becomes available.
        limitCustomerVolume();

        if (maxVolume >= 1f) {
            return;
        }

        float scaled = (float) audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeScale;
        if (scaled > maxVolume) {
            scaled = maxVolume;
        }

        MyLog.i("player", "vol " + scaled + ", scale: " + volumeScale);
        mp.setVolume(scaled, scaled);
    }

    /**
     * Sets the system stream to the same fraction of its range that the music stream currently
     * uses, with a floor of 1. For example, music at 6 of 15 with a system maximum of 7 gives 7 ×
     * 6 / 15 = 2.8, truncated to 2. Music at 0 is raised to 1. Flag 0 changes the level without
     * showing volume UI.
     */
    private void boostSystemVolume() {
        try {
            if (audioManager == null) {
                return;
            }
            float musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float systemVolRatio = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * musicVolume / musicMaxVolume;
            if (systemVolRatio < 1) {
                systemVolRatio = 1;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) systemVolRatio, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String SERVER_TTS_URL = "http://gw.tts.example/tts/tv/1.0/short/";
    private static final String TTS_ROLE = "Female";

    /**
     * A null or empty language defaults to zh_CN before the request is made.
     */
    private void playTtsText(String text, String language) {
        if (TextUtils.isEmpty(language)) {
            language = "zh_CN";
        }

        try {
            requestTts(SERVER_TTS_URL, text, language);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "play tts error 2");
        }
    }

    /**
     * Posts the text to the TTS endpoint with identity and signature headers. An audio response is
     * copied into a new MemoryFile and played from it. The authorization header is the upper-case
     * MD5 of the signed parameters, concatenated as key then value in insertion order with a fixed
     * suffix after them. Without audio_format the string is channel_id, id, language, zh_CN, role,
     * Female, tag, single, timestamp, ts, uuid and the uuid value, then the suffix.
     */
    private void requestTts(String url, String text, String language) throws IOException, ResponseReadException {
        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.addRequestProperty("tag", "single");
        connection.setRequestProperty("User-Agent", context.getPackageName());
        connection.setRequestProperty("Content-Type", "application/txt");
        connection.setRequestProperty("language", language);
        connection.setRequestProperty("role", TTS_ROLE);
        connection.addRequestProperty("channel_id", channelId);
        connection.setRequestProperty("uuid", uuid);
        String timestamp = BaseUtils.getTimeStamp();
        connection.setRequestProperty("timestamp", timestamp);


        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
        // Below API 23 the response must be raw 16 kHz 16-bit PCM for the AudioTrack path. The
        // format is both sent as a header and placed first in the signed parameters, so the
        // signature changes with it.
        boolean isOldVersion = Build.VERSION.SDK_INT < 23;
        if (isOldVersion) {
            connection.setRequestProperty("audio_format", "pcm_16k_16bit");
            paramsMap.put("audio_format", "pcm_16k_16bit");
        }
        paramsMap.put("channel_id", channelId);
        paramsMap.put("language", language);
        paramsMap.put("role", TTS_ROLE);
        paramsMap.put("tag", "single");
        paramsMap.put("timestamp", timestamp);
        paramsMap.put("uuid", uuid);
        StringBuilder stringSB = new StringBuilder();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // String.valueOf turns a null channelId or uuid into the text "null", which is what
            // gets signed.
            String value = String.valueOf(entry.getValue());
            stringSB.append(key).append(value);
        }
        stringSB.append("YOUR_TTS_SIGN_SALT");
        String tokenString = stringSB.toString();
        String token = Md5Utils.getMD5(tokenString).toUpperCase();
        connection.setRequestProperty("authorization", token);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(15 * 1000);

        // The request body is the bare text, written through PrintWriter with the platform default
        // charset. Sending it starts the request, and getContentType then waits for the response
        // headers.
        PrintWriter writer = new PrintWriter(connection.getOutputStream());
        writer.write(text);
        writer.close();

        String type = connection.getContentType();
        MyLog.d(TAG, "contentType:" + type);

        // Only audio content types are played. The subtype after the last slash, such as mp3 from
        // audio/mp3, is used only in the memory file's name.
        if (!TextUtils.isEmpty(type) &&
                (type.contains("audio/"))) {

            String format = "";
            try {
                format = type.substring(type.lastIndexOf("/") + 1);
            } catch (Exception ex) {
            }

            byte[] content = HttpUtils.readBytes(connection);
            if (memoryFile != null) {
                memoryFile.close();
                memoryFile = null;
            }

            // The shared memory is allocated with 32000 bytes beyond the response size, and the
            // response bytes are written from its start.
            memoryFile = new MemoryFile("tts_audio." + format, content.length + 32000);
            OutputStream outputStream = memoryFile.getOutputStream();
            outputStream.write(content, 0, content.length);
            outputStream.flush();

            System.out.println("write " + memoryFile.length() + "Bytes to mem, format " + format);
            try {
                // On M and later this returns once asynchronous preparation has begun. Below M it
                // blocks this thread until the PCM loop ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    playMemoryDataSource(new MemoryFileDataSource(memoryFile));
                } else {
                    playMemoryFileTrack(memoryFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            outputStream.close();
        } else {
            // Non-audio responses are read as text and only printed to stderr. Nothing is played
            // and no completion notice is sent.
            System.err.println("ERROR: content-type= " + type);
            // 处理错误结果
            String streamStr = HttpUtils.readString(connection);
            System.err.println(streamStr);
        }

        connection.disconnect();
    }

    /**
     * Only on Android O and later does this create a high-importance channel and promote the
     * service to foreground with notification id 10. From Q onward it declares the media-playback
     * foreground type. On earlier versions nothing is called, and failures are only logged.
     */
    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "com.sellator.quavador";
                String channelName = "VOICE SERVICE";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.icon_ai_speech)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory("service")
                        .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(10, notification);
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Stops everything that may be playing. It unmutes music only when AppConfig.streamMuteControl
     * is set, releases the current player, and stops the AudioTrack, which ends its write loop. It
     * then closes every cached shared-memory file. It holds the same lock as the player methods,
     * so it waits for any setup in progress.
     */
    private synchronized void cancelAudio() {
        // Unmutes the music stream when AppConfig enables stream mute control.
        if (AppConfig.streamMuteControl) {
            try {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            } catch (Exception e) {
                MyLog.e(TAG, "volume control error!");
            }
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            MyLog.d(TAG, "stop mediaplayer error!");
        }

        try {
            if (audioTrack != null) {
                // The track is only stopped here. The write loop on the playback thread sees the
                // stopped state and then releases the track itself.
                audioTrack.stop();
            }
        } catch (Exception e) {
            MyLog.d(TAG, "stop audio track error!");
        }

        try {
            MemoryFileCache.getInstance().closeAll();
        } catch (Exception e) {
            MyLog.d(TAG, "clear memory files error!");
        }
    }
}
