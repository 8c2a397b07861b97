/*
 * Bridges recognised voice text to an external smart-control service over a bound AIDL connection.
 * connectService binds by explicit component, and onServiceConnected registers two callbacks whose
 * pushed strings are parsed into deviceList and sceneList. getDevices and getScenes pull the same
 * strings when their list is empty. execute checks the app is installed, launches it for an
 * open-plus-smart-home phrase, and otherwise rebinds when client is null, forwards the text and
 * turns the reply into speech and a handled flag. client is shared by the binding callbacks and
 * execute, and is nulled when the link fails.
 */
package app.priledor.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.ipc.IDeviceCallback;
import app.ipc.ISceneCallback;
import app.ipc.IVoiceControl;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.util.ArrayList;

public class SmartControlGateway extends DeviceHandler {
	private Context context;
	private String tag = "SellatorGateway";
	private IVoiceControl client;
	private ArrayList deviceList;
	private ArrayList sceneList;
	
	/**
	 * Receives a fresh serialized device list pushed by the service after registration and
	 * replaces deviceList through the same parser used for pulled results.
	 */
	private IDeviceCallback deviceCallback = new IDeviceCallback.Stub() {
		@Override
		public void onMessage(String list) {
			MyLog.i(tag, "update DeviceList:" + list);
			parseDeviceList(list);
		}
	};
	
	private ISceneCallback sceneCallback = new ISceneCallback.Stub() {
		@Override
		public void onSceneMessage(String list) {
			MyLog.i(tag, "update SceneList:" + list);
			parseSceneList(list);
		}
	};

	public SmartControlGateway(Context context) {
		super();
		this.context = context;
		this.client = null;
		deviceList = new ArrayList();
		sceneList = new ArrayList();
		connectService();
	}

	private void connectService() {
		Intent i = new Intent();
		// Explicit component, so the bind targets exactly this service class inside the control
		// app.
		i.setComponent(new ComponentName("com.sellator.smartcontrol", "com.sellator.smartcontrol.SmartControlService"));
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				MyLog.i("BindLog", "onServiceConnected");
				// A RemoteException while registering drops the proxy so the next execute rebinds;
				// any other exception leaves client set.
				client = IVoiceControl.Stub.asInterface(service);
				try {
					client.registerDeviceCallback(deviceCallback);
					client.registerSceneCallback(sceneCallback);
				} catch (RemoteException e) {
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
			// bindService only starts an asynchronous bind, so client is usually still null when
			// the two loads below run and they do nothing; the lists are then filled by the
			// callbacks or a later getDevices or getScenes.
			context.bindService(i, conn, Context.BIND_AUTO_CREATE);
			loadDeviceList();
			loadSceneList();
		} catch (Exception e) {
			e.printStackTrace();
			client = null;
		}
	}
	
	
	private boolean openMic() {
		try {
			// Only a reply containing "success" gives true; "action error", any other reply or a
			// RemoteException give false, and a null reply throws NullPointerException out to
			// execute.
			String result = client.processText("openmic");
			if (result.contains("success")) {
				return true;
			} else if (result.contains("action error")) {
			}
		} catch (RemoteException e) {
		}
		
		return false;
	}
	
	private boolean closeMic() {
		try {
			String result = client.processText("closemic");
			if (result.contains("success")) {
				return true;
			} else if (result.contains("action error")) {
			}
		} catch (RemoteException e) {
		}
		
		return false;
	}
	
	private void loadDeviceList() {
		try {
			if (null != client) {
				// get aidl result from client  
				String list = client.getLastResult();
				MyLog.d(tag, "device:" + list);
				parseDeviceList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseDeviceList(String list) {
		// The list is replaced only if text survives the three WordsUtils passes; the remainder is
		// split on commas, so "a,,b" gives three entries including an empty one, while "a,b,"
		// gives two because split drops trailing empty strings. Null or empty input keeps the old
		// list.
		if (!TextUtils.isEmpty(list)) {
			list = WordsUtils.deleteSpecialWord(list, "\"");
			list = WordsUtils.deleteSpecialWordAndBefore(list, "[");
			list = WordsUtils.deleteSpecialWord(list, "]");	
			if (!TextUtils.isEmpty(list)) {
				deviceList.clear();
				String[] devices = list.split(",");  
				for(int i = 0; i < devices.length; i++) { 
					deviceList.add(devices[i]);
				}
			}
		}
	}
	
	private void loadSceneList() {
		try {
			if (null != client) {
				// get aidl result from client  
				String list = client.getVersion();
				MyLog.d(tag, "scene:" + list);
				parseSceneList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseSceneList(String list) {
		if (!TextUtils.isEmpty(list)) {
			list = WordsUtils.deleteSpecialWord(list, "\"");
			list = WordsUtils.deleteSpecialWordAndBefore(list, "[");
			list = WordsUtils.deleteSpecialWord(list, "]");	
			if (!TextUtils.isEmpty(list)) {
				sceneList.clear();
				String[] devices = list.split(",");  
				for(int i = 0; i < devices.length; i++) { 
					sceneList.add(devices[i]);
				}
			}
		}
	}

	@Override
	public boolean execute(String text) {
		if (!isAppInstalled("com.sellator.smartcontrol")) {
			return false;
		}
		// Matching is by substring, so the verb and the smart-home phrase may appear anywhere, and
		// OPEN only matches in upper case.
		if ((text.contains("打开") || text.contains("OPEN") || text.contains("启动") || text.contains("启用"))
				&& (text.contains("智能家居") || text.contains("智慧家居"))) {
			launchApp();
			return true;
		}
		
		try {
			if (null == client) {
				connectService();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// determine if the client is active or has an associated error  
			if (null == client) {
				MyLog.d(tag, "物联网关初始化失败");
				return false;
			} else {
				// Mic commands report handled whatever openMic or closeMic returned.
				if (text.contains("openmic")) {
					openMic();
					return true;
				} else if (text.contains("closemic")) {
					closeMic();
					return true;
				} else {
					String result = client.processText(text);
					MyLog.d(tag, "result:" + result);
					// "success" speaks a confirmation, "action error" or "irc error" return false
					// silently, and any other reply falls through to the unknown-command audio and
					// still returns true.
					if (result.contains("success")) {
						SpeechUtils.sendAudioTextToSynthesizerService(context, "已经执行");
						return true;
					} else if (result.contains("action error")) {
						return false;
					} else if (result.contains("irc error")) {
						return false;
					}
				}
			}
		} catch(NullPointerException e) {
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		SpeechUtils.sendAudioFileToSynthesizerService(context,
				"asr.audio.play.unknown");
		return true;
	}

	@Override
	public ArrayList getDevices() {
		// An empty list triggers a synchronous pull; callers get the live list instance, which
		// later callbacks clear and refill.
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
		return BaseUtils.checkPackageInstalled(context, "com.sellator.smartcontrol");	
	}
	
	public void launchApp() {		
		try {  
			// getLaunchIntentForPackage returns null when no launch activity exists, making
			// addFlags throw into the catch; NEW_TASK is needed because context need not be an
			// Activity.
			Intent i = context.getPackageManager().getLaunchIntentForPackage("com.sellator.smartcontrol");  
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {  
			e.printStackTrace();
			MyLog.d(tag, "open priledor fail, no app installed!");
		}  
	}
}
