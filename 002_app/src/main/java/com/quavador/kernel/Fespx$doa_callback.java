/*
 * Single-method callback receiving a type code, a byte buffer and a size, returning an int.
 */
package com.quavador.kernel;

public interface Fespx$doa_callback {
  int run(int type, byte[] data, int size);
}
