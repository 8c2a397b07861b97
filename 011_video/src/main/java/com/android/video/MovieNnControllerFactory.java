/*
 * Supplies a MovieNnVideoController for the given context as its VideoController.
 */
package com.android.video;

import android.content.Context;

public class MovieNnControllerFactory {
    public VideoController createController(Context context) {
	return new MovieNnVideoController(context);
    }
}
