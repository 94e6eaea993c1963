package tv.talbetro.talbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.LocalBackend;
import com.cytavex.hss.HSSAgent;
import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.activity.LoginActivity;
import tv.talbetro.talbetro.activity.MainActivity;
import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.widget.VideoView;

/**
 * Base of the job tests: the app runs against the local backend, and each job starts at the
 * launcher as the user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public abstract class JobTest {

    /** The paid account the backend seeds. */
    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    protected Application app;

    /**
     * Keyed by activity so rotate and leave can drive the same controller that start built; only
     * activities opened through start are in it.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private NetworkInfo network;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps the Application it was first made with, an earlier test's,
        // and hands it to its receivers; each test starts with a new one.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static: it is made accessible, and set to null on no instance.
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The backend listens at the base URL the app reads from its own resources, so the app's
        // requests reach it.
        LocalBackend.start(app.getString(R.string.server_base_url));
    }

    @After
    public void stopBackend() {
        // Cleared so that no test's activities are left for the next one.
        CONTROLLERS.clear();
        LocalBackend.stop();
    }

    /** Runs the main looper until the condition holds, as Volley answers from its own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idle and 20 ms sleep, about 10 s; the looper is idled before each
        // check so that posted callbacks have run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the activity that the launcher intent names. */
    protected Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No launcher activity in the manifest gives a null intent.
        assertNotNull(intent);
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Turns the device to landscape while the screen is shown. */
    protected static void rotate(Activity activity) {
        // "+land" adds to the current qualifiers; they are set first so that configurationChange
        // applies landscape.
        RuntimeEnvironment.setQualifiers("+land");
        // Throws NullPointerException for an activity that start did not open, or that was already
        // left.
        CONTROLLERS.get(activity).configurationChange();
    }

    /** Leaves the screen, as when the user goes back from it. */
    protected static void leave(Activity activity) {
        // Removed, so a left activity can't be rotated or left again.
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    /** Waits for the activity that {@code from} starts next, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes each intent off the queue, so each call of next sees the
        // following start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return start(type, started[0]);
    }

    protected static void type(Activity activity, int textInputId, String text) {
        ((TextInputLayout) activity.findViewById(textInputId)).getEditText().setText(text);
    }

    /** Waits for the app to start this service and runs that start as the system does. */
    protected <T extends Service> ServiceController<T> run(Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        // Started services of other classes are taken off the queue here and dropped.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        // Flags 0 and start id 1, as for the first start of the service.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    protected static CharSequence error(Activity activity, int textInputId) {
        return ((TextInputLayout) activity.findViewById(textInputId)).getError();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the action and checks that it ends at the SDK's refusal, which its missing licence brings. */
    protected static void assertSdkRefuses(ThrowingRunnable action) {
        IllegalStateException refusal = assertThrows(IllegalStateException.class, action);
        // The top stack frame must be in HSSAgent, so an IllegalStateException thrown anywhere
        // else fails the check.
        assertEquals(HSSAgent.class.getName(), refusal.getStackTrace()[0].getClassName());
    }

    /** Waits for the snackbar and returns its text. */
    protected static String snackbar(Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        return text(activity, R.id.snackbar_text);
    }

    /** Takes the device off the network, or puts it back on. */
    protected void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved only when going offline, so online(true) restores it only after an
        // online(false); before that it sets no network.
        if (!on)
            network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /** Waits for the dialog fragment with this tag and returns it. */
    protected static DialogFragment dialog(FragmentActivity activity, String tag) throws Exception {
        DialogFragment[] found = new DialogFragment[1];
        waitFor(() -> (found[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null);
        return found[0];
    }

    /** Waits for the screen's content to be a fragment of this class and returns it. */
    protected static <T extends Fragment> T content(FragmentActivity activity, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.layoutContent)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.layoutContent));
    }

    /** Picks the day before in the channel's date dialog. */
    protected static void pickYesterday(ChannelDetailsActivity channel) throws Exception {
        click(channel, R.id.buttonDate);
        dialog(channel, "Date picker").getDialog().findViewById(R.id.radioButton5).performClick();
    }

    /** Plays the screen's current item from the player's play button, unless it plays already. */
    protected static VideoView play(Activity activity) throws Exception {
        VideoView video = activity.findViewById(R.id.videoView);
        if (!video.isPlaying())
            click(activity, R.id.buttonPlayPauseLarge);
        waitFor(video::isPlaying);
        return video;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Opens the channel at this place of Home's channel row, as a tap on its tile does. */
    protected static ChannelDetailsActivity openChannel(MainActivity main, int index) throws Exception {
        ViewGroup row = main.findViewById(R.id.layoutMyChannelsRow1);
        // Home fills the row after its data arrives, so the wait runs until a tile exists at
        // index.
        waitFor(() -> row.getChildCount() > index);
        row.getChildAt(index).performClick();
        return next(main, ChannelDetailsActivity.class);
    }

    /** Opens Channel One's catch-up item at this place of its list of today or of the day before. */
    protected static VODActivity openCatchUp(MainActivity main, boolean yesterday, int index) throws Exception {
        ChannelDetailsActivity channel = openChannel(main, 0);
        RecyclerView vods = channel.findViewById(R.id.recyclerViewVOD);
        waitFor(() -> vods.getAdapter() != null);
        if (yesterday) {
            // Today's adapter is kept so that the wait below ends only once the day before's list
            // has replaced it.
            RecyclerView.Adapter<?> today = vods.getAdapter();
            pickYesterday(channel);
            waitFor(() -> vods.getAdapter() != today);
        }
        row(vods, index).performClick();
        return next(channel, VODActivity.class);
    }

    /** Draws the view as the screen shows it. */
    protected static Bitmap picture(View view) {
        // The view must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lays the list out on a phone-sized area and returns the row at this position. */
    protected static View row(RecyclerView list, int position) {
        // At 480 × 800 px only rows that fit get view holders; for a later position the lookup
        // gives null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a Home entry once Home has loaded it and starts the screen it opens. */
    protected static <T extends Activity> T openFromHome(MainActivity main, int buttonId, Class<T> type)
            throws Exception {
        // Home sets the entry's listener once it has loaded, and a tap before that does nothing.
        waitFor(() -> main.findViewById(buttonId).hasOnClickListeners());
        click(main, buttonId);
        return next(main, type);
    }

    /** Opens a screen with tabs from Home once its pager has them. */
    protected static <T extends Activity> T openTabs(MainActivity main, int buttonId, Class<T> type, int pagerId)
            throws Exception {
        T screen = openFromHome(main, buttonId, type);
        waitFor(() -> ((ViewPager) screen.findViewById(pagerId)).getAdapter() != null);
        return screen;
    }

    /** Shows the pager's page at index and returns the view of the page fragment with that int argument. */
    protected static View page(FragmentActivity activity, int pagerId, String key, int index) throws Exception {
        ((ViewPager) activity.findViewById(pagerId)).setCurrentItem(index);
        // A condition that holds at once idles the main looper a single time, so the page change
        // is carried out.
        waitFor(() -> true);
        View view = find(activity.getSupportFragmentManager(), key, index);
        assertNotNull(view);
        return view;
    }

    private static View find(FragmentManager fm, String key, int index) {
        for (Fragment f : fm.getFragments()) {
            // The default -1 never matches an index of 0 or more, so fragments without the key are
            // passed over.
            if (f.getArguments() != null && f.getArguments().getInt(key, -1) == index && f.getView() != null)
                return f.getView();
            // Only added fragments have child fragments to search; the search goes depth first and
            // returns the first match.
            View child = f.isAdded() ? find(f.getChildFragmentManager(), key, index) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /** The text that each row of the list shows in textId. */
    protected static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Every row is laid out in the 480 × 800 px area, so a list longer than that fails in row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Waits until the latest alert dialog shows this message. */
    protected static void waitForAlert(String message) throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so a dialog without a message
            // matches no real text.
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /** Fills the launcher's login form and sends it. */
    protected LoginActivity submitLogin(String user, String password) {
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.textInputUsername, user);
        type(login, R.id.textInputPassword, password);
        click(login, R.id.buttonLogin);
        return login;
    }

    /** Logs in from the launcher's login form and returns the main screen it opens. */
    protected MainActivity login(String user, String password) throws Exception {
        return next(submitLogin(user, password), MainActivity.class);
    }
}
