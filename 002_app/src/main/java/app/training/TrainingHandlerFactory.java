/*
 * Builds handlers; every call returns a new AppTrainingHandler.
 */
package app.training;

import android.content.Context;

public class TrainingHandlerFactory {
    public TrainingHandler createHandler(Context context) {
        return new AppTrainingHandler(context);
    }
}
