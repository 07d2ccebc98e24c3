package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.widget.Toast;

public class Market63700
{
    public void runIntent(Context context)
    {
        Context app = context.getApplicationContext();
        String link = app.getResources().getString(R.string.Market63700_sublink);
        if (MarketUtils.isAmazonStore())
        {
            String aid = MarketUtils.toAmazonId(link);
            // An empty id means toAmazonId found no mapping, so only a short toast is shown.
            if (aid.length() > 0)
            {
                MarketUtils.openLink(context, "amzn://apps/" + aid, "http://www.amazon.com/gp/mas/dl/" + aid);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketUtils.isGooglePlayAvailable())
        {
            // try and resolve the link to an id
            String resolved = MarketUtils.resolveStoreId(context, link);
            // When resolveStoreId gives null or an empty string the call silently does nothing.
            if (resolved != null && !resolved.equals(""))
            {
                // open market page
                MarketUtils.openLink(context, resolved, resolved);
            }
        }
        else if (link.startsWith("details?") || link.startsWith("developer?"))
        {
            MarketUtils.openLink(context, "market://" + link, "http://play.google.com/store/apps/" + link);
        }
        else if (link.startsWith("dev?"))
        {
            MarketUtils.openLink(context, "market://" + link, "https://play.google.com/store/apps/" + link);
        }
        else
        {
            MarketUtils.openLink(context, "market://" + link, "http://play.google.com/store/" + link);
        }
    }
}
