/*
 * Runs on its own thread and decides who handles a cancelled or unmatched voice request for a
 * package or session. A detected Letv, FunTv or Dangbei controller gets the session, checked in
 * that order. Otherwise, with the feature flag set, it starts an update check; if no flag is set,
 * an apology message is spoken. run prepares a Looper first because AppUpdateDialog creates its
 * Handlers on the calling thread. The loop is entered only when an update check started, and then
 * blocks the thread handling the dialog's messages.
 */
package app.update;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.utils.SpeechUtils;

import app.voice.DangbeiController;
import app.voice.FunTvController;
import app.voice.LetvController;

public class AsrCancelTask implements Runnable{
	private Context context;
	private String packageName;
	private String sessionId;
	private boolean updateDialogStarted;
	
	public AsrCancelTask(Context context, String packageName, String sessionId){
		this.context = context;
		this.packageName = packageName;
		this.sessionId = sessionId;
	}
	
	private void dispatchCancel(){
		// Returns only when both the package name and the session id are empty. One of them is
		// enough to go on.
		if(TextUtils.isEmpty(packageName) && TextUtils.isEmpty(sessionId))
			return;
		
		if(LetvController.getInstance(context).isLesoInstalled() && 
				LetvController.getInstance(context).isAppStoreInstalled()){
			SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
			LetvController.getInstance(context).executeAppCommand(sessionId);
		}else 
			if(FunTvController.getInstance(context).isInstalled()){
			SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
			FunTvController.getInstance(context).handleVoiceCommand(sessionId);
		}else 
			if(DangbeiController.getInstance(context).isAvailable() && 
				DangbeiController.getInstance(context).checkAppStoreInstalled()){
				SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
				DangbeiController.getInstance(context).handleVoiceCommand(sessionId);
		}else if(AuthorizeController.getInstance(context).checkFeatures(33554432L)){
			// feature flag that allows offering the update dialog
			AppUpdateDialog dialog = new AppUpdateDialog(context, true, packageName);
			dialog.checkForUpdate();
			updateDialogStarted = true;
		}else{
			// No controller or feature matched, so audio is cancelled and a fixed apology text is
			// sent for speech.
			SpeechUtils.sendSynthesizerAudioAction(context, "asr.audio.cancel");
			SpeechUtils.sendAudioTextToSynthesizerService(context, 
					"抱歉，未找到相关软件");
		}
	}
	
	@Override
	public void run() {
		// Must come before dispatchCancel, since AppUpdateDialog's Handlers bind to this thread's
		// Looper when it is built.
		Looper.prepare();
        try {
        	dispatchCancel();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Looper.loop does not return until the Looper is quit, so it is entered only when there
        // are dialog messages to process.
        if (updateDialogStarted) {
        	Looper.loop();
        }
	}
}
