/*
 * Builds a fresh IqiyiController for the given Context on each createController call.
 */
package app.video2;

import android.content.Context;

public class IqiyiControllerFactory {

	public IqiyiControllerFactory() {}

	public VideoController createController(Context context) {
		return new IqiyiController(context);
	}
}
