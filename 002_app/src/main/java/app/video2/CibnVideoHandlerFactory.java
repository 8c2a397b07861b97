package app.video2;

import android.content.Context;

public class CibnVideoHandlerFactory {
    public VideoController create(Context context) {
        return new CibnVideoHandler(context);
    }
}
