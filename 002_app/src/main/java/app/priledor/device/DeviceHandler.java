package app.priledor.device;

import java.util.ArrayList;

/**
 * A smart-home gateway: execute runs a spoken command, getDevices / getScenes list what the
 * gateway knows.
 */
public abstract class DeviceHandler {
    public abstract boolean execute(String text);

    public abstract ArrayList getDevices();

    public abstract ArrayList getScenes();
}
