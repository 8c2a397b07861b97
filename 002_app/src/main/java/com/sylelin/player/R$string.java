/*
 * Holds a fixed integer string resource id; the class cannot be instantiated.
 */
package com.sylelin.player;

public final class R$string {
	public static final int reget_validation_second = 2131755413;


	private R$string() {
	}

}
