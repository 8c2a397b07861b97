/*
 * Process-wide singleton that routes recognized speech and device/scene queries to DeviceHandler
 * objects keyed by package name. Construction posts registerDevices to the current thread's
 * Handler, so the map stays empty until that task runs. Lookups go in a fixed order: the primary
 * handler (always null here), then the smart-control handler if its package is installed, then the
 * first other registered package found installed. List results are concatenated in that order, and
 * commands stop at the first handler that reports success.
 */
package app.priledor.device;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sellator.quavador.analyze.priledor.PrileDorBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import app.device.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class PrileDorController extends PrileDorBase {
  private static String TAG = "PrileDorController";
  private Context context;
  /**
   * Created once by getInstance; the Context from that first call is kept for the life of the
   * process.
   */
  private static PrileDorController instance;
  private HashMap deviceMap;
  /**
   * Registration order; findInstalledPackage picks the first installed entry from it.
   */
  private ArrayList packageNames;
  
  private PrileDorController(Context context) {
    this.context = context;
    this.deviceMap = new HashMap();
    this.packageNames = new ArrayList();
    scheduleInit();
  }
  
  // Device handlers are registered later on the calling thread's looper
  private void scheduleInit()
	  {
		  
		  try {
		      // A no-argument Handler binds to the calling thread's Looper. On a thread without a
		      // Looper it throws RuntimeException, which is caught here, and in that case no
		      // device is ever registered.
		      new Handler().post(new Runnable() {
		        	@Override
		        	public void run() {
		        		runInit(PrileDorController.this);
		        	}
		        });
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
  
  private void registerDevices() {
    // The first three handlers are registered without an install check; installation is checked
    // later at lookup time.
    DeviceHandler smartControlDevice = new SmartControlDevice().create(this.context);
    this.deviceMap.put("com.sellator.smartcontrol", smartControlDevice);
    this.packageNames.add("com.sellator.smartcontrol");
    
    DeviceHandler tyiotDevice = new TyiotDevice().create(this.context);
    this.deviceMap.put("com.sellator.tyiot", tyiotDevice);
    this.packageNames.add("com.sellator.tyiot");
    
    DeviceHandler tuyaTvDevice = new TuyaTvDevice().create(this.context);
    this.deviceMap.put("com.sellator.tuyatv", tuyaTvDevice);
    this.packageNames.add("com.sellator.tuyatv");
    
    // From here on, a handler is registered only if its package is installed at registration time.
    if (BaseUtils.checkPackageInstalled(this.context, "com.jarui.neuterVersion")) {
      DeviceHandler neuterVersionDevice = new NeuterVersionDevice().create(this.context);
      this.deviceMap.put("com.jarui.neuterVersion", neuterVersionDevice);
      this.packageNames.add("com.jarui.neuterVersion");
    }
    String channel = BaseUtils.getChannelID(this.context);
    // On other channels the method stops here, which keeps the handlers already registered but
    // skips the gateway and vision handlers.
    if (!(AppConfig.gatewayChannel.equals(channel) || AppConfig.gatewayChannelAlt.equals(channel)))
    {
      return;
    }
    if (BaseUtils.checkPackageInstalled(this.context, "com.erazltv.sellator")) {
      DeviceHandler gatewayDevice = new IotGatewayProvider().create(this.context);
      this.deviceMap.put("com.erazltv.sellator", gatewayDevice);
      this.packageNames.add("com.erazltv.sellator");
    }
    if (BaseUtils.checkPackageInstalled(this.context, "com.panora.vision_system")) {
      DeviceHandler visionSystemDevice = new VisionSystemDevice().create(this.context);
      this.deviceMap.put("com.panora.vision_system", visionSystemDevice);
      this.packageNames.add("com.panora.vision_system");
    }
  }
  
  public boolean closeMicrophone() {
    MyLog.d(TAG, "close microphone");
    if (BaseUtils.checkPackageInstalled(this.context, "com.sellator.smartcontrol")) {
      DeviceHandler dev = (DeviceHandler)this.deviceMap.get("com.sellator.smartcontrol");
      // This returns false while smartcontrol is installed but its handler is not registered yet,
      // that is, before the posted init runs.
      return dev != null && dev.execute("closemic");
    }
    return false;
  }
  
  public boolean openMicrophoneAndHold() {
    MyLog.d(TAG, "open microphone and hold on");
    if (BaseUtils.checkPackageInstalled(this.context, "com.sellator.smartcontrol")) {
      DeviceHandler dev = (DeviceHandler)this.deviceMap.get("com.sellator.smartcontrol");
      return dev != null && dev.execute("openmic");
    }
    return false;
  }
  
  @Override
  public ArrayList getDeviceList() {
    MyLog.d(TAG, "getDeviceList");
    // A new list is built on each call and duplicates are kept. For example, smart-control ["A"]
    // plus installed ["A","B"] gives ["A","A","B"].
    ArrayList deviceList = new ArrayList();
    
    ArrayList primDevices = null;
    ArrayList sctDevices = null;
    ArrayList instDevices = null;

    DeviceHandler primaryDevice = getPrimaryDevice();
    if (primaryDevice != null) {
    	primDevices = primaryDevice.getDevices();
    }
    
    DeviceHandler smartControlDevice = getSmartControlDevice();
    if (smartControlDevice != null) {
    	sctDevices = smartControlDevice.getDevices();
    }
    
    DeviceHandler installedDevice = getInstalledDevice();
    if (installedDevice != null) {
    	instDevices = installedDevice.getDevices();
    }
    
    if ((primDevices != null) &&(primDevices.size() > 0)) {
    	deviceList.addAll(primDevices);
    }
    if ((sctDevices != null) &&(sctDevices.size() > 0)) {
    	deviceList.addAll(sctDevices);
    }
    if ((instDevices != null) &&(instDevices.size() > 0)) {
    	deviceList.addAll(instDevices);
    }
    
    return deviceList;
  }
  
  @Override
  public ArrayList getSceneList() {
    MyLog.d(TAG, "getSceneList");
    ArrayList sceneList = new ArrayList();

    ArrayList primScenes = null;
    ArrayList sctScenes = null;
    ArrayList instScenes = null;
    
    DeviceHandler primaryDevice = getPrimaryDevice();
    if (primaryDevice != null) {
    	primScenes = primaryDevice.getScenes();
    }
    
    DeviceHandler smartControlDevice = getSmartControlDevice();
    if (smartControlDevice != null) {
    	sctScenes = smartControlDevice.getScenes();
    }
    
    DeviceHandler installedDevice = getInstalledDevice();
    if (installedDevice != null) {
    	instScenes = installedDevice.getScenes();
    }
    
    if ((primScenes != null) &&(primScenes.size() > 0)) {
    	sceneList.addAll(primScenes);
    }
    if ((sctScenes != null) &&(sctScenes.size() > 0)) {
    	sceneList.addAll(sctScenes);
    }
    if ((instScenes != null) &&(instScenes.size() > 0)) {
    	sceneList.addAll(instScenes);
    }
    
    return sceneList;
  }
  
  /**
   * Returns true on every path, speaking a fallback message when no handler succeeds.
   */
  public boolean executeRawAsr(String rawAsr) {
    MyLog.d(TAG, "executeRawAsr:" + rawAsr);
    DeviceHandler primaryDevice = getPrimaryDevice();
    if ((primaryDevice != null) && (primaryDevice.execute(rawAsr))) {
        return true;
    }
    
    DeviceHandler smartControlDevice = getSmartControlDevice();
    if ((smartControlDevice != null) && (smartControlDevice.execute(rawAsr))) {
        return true;
    }
    
    DeviceHandler installedDevice = getInstalledDevice();
    if (installedDevice != null) {
    	// The installed handler's own result is ignored and true is returned, so the prompts below
    	// are reached only when no other installed package is found.
    	installedDevice.execute(rawAsr);
        return true;
    }
    
    if (smartControlDevice == null) {
    	SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，该设备未添加智能家居功能！");
    	return true;
    }

    SpeechUtils.sendAudioTextToSynthesizerService(this.context, "抱歉，执行失败！");
    return true;
  }
  
  private DeviceHandler getPrimaryDevice() {
    // Always null, so the primary step is skipped in every lookup.
    return null;
  }
  
  private DeviceHandler getSmartControlDevice() {
    try {
      if (BaseUtils.checkPackageInstalled(this.context, "com.sellator.smartcontrol")) {
        return (DeviceHandler)this.deviceMap.get("com.sellator.smartcontrol");
      }
    }
    catch (Exception e) {}
    return null;
  }
  
  private DeviceHandler getInstalledDevice() {
    String packageName = findInstalledPackage();
    try
    {
      if (!TextUtils.isEmpty(packageName)) {
        return (DeviceHandler)this.deviceMap.get(packageName); 
      }
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Scans in registration order, skipping smartcontrol, and returns null when nothing matches. For
   * example, with [smartcontrol, tyiot, tuyatv] and only tuyatv installed, the result is
   * "com.sellator.tuyatv".
   */
  private String findInstalledPackage() {
	  String result = null;
    if ((this.packageNames != null) && (!this.packageNames.isEmpty()))
    {
      for (int i = 0; i < this.packageNames.size(); i++) {
        String packageName = (String)this.packageNames.get(i);
        if (!packageName.equals("com.sellator.smartcontrol"))
        {
          if (BaseUtils.checkPackageInstalled(this.context, packageName)) {
        	  result = packageName;
            break;
          }
        }
      }
      MyLog.d(TAG, "got installed:" + result);
    }
    return result;
  }
  
  public static PrileDorController getInstance(Context context) {
    if (instance == null) {
      instance = new PrileDorController(context);
    }
    return instance;
  }

  /**
   * Static entry point for the posted Runnable.
   */
  static void runInit(PrileDorController controller)
  {
	  controller.registerDevices();
  }
}
