package com.wellaren.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.tech.news.update.R;

/**
 * Stand-in for the ad network's banner: no ad service can be reached here, so the banner is a
 * plain placeholder shown in the container.
 */
public final class AdManager {
    private final Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void showAd(ViewGroup container) {
        TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
        banner.setTextColor(Color.BLACK);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        container.removeAllViews();
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setVisibility(View.VISIBLE);
    }
}
