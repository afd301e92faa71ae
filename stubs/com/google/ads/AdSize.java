/*
 * Stand-in for the AdMob SDK's ad sizes (com.google.ads.AdSize): only the banner size the app asks for.
 */
package com.google.ads;

public enum AdSize {
	BANNER
}
