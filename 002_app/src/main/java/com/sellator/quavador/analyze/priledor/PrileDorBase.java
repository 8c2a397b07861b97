/*
 * Declares abstract getters returning lists of device strings and scene strings.
 */
package com.sellator.quavador.analyze.priledor;

import java.util.ArrayList;

public abstract class PrileDorBase {

  public abstract ArrayList<String> getDeviceList();
  public abstract ArrayList<String> getSceneList();

}
