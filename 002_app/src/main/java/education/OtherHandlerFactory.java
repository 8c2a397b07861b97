/*
 * Creates a new OtherEducationHandler on every call, returned as EducationApp.
 */
package education;

import android.content.Context;

public class OtherHandlerFactory {

    public EducationApp createHandler(Context context){
        return new OtherEducationHandler(context);
    }
}
