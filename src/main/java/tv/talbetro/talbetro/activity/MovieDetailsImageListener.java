/*
 * Image-load callback for the movie details backdrop that acts only when a load finishes: it may
 * swap in a blurred bitmap and, when the activity's revealBackdrop flag is set, shows the view
 * with a circular reveal. The start, failure and cancel callbacks do nothing.
 */
package tv.talbetro.talbetro.activity;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import tv.talbetro.talbetro.util.BitmapUtils;

class MovieDetailsImageListener implements ImageLoadingListener {

    final MovieDetailsActivity activity;

    MovieDetailsImageListener(MovieDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Below API 17 this listener leaves the image alone; from 17 up, the view, cast to
        // ImageView, gets BitmapUtils.blurBitmap's result at 4.0F.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ((ImageView)view).setImageBitmap(BitmapUtils.blurBitmap(activity, loadedImage, 4.0F));
        if (activity.revealBackdrop) {
            view.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // createCircularReveal needs an attached view, so a detached view is only made
                // visible, with no animation.
                if (view.isAttachedToWindow()) {
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;
                    float initialRadius = 0.0F;
                    // The radius reaches the corners from the centre: a 1080x600 view gives
                    // hypot(540, 300) ≈ 617.7.
                    float finalRadius = (float) Math.hypot(cx, cy);
                    Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, finalRadius);
                    reveal.start();
                }
            }
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

}
