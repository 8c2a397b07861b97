/*
 * Declares abstract access to a learnable device list and a per-key learn-mode check.
 */
package com.sellator.quavador.analyze.priledor;

import java.util.ArrayList;

public abstract class MicGeniusBase {

  public abstract ArrayList<String> getLearnDeviceList();

  public abstract boolean isLearnMode(String key);
}
