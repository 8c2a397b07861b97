/*
 * Forwards voice commands to a TV-side IoT app through an action-based bound service and caches
 * the device and scene names it reports, unchanged. connectService unbinds any earlier connection
 * before binding again, and onServiceConnected registers callbacks that replace the cached lists
 * on every push. getDevices and getScenes pull from the service when their list is empty. execute
 * launches the app for an open-plus-smart-home phrase, otherwise ensures a client, sends the text
 * and turns the integer result into spoken feedback and a handled flag. client is shared between
 * the binding callbacks and execute.
 */
package app.priledor.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import app.ipc2.DeviceCallback;
import app.ipc2.SceneCallback;
import app.ipc2.VoiceControl;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;
import java.util.List;

public class TuyaTvGateway extends DeviceHandler {

	private Context context;
	private String tag = "TuyaGateway";
	private VoiceControl client;
	/**
	 * Holds the current ServiceConnection so the next connectService can unbind it before binding
	 * again.
	 */
	private ServiceConnection connection;
	private ArrayList deviceList;
	private ArrayList sceneList;
	
	private DeviceCallback deviceCallback = new DeviceCallback.DeviceCallbackStub() {

		@Override
		public void onDevicesChanged(List devices) {
			MyLog.d(tag, "device dataCallback++");
			storeDeviceList(devices);
			MyLog.d(tag, "device dataCallback--");
		}
		
	};

	private SceneCallback sceneCallback = new SceneCallback.SceneCallbackStub() {

		@Override
		public void onScenesChanged(List scenes) {
			MyLog.d(tag, "scene dataCallback++");
			storeSceneList(scenes);
			MyLog.d(tag, "scene dataCallback--");
		}
		
	};

	public TuyaTvGateway(Context context) {
		super();
		this.context = context;
		deviceList = new ArrayList();
		sceneList = new ArrayList();
		
		connectService();
	}
	
	private void connectService() {
		if (null != connection) {
			try {
				// Unbinding an unregistered connection throws IllegalArgumentException, caught
				// here so the new bind still runs.
				context.unbindService(connection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			connection = null;
		}
		Intent i = new Intent();
		// Setting the package makes the action intent explicit, which bindService requires.
		i.setPackage("com.sellator.tuyatv");
		i.setAction("com.sellator.tuyatv.IVoiceControlInterface");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				MyLog.i("BindLog", "onServiceConnected");
				client = VoiceControl.VoiceControlStub.asInterface(service);
				try {
					if (null != client) {
						client.registerDeviceCallback(deviceCallback);
						client.registerSceneCallback(sceneCallback);
					}
				} catch (RemoteException e) {
					// Only a RemoteException during registration discards the proxy; other
					// exceptions leave client set.
					client = null;
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			public void onServiceDisconnected(ComponentName name) {
				MyLog.i("BindLog", "onServiceDisconnected");
				try {
					// Unregistering through a dead binder throws; every path clears client so the
					// next execute rebinds.
					if (null != client) {
						client.unregisterDeviceCallback(deviceCallback);
						client.unregisterSceneCallback(sceneCallback);
						client = null;
					}
				} catch(DeadObjectException e) {
					client = null;
				} catch(Exception e) {
					client = null;
					e.printStackTrace();
				}
			}
		};
		try {
			connection = conn;
			context.bindService(i, conn, Context.BIND_AUTO_CREATE);
			// The bind is asynchronous, so client is usually still null here and both loads are
			// skipped until data arrives by callback or a later getter.
			loadDeviceList();
			loadSceneList();
		} catch (Exception e) {
			e.printStackTrace();
			client = null;
		}
	}
	
	private void loadDeviceList() {
		try {
			if (null != client) {
				List devices = client.getCommands();
				storeDeviceList(devices);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void storeDeviceList(List devices) {
		if (null != devices) {
			// Null or empty input keeps the cached names; otherwise each element is cast to String
			// and copied as is, and a non-String element throws ClassCastException.
			if (devices.size() == 0) return;
			deviceList.clear();
			for(int i = 0; i < devices.size(); i++) { 
				MyLog.d(tag, "Device:" + (String)devices.get(i));
				deviceList.add((String)devices.get(i));
			}
		}		
	}
	
	private void loadSceneList() {
		try {
			if (null != client) {
				List scenes = client.getScenes();
				storeSceneList(scenes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void storeSceneList(List scenes) {
		if (null != scenes) {
			if (scenes.size() == 0) return;
			sceneList.clear();
			for(int i = 0; i < scenes.size(); i++) { 
				MyLog.d(tag, "Scene:" + (String)scenes.get(i));
				sceneList.add((String)scenes.get(i));
			}
		}		
	}
	

	@Override
	public boolean execute(String text) {
		if (!isAppInstalled("com.sellator.tuyatv")) {
			return false;
		}

		// 打开智能家居
		if ((text.contains("打开") || text.contains("OPEN") || text.contains("启动") || text.contains("启用"))
				&& (text.contains("智能家居") || text.contains("智慧家居"))) {
			launchApp();
			return true;
		}
		
		try {
			if (null == client) {
				connectService();
				// onServiceConnected is delivered on the main thread, so this wait can only let
				// client appear when execute runs on another thread.
				Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// determine if the client is active or has an associated error  
			if (null == client) {
				SpeechUtils.sendAudioTextToSynthesizerService(context,
						"抱歉,物联网关初始化失败");
				return false;
			} else {
				// 1 confirms and returns true; -1 and 0 speak failure and return false; 2
				// (offline) and 3 (unsupported type) apologise yet return true; other codes reach
				// the unknown-command audio and return true.
				int result = client.execute(text);
				MyLog.d(tag, "result:" + result);
				if (result == 1) {
					SpeechUtils.sendAudioTextToSynthesizerService(context, "已经执行");
					return true;
				} else if (result == -1) {
					SpeechUtils.sendAudioTextToSynthesizerService(context,
							"抱歉,执行失败");
					return false;
				} else if (result == 0) {
					SpeechUtils.sendAudioTextToSynthesizerService(context,
							"抱歉,执行失败");
					return false;
				} else if (result == 2) {
					SpeechUtils.sendAudioTextToSynthesizerService(context,
							"抱歉,该设备不在线,无法执行");
					return true;
				} else if (result == 3) {
					SpeechUtils.sendAudioTextToSynthesizerService(context,
							"抱歉,该设备类型暂不支持");
					return true;
				}
			}
		} catch (Exception e) {
			SpeechUtils.sendAudioTextToSynthesizerService(context,
					"抱歉,执行失败");
			e.printStackTrace();
			return false;
		}
		SpeechUtils.sendAudioFileToSynthesizerService(context,
				"asr.audio.play.unknown");
		return true;
	}

	@Override
	public ArrayList getDevices() {
		// An empty cache triggers a synchronous pull; the returned list is the live instance that
		// callbacks refill.
		if (deviceList.isEmpty()) {
			loadDeviceList();
		}
		return deviceList;
	}
	
	@Override
	public  ArrayList getScenes() {
		if (sceneList.isEmpty()) {
			loadSceneList();
		}
		return sceneList;
	}
	
	public boolean isAppInstalled(String packageName) {	  
		return BaseUtils.checkPackageInstalled(context, "com.sellator.tuyatv");	
	}
	
	public void launchApp() {		
		try {  
			// A null launch intent makes addFlags throw, which the catch turns into a log line.
			Intent i = context.getPackageManager().getLaunchIntentForPackage("com.sellator.tuyatv");  
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {  
			e.printStackTrace();
			MyLog.d(tag, "open priledor fail, no app installed!");
		}  
	}
}
