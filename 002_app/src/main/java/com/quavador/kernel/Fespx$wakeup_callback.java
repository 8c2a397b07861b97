/*
 * Has the same run signature as the other callback, so one lambda body can implement either
 * interface.
 */
package com.quavador.kernel;

public interface Fespx$wakeup_callback {
  int run(int type, byte[] data, int size);
}
