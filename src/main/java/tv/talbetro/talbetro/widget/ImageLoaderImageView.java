package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import c.d.a.b.e_2;
import tv.talbetro.talbetro.StyleableAttrs;

/**
 * 延迟加载图片ImageView
 */

public class ImageLoaderImageView extends AppCompatImageView implements c.d.a.b.f.a_2 {
    private String imageUrl;
    /**
     * True between the start and finish callbacks of a load; used to cancel only a pending
     * request.
     */
    private boolean loading;
    private Drawable placeholder;
    private c.d.a.b.d_2 imageSize;
    private c.d.a.b.a.e options;

    public ImageLoaderImageView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Works with null attrs, giving defaults and a null placeholder.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ImageLoaderImageView, defStyleAttr, 0);
        placeholder = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void b(String s, View view) {
        loading = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loading) {
            // Cancels a pending load so it does not finish into a detached view.
            e_2.a().a(this);
            loading = false;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible reloads the current url; hiding cancels any pending load.
        if (visibility == VISIBLE) {
            loadImage();
        } else if (loading) {
            e_2.a().a(this);
            loading = false;
        }
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void loadImage() {
        // Nothing loads while hidden or before a url is set; the load restarts once visible.
        if (getVisibility() == VISIBLE && imageUrl != null) {
            if (placeholder != null) {
                // Clears the old image first so a reused view does not show the previous picture
                // while loading.
                setImageDrawable(placeholder);
            } else {
                setImageResource(android.R.color.transparent);
            }
            e_2.a().a(imageUrl, new c.d.a.b.e.b_2(this), imageSize, options, this, null);
        }
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    public void setImageUrl(String url) {
        imageUrl = url;
        // Each setter resets the other settings so an earlier size or options never carry over.
        imageSize = null;
        options = null;
        loadImage();
    }

    public void setImageUrlWithOptions(String url, c.d.a.b.a.e options) {
        imageUrl = url;
        imageSize = null;
        this.options = options;
        loadImage();
    }

    public void setImageUrlWithSize(String url, c.d.a.b.d_2 imageSize) {
        imageUrl = url;
        this.imageSize = imageSize;
        options = null;
        loadImage();
    }

    @Override
    public void a(String s, View view) {
        loading = true;
    }

    @Override
    public void a(String s, View view, c.d.a.b.a.b_2 loadingFailedReason) {
        loading = false;
    }

    @Override
    public void a(String s, View view, Bitmap bitmap) {
        loading = false;
    }
}
