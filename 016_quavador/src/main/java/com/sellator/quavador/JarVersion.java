/*
 * Constants the controller reports as its version and minimum AI SDK.
 */
package com.sellator.quavador;

public class JarVersion {
  public static final int VERSION = 101;
  public static final int MIN_AI_SDK = 14110;
}
