/*
 * A start-only Android service that turns command intents into speech synthesis or short audio
 * clips, using one speech engine and one MediaPlayer. onCreate builds the engine and its
 * parameters once, before any command arrives. Then each onStartCommand reads the intent extras
 * and sends them to text synthesis, to playback of a cached file, asset or raw resource, or to a
 * cancel path. All playback methods share the mediaPlayer field and release any current player
 * before making a new one, so only the most recent clip plays. The useSystemStream flag comes from
 * each command, and the playback methods read it to choose an audio stream.
 */
package com.sellator.quavador.sibichi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quavador.AIError;
import com.quavador.c_2;
import com.quavador.k.b.b_2;
import com.sellator.quavador.R;

import app.device.AppConfig;
import app.device.SystemHelper;

import java.io.File;
import java.io.IOException;

public class SibichiSpeechSynthesizerService extends Service {
    /**
     * Created in initSynthesizer during onCreate. It is set to null when one of its calls throws
     * in onDestroy or a cancel path, and those paths then skip it.
     */
    private b_2 ttsEngine;
    /**
     * Parameter object built once in initSynthesizer and passed with every text to synthesizeText.
     */
    private com.quavador.k.c.b_2 ttsConfig;
    /**
     * Overwritten by every command that has extras, and false when the key is absent. It picks
     * STREAM_SYSTEM or STREAM_MUSIC, and in playCachedFile it decides whether completion unmutes
     * the music stream.
     */
    private boolean useSystemStream;
    /**
     * Holds at most one live player: each play method stops and releases the old one first, and
     * completion listeners release it and set it back to null.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Absolute cache directory with a trailing separator, passed to SystemHelper.ensureAssetFile
     * as the target directory for named clips.
     */
    private String cacheDirPath;

    private void noop() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but not bind to it, so all work
        // arrives through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = null;

        cacheDirPath = getCacheDir().getAbsolutePath() + File.separator;
        noop();
        // Runs once per service instance, before the first onStartCommand, so ttsEngine and
        // ttsConfig are ready when text arrives.
        initSynthesizer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no extras, does nothing here.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // Read first so that the stream choice applies to every playback request in the
                // same bundle.
                useSystemStream = bundle.getBoolean("asr.audio.stream.system", false);
                String audioText = bundle.getString("asr.audio.text");
                if (!TextUtils.isEmpty(audioText)) {
                    Log.d("SibichiTTs", "get audio text:" + audioText);
                    synthesizeText(audioText);
                }
                String audioFile = bundle.getString("asr.audio.play");
                if (!TextUtils.isEmpty(audioFile)) {
                    Log.d("SibichiTTs", "get audio file:" + audioFile);
                    playNamedAudio(audioFile);
                }
                // One intent may carry several keys, and they are handled in a fixed order: text,
                // named clip, control, asset, raw resource. For example, if both asr.audio.play
                // and asr.audio.play.assets are present, the asset replaces the named clip, and
                // asr.audio.cancel stops a clip started earlier in the same call.
                String audioControl = bundle.getString("asr.audio");
                if (!TextUtils.isEmpty(audioControl)) {
                    if (audioControl.equals("asr.audio.cancel")) {
                        cancelPlayback();
                    } else if (audioControl.equals("asr.audio.cancel.synthesizer")) {
                        cancelSynthesizer();
                    }
                }
                String audioAssets = bundle.getString("asr.audio.play.assets");
                if (!TextUtils.isEmpty(audioAssets)) {
                    Log.d("SibichiTTs", "get audio file:" + audioAssets);
                    playAssetFile(audioAssets);
                }
                // getInt returns 0 when the key is missing, so only positive resource ids start
                // playback.
                int audioRawIndex = bundle.getInt("asr.audio.play.res");
                if (audioRawIndex > 0) {
                    Log.d("SibichiTTs", "get audio file:" + audioRawIndex);
                    playRawResource(audioRawIndex);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Any exception from the engine calls is logged and the field cleared; the player below is
        // released either way.
        try {
            if (null != ttsEngine) {
                ttsEngine.g();
                ttsEngine.d();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ttsEngine = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private void initSynthesizer() {
        com.quavador.b_2 authConfig = new com.quavador.b_2("YOUR_APP_KEY", "YOUR_PRODUCT_ID",
                "YOUR_PRODUCT_KEY", "YOUR_PRODUCT_SECRET");
        authConfig.C(5000);

        // 授权
        c_2.e(getApplicationContext(), authConfig, new c_2.a_2() {
            @Override
            public void b() {
                Log.d("SibichiTTs", "Authorized success");
            }

            @Override
            public void a(final String json, final String error) {
                Log.d("SibichiTTs", "Authorized error");
            }
        });

        // 创建合成类对象
        ttsEngine = b_2.c();
        com.quavador.k.a.b_2 engineConfig = new com.quavador.k.a.b_2();
        // 为合成引擎设置回调监听
        ttsEngine.e(engineConfig, new com.quavador.k.d.b_2() {

            @Override
            public void onInit(int status) {
                Log.d("SibichiTTs", "onInit()");
                // Status 0 is logged as success and anything else as failure; nothing else reacts
                // to the status.
                if (status == 0) {
                    Log.i("SibichiTTs", "初始化成功!");
                } else {
                    Log.i("SibichiTTs", "初始化失败!");
                }
            }

            @Override
            public void onSynthesizeStart(String s) {
                Log.d("SibichiTTs", "onSynthesizeStart: " + s);
            }

            @Override
            public void c(String s, byte[] bytes) {
                // Only the chunk length is logged; the bytes are neither stored nor played by this
                // class.
                Log.d("SibichiTTs", "onSynthesizeDataArrived: " + s + " " + bytes.length);
            }

            @Override
            public void onSynthesizeFinish(String s) {
                Log.d("SibichiTTs", "onSynthesizeFinish: " + s);
            }

            @Override
            public void d(String s) {
                Log.e("SibichiTTs", "onCompletion: " + s);
            }

            @Override
            public void e(String s, AIError aiError) {
                Log.e("SibichiTTs", "onError: " + s + "," + aiError.toString());
            }

            // Ignores its three arguments.
            @Override
            public void b(int current, int total, boolean done) {

            }

            @Override
            public void a(String s) {
                Log.e("SibichiTTs", "onReady: " + s);
            }
        });

        // 创建合成器参数对象
        com.quavador.k.c.b_2 synthParams = new com.quavador.k.c.b_2();
        // The field is assigned before the setters below run; it refers to the same object, so it
        // carries the values they set.
        ttsConfig = synthParams;
        synthParams.p("text");
        // Builds a path of the external storage root plus "/tts".
        synthParams.m(Environment.getExternalStorageDirectory() + "/tts");
        synthParams.n("xjingf");
        synthParams.o("1.0");
        synthParams.q("50");
    }

    /**
     * Maps request keys to file names in the cache directory, then plays that file with
     * playCachedFile.
     */
    private void playNamedAudio(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // notice.wav and processor.wav are played straight from the cache, with no ensureAssetFile
        // call, so they must already be there.
        if (name.equals("asr.audio.play.notice")) {
            playCachedFile("notice.wav");
        } else if (name.equals("asr.audio.play.processor")) {
            playCachedFile("processor.wav");
        } else if (name.equals("asr.audio.play.changing")) {
            // The file name comes from a string resource and goes through
            // SystemHelper.ensureAssetFile with the cache directory before playback; the next two
            // branches do the same.
            String applying = getString(R.string.asr_engine_not_ai_changing);
            SystemHelper.ensureAssetFile(this, applying, cacheDirPath);
            playCachedFile(applying);
        } else if (name.equals("asr.audio.play.unknown")) {
            String unknown = getString(R.string.asr_engine_not_ai_unknown);
            SystemHelper.ensureAssetFile(this, unknown, cacheDirPath);
            playCachedFile(unknown);
        } else if (name.equals("asr.audio.play.executing")) {
            String executing = getString(R.string.asr_engine_not_ai_executing);
            SystemHelper.ensureAssetFile(this, executing, cacheDirPath);
            playCachedFile(executing);
        } else {
            // Any other value is used as a file name in the same way as the resource-backed names.
            SystemHelper.ensureAssetFile(this, name, cacheDirPath);
            playCachedFile(name);
        }
    }

    private void synthesizeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Skipped for empty text; otherwise the shared ttsConfig and the fixed string "1024"
            // go with it.
            ttsEngine.f(ttsConfig, text, "1024");
        }
    }

    private void playCachedFile(String fileName) {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            // Same prefix as cacheDirPath, rebuilt here. A name with no file there makes
            // setDataSource throw, and the catch below releases the player.
            String fullDir = getCacheDir().getAbsolutePath() + File.separator;
            mediaPlayer.setDataSource(fullDir+fileName);
            if (useSystemStream) {
                // Volume is adjusted before the system stream is selected, so the clip starts at
                // the scaled level.
                boostSystemVolume();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.setLooping(false);
            // prepareAsync returns at once, and playback starts only from onPrepared.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (useSystemStream) {
                        // Only system-stream clips unmute STREAM_MUSIC when they finish.
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                    mediaPlayer.release();
                    // Clearing the field keeps the next play method from stopping an
                    // already-released player.
                    mediaPlayer = null;
                }

            });
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void playRawResource(int res) {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            // An invalid resource id throws here, and the outer catch releases the new player.
            AssetFileDescriptor afd = getResources().openRawResourceFd(res);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                if (useSystemStream) {
                    boostSystemVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                // prepare is synchronous. An IOException from these steps is only logged, the
                // player stays assigned, and the listeners below are still attached.
                mediaPlayer.prepare();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            });
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void playAssetFile(String assetFilePath) {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            AssetManager assetManager = getAssets();
            try {
                // The path is relative to the assets root, and openFd only works on assets stored
                // uncompressed. A failure throws IOException into the inner catch.
                AssetFileDescriptor afd = assetManager.openFd(assetFilePath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                if (useSystemStream) {
                    boostSystemVolume();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    // Scales the system stream volume to the music stream's relative level, at least 1
    private void boostSystemVolume() {
        if (audioManager == null) {
            return;
        }
        try {
            float musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float systemMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // Example: music at 7 of 15 with a system maximum of 7 gives 7*7/15 = 3.27, which the
            // cast truncates to 3. Music at 0 gives 0, which is raised to 1.
            float systemVolume = musicVolume * systemMax / musicMax;
            if (systemVolume < 1.0f) {
                systemVolume = 1.0f;
            }
            // Flags 0 sets the volume without showing volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) systemVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles asr.audio.cancel: calls the engine, unmutes music when AppConfig.streamMuteControl
     * is set, then stops and drops the current player.
     */
    private void cancelPlayback() {
        try {
            if (null != ttsEngine) {
                ttsEngine.g();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a throw the field stays null, so later cancels and onDestroy skip the engine.
            ttsEngine = null;
        }
        if (AppConfig.streamMuteControl) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Handles asr.audio.cancel.synthesizer: the same engine and unmute steps as cancelPlayback,
     * but any playing clip keeps going.
     */
    private void cancelSynthesizer() {
        try {
            if (null != ttsEngine) {
                ttsEngine.g();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ttsEngine = null;
        }
        // Unmuting is gated by the shared AppConfig flag, not by useSystemStream.
        if (AppConfig.streamMuteControl) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }
}
