/*
 * Empty abstract base class with no members or behavior.
 */
package com.sellator.quavador.base;

public abstract class BaseSlotSixth {
}
