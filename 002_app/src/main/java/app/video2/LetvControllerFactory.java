/*
 * Builds a fresh LetvController for the given Context on each call.
 */
package app.video2;

import android.content.Context;

public class LetvControllerFactory {

	public LetvControllerFactory() {}

	public VideoController createController(Context context) {
		return new LetvController(context);
	}
}
