/*
 * Builds a fresh OpenVideoController for the given Context on each createController call.
 */
package app.video2;

import android.content.Context;

public class OpenVideoControllerFactory {

	public OpenVideoControllerFactory() {}

	public VideoController createController(Context context) {
		return new OpenVideoController(context);
	}
}
