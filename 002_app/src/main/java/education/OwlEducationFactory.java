/*
 * Factory that creates an OwlEducationHandler bound to the given Android Context.
 */
package education;

import android.content.Context;

public class OwlEducationFactory {
    public EducationApp createHandler(Context context) {
        return new OwlEducationHandler(context);
    }
}
