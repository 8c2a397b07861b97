/*
 * Factory that creates an OpenEducationHandler bound to the given Android Context.
 */
package education;

import android.content.Context;

public class OpenEducationFactory{

    public EducationApp createHandler(Context context) {
        return new OpenEducationHandler(context);
    }
}
