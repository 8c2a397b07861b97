package com.android.live;

import com.wellemex.api.ADEventListener;

public interface AdEventHandler {
	public void notifyAd(String cpInfo, int eventType);

	public void notifyAdWithListener(String cpInfo, int eventType, ADEventListener adeListener);
}
