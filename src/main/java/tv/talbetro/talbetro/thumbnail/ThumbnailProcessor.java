/*
 * Image loader displayer for circular thumbnails. Each loaded bitmap is cropped to a square of the
 * configured size, passed with the radius and border width to BitmapUtils.toCircleBitmap, and the
 * result is set on the target view.
 */
package tv.talbetro.talbetro.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import tv.talbetro.talbetro.util.BitmapUtils;

public class ThumbnailProcessor implements BitmapDisplayer {
    private final int size;
    private final float radius;
    private final int borderWidth;

    public ThumbnailProcessor(int size, float radius, int borderWidth) {
        this.size = size;
        this.radius = radius;
        this.borderWidth = borderWidth;
    }

   @Override
    public void display(Bitmap bitmap, ImageAware dst, LoadedFrom parameter) {
        // Only targets that wrap an ImageView are accepted. Any other target throws
        // IllegalArgumentException before the bitmap is touched.
        if (dst instanceof ImageViewAware) {
            // Scales the image and crops it around the center, e.g. an 800x600 image with size 200
            // becomes 200x200.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            Bitmap circle = BitmapUtils.toCircleBitmap(thumbnail, size, radius, borderWidth);
            dst.setImageBitmap(circle);
        } else {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
    }
}
