/*
 * Works out how far to shrink a bitmap for a view without exceeding a size cap. resolveTargetSize
 * picks the box, computeInSampleSize picks an integer decode step that adjustSampleSize then
 * raises to fit maxBitmapSize, and computeScaleFactor gives a float factor for resizing.
 * maxBitmapSize is set once at class load and read by the step methods.
 */
package app.image.util;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class BitmapSizes {

	private static ImageSize maxBitmapSize;

	static {
		// Largest texture side reported by OpenGL, but never below 2048 pixels
		int[] maxTextureSize = new int[1];
		android.opengl.GLES10.glGetIntegerv(android.opengl.GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		// The array starts at 0, so a query that writes nothing still leaves a 2048x2048 cap; both
		// sides come from the same value.
		int maxWidth = Math.max(maxTextureSize[0], 2048);
		int maxHeight = Math.max(maxTextureSize[0], 2048);
		maxBitmapSize = new ImageSize(maxWidth, maxHeight);
	}

	public static ImageSize resolveTargetSize(ImageAware imageSource, ImageSize targetSize) {
		int maxWidth = imageSource.getWidth();
		// Each side falls back on its own, so a view of 0x300 with a target of 800x480 gives
		// 800x300.
		if (maxWidth <= 0) maxWidth = targetSize.getWidth();

		int maxHeight = imageSource.getHeight();
		if (maxHeight <= 0) maxHeight = targetSize.getHeight();

		return new ImageSize(maxWidth, maxHeight);
	}

	public static float computeScaleFactor(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean powerOf2Scaling) {
		final int srcWidth = imageSize.getWidth();
		final int srcHeight = imageSize.getHeight();
		final int viewWidth = targetSize.getWidth();
		final int viewHeight = targetSize.getHeight();

		float dw = (float) srcWidth / viewWidth;
		float dh = (float) srcHeight / viewHeight;

		final int newWidth, newHeight;
		// FIT_INSIDE pins the more-stretched side to the view and CROP the less-stretched side;
		// any other type takes the else path. For 1000x500 into 200x200, dw=5 and dh=2.5, so
		// FIT_INSIDE gives 200x100 and CROP gives 400x200.
		if ((viewScaleType == ViewScaleType.FIT_INSIDE && dw >= dh)
				|| (viewScaleType == ViewScaleType.CROP && dw < dh)) {
			newWidth = viewWidth;
			newHeight = (int) (srcHeight / dw);
		} else {
			newWidth = (int) (srcWidth / dh);
			newHeight = viewHeight;
		}

		// Without power-of-2 scaling only a shrink of both sides is returned (0.2 for FIT_INSIDE
		// above); with it, any change to both sides counts, so the factor can exceed 1.
		return ((!powerOf2Scaling
				&& newWidth < srcWidth && newHeight < srcHeight)
				|| (powerOf2Scaling
						&& newWidth != srcWidth && newHeight != srcHeight))
				? (float) newWidth / srcWidth
				: 1;
	}

	public static int computeInSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean powerOf2Scaling) {
		final int srcWidth = imageSize.getWidth();
		final int srcHeight = imageSize.getHeight();
		final int viewWidth = targetSize.getWidth();
		final int viewHeight = targetSize.getHeight();

		int scale = 1;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOf2Scaling) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					// For 4000x3000 into 500x500 the halves are 2000 and 1500, and the step goes
					// 1, 2, 4, stopping because 500 is not above 500.
					while ((halfWidth / scale) > viewWidth || (halfHeight / scale) > viewHeight) {
						scale *= 2;
					}
				} else {
					// A source smaller than the view divides to 0, and the clamp below turns that
					// into 1.
					scale = Math.max(srcWidth / viewWidth, srcHeight / viewHeight); // max
				}
				break;
			case CROP:
				// crop
				if (powerOf2Scaling) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					while ((halfWidth / scale) > viewWidth && (halfHeight / scale) > viewHeight) {
						scale *= 2;
					}
				} else {
					scale = Math.min(srcWidth / viewWidth, srcHeight / viewHeight); // min
				}
				break;
			default:
				break;
		}

		if (scale < 1) scale = 1;
		scale = adjustSampleSize(srcWidth, srcHeight, scale, powerOf2Scaling);

		return scale;
	}

	/**
	 * For a 5000-pixel side and a 2048 cap, doubling ends at 4 and adding one ends at 3.
	 */
	private static int adjustSampleSize(int srcWidth, int srcHeight, int sampleSize, boolean powerOf2Scaling) {
		int maxWidth = maxBitmapSize.getWidth();
		int maxHeight = maxBitmapSize.getHeight();

		while ((srcWidth / sampleSize) > maxWidth || (srcHeight / sampleSize) > maxHeight) {
			if (powerOf2Scaling) {
				sampleSize *= 2;
			} else {
				sampleSize += 1;
			}
		}
		return sampleSize;
	}

	public static int computeMaxSampleSize(ImageSize bitmapSize) {
		int width = bitmapSize.getWidth();
		int height = bitmapSize.getHeight();
		int maxWidth = maxBitmapSize.getWidth();
		int maxHeight = maxBitmapSize.getHeight();

		// Not rounded to a power of 2: 5000x1000 against 2048 gives max(3, 1) = 3, and a 0x0 size
		// gives 0.
		return (int) Math.max(Math.ceil(width / (float) maxWidth), Math.ceil(height / (float) maxHeight));
	}

}
