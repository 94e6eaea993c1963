package tv.talbetro.talbetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import backend.LocalBackend;
import tv.talbetro.talbetro.JobTest;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.fragment.HomeFragment;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.service.DownloadSyncService;
import tv.talbetro.talbetro.service.SyncNewUserDownloadService;

public class LoginJobTest extends JobTest {

    /**
     * A paid account logs in from the launcher and reaches Home, and its download check goes on to
     * the download sync; the next start goes straight there.
     */
    @Test
    public void paidAccountReachesHome() throws Exception {
        content(login(USER, PASSWORD), HomeFragment.class);
        run(SyncNewUserDownloadService.class);
        run(DownloadSyncService.class);
        next(launch(), MainActivity.class);
    }

    /** Offline after login, the download check waits for the network, after its service has ended, and then goes on. */
    @Test
    public void downloadCheckWaitsForNetwork() throws Exception {
        login(USER, PASSWORD);
        online(false);
        ServiceController<SyncNewUserDownloadService> check = run(SyncNewUserDownloadService.class);
        waitFor(() -> shadowOf(check.get()).isStoppedBySelf());
        check.destroy();
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(DownloadSyncService.class);
    }

    /** A local download that the backend no longer lists is removed through the SDK, which refuses. */
    @Test
    public void unlistedDownloadStopsAtSdkRefusal() throws Exception {
        SQLiteDatabase database = new DatabaseHelper(app).getWritableDatabase();
        new DownloadDataAccess(database).insertDownload(new DownloadItem(4, "v", 1, "i", "d", "m", "l", "r", 0, 4, 40,
                10, "u", "ol", "ot", null));
        database.close();
        login(USER, PASSWORD);
        run(SyncNewUserDownloadService.class);
        assertSdkRefuses(() -> waitFor(() -> false));
    }

    /** An empty field is refused on the form, and a wrong password by the backend. */
    @Test
    public void formRefusesEmptyFieldAndWrongPassword() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.textInputUsername, USER);
        click(login, R.id.buttonLogin);
        assertEquals(login.getString(R.string.error_empty_field_custom_message, login.getString(R.string.password)),
                error(login, R.id.textInputPassword));
        type(login, R.id.textInputPassword, "wrong");
        click(login, R.id.buttonLogin);
        waitFor(() -> error(login, R.id.textInputUsername) != null);
        assertEquals(login.getString(R.string.error_login_credentials_invalid), error(login, R.id.textInputUsername));
        assertFalse(SessionManager.getInstance(login).isLoggedIn());
    }

    /** Logout from the drawer ends the session and returns to the login form. */
    @Test
    public void logoutReturnsToLoginForm() throws Exception {
        MainActivity main = login(USER, PASSWORD);
        click(main, R.id.buttonNavigationLogout);
        LoginActivity login = next(main, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.textInputUsername));
        assertFalse(SessionManager.getInstance(login).isLoggedIn());
    }

    /** A session the backend no longer knows is logged out on the next start, with its message. */
    @Test
    public void forcedLogoutShowsItsMessage() throws Exception {
        login(USER, PASSWORD);
        LocalBackend.stop();
        LocalBackend.start(app.getString(R.string.server_base_url));
        Activity start = launch();
        waitFor(() -> !SessionManager.getInstance(app).isLoggedIn());
        LoginActivity login = next(start, LoginActivity.class);
        assertEquals(login.getString(R.string.error_logged_out_from_server), snackbar(login));
        assertFalse(SessionManager.getInstance(login).isLoggedIn());
    }
}
