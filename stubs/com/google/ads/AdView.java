/*
 * Stand-in for the AdMob SDK's banner (com.google.ads.AdView): a plain view that shows the
 * keywords of the request it was given. It serves no ads.
 */
package com.google.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.TreeSet;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
		setText(request.keywords == null ? "" : TextUtils.join(" ", new TreeSet<String>(request.keywords)));
	}

	public void stopLoading() {
	}
}
