// Stand-in for the ad SDK's banner view, which no registry serves (the ad service is not rebuilt):
// requestNewAd tells the listener that an ad was requested and received, on the UI thread, and
// shows a plain placeholder box marked "Ad"; a click on it reports onClickAd. It keeps the last
// request's parameters so a run or a test can see which site was asked for.
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends FrameLayout {
    private static final String TAG = "AdMarvelView";
    public static final String CLICK_URL = "http://ads.example/sponsor";

    public enum ErrorReason {
        NO_NETWORK, NO_AD_FOUND, INTERNAL_ERROR
    }

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, ErrorReason reason);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);
    }

    private AdMarvelViewListener listener;
    private boolean enableClickRedirect = true;
    public boolean disableAnimation;
    public Map<String, String> lastTargetParams;
    public String lastPartnerId;
    public String lastSiteId;

    public AdMarvelView(Context context) {
        super(context);
    }

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setDisableAnimation(boolean disable) {
        disableAnimation = disable;
    }

    public void setEnableClickRedirect(boolean enable) {
        enableClickRedirect = enable;
    }

    public void requestNewAd(Map<String, String> targetParams, String partnerId, final String siteId) {
        lastTargetParams = targetParams;
        lastPartnerId = partnerId;
        lastSiteId = siteId;
        Log.i(TAG, "requestNewAd site=" + siteId + " params=" + targetParams);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onRequestAd(AdMarvelView.this);
                }
                showPlaceholder(siteId);
                if (listener != null) {
                    listener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }

    private void showPlaceholder(String siteId) {
        removeAllViews();
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setTextColor(Color.BLACK);
        box.setBackgroundColor(Color.rgb(255, 220, 120));
        box.setGravity(Gravity.CENTER);
        box.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
        box.setTag(siteId);
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null && enableClickRedirect) {
                    listener.onClickAd(AdMarvelView.this, CLICK_URL);
                }
            }
        });
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
