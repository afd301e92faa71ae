/*
 * Stand-in for the AdMob SDK's ad request (com.google.ads.AdRequest): holds the keywords the
 * AdView stand-in shows.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {
	Set<String> keywords;

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}

	/** No ads are served, so test mode changes nothing. */
	public void setTesting(boolean testing) {
	}
}
