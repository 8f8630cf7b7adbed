package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Hosts an AdView for a native view and listens to activity lifecycle callbacks so the ad follows
 * the activity.
 */
public class UIAdView extends UIView implements App.ActivityLifecycleListener {
    public AdView adView;
    public String adUnitId;
    public int adWidth;
    public int adHeight;
    public boolean needsStatusNotify;

    public UIAdView(long view) {
        nativeView = view;
        // Descendants never take focus, so the ad child cannot pull focus away from the host.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        recreateAdView();
        // This registration is undone in detachNative; otherwise the activity keeps holding this
        // view.
        App.sActivity.lifecycleListeners.add(this);
        needsStatusNotify = false;
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onConfigurationChanged2() {
        // The ad view is rebuilt after a configuration change. A new ad is requested only when a
        // unit id and a positive width are already known, so no request is made before the first
        // doADSync with a size.
        recreateAdView();

        if (adUnitId != null && adWidth > 0) {
            requestNewAd();
        }
    }

    @Override
    public void onStart2() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStop2() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void detachNative() {
        App.sActivity.lifecycleListeners.remove(this);

        if (adView != null) {
            removeView(adView);
            adView.destroy();
            adView = null;
        }

        super.detachNative();
    }

    /**
     * Releases any existing AdView before creating a new one, so at most one exists. The new one
     * becomes a child only after an ad loads (see onAdLoaded()).
     */
    public final void recreateAdView() {
        if (adView != null) {
            removeView(adView);
            adView.destroy();
            adView = null;
        }

        adView = new AdView(App.sActivity);
        adView.setAdSize(AdSize.SMART_BANNER);
    }

    @Override
    public void onDestroy2() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Size and unit id may arrive separately. When hasViewSize is false, the earlier size is kept.
     * A later unit id rebuilds the view, because requestNewAd sets the unit id only on a fresh
     * AdView. Nothing is requested until the width is positive; a size that arrives after the unit
     * id makes the request if none was made for it yet.
     */
    @Keep
    public void doADSync(String unitId, boolean hasViewSize, int width, int height) {
        if (hasViewSize) {
            adWidth = width;
            adHeight = height;
            // The next successful load will also report status 3 to native code.
            needsStatusNotify = true;
        }

        if (unitId != null) {
            if (adUnitId != null) {
                recreateAdView();
            }
            adUnitId = unitId;

            if (adWidth > 0) {
                requestNewAd();
            }
        } else if (hasViewSize && adUnitId != null && adWidth > 0 && adView.getAdUnitId() == null) {
            // The unit id came before a positive width: the request it skipped is made now.
            requestNewAd();
        }
    }

    @SuppressLint("DefaultLocale")
    @Keep
    public void requestNewAd() {
        if (!adView.isLoading()) {
            // The unit id is set once per AdView. To change it, recreateAdView must run first.
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(Utils.hasDeveloperAsset(App.sActivity) ? "ca-app-pub-3940256099942544/6300978111" : adUnitId);
            }

            AdRequest.Builder builder;

            // With a developer asset, the request uses fixed test identifiers plus an upper-case
            // MD5 of this device's Android id.
            if (Utils.hasDeveloperAsset(App.sActivity)) {
                builder = new AdRequest.Builder();
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                builder.addTestDevice(Utils.md5(Utils.getAndroidId(App.sActivity)).toUpperCase());
            } else {
                builder = new AdRequest.Builder();
            }

            AdRequest adRequest = builder.build();

            // The listener is replaced on every request. Native code receives 0 when loading fails
            // or the ad closes, 2 then possibly 3 when it loads, and 3 when it opens.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    NativeOnAdViewStatusChanged(nativeView, 0);
                }

                @Override
                public void onAdClosed() {
                    NativeOnAdViewStatusChanged(nativeView, 0);
                }

                @Override
                public void onAdLoaded() {
                    NativeOnAdViewStatusChanged(nativeView, 2);
                    adjustLayout();
                    if (needsStatusNotify) {
                        NativeOnAdViewStatusChanged(nativeView, 3);
                        needsStatusNotify = false;
                    }
                    // Adds the view only on the first successful load; later loads reuse it.
                    if (getChildCount() == 0) {
                        addView(adView);
                    }
                }

                private void adjustLayout() {
                    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
                    int displayWidth = display.getWidth();
                    int displayHeight = display.getHeight();
                    adView.measure(
                            View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.UNSPECIFIED));
                    int width = adView.getMeasuredWidth();
                    int height = adView.getMeasuredHeight();
                    // Centers the ad inside adWidth x adHeight. For example, adWidth 400 and a
                    // measured width of 320 give left 40. An ad wider than the area is clamped to
                    // 0.
                    final int originLeft = Math.max(0, (adWidth - width) / 2);
                    final int originTop = Math.max(0, (adHeight - height) / 2);
                    adView.layout(originLeft, originTop, originLeft + width, originTop + height);
                }

                @Override
                public void onAdOpened() {
                    NativeOnAdViewStatusChanged(nativeView, 3);
                }
            });

            adView.loadAd(adRequest);
        }
    }

    @Keep
    public static IView create(long nativeView) {
        return new UIAdView(nativeView);
    }

    public native void NativeOnAdViewStatusChanged(long nativeView, int status);
}
