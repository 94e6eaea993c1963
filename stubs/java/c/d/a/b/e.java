// Stands in for Universal Image Loader's ImageLoader under a shrunk name, handing on to the real ImageLoader.
package c.d.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class e {
    private static e instance;

    /** getInstance. */
    public static e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** displayImage(uri, imageView). */
    public void a(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /** loadImage(uri, listener). */
    public void a(String uri, c.d.a.b.f.a_2 listener) {
        ImageLoader.getInstance().loadImage(uri, wrap(listener));
    }

    /** cancelDisplayTask(imageView). */
    public void a(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    /** displayImage(uri, imageAware, options, targetSize, listener, progressListener), with the default options. */
    public void a(String uri, ImageAware imageAware, d_2 options, c.d.a.b.a.e targetSize,
            c.d.a.b.f.a_2 listener, ImageLoadingProgressListener progressListener) {
        ImageLoader.getInstance().displayImage(uri, imageAware, null, targetSize, wrap(listener), progressListener);
    }

    private static ImageLoadingListener wrap(final c.d.a.b.f.a_2 listener) {
        return listener == null ? null : new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, new c.d.a.b.a.b_2(failReason.getType(), failReason.getCause()));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }

    /** Stands in for UIL's imageaware.ImageViewAware. */
    public static class b_2 extends ImageViewAware {
        public b_2(ImageView imageView) {
            super(imageView);
        }
    }
}
