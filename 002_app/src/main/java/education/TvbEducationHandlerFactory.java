/*
 * Factory that builds a TvbEducationHandler, returned as an EducationApp, for a given Context.
 */
package education;

import android.content.Context;

public class TvbEducationHandlerFactory {

	public TvbEducationHandlerFactory() {
	}

	public EducationApp create(Context context) {
		return new TvbEducationHandler(context);
	}
}
