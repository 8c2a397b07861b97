/*
 * Turns spoken volume commands in Chinese or English into one of seven direction codes and applies
 * them to the music stream. setVolume tests keywords in a fixed order, and the first match wins.
 * It then routes to applyVolumeWithDelay, or to setMuteState for mute and unmute. Both of those
 * call applyVolumeChange. On API 23 and above, when allowKeyFallback is set, applyVolumeChange
 * first tries a simulated volume key and uses AudioManager only if that returns false. Mute and
 * percent changes run on short-lived threads after a sleep. The singleton keeps the first Context
 * it is given.
 */
package com.sellator.quavador.analyze.general;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.WordsUtils;

public class AudioController {
  public static final int AUDIO_VOLUME_MUTE = 1;
  public static final int AUDIO_VOLUME_UNMUTE = 2;
  public static final int AUDIO_VOLUME_UP = 3;
  public static final int AUDIO_VOLUME_DOWN = 4;
  public static final int AUDIO_VOLUME_MAX = 5;
  public static final int AUDIO_VOLUME_MIN = 6;
  public static final int AUDIO_VOLUME_PERCENT = 7;

  private static String LOG_TAG = "AudioCtl";
  private static AudioController instance;

  private Context context;
  /**
   * Overwritten by every setVolume call, so unmute() uses whatever the last call left.
   */
  private boolean allowKeyFallback = true;
  /**
   * Read only once, when the singleton is built. When true, mute and unmute also switch the ringer
   * mode.
   */
  private boolean muteSystemVolume;

  private AudioController(Context context) {
    this.context = context;

    SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl("com.sellator.quavador.setting");
    muteSystemVolume = sharedPrefsCtl.load(this.context, "muteSystemVolume", false);
  }

  private void applyVolumeChange(final int stream, final int direction, final int value, final long delay) {
    // Mute runs its own close on its worker thread. Unmute never closes the ASR view.
    if (direction != AUDIO_VOLUME_UNMUTE && direction != AUDIO_VOLUME_MUTE) {
      WordsUtils.forceCloseAsrView(context);
    }

    // on newer systems prefer simulated volume keys when allowed
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && allowKeyFallback
        && sendVolumeKey(stream, direction)) {
      // The key path handles up, down, mute and unmute. MAX, MIN and PERCENT always fall through
      // to AudioManager, because sendVolumeKey returns false for them.
      return;
    }

    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Volumes are held as floats so the 10% steps keep fractions until the final int cast.
    final float maxVolume = audioManager.getStreamMaxVolume(stream);
    final float currentVolume = audioManager.getStreamVolume(stream);

    switch (direction) {
      case AUDIO_VOLUME_UP: {
        // Adds a tenth of the maximum and clamps. With max 15 and current 7: 15*(7/15+0.1)=8.5,
        // truncated to 8. The flag value 1 is FLAG_SHOW_UI, so the system volume panel appears.
        final float vol = maxVolume * (currentVolume / maxVolume + 0.1F);
        audioManager.setStreamVolume(stream, (int) (vol > maxVolume ? maxVolume : vol), 1);
        break;
      }
      case AUDIO_VOLUME_DOWN: {
        // Subtracts a tenth of the maximum and clamps at 0. With max 15 and current 7:
        // 15*(7/15-0.1)=5.5, truncated to 5.
        final float vol = maxVolume * (currentVolume / maxVolume - 0.1F);
        audioManager.setStreamVolume(stream, (int) (vol < 0.0F ? 0.0F : vol), 1);
        break;
      }
      case AUDIO_VOLUME_MAX: {
        audioManager.setStreamVolume(stream, (int) maxVolume, 1);
        break;
      }
      case AUDIO_VOLUME_MIN: {
        // The minimum is a tenth of the maximum, truncated: max 15 gives 1, and max 7 gives 0.
        audioManager.setStreamVolume(stream, (int) (maxVolume / 10.0F), 1);
        break;
      }
      case AUDIO_VOLUME_MUTE: {
        // The mute runs after sleeping delay ms (500 from both callers). It only applies if the
        // stream is currently audible.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              WordsUtils.forceCloseAsrView(context);
              Thread.sleep(delay);
              MyLog.d(LOG_TAG, stream + ", stream volume:" + audioManager.getStreamVolume(stream));
              if (audioManager.getStreamVolume(stream) > 0) {
                audioManager.setStreamMute(stream, true);
              }
            } catch (Exception ignored) {
            }
          }
        }).start();
        break;
      }
      case AUDIO_VOLUME_UNMUTE: {
        // The stream is unmuted only when it reports volume 0.
        if (audioManager.getStreamVolume(stream) == 0) {
          MyLog.d(LOG_TAG, stream + ", stream volume:" + audioManager.getStreamVolume(stream));
          audioManager.setStreamMute(stream, false);
        }
        break;
      }
      case AUDIO_VOLUME_PERCENT: {
        // This path sleeps a fixed 500 ms rather than delay. Values outside 1..100 are dropped.
        // For 50 with max 15: 15*50/100=7.5, so 7.
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              WordsUtils.forceCloseAsrView(context);
              Thread.sleep(500);
              if (value > 0 && value <= 100) {
                float finalVol = maxVolume * value / 100;

                audioManager.setStreamVolume(stream, (int) finalVol, 1);
              }
            } catch (Exception ignored) {
            }
          }
        }).start();
        break;
      }
    }
  }

  /**
   * Always targets STREAM_MUSIC with a 500 ms delay. That delay only matters for the mute
   * direction.
   */
  private void applyVolumeWithDelay(int direction, int value) {
    try {
      applyVolumeChange(AudioManager.STREAM_MUSIC, direction, value, 500);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Mute acts on the music stream first and then silences the ringer. Unmute restores the ringer
   * first and then unmutes music with no delay. Any other direction is ignored.
   */
  private void setMuteState(int direction, int value) {
    try {
      if (direction == AUDIO_VOLUME_MUTE) {
        applyVolumeChange(AudioManager.STREAM_MUSIC, direction, value, 500);
        if (muteSystemVolume) {
          ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
      } else if (direction == AUDIO_VOLUME_UNMUTE) {
        if (muteSystemVolume) {
          ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        applyVolumeChange(AudioManager.STREAM_MUSIC, direction, value, 0);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns whether the simulated key was accepted. Mute and unmute both send KEYCODE_VOLUME_MUTE.
   * Every other direction returns false.
   */
  private boolean sendVolumeKey(int stream, int direction) {
    if (direction == AudioController.AUDIO_VOLUME_UP) {
      return WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_VOLUME_UP, 0, 500);
    }
    if (direction == AudioController.AUDIO_VOLUME_DOWN) {
      return WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 500);
    }
    if (direction == AudioController.AUDIO_VOLUME_MUTE) {
      final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager.getStreamVolume(stream) > 0) {
        return WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_VOLUME_MUTE, 0, 500);
      }
      return WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_VOLUME_MUTE, 0, 500);
    }
    if (direction == AudioController.AUDIO_VOLUME_UNMUTE) {
      return WordsUtils.requireKeyActionDefault(context, KeyEvent.KEYCODE_VOLUME_MUTE, 0, 500);
    }
    return false;
  }

  /**
   * Lazily created on first call; any later Context argument is ignored.
   */
  public static AudioController getInstance(Context context) {
    if (instance == null) {
      instance = new AudioController(context);
    }
    return instance;
  }

  /**
   * The default allows the simulated-key path.
   */
  public boolean setVolume(String cmdOriginalStr) {
    return setVolume(cmdOriginalStr, true);
  }

  public void unmute() {
    setMuteState(AUDIO_VOLUME_UNMUTE, 0);
  }

  /**
   * Returns false only for microphone commands; anything else returns true, even when no branch
   * matched. The order matters. "最" plus 大/小 is checked before the bare 大/小 branches. "取消静音" must
   * match unmute before the plain 静音 check.
   */
  public boolean setVolume(String cmdOriginalStr, boolean allowKey) {
    boolean result = true;
    MyLog.d(LOG_TAG, "setVolume " + cmdOriginalStr);
    if (cmdOriginalStr.contains("麦克风")) {
      return false;
    }
    this.allowKeyFallback = allowKey;

    if (cmdOriginalStr.contains("最") && (cmdOriginalStr.contains("大") || cmdOriginalStr.contains("高"))) {
      applyVolumeWithDelay(AUDIO_VOLUME_MAX, 0);
    } else if (cmdOriginalStr.contains("最") && (cmdOriginalStr.contains("小") || cmdOriginalStr.contains("低"))) {
      applyVolumeWithDelay(AUDIO_VOLUME_MIN, 0);
    } else if (cmdOriginalStr.contains("max") || cmdOriginalStr.contains("loudest")) {
      applyVolumeWithDelay(AUDIO_VOLUME_MAX, 0);
    } else if (cmdOriginalStr.contains("lowest") || cmdOriginalStr.contains("minimum")) {
      applyVolumeWithDelay(AUDIO_VOLUME_MIN, 0);
    } else if (cmdOriginalStr.contains("louder")
        || cmdOriginalStr.contains("higher")
        || cmdOriginalStr.equals("turn it up")
        || cmdOriginalStr.contains("turn up")
        || cmdOriginalStr.contains("increase")
        || cmdOriginalStr.equals("volume too low")
        || cmdOriginalStr.equals("volume too quiet")
        || cmdOriginalStr.contains("sound too low")
        || cmdOriginalStr.contains("sound too quiet")) {
      applyVolumeWithDelay(AUDIO_VOLUME_UP, 0);
    } else if (cmdOriginalStr.contains("lower")
        || cmdOriginalStr.contains("quieter")
        || cmdOriginalStr.equals("turn it down")
        || cmdOriginalStr.contains("turn down")
        || cmdOriginalStr.contains("decrease")
        || cmdOriginalStr.equals("volume too high")
        || cmdOriginalStr.equals("volume too loud")
        || cmdOriginalStr.contains("sound too high")
        || cmdOriginalStr.contains("sound too loud")) {
      applyVolumeWithDelay(AUDIO_VOLUME_DOWN, 0);
    } else if (cmdOriginalStr.contains("小") || cmdOriginalStr.contains("低") || cmdOriginalStr.contains("减")
        || cmdOriginalStr.contains("sound down") || cmdOriginalStr.contains("volume down")) {
      if (cmdOriginalStr.contains("太")) {
        applyVolumeWithDelay(AUDIO_VOLUME_UP, 0);
      } else {
        applyVolumeWithDelay(AUDIO_VOLUME_DOWN, 0);
      }
    } else if (cmdOriginalStr.contains("大") || cmdOriginalStr.contains("高") || cmdOriginalStr.contains("加")
        || cmdOriginalStr.contains("sound up") || cmdOriginalStr.contains("volume up")) {
      if (cmdOriginalStr.contains("太")) {
        applyVolumeWithDelay(AUDIO_VOLUME_DOWN, 0);
      } else {
        applyVolumeWithDelay(AUDIO_VOLUME_UP, 0);
      }
    } else if (cmdOriginalStr.contains("静音") && (cmdOriginalStr.contains("取消") || cmdOriginalStr.contains("关"))) {
      setMuteState(AUDIO_VOLUME_UNMUTE, 0);
    } else if (cmdOriginalStr.contains("静音")
        || cmdOriginalStr.equals("silence")
        || cmdOriginalStr.equals("mute")
        || cmdOriginalStr.equals("turn volume off")
        || cmdOriginalStr.equals("turn sound off")
        || cmdOriginalStr.equals("安静")) {
      setMuteState(AUDIO_VOLUME_MUTE, 0);
    } else if (cmdOriginalStr.equals("unmute") || cmdOriginalStr.equals("turn volume on") || cmdOriginalStr.equals("turn sound on")) {
      setMuteState(AUDIO_VOLUME_UNMUTE, 0);
    } else if (cmdOriginalStr.equals("i can't hear tv")) {
      applyVolumeWithDelay(AUDIO_VOLUME_UP, 0);
    } else if (cmdOriginalStr.length() < 6 && cmdOriginalStr.contains("声音")
        && (cmdOriginalStr.contains("关闭") || cmdOriginalStr.contains("关掉") || cmdOriginalStr.contains("取消"))) {
      setMuteState(AUDIO_VOLUME_MUTE, 0);
    } else if (cmdOriginalStr.length() < 6 && cmdOriginalStr.contains("声音")
        && (cmdOriginalStr.contains("打开") || cmdOriginalStr.contains("恢复") || cmdOriginalStr.contains("正常"))) {
      setMuteState(AUDIO_VOLUME_UNMUTE, 0);
    } else if (cmdOriginalStr.contains("中") && !cmdOriginalStr.contains("好声音")) {
      applyVolumeWithDelay(AUDIO_VOLUME_PERCENT, 50);
    } else if (cmdOriginalStr.contains("设置") && cmdOriginalStr.contains("打开")) {
      BaseUtils.openSoundSetting(context);
    } else {
      // The last resort is a spoken numeral. If the helpers turn it into, say, 30, the volume is
      // set to 30%. Out-of-range numbers are dropped in the percent thread.
      String numString = BaseUtils.getChineseNumberString(cmdOriginalStr);
      if (!TextUtils.isEmpty(numString)) {
        int value = BaseUtils.chineseToNumber(numString);
        applyVolumeWithDelay(AUDIO_VOLUME_PERCENT, value);
      }
    }

    return result;
  }
}
