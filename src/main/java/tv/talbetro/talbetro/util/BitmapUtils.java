/*
 * Two image helpers: one crops a bitmap to a centred square and masks it to a circle inside a
 * padded canvas, the other blurs a bitmap with a RenderScript intrinsic and recycles the input.
 */
package tv.talbetro.talbetro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapUtils {
    public static Bitmap toCircleBitmap(Bitmap sourceBitmap, int diameter, float padding, int color) {
        if (sourceBitmap == null) {
            throw new IllegalArgumentException("sourceBitmap cannot be null");
        }

        // The output side is the diameter plus padding on both sides, truncated to int; for
        // diameter 100 and padding 4 it is 108.
        int length = (int) (diameter + 2 * padding);
        Bitmap out = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0x00, 0, 0, 0);
        paint.setColor(color);
        int srcWidth = sourceBitmap.getWidth();
        int srcHeight = sourceBitmap.getHeight();
        int srcTop = 0, srcLeft = 0, srcRight = srcWidth, srcBottom = srcHeight;
        // Trims the longer side equally from both ends to get a centred square. For 200x100,
        // halfDiff is 50 and the source rect is (50,0,150,100); an odd difference such as 201x100
        // leaves a 101-wide rect, one pixel off square.
        if (srcWidth > srcHeight) {
            int halfDiff = (srcWidth - srcHeight) / 2;
            srcLeft = halfDiff;
            srcRight = srcWidth - halfDiff;
        } else {
            int halfDiff = (srcHeight - srcWidth) / 2;
            srcTop = halfDiff;
            srcBottom = srcHeight - halfDiff;
        }

        float circleCenterX = diameter / 2f + padding;
        float circleCenterY = diameter / 2f + padding;
        float radius = diameter / 2f;
        // Draw the circle that masks the source bitmap
        canvas.drawCircle(circleCenterX, circleCenterY, radius, paint);
        // SRC_IN keeps the bitmap only where the circle was drawn, taking the circle's alpha,
        // which gives the round crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
        Rect dstRect = new Rect((int) padding, (int) padding, (int) (diameter + padding), (int) (diameter + padding));
        canvas.drawBitmap(sourceBitmap, srcRect, dstRect, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawCircle(circleCenterX, circleCenterY, circleCenterY, paint);
        return out;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation inAllocation = Allocation.createFromBitmap(rs, bitmap);
        Allocation outAllocation = Allocation.createFromBitmap(rs, blurredBitmap);
        // The intrinsic accepts radii above 0 and up to 25; other values throw.
        blurScript.setRadius(radius);
        blurScript.setInput(inAllocation);
        blurScript.forEach(outAllocation);
        outAllocation.copyTo(blurredBitmap);
        bitmap.recycle();
        rs.destroy();
        return blurredBitmap;
    }
}
