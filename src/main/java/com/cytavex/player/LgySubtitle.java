package com.cytavex.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One subtitle (text or image) shown in a frame for its duration. Margins and extents are
 * fractions (0 to 1) of the frame size; without an extent the subtitle is centred at the bottom.
 */
public class LgySubtitle {
	private final String text;
	private Bitmap bitmap;
	private double leftMargin, topMargin, horizontalExtent, verticalExtent;
	private int textAlignment = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	private int backgroundColor = Color.TRANSPARENT;
	private int color = Color.WHITE;
	private float textSize = 0;
	private View view;
	private FrameLayout container;

	public LgySubtitle(int duration) {
		this(duration, null);
	}

	/** The duration is timed by the player, which hides the subtitle. */
	public LgySubtitle(int duration, String text) {
		this.text = text;
	}

	/** Adds the subtitle's view to the frame. */
	public void show(FrameLayout frame) {
		// A null frame, or a view already on screen, makes this a no-op. To show again, call hide
		// first.
		if (frame == null || view != null)
			return;
		container = frame;
		// A set bitmap wins over the text. Text colour, alignment and size then have no effect,
		// but the background colour still does.
		if (bitmap != null) {
			ImageView iv = new ImageView(frame.getContext());
			iv.setImageBitmap(bitmap);
			view = iv;
		}
		else {
			TextView tv = new TextView(frame.getContext());
			tv.setText(text);
			tv.setTextColor(color);
			tv.setGravity(textAlignment);
			// A size of 0 or less keeps the TextView's own default size.
			if (textSize > 0)
				tv.setTextSize(textSize);
			view = tv;
		}
		view.setBackgroundColor(backgroundColor);
		int w = frame.getWidth(), h = frame.getHeight();
		FrameLayout.LayoutParams lp;
		// Placement by fractions needs both extents and a laid-out frame. Before layout, width and
		// height are 0 and the subtitle falls back to bottom centre. E.g. a 1280x720 frame with
		// extents 0.5 and 0.1 and left margin 0.25 gives a 640x72 view 320 px from the left.
		if (horizontalExtent > 0 && verticalExtent > 0 && w > 0 && h > 0) {
			lp = new FrameLayout.LayoutParams((int) (w * horizontalExtent), (int) (h * verticalExtent), Gravity.TOP | Gravity.LEFT);
			lp.leftMargin = (int) (w * leftMargin);
			lp.topMargin = (int) (h * topMargin);
		}
		else
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		frame.addView(view, lp);
	}

	/** Removes the subtitle's view from its frame. */
	public void hide() {
		// Safe to call before show or twice; clearing the view lets a later show build a fresh
		// one.
		if (view != null && container != null)
			container.removeView(view);
		view = null;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setLeftMargin(double left) {
		leftMargin = left;
	}

	public void setTopMargin(double top) {
		topMargin = top;
	}

	public void setHorizontalExtent(double extent) {
		horizontalExtent = extent;
	}

	public void setVerticalExtent(double extent) {
		verticalExtent = extent;
	}

	public int getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(int gravity) {
		textAlignment = gravity;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setTextSize(float size) {
		textSize = size;
	}
}
