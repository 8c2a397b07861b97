/*
 * Android service that shows or hides the floating ball through FloatBallManager according to the
 * integer extra "type" of each start command, and starts itself again when destroyed. onCreate
 * rescales the display density before any ball is created.
 */
package com.sellator.floatball;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.ScreenUtils;

import floatwindow.FloatBallManager;

public class FloatBallService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ScreenUtils.setCustomDensity(this);
	}

	@Override
	public void onDestroy() {
		MyLog.d("FloatBallService", "onDestroy===========");
		// The restart intent carries no extras, so the next onStartCommand takes neither branch
		// for the ball.
		Intent intent = new Intent();
		intent.setClass(FloatBallService.this, FloatBallService.class);
		startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getInt returns 0 when "type" is absent, so a bundle without it shows the ball;
				// any nonzero value hides it.
				int type = extras.getInt("type");
				if (type == 0) {

					try {
						FloatBallManager.showFloatBall(this);
					} catch (Exception e) {
						MyLog.e("FloatBallService", "create float ball error!");
					}

				} else {
					FloatBallManager.hideFloatBall(this);
				}
			}
		} else {
			try {
				FloatBallManager.showFloatBall(this);
			} catch (Exception e) {
				MyLog.e("FloatBallService", "create float ball error!");
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
