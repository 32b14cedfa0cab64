// Stand-in for the ad service, which is not part of this app and is not rebuilt here: it loads no
// ad and leaves the ad area empty, so the screens run without an ad network.
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
