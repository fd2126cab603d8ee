/*
 * Puts one centred text banner, with the advertisement string and the ad background colour, into a
 * screen's ad layout; resetAdState does nothing.
 */
package com.ralreria.Michael;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not part of this app: the banner slot gets a plain
 * placeholder so the screens keep their layout.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        // A screen without an ad layout gets nothing.
        if (adLayout == null) {
            return;
        }
        // Cleared first, so loading twice leaves one banner, not two.
        adLayout.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText(R.string.advertisement);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundResource(R.color.ad_background);
        // setPadding takes pixels, so the banner's height does not scale with screen density.
        banner.setPadding(0, 24, 0, 24);
        adLayout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A screen came back into view. The placeholder keeps no state between screens.
     */
    static void resetAdState() {
    }
}
