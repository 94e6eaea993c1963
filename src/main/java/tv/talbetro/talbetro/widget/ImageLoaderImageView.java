/*
 * Shows an image from a URL through Universal Image Loader, loading only while the view is visible
 * and cancelling a running load when the view is hidden or detached. Each setter stores the URL
 * plus at most one optional load setting, then calls loadImage. loadImage shows the placeholder or
 * a transparent color and hands this view to the loader as its listener. The loader callbacks keep
 * the loading flag current, so a cancel is requested only while a task is running.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import tv.talbetro.talbetro.StyleableAttrs;

/**
 * 延迟加载图片ImageView
 */

public class ImageLoaderImageView extends AppCompatImageView implements ImageLoadingListener {
    private String imageUrl;
    private boolean loading;
    private Drawable placeholder;
    /**
     * Holds the DisplayImageOptions passed to the loader; the ImageSize goes in options.
     */
    private DisplayImageOptions imageSize;
    private ImageSize options;

    public ImageLoaderImageView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // placeholder can end up null, and loadImage then falls back to a transparent color.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ImageLoaderImageView, defStyleAttr, 0);
        placeholder = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        loading = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag is cleared here directly instead of waiting for a loader callback.
        if (loading) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            loading = false;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible loads the stored URL again, so a view hidden in the middle of a load
        // picks it up when shown.
        if (visibility == VISIBLE) {
            loadImage();
        } else if (loading) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            loading = false;
        }
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void loadImage() {
        // Without a URL, or while this view is not itself visible, nothing happens; the URL stays
        // stored for a later visibility change.
        if (getVisibility() == VISIBLE && imageUrl != null) {
            if (placeholder != null) {
                setImageDrawable(placeholder);
            } else {
                setImageResource(android.R.color.transparent);
            }
            // The arguments pass the DisplayImageOptions field, the ImageSize field and this view
            // as the loading listener.
            ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(this), imageSize, options, this, null);
        }
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Each setter clears the setting it does not take, so a setting from an earlier call never
     * carries over to a new URL.
     */
    public void setImageUrl(String url) {
        imageUrl = url;
        imageSize = null;
        options = null;
        loadImage();
    }

    public void setImageUrlWithOptions(String url, ImageSize options) {
        imageUrl = url;
        imageSize = null;
        this.options = options;
        loadImage();
    }

    public void setImageUrlWithSize(String url, DisplayImageOptions imageSize) {
        imageUrl = url;
        this.imageSize = imageSize;
        options = null;
        loadImage();
    }

    @Override
    public void onLoadingStarted(String s, View view) {
        loading = true;
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason loadingFailedReason) {
        loading = false;
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        loading = false;
    }
}
