package com.galtenia.rotilaousku.anak.terbaru;

import android.content.Context;
import android.widget.Toast;

public class Market236414 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market236414_sublink);
        if (MarketLinks.isAmazonStore()) {
            String id = MarketLinks.parseAmazonId(link);
            if (id.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isGooglePlayStore()) {
            String id = MarketLinks.resolvePackageId(context, link);
            // A null or empty id opens nothing and shows no message.
            if (id != null && !id.equals("")) {
                MarketLinks.openLink(context, id, id);
            }
        } else {
            String webLink;
            // For example, "details?id=x" gives ".../store/apps/details?id=x", "dev?x" gives the
            // https apps path, and any other link goes under ".../store/".
            if (!(link.startsWith("details?") || link.startsWith("developer?"))) {
                if (link.startsWith("dev?")) {
                    webLink = "https://play.google.com/store/apps/" + link;
                } else {
                    webLink = "http://play.google.com/store/" + link;
                }
            } else {
                webLink = "http://play.google.com/store/apps/" + link;
            }
            MarketLinks.openLink(context, "market://" + link, webLink);
        }
    }
}
