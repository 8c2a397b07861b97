/*
 * Holds fixed integer view id constants; the private constructor prevents instantiation.
 */
package com.sylelin.player;

public final class R$id {
	public static final int imageview = 2131231050;
	public static final int timer_text = 2131231522;
	public static final int videoview = 2131231574;

	private R$id() {
	}

}
