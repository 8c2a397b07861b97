/*
 * Declares one abstract check of whether a command string fits a category, with no Context.
 */
package com.sellator.quavador.analyze.education;

public abstract class AIEducationBase {

  public abstract boolean checkCategory(String cmd);

}
