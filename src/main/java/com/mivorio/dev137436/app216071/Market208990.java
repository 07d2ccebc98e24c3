/*
 * Opens the store page for the app-link id held in a string resource. It picks Amazon, a custom
 * store or Google Play according to MarketUtils, and builds each store's link format from that id.
 */
package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.widget.Toast;

public class Market208990 {
	public void runIntent(Context context) {
		String id = context.getApplicationContext().getResources().getString(R.string.Market208990_sublink);
		if (MarketUtils.isAmazonStore()) {
			String amazonPath = MarketUtils.toAmazonId(id);
			// An empty Amazon id means no link can be built, so the user gets a toast instead.
			if (amazonPath.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isCustomStore()) {
			String url = MarketUtils.getCustomStoreUrl(context, id);
			// A null or empty custom-store URL is skipped with no message to the user.
			if (url != null && !url.equals("")) {
				MarketUtils.openLink(context, url, url);
			}
		} else {
			String webUrl;
			if (id.startsWith("details?") || id.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/" + id;
			} else if (id.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/" + id;
			} else {
				webUrl = "http://play.google.com/store/" + id;
			}
			MarketUtils.openLink(context, "market://" + id, webUrl);
		}
	}
}
