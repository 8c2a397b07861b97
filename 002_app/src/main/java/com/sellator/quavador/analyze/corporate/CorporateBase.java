/*
 * Declares one abstract method that supplies a list of keyword strings.
 */
package com.sellator.quavador.analyze.corporate;

import java.util.ArrayList;

public abstract class CorporateBase {

  public abstract ArrayList<String> getKeywordList();

}
