/*
 * Answers two broadcast actions from a gateway package. A get_sn request is answered with a set_sn
 * broadcast that carries this device's ID and is limited by setPackage to that package. A
 * play_speech broadcast has its non-empty "text" extra sent to the speech synthesizer. Other
 * actions are ignored.
 */
package com.sellator.quavador.analyze.priledor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

public class CYJGatewayReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("com.cyj.smartgatewayusb.get_sn")) {
      // answer the gateway with this device's serial number
      Intent reply = new Intent("com.cyj.smartgatewayusb.set_sn");
      String sn = BaseUtils.getDeviceID(context);
      reply.putExtra("serial_number", sn);
      reply.setPackage("com.cyj.smartgatewayusb");
      context.sendBroadcast(reply);
      MyLog.d("CYJGatewayReceiver", "SN:" + sn);
    } else if (action.equals("com.cyj.smartgatewayusb.play_speech")) {
      String text = intent.getStringExtra("text");
      // Empty or missing text is skipped; the synthesizer receives the application context, not
      // the receiver's.
      if (!TextUtils.isEmpty(text))
        SpeechUtils.sendAudioTextToSynthesizerService(context.getApplicationContext(), text);
    }
  }
}
