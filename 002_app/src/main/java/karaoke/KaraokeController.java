/*
 * Loops microphone audio back to the speaker. An AudioRecorder delivers byte chunks, which are
 * written straight into a streaming AudioTrack set to 16 kHz mono 16-bit PCM. Both objects are
 * built once, through init, when the singleton is created. The static recording flag stays true
 * through pauseRecord so that resumeRecord can restart the devices; only stopRecord clears it.
 */
package karaoke;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.sellator.quavador.log.MyLog;

public class KaraokeController {
	private Context context;
	private static KaraokeController instance;
	private static int sampleRate = 16000;
	private AudioTrack audioTrack = null;
	private AudioRecorder recorder = null;
	private static boolean recording = false;
	private KaraokeController(Context context) {
		MyLog.d("KaraokeController", "create instance--------");
		this.context = context;
		init();
	}

	public static KaraokeController getInstance(Context context) {
		if (instance == null) {
			instance = new KaraokeController(context);
		}
		return instance;
	}

	public void init() {
		// Sizes the track to the smallest buffer the platform allows for this rate and format.
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		recorder = new AudioRecorder(context);


	}

	public boolean isRecording() {
		return recording;
	}

		public void pauseRecord() {
			MyLog.d("KaraokeController", "pauseRecord----"+recording);
			if (recording) {
				if (audioTrack != null) {
					audioTrack.stop();
				}
				if (recorder != null) {
					recorder.stop();
				}
			}
		}
		public void resumeRecord() {
		MyLog.d("KaraokeController", "resumeRecord----"+recording);
		if (recording) {
			if (audioTrack != null&& recorder!=null) {
				// Restarting goes through startRecord, which registers a new data listener.
				startRecord();
			}
		}
	}

	public void startRecord() {
		// The flag is set before the null check, so it reads true even if nothing starts.
		recording = true;
		MyLog.d("KaraokeController", "startRecord----"+recording);
		if (audioTrack == null || recorder == null) {
			return;
		}
		recorder.start(new AudioRecorder.AudioDataListener() {
			@Override
			public void onAudioData(byte[] data, int size) {
				// Each captured chunk is copied straight into the playback stream.
				audioTrack.write(data, 0, size);
			}
		});
		audioTrack.play();
	}

	public void stopRecord() {
		recording = false;
		if (audioTrack != null) {
			audioTrack.stop();
		}
		if (recorder != null) {
			recorder.stop();
		}
	}
}
