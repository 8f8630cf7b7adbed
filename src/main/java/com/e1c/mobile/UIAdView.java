package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.AdView;

import e.c.b.a.a.c_2;
import e.c.b.a.a.d_2;
import e.c.b.a.e.n.r.b_2;
import e.c.b.a.j.a.d10;
import e.c.b.a.j.a.g20;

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
            // Forward directly to the remote ad manager, if it is bound
            g20 adController = adView.b;
            try {
                d10 adManager = adController.h;
                if (adManager != null) {
                    adManager.o();
                }
            } catch (RemoteException e) {
                b_2.f1("#007 Could not call remote method.", e);
            }
        }
    }

    @Override
    public void onStop2() {
        if (adView != null) {
            // Forward directly to the remote ad manager, if it is bound
            g20 adController = adView.b;
            try {
                d10 adManager = adController.h;
                if (adManager != null) {
                    adManager.x();
                }
            } catch (RemoteException e) {
                b_2.f1("#007 Could not call remote method.", e);
            }
        }
    }

    @Override
    public void detachNative() {
        App.sActivity.lifecycleListeners.remove(this);

        if (adView != null) {
            removeView(adView);
            adView.a();
            adView = null;
        }

        super.detachNative();
    }

    /**
     * Releases any existing AdView before creating a new one, so at most one exists. The new one
     * becomes a child only after an ad loads (see f()).
     */
    public final void recreateAdView() {
        if (adView != null) {
            removeView(adView);
            adView.a();
            adView = null;
        }

        adView = new AdView(App.sActivity);
        adView.setAdSize(d_2.j);
    }

    @Override
    public void onDestroy2() {
        if (adView != null) {
            adView.a();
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
        // Ask the remote ad manager whether an ad is still loading
        g20 adController = adView.b;
        boolean isLoading;
        try {
            d10 adManager = adController.h;
            if (adManager != null) {
                isLoading = adManager.O();
            } else {
                isLoading = false;
            }
        } catch (RemoteException e) {
            b_2.f1("#007 Could not call remote method.", e);
            isLoading = false;
        }

        if (!isLoading) {
            // The unit id is set once per AdView. To change it, recreateAdView must run first.
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(Utils.hasDeveloperAsset(App.sActivity) ? "ca-app-pub-3940256099942544/6300978111" : adUnitId);
            }

            c_2.a_2 builder;

            // With a developer asset, the request uses fixed test identifiers plus an upper-case
            // MD5 of this device's Android id.
            if (Utils.hasDeveloperAsset(App.sActivity)) {
                builder = new c_2.a_2();
                builder.a.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
                builder.a(Utils.md5(Utils.getAndroidId(App.sActivity)).toUpperCase());
            } else {
                builder = new c_2.a_2();
            }

            c_2 adRequest = builder.b();

            // The listener is replaced on every request. Native code receives 0 from b and a, 2
            // then possibly 3 from f, and 3 from g.
            adView.setAdListener(new e.c.b.a.a.a_2() {
                @Override
                public void b(int errorCode) {
                    NativeOnAdViewStatusChanged(nativeView, 0);
                }

                @Override
                public void a() {
                    NativeOnAdViewStatusChanged(nativeView, 0);
                }

                @Override
                public void c() {
                }

                @Override
                public void e() {
                }

                @Override
                public void f() {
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
                public void g() {
                    NativeOnAdViewStatusChanged(nativeView, 3);
                }
            });

            adView.b(adRequest);
        }
    }

    @Keep
    public static IView create(long nativeView) {
        return new UIAdView(nativeView);
    }

    public native void NativeOnAdViewStatusChanged(long nativeView, int status);
}
