/*
 * Builds a title-less bottom bar with a spinner and a downloading label, with no dim behind it.
 * Its show() opens it only while the download service's running flag is set.
 */
package tv.talbetro.talbetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.service.DownloadVideoService;

/**
 * A small "Downloading" bar at the bottom of the screen, shown only while the download service
 * runs; touches outside it still reach the screen.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.downloading);
        layout.addView(text);
        setContentView(layout);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Dialogs dim what lies behind them by default; clearing this flag keeps the screen at
        // full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public boolean isActive() {
        return DownloadVideoService.isRunning;
    }

    @Override
    public void show() {
        // When the service is not running, show does nothing, so callers need not check isActive
        // first.
        if (isActive()) {
            super.show();
        }
    }
}
