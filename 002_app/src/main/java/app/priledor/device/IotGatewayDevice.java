/*
 * Wraps a bound Android service that controls smart-home devices over IPC and exposes it as a
 * DeviceHandler. The constructor builds two callback stubs and starts a bind. onServiceConnected
 * stores the service proxy and registers both callbacks; onServiceDisconnected unregisters them
 * and clears the proxy. Device and scene lists, whether pushed through the callbacks or pulled
 * lazily by getDevices/getScenes, pass through the same string-stripping parser into two shared
 * lists. execute rebinds when no proxy is held, forwards the spoken command, and turns the reply
 * text into a spoken confirmation, a false return or an unknown-command prompt.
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

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;
import gateway.DeviceListCallback;
import gateway.GatewayService;
import gateway.SceneListCallback;

import java.util.ArrayList;

public class IotGatewayDevice extends DeviceHandler
{
  private String gatewayTag;
  private GatewayService gateway;
  private ArrayList devices;
  private ArrayList scenes;
  private Context context;
  private DeviceListCallback deviceCallback;
  private SceneListCallback sceneCallback;
  private ServiceConnection connection;
  /**
   * True from a successful bindService call until onServiceConnected fires; bindGateway checks it
   * so that a bind still in progress is not torn down.
   */
  private boolean bindPending;

  public IotGatewayDevice(Context context)
  {
    this.gatewayTag = "IotGateway";
    
    this.deviceCallback = new DeviceListCallback.DeviceListCallbackStub()
    {
      @Override
      public void onDeviceListChanged(String deviceListJson)
      {
        MyLog.i(IotGatewayDevice.getTag(IotGatewayDevice.this), "update DeviceList:" + deviceListJson);
        IotGatewayDevice.updateDevices(IotGatewayDevice.this, deviceListJson);
      }
    };
    this.sceneCallback = new SceneListCallback.SceneListCallbackStub()
    {
      @Override
      public void onSceneListChanged(String sceneListJson)
      {
        MyLog.i(IotGatewayDevice.getTag(IotGatewayDevice.this), "update SceneList:" + sceneListJson);
        IotGatewayDevice.updateScenes(IotGatewayDevice.this, sceneListJson);
      }
    };
    this.context = context;
    this.gateway = null;
    // These lists are replaced wholesale only when a non-empty name list is parsed, so they
    // otherwise keep their previous contents.
    this.devices = new ArrayList();
    this.scenes = new ArrayList();
    bindGateway();
  }

  /**
   * Static accessors let the anonymous callback and connection classes reach the private state.
   */
  static String getTag(IotGatewayDevice device)
  {
    return device.gatewayTag;
  }

  static GatewayService getGateway(IotGatewayDevice device)
  {
    return device.gateway;
  }

  static DeviceListCallback getDeviceCallback(IotGatewayDevice device)
  {
    return device.deviceCallback;
  }

  static SceneListCallback getSceneCallback(IotGatewayDevice device)
  {
    return device.sceneCallback;
  }

  static void updateDevices(IotGatewayDevice device, String deviceListJson)
  {
    device.parseDevices(deviceListJson);
  }

  static void updateScenes(IotGatewayDevice device, String sceneListJson)
  {
    device.parseScenes(sceneListJson);
  }

  private void bindGateway()
  {
    // With a bind still pending, this returns without doing anything, so repeated calls don't
    // stack binds. Otherwise the old connection is unbound first, ignoring errors, so only one
    // ServiceConnection stays registered.
    if (this.connection != null)
    {
      if (this.bindPending)
        return;
      try
      {
        this.context.unbindService(this.connection);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.connection = null;
    }
    // An explicit package is set because Android 5.0 and later reject implicit service intents in
    // bindService.
    Intent intent = new Intent();
    intent.setPackage("com.erazltv.sellator");
    intent.setAction("com.erazltv.voice.EraZLSpeakService");
    ServiceConnection conn = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        MyLog.i("BindLog", "onServiceConnected");
        IotGatewayDevice.this.bindPending = false;
        IotGatewayDevice.setGateway(IotGatewayDevice.this, GatewayService.GatewayServiceStub.asInterface(service));
        try
        {
          IotGatewayDevice.getGateway(IotGatewayDevice.this).registerDeviceCallback(IotGatewayDevice.getDeviceCallback(IotGatewayDevice.this));
          IotGatewayDevice.getGateway(IotGatewayDevice.this).registerSceneCallback(IotGatewayDevice.getSceneCallback(IotGatewayDevice.this));
        }
        catch (RemoteException e)
        {
          // A failed registration drops the proxy so that the next execute call rebinds; other
          // exceptions leave the proxy set.
          IotGatewayDevice.setGateway(IotGatewayDevice.this, null);
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        MyLog.i("BindLog", "onServiceDisconnected");
        try
        {
          if (IotGatewayDevice.getGateway(IotGatewayDevice.this) != null)
          {
            IotGatewayDevice.getGateway(IotGatewayDevice.this).unregisterDeviceCallback(IotGatewayDevice.getDeviceCallback(IotGatewayDevice.this));
            IotGatewayDevice.getGateway(IotGatewayDevice.this).unregisterSceneCallback(IotGatewayDevice.getSceneCallback(IotGatewayDevice.this));
            IotGatewayDevice.setGateway(IotGatewayDevice.this, null);
          }
        }
        catch (DeadObjectException e)
        {
          IotGatewayDevice.setGateway(IotGatewayDevice.this, null);
        }
        catch (Exception e)
        {
          IotGatewayDevice.setGateway(IotGatewayDevice.this, null);
          e.printStackTrace();
        }
      }
    };

    try
    {
      // The connection is stored before bindService so that a later bindGateway can unbind it even
      // if binding throws.
      this.connection = conn;
      this.bindPending = this.context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
      // These only query when a proxy is already held; on a fresh connection the proxy is filled
      // in later by onServiceConnected.
      loadDevices();
      loadScenes();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      // With bindPending false, the next bindGateway unbinds this connection and retries.
      this.bindPending = false;
      this.gateway = null;
    }
  }

  private void loadDevices()
  {
    try
    {
      if (this.gateway != null)
      {
        String json = this.gateway.getDeviceListJson();
        MyLog.d(this.gatewayTag, "device:" + json);
        parseDevices(json);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * After the three WordsUtils calls, the remaining text is split on commas and each piece is
   * stored as-is, without trimming. For example, "Lamp, Fan" yields "Lamp" and " Fan", and "Lamp,"
   * yields only "Lamp" because split drops trailing empty strings.
   */
  private void parseDevices(String json)
  {
    if (!TextUtils.isEmpty(json))
    {
      json = WordsUtils.deleteSpecialWord(json, "\"");
      json = WordsUtils.deleteSpecialWordAndBefore(json, "[");
      json = WordsUtils.deleteSpecialWord(json, "]");
      if (!TextUtils.isEmpty(json))
      {
        // The list is cleared only when something remains to parse, so an empty push keeps the old
        // names.
        this.devices.clear();
        String[] names = json.split(",");
        for (int i = 0; i < names.length; i++)
          this.devices.add(names[i]);
      }
    }
  }

  private void loadScenes()
  {
    try
    {
      if (this.gateway != null)
      {
        String json = this.gateway.getSceneListJson();
        MyLog.d(this.gatewayTag, "scene:" + json);
        parseScenes(json);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Same rules as parseDevices, applied to the scene list.
   */
  private void parseScenes(String json)
  {
    if (!TextUtils.isEmpty(json))
    {
      json = WordsUtils.deleteSpecialWord(json, "\"");
      json = WordsUtils.deleteSpecialWordAndBefore(json, "[");
      json = WordsUtils.deleteSpecialWord(json, "]");
      if (!TextUtils.isEmpty(json))
      {
        this.scenes.clear();
        String[] names = json.split(",");
        for (int i = 0; i < names.length; i++)
          this.scenes.add(names[i]);
      }
    }
  }

  @Override
  public boolean execute(String action)
  {
    // Returning false lets the caller fall back to its spoken failure prompts.
    if (!isGatewayInstalled("com.erazltv.sellator"))
      return false;
    // A request to open the smart home launches the gateway app itself
    if (((action.contains("打开")) || (action.contains("OPEN")) || (action.contains("启动")) || (action.contains("启用")))
        && ((action.contains("智能家居")) || (action.contains("智慧家居"))))
    {
      openGatewayApp();
      return true;
    }
    try
    {
      // Binding completes asynchronously in onServiceConnected, so gateway can still be null at
      // the next check.
      if (this.gateway == null)
        bindGateway();
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
    try
    {
      if (this.gateway == null)
      {
        MyLog.d(this.gatewayTag, "物联网关初始化失败");
        return false;
      }
      String result = this.gateway.executeCommand(action);
      MyLog.d(this.gatewayTag, "result:" + result);
      // Success markers are tested first, so a reply that contains both a success marker and an
      // error marker counts as success.
      if ((result.contains("success")) || (result.contains("\"result\":\"0\"")))
      {
        SpeechUtils.sendAudioTextToSynthesizerService(this.context, "已经执行");
        return true;
      }
      // Known error markers return false without speaking anything.
      if ((result.contains("action error")) || (result.contains("\"result\":\"-1\"")))
        return false;
      if (result.contains("irc error"))
        return false;
    }
    catch (NullPointerException e)
    {
      // This also covers a null reply from executeCommand, which fails at result.contains.
      return false;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    // Any other reply counts as handled: an unknown-command audio prompt plays and true is
    // returned.
    SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
    return true;
  }

  @Override
  public ArrayList getDevices()
  {
    // A reload is tried only while the list is empty. The same list object is returned, not a
    // copy, so callers see later callback updates.
    if (this.devices.isEmpty()) {
      loadDevices();
    }
    return this.devices;
  }

  @Override
  public ArrayList getScenes()
  {
    if (this.scenes.isEmpty()) {
      loadScenes();
    }
    return this.scenes;
  }

  public boolean isGatewayInstalled(String packageName)
  {
    return BaseUtils.checkPackageInstalled(this.context, "com.erazltv.sellator");
  }

  public void openGatewayApp()
  {
    try
    {
      // getLaunchIntentForPackage returns null when the package has no launchable activity, and
      // the resulting NullPointerException is caught below. NEW_TASK is needed because the context
      // may not be an Activity.
      Intent intent = this.context.getPackageManager().getLaunchIntentForPackage("com.erazltv.sellator");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      this.context.startActivity(intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      MyLog.d(this.gatewayTag, "open priledor fail, no app installed!");
    }
  }

  /**
   * Called from the connection callbacks to set or clear the proxy.
   */
  static void setGateway(IotGatewayDevice device, GatewayService gateway)
  {
    device.gateway = gateway;
  }
}
