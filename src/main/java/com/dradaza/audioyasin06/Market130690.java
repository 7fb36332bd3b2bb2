/*
 * Opens the store page named by a string resource, building Amazon, alternative-store or Google
 * Play links depending on which store MarketUtils reports.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.widget.Toast;

public class Market130690 {
	public void runIntent(Context context) {
		Context c = context.getApplicationContext();
		String link = c.getResources().getString(R.string.Market130690_sublink);

		if (MarketUtils.isAmazon()) {
			String packageName = MarketUtils.extractPackageName(link);
			// An empty package name yields no usable Amazon link, so a toast is shown instead.
			if (packageName.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternativeStore()) {
			String storeLink = MarketUtils.resolveStoreLink(context, link);
			if (storeLink != null && !storeLink.equals("")) {
				MarketUtils.openLink(context, storeLink, storeLink);
			}
		} else {
			MarketUtils.openLink(context, "market://" + link,
					(link.startsWith("details?") || link.startsWith("developer?"))
							? "http://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link);
		}
	}
}
