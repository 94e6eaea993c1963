package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import tv.talbetro.talbetro.R;

/**
 * Network checks, plus the screen, keyboard, orientation and view id helpers the screens share.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network is connected.
     */
    public static boolean isConnected(Context context) {
        // Null when there is no active network; a network still connecting also gives false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Mobile data or any other connected type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiConnected(Context context) {
        return isWifi(context);
    }

    /**
     * Shows the no-connection message when there is no network.
     */
    public static void checkConnection(Activity activity) {
        if (!isConnected(activity)) {
            showNetworkError(activity);
        }
    }

    public static void showNetworkError(Activity activity) {
        Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_LONG).show();
    }

    /**
     * The IPv4 address of the first network interface that is up, or "" when there is none.
     */
    public static String getIpAddress() {
        InetAddress address = firstAddress();
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * The name of the first network interface that is up, or "" when there is none.
     */
    public static String getNetworkName() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped, and the first match follows the system's enumeration order.
                // This interface may have no IPv4 address, so it can differ from the one
                // getIpAddress reports.
                if (ni.isUp() && !ni.isLoopback()) {
                    return ni.getName();
                }
            }
        } catch (SocketException ignore) {
        }
        return "";
    }

    private static InetAddress firstAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 and loopback addresses are passed over, so an interface with only IPv6
                    // gives no result.
                    if (ni.isUp() && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException ignore) {
        }
        return null;
    }

    /**
     * The time left until the given moment, such as "3 days" or "5 hours"; nothing left gives
     * "0 hours".
     */
    public static String formatExpiry(long expiryTime) {
        // Clamped at 0, so a past moment gives "0 hours" rather than a negative count. Division
        // rounds down: 2.5 days gives "2 days", 23.9 hours gives "23 hours".
        long left = Math.max(0, expiryTime - System.currentTimeMillis());
        if (left >= DateUtils.DAY_IN_MILLIS) {
            return left / DateUtils.DAY_IN_MILLIS + " days";
        }
        return left / DateUtils.HOUR_IN_MILLIS + " hours";
    }

    public static int generateViewId() {
        // Ids from here do not clash with the ids generated for resources at build time.
        return ViewCompat.generateViewId();
    }

    public static int generateId() {
        return generateViewId();
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // The size in pixels, without system decorations such as the navigation bar.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Activity activity) {
        return getScreenSize(activity).x;
    }

    /**
     * True when some part of the view is visible on the screen.
     */
    public static boolean isViewOnScreen(View view) {
        // isShown needs this view and all its parents visible and attached. getGlobalVisibleRect
        // is false when the view is clipped away entirely.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Keeps the screen in landscape, turning with the sensor, until unlockOrientation.
     */
    public static void lockOrientation(Activity activity) {
        // Either landscape direction is allowed, following the sensor.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void unlockOrientation(Activity activity) {
        // Hands the choice back to the system, not to any orientation set before lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Landscape with the status bar hidden.
     */
    public static void enterFullscreen(Activity activity) {
        lockOrientation(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullscreen(Activity activity) {
        // Undoes enterFullscreen in reverse order.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        unlockOrientation(activity);
    }
}
