/*
 * Factory that builds an OnlineClassHandler, returned as an EducationApp, for a given Context.
 */
package education;

import android.content.Context;

public class OnlineClassHandlerFactory {

	public OnlineClassHandlerFactory() {
	}

	public EducationApp create(Context context) {
		return new OnlineClassHandler(context);
	}
}
