/*
 * Acts only when the animation ends, since start and repeat do nothing: the result image is set
 * GONE, every child of the result container is removed, and the viewfinder's scanLineVisible flag
 * is set true again.
 */
package barcode.scan.feedback;

import android.view.View;
import android.view.animation.Animation;

import com.google.zxing.client.android.CaptureActivity;

/** по окончании анимации снимок результата убирается и рамка снова показывает поиск */
public final class ResultAnimationListener implements Animation.AnimationListener {
    public final CaptureActivity activity;

    public ResultAnimationListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.resultImage.setVisibility(View.GONE);
        activity.resultContainer.removeAllViews();
        activity.viewfinderView.scanLineVisible = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
