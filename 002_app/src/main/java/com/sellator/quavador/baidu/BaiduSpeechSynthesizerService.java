/*
 * Android service that turns intent extras into audio. Text is sent to Baidu's text2audio HTTP
 * endpoint on a worker thread and the returned audio is played back, while prompt keys, asset
 * paths and raw resource ids are played directly with a MediaPlayer. onCreate must run before any
 * playback, because it sets the AudioManager, cache directory, device id, credentials and PCM
 * buffer size that the other methods read. onStartCommand hands each extra to a play or synthesis
 * method. Synthesized audio sits in a MemoryFile guarded by synthLock and is played through a
 * MediaDataSource on API 23+ or a streaming AudioTrack below that.
 */
package com.sellator.quavador.baidu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import androidx.annotation.RequiresApi;
import android.text.TextUtils;

import com.sellator.quavador.R;
import com.sellator.quavador.config.AsrSwitch;

import app.speech.MemoryFileDataSource;
import com.sellator.quavador.base.BaseUtils;
import app.device.AppConfig;
import app.device.SystemHelper;
import speech.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaiduSpeechSynthesizerService extends Service {
    /**
     * These credentials are the defaults; loadRemoteKeys replaces all three at once when a
     * three-part remote string is present.
     */
    protected String appId = "YOUR_APP_ID";
    protected String apiKey = "YOUR_API_KEY";
    protected String secretKey = "YOUR_SECRET_KEY";

    private static int mode;
    private static String textModelPath;
    private static String modelPath;
    /**
     * Shared by every MediaPlayer path. Each play method stops and releases the current instance
     * before creating a new one, so a new prompt cuts off the one playing; completion and error
     * handlers set it back to null.
     */
    private MediaPlayer mediaPlayer;
    private String cacheDirPath;
    private AudioManager audioManager;
    /**
     * Set again by every start intent (false when the extra is absent); it picks STREAM_SYSTEM
     * versus STREAM_MUSIC for every later playback.
     */
    private boolean useSystemStream;
    /**
     * Holds the most recent synthesized clip and stays open while it plays; it is only closed when
     * the next synthesis replaces it, under synthLock.
     */
    private MemoryFile memoryFile = null;
    /**
     * Serializes synthesis threads around memoryFile and playback, so overlapping requests play
     * one after another instead of swapping the buffer mid-play.
     */
    private final Object synthLock = new Object();

    /*是男还是女*/
    private final int voice = 0;
    /* 合成的语速 */
    private final int speed = 5;
    /* 合成的音调 */
    private final int pitch = 5;
    /*合成的音量*/
    private final int volume = 5;
    /*返回的音频格式*/
    private int audioFormat = 4;
    /*采样率*/
    private static int sampleRate = 16000;
    /**
     * Sent as the cuid parameter of each synthesis request.
     */
    private String deviceId;

    /**
     * Only used for the PCM path below API 23; created per clip in playPcmStream and released when
     * the clip ends.
     */
    private AudioTrack audioTrack;
    /**
     * Computed once in initAudioTrack for 16 kHz mono 16-bit output and reused for each AudioTrack
     * created.
     */
    private int minBufferSize;

    /*text2audio请求HTTP请求URL*/
    public final String ttsUrl = "http://tsn.baidu.com/text2audio";

    /**
     * Maps the aue code to a file extension by indexing exts with audioFormat-3, so 3→mp3, 4 and
     * 5→pcm, 6→wav; a code outside 3..6 throws ArrayIndexOutOfBoundsException.
     */
    private String audioExtension(int audioFormat) {
        String[] exts = new String[] {"mp3", "pcm", "pcm", "wav"};  // aue={3, 4, 5, 6}对应的音频文件格式
        return exts[audioFormat-3];
    }

    /**
     * Expects the form "id|key|secret". split drops trailing empty strings, so "a|b|" yields two
     * parts, and any count other than three leaves all defaults in place.
     */
    private void loadRemoteKeys() {
        String keys = AsrSwitch.getInstance(this).getTtsKeys();
        if (!TextUtils.isEmpty(keys)) {
            String [] values = keys.split("\\|");
            if (values != null && values.length == 3) {
                appId = values[0];
                apiKey = values[1];
                secretKey = values[2];
                android.util.Log.d("SynthesizerService", "use remote key!");
            }
        }
    }

    /**
     * Only the minimum buffer size is prepared here; the track itself is built per clip in
     * playPcmStream.
     */
    private void initAudioTrack() {
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = null;
    }

    /**
     * prepare() is synchronous, so the asset is fully prepared before the listeners are attached;
     * the descriptor is closed after prepare because the player no longer needs it open.
     */
    private void playAssetFile(String assetFile) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();

            AssetManager am = getAssets();
            AssetFileDescriptor afd;
            try {
                afd = am.openFd(assetFile);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                        .getStartOffset(), afd.getLength());
                if (useSystemStream) {
                    this.boostStreamVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaplayer) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    /**
     * Known keys map to fixed prompts: the first two play cache files by name, and the next three
     * use a localized string resource as the file name, passing it to SystemHelper.ensureAssetFile
     * first. Any other value is treated as a file name and played only when it resolves inside the
     * cache directory.
     */
    private void playPrompt(String audioText) {
        if (TextUtils.isEmpty(audioText)) return;
        if ("asr.audio.play.notice".equals(audioText)) {
            playCacheFile("notice.wav");
        } else if ("asr.audio.play.processor".equals(audioText)) {
            playCacheFile("processor.wav");
        } else if ("asr.audio.play.changing".equals(audioText)) {
            String text = getString(R.string.audio_status_changing);
            SystemHelper.ensureAssetFile(this, text, cacheDirPath);
            playCacheFile(text);
        } else if ("asr.audio.play.unknown".equals(audioText)) {
            String text = getString(R.string.audio_status_unknown);
            SystemHelper.ensureAssetFile(this, text, cacheDirPath);
            playCacheFile(text);
        } else if ("asr.audio.play.executing".equals(audioText)) {
            String text = getString(R.string.audio_status_executing);
            SystemHelper.ensureAssetFile(this, text, cacheDirPath);
            playCacheFile(text);
        } else {
            // Stops names such as "../shared_prefs/x" from reaching ensureAssetFile or the player.
            if (!isInCacheDir(audioText)) return;
            SystemHelper.ensureAssetFile(this, audioText, cacheDirPath);
            playCacheFile(audioText);
        }
    }

    /**
     * Both paths are canonicalized before comparing, so "..", "." and symlinks are resolved first.
     * The separator suffix makes an empty name (which resolves to the base itself) and sibling
     * paths like "cache2/x" return false. An IOException also returns false.
     */
    private boolean isInCacheDir(String name) {
        try {
            File base = getCacheDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Empty text is dropped here, so no thread or network request is started for it.
     */
    private void speakText(String text) {
        if (TextUtils.isEmpty(text)) return;

        requestSynthesis(text);
    }

    /**
     * Builds the absolute path from getCacheDir plus the given name and prepares asynchronously;
     * onPrepared starts playback once preparation finishes off the calling thread.
     */
    private void playCacheFile(String cacheFile) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();

            String filePath = getCacheDir().getAbsolutePath()+ File.separator;
            String fullPath = filePath + cacheFile;

            mediaPlayer.setDataSource(fullPath);
            if (useSystemStream) {
                this.boostStreamVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // When the system stream was used, STREAM_MUSIC is unmuted on completion
                        // before the player is released and the field cleared.
                        public void onCompletion(MediaPlayer mediaplayer) {
                            if (useSystemStream) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Requires API 23 because MediaDataSource-backed setDataSource was added there. It is
     * synchronized on the service, like cancelPlayback, so a cancel cannot interleave with
     * swapping the shared player.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private synchronized void playDataSource(MemoryFileDataSource dataSource) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(dataSource);
            if (useSystemStream) {
                this.boostStreamVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaplayer) {
                            if (useSystemStream) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Called from the synthesis thread while synthLock is held. AudioTrack.write in stream mode
     * blocks, so the thread stays here until the whole clip has been written.
     */
    private void playPcmStream(MemoryFile memFile) {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            int streamType;
            if (useSystemStream) {
                this.boostStreamVolume();
                streamType = AudioManager.STREAM_SYSTEM;
            } else {
                streamType = AudioManager.STREAM_MUSIC;
            }
            audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
            // Reads at most 4096 bytes per pass from offset readSize. For a 10000-byte clip the
            // reads are 4096, 4096 and 1808 bytes, after which readSize equals the length and the
            // loop exits.
            byte[] bufData = new byte[4096];
            audioTrack.play();
            int readSize = 0;
            do {
                try {
                    int size = memFile.readBytes(bufData, readSize, 0, Math.min(bufData.length, memFile.length() - readSize));
                    readSize += size;
                    audioTrack.write(bufData, 0, size);
                } catch (Exception ex) {
                    break;
                }
            } while (readSize < memFile.length());
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            // Same unmute rule as the MediaPlayer completion handlers, but here it runs when the
            // write loop finishes.
            if (useSystemStream) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /**
     * Same flow as playAssetFile, but the descriptor comes from a raw resource id, which must be
     * positive to reach here from onStartCommand.
     */
    private void playRawResource(int res) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();

            AssetFileDescriptor afd;
            try {
                afd = getResources().openRawResourceFd(res);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                        .getStartOffset(), afd.getLength());
                if (useSystemStream) {
                    this.boostStreamVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaplayer) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaplayer) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }

    // Scales the system stream volume to match the current music stream volume
    private void boostStreamVolume() {
        // Before onCreate sets audioManager nothing is changed. Afterwards the music volume's
        // fraction of its maximum is applied to the system stream's range. Example: music 7 of 15
        // with system max 7 gives 7*7/15 = 3.27, set as 3. A result below 1, as when music is at
        // 0, is raised to 1 so the prompt stays audible.
        if (audioManager == null) {
            return;
        }
        try {
            float currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            float maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

            float newVolume = (maxSystemVolume * currVolume / maxVolume);
            if (newVolume < 1) newVolume = 1;
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) newVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The HTTP request runs on a new thread because Android forbids network I/O on the main
     * thread. Each call starts its own thread, and failures are only printed.
     */
    private void requestSynthesis(String content) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaiduSpeechSynthesizerService.this.synthesize(content);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a fresh token for every request, then builds a form-encoded POST body. On API 23+
     * aue is forced to 3 (mp3) so MediaPlayer can decode it, and the field keeps that value for
     * later calls. Below 23 the default 4 (pcm) is kept for the raw AudioTrack path.
     */
    private void synthesize(String content) throws Exception{
        TokenFetcher tk = new TokenFetcher(apiKey, secretKey, "audio_voice_assistant_get");
        // 先获取token
        tk.refresh();
        String cuid = deviceId;
        String token = tk.getToken();

        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
            audioFormat = 3;
        }
        // The text is URL-encoded twice before being placed in the tex parameter.
        String tex = HttpUtils.urlEncode(HttpUtils.urlEncode(content));

        String postParams = "tex=" + tex;
        postParams += "&per=" + voice;
        postParams += "&spd=" + speed;
        postParams += "&pit=" + pitch;
        postParams += "&vol=" + volume;
        postParams += "&cuid=" + cuid;
        postParams += "&tok=" + token;
        postParams += "&aue=" + audioFormat;
        postParams += "&lan=zh&ctp=1";

        // The token is masked before the request line is printed, so it does not appear in the log
        // output.
        System.out.println(ttsUrl+"?"+postParams.replace("&tok=" + token, "&tok=***"));

        HttpURLConnection conn = (HttpURLConnection) new URL(ttsUrl)
                .openConnection();
        conn.setDoInput(true); //设置输入流,默认就是true
        conn.setDoOutput(true);
        // This sets only the connect timeout; reading the response has no timeout set here.
        conn.setConnectTimeout(5000);
        PrintWriter out = new PrintWriter(conn.getOutputStream());
        out.write(postParams);
        out.close();
        String contentType = conn.getContentType();
        // The server signals success through an audio content type; anything else is read as a
        // text error body and printed, and nothing is played.
        if (contentType.contains("audio/")) {
            byte[] buf = HttpUtils.readBytes(conn);
            String audio_file = audioExtension(audioFormat);
            synchronized (synthLock) {
                // Closing the previous clip here, inside the lock, means the buffer being replaced
                // is never the one still being played, because playback of that clip also happened
                // while the lock was held.
                if (memoryFile != null) {
                    memoryFile.close();
                    memoryFile = null;
                }
                memoryFile = new MemoryFile("tts_audio."+audio_file, buf.length);
                OutputStream os = memoryFile.getOutputStream();
                os.write(buf);
                os.close();
                System.out.println("write " + memoryFile.length() + "Bytes to mem, format " + audio_file);
                // Playback is chosen by the same API check that picked the format: mp3 through a
                // MediaPlayer data source on 23+, raw 16 kHz PCM through AudioTrack below.
                if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
                    MemoryFileDataSource mediaDataSource = new MemoryFileDataSource(memoryFile);
                    playDataSource(mediaDataSource);
                } else {
                    playPcmStream(memoryFile);
                }
            }
        } else {
            System.err.println("ERROR: content-type= " + contentType);
            String err = HttpUtils.readString(conn);
            System.err.println(err);
        }
    }

    /**
     * Unmutes STREAM_MUSIC only when AppConfig.streamMuteControl is on, then stops and releases
     * the shared MediaPlayer if one exists.
     */
    private synchronized void cancelPlayback() {
        if (AppConfig.streamMuteControl) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Applies the same unmute rule as cancelPlayback but leaves any playback running.
     */
    private void restoreMute() {
        if (AppConfig.streamMuteControl) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any start intent is handled. The AudioManager, cache path and device id are
        // needed by the playback and synthesis paths, loadRemoteKeys must run before the first
        // synthesis reads the credentials, and initAudioTrack must run before PCM playback uses
        // minBufferSize.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mode = 0;
        mediaPlayer = null;

        // The trailing separator lets file names be appended directly; this is the same directory
        // that isInCacheDir and playCacheFile resolve against.
        cacheDirPath = getCacheDir().getAbsolutePath() + File.separator;
        textModelPath = cacheDirPath + "bd_etts_text.dat";
        modelPath = cacheDirPath + "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat";
        deviceId = BaseUtils.getDeviceID(this);
        loadRemoteKeys();
        initHook();
        initAudioTrack();
    }


    private void initHook() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be used through startService intents, not
        // bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Only the MediaPlayer is released here.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one with no extras does nothing. One intent may carry several extras,
        // and they are handled in the order text, prompt, command, asset, raw resource. Each
        // MediaPlayer path releases the previous player, so of several such extras in one intent
        // the last one handled is the one heard.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Read first so that every playback started by this intent uses the same stream
                // choice.
                useSystemStream = bundle.getBoolean("asr.audio.stream.system", false);
                String audioText = bundle.getString("asr.audio.text");
                if (!TextUtils.isEmpty(audioText)) {
                    android.util.Log.d("SynthesizerService", "get audio text:" + audioText);
                    this.speakText(audioText);
                }
                String audioFile = bundle.getString("asr.audio.play");
                if (!TextUtils.isEmpty(audioFile)) {
                    android.util.Log.d("SynthesizerService", "get audio file:" + audioFile);
                    this.playPrompt(audioFile);
                }
                String command = bundle.getString("asr.audio");
                if (!TextUtils.isEmpty(command)) {
                    if (command.equals("asr.audio.cancel")) {
                        this.cancelPlayback();
                    } else if (command.equals("asr.audio.cancel.synthesizer")) {
                        this.restoreMute();
                    }
                }
                String assetFile = bundle.getString("asr.audio.play.assets");
                if (!TextUtils.isEmpty(assetFile)) {
                    android.util.Log.d("SynthesizerService", "get audio file:" + assetFile);
                    this.playAssetFile(assetFile);
                }

                // getInt returns 0 when the key is absent, and the check below only accepts
                // positive ids, so 0 means no resource was requested.
                int rawResource = bundle.getInt("asr.audio.play.res");
                if (rawResource > 0) {
                    android.util.Log.d("SynthesizerService", "get audio file:" + rawResource);
                    this.playRawResource(rawResource);
                }
            }
        }
        // The restart behavior is whatever the base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }
}
