/*
 * Hosts the main screen: a toolbar with a navigation drawer whose radio buttons follow the
 * fragment in the content area, and the logout flow. On start it refreshes the unread-message
 * label, checks the renewal status until one reply is parsed, and registers local broadcast
 * receivers, which onStop unregisters. Logout is a chain. onClick may first ask to stop a download
 * or to disable casting. syncMessages then sends each pending download-state record as request
 * 1123. Both 1123 callbacks delete that record and call syncMessages again, and once none is left
 * requestLogout sends request 1124. Results arrive through onError, with the body text, and
 * onResponse, with a VolleyError, switched on the request code.
 */
package tv.talbetro.talbetro.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.DownloadItem2;
import tv.talbetro.talbetro.fragment.DownloadsFragment;
import tv.talbetro.talbetro.fragment.HomeFragment;
import tv.talbetro.talbetro.fragment.MessagesFragment;
import tv.talbetro.talbetro.fragment.ProfileFragment;
import tv.talbetro.talbetro.fragment.RecentlyWatchedFragment;
import tv.talbetro.talbetro.fragment.SettingsFragment;
import tv.talbetro.talbetro.fragment.ContactFragment;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.service.DownloadVideoService;
import tv.talbetro.talbetro.service.ExpiredDownloadService;
import tv.talbetro.talbetro.service.MessagingIDRegistrationService;
import tv.talbetro.talbetro.util.CastManager;
import tv.talbetro.talbetro.util.FcmHelper;
import tv.talbetro.talbetro.util.NetworkUtils;

public class MainActivity extends BaseSessionActivity implements View.OnClickListener, RequestHandler.ErrorListener, RequestHandler.ResponseListener {
    /**
     * True while the drawer selection is being set to match a fragment that already exists. That
     * is during onBackPressed's re-check, and after a recreation from when setupViews sets it
     * until onRestoreInstanceState clears it.
     */
    boolean restoringFragment;
    /**
     * Set once startVideoDownload has registered downloadKilledReceiver; from then on onStart and
     * onStop register and unregister it with the activity's visibility. Nothing in this class sets
     * it back to false.
     */
    boolean downloadCallbackRegistered;
    private DrawerLayout drawerLayout;
    private RadioGroup navigationGroup;
    private View logoView;
    private RadioButton messagesButton;
    /**
     * Becomes true only when a renew_status reply has been parsed, so onStart asks again on each
     * start until one succeeds.
     */
    private boolean renewChecked;
    /**
     * Shared by the download, sync and logout flows; each shows it only when it is not already
     * showing, so repeated calls reuse one dialog.
     */
    private ProgressDialog progressDialog;
    BroadcastReceiver downloadKilledReceiver = new ConnectivityReceiver(this);
    /**
     * The download-sync record currently sent to the server; both 1123 callbacks read it to delete
     * the matching row before the next syncMessages pass.
     */
    private DownloadItem2 pendingRenew;
    private BroadcastReceiver messageUpdatedReceiver = new NetworkReceiver(this);

    /**
     * Shows the wait dialog, listens for the download service's killed broadcast, and sends
     * command 5 with 0L to the service.
     */
    final void startVideoDownload() {
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
        // Set before registering so that onStop unregisters this receiver and onStart registers it
        // again when the activity comes back.
        downloadCallbackRegistered = true;
        broadcastManager.registerReceiver(downloadKilledReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCallbackServiceKilled"));
        DownloadVideoService.sendCommand(broadcastManager, 5, 0L);
    }

    /**
     * Request 1124 is answered in onError, which ends the session, or in onResponse, which shows
     * an unknown-error dialog. Offline, only a no-internet dialog appears.
     */
    private void requestLogout() {
        if (NetworkUtils.isOnline((Context) this)) {
            addRequest(RequestGenerator.logOut(this, this, this, 1124).getRequest());
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.error_no_internet).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Applies the stored scratch-card flag at once so the drawer is right before the 1125 reply
     * arrives. Offline, the base class's connectivity watch is started with the same code.
     */
    private void requestRenewStatus() {
        updateRenewButtons();
        if (NetworkUtils.isOnline((Context) this)) {
            addRequest(RequestGenerator.getCustomerPackageDetail(this, this, this, 1125L).getRequest());
        } else {
            startConnectivityWatch(1125);
        }
    }

    /**
     * Pushes pending download-state records to the server one at a time before logout. Each online
     * pass looks up one record and, if found, sends it as request 1123; its callbacks delete it
     * and call this method again, and when the lookup returns null requestLogout runs. Example
     * with two records: pass one sends A, the callback deletes A, pass two sends B, the callback
     * deletes B, pass three finds none and logs out.
     */
    final void syncMessages() {
        if (NetworkUtils.isOnline((Context) this)) {
            if (progressDialog == null || !progressDialog.isShowing())
                progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
            // The database is opened only for the lookup and closed before the network request
            // goes out.
            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
            pendingRenew = new DownloadServerSyncDao(db).findServerNotIn("");
            db.close();
            if (pendingRenew != null) {
                addRequest(RequestGenerator.updateDownloadState(this, pendingRenew.lcmid, pendingRenew.market, this, this, 1123).getRequest());
            } else {
                requestLogout();
            }
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.error_no_internet).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Reads the unread count from the local message table. With 3 unread the label is the
     * message_centre_d format filled with 3; with 0 it is the plain message_centre text.
     */
    final void updateMessageCount() {
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        int count = new MessagingDao(db).countUnread();
        db.close();
        if (count > 0) {
            messagesButton.setText(getString(R.string.message_centre_d, count));
        } else {
            messagesButton.setText(R.string.message_centre);
        }
    }

    /**
     * Shows or hides the scratch-card renew button and its divider together, from the flag stored
     * in SessionManager.
     */
    private void updateRenewButtons() {
        if (SessionManager.getInstance(this).getShowScratchCard()) {
            navigationGroup.findViewById(R.id.buttonNavigationScratchCardRenew).setVisibility(View.VISIBLE);
            navigationGroup.findViewById(R.id.dividerScratchCardRenew).setVisibility(View.VISIBLE);
        } else {
            navigationGroup.findViewById(R.id.buttonNavigationScratchCardRenew).setVisibility(View.GONE);
            navigationGroup.findViewById(R.id.dividerScratchCardRenew).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the logo's transition name before going back, so it is no longer matched as a
        // shared element.
        if (Build.VERSION.SDK_INT >= 21)
            logoView.setTransitionName(null);
        super.onBackPressed();
        // After super has popped the back stack, the drawer check moves to the button for the
        // fragment now shown, with the flag held true for the length of these checks. If the
        // fragment matches none of the listed types, the selection is left as it was.
        restoringFragment = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
        if (fragment instanceof HomeFragment) {
            navigationGroup.check(R.id.buttonNavigationHome);
        } else if (fragment instanceof RecentlyWatchedFragment) {
            navigationGroup.check(R.id.buttonNavigationRecentlyWatched);
        } else if (fragment instanceof DownloadsFragment) {
            navigationGroup.check(R.id.buttonNavigationMyDownloads);
        } else if (fragment instanceof ProfileFragment) {
            navigationGroup.check(R.id.buttonNavigationProfile);
        } else if (fragment instanceof SettingsFragment) {
            navigationGroup.check(R.id.buttonNavigationSettings);
        } else if (fragment instanceof MessagesFragment) {
            navigationGroup.check(R.id.buttonNavigationMessages);
        } else if (fragment instanceof ContactFragment) {
            navigationGroup.check(R.id.buttonNavigationContact);
        }
        restoringFragment = false;
    }

    /**
     * Returning false leaves the query to default handling; no search action is taken here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Handles taps on the drawer buttons; every case except the remote button closes the drawer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only when Home is already showing is it replaced by a new HomeFragment, which
            // reloads it; from any other screen this case only closes the drawer.
            case R.id.buttonNavigationHome: {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutContent);
                if (fragment instanceof HomeFragment) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, new HomeFragment()).commit();
                }
                drawerLayout.closeDrawers();
                break;
            }
            // These buttons only close the drawer in this method; no fragment is changed here.
            case R.id.buttonNavigationRecentlyWatched:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationMyDownloads:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationProfile:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationSettings:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationScratchCardRenew:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationMessages:
                drawerLayout.closeDrawers();
                break;
            case R.id.buttonNavigationContact:
                drawerLayout.closeDrawers();
                break;

            // Opens the remote-control app if it is installed. Otherwise it opens the app's store
            // page through the market: scheme, and falls back to the web store URL when no app
            // handles that scheme.
            case R.id.buttonNavigationRemote: {
                String packageName = "com.asiamediaglobal.lycaremorte_client";
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    startActivity(intent);
                } else {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
                break;
            }
            // Logout first asks to stop a running download, then asks to disable casting if it is
            // enabled; only with neither active does it go straight to syncMessages. What each yes
            // button then does is up to its listener.
            case R.id.buttonNavigationLogout: {
                drawerLayout.closeDrawers();
                if (DownloadVideoService.isRunning) {
                    new AlertDialog.Builder(this).setMessage(R.string.confirmation_stop_download).setPositiveButton(R.string.yes, new CastToggleClickListener(this)).setNegativeButton(R.string.no, null).show();
                } else {
                    CastManager castManager = new CastManager(this);
                    if (castManager.isEnabled()) {
                        new AlertDialog.Builder(this).setMessage(R.string.confirmation_disable_chrome_cast).setPositiveButton(R.string.yes, new CastDisableOkListener(this, castManager)).setNegativeButton(R.string.no, null).show();
                    } else {
                        syncMessages();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCodeAndFlag(savedInstanceState, 22, false);
        setContentView(R.layout.activity_main);
        setupViews(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setupViews set restoringFragment to true for a recreated activity; it is cleared here
        // once the saved state has been restored.
        restoringFragment = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recounts unread messages each time the activity becomes visible, so changes made while
        // it was stopped show up.
        updateMessageCount();
        // Re-registers the killed-download receiver only if startVideoDownload registered it
        // earlier, matching the unregister in onStop.
        if (downloadCallbackRegistered) {
            broadcastManager.registerReceiver(downloadKilledReceiver, new IntentFilter("tv.talbetro.talbetro.DownloadVideoServiceCallbackServiceKilled"));
        }
        // The renewal check runs on every start until a reply has been parsed.
        if (!renewChecked)
            requestRenewStatus();
        // Listens for the message-database-updated broadcast only while visible; onStop
        // unregisters it.
        broadcastManager.registerReceiver(messageUpdatedReceiver, new IntentFilter("tv.talbetro.talbetro.MessageDBUpdated"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart with the same downloadCallbackRegistered test, so each receiver
        // registered there is unregistered here.
        if (downloadCallbackRegistered) {
            broadcastManager.unregisterReceiver(downloadKilledReceiver);
        }
        broadcastManager.unregisterReceiver(messageUpdatedReceiver);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and the reference dropped when the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {

    }

    @Override
    protected void onStateChanged(int totalSeconds) {
        // A state change re-runs the renewal check, which also redraws the scratch-card buttons.
        requestRenewStatus();
    }

    @Override
    protected void onSessionValid(long requestCode) {

    }

    /**
     * Builds the toolbar, drawer and click listeners, starts background work and, on a fresh
     * start, shows the home screen.
     */
    private void setupViews(Bundle bundle) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logo_small);
        if (Build.VERSION.SDK_INT >= 21) {
            // Searches the toolbar's children for the first AppCompatImageView, the logo set just
            // above, and gives it the shared transition name. Below API 21 logoView stays null,
            // and onBackPressed only touches it on API 21 and up.
            for (int i = 0, childCount = toolbar.getChildCount(); i < childCount; ++i) {
                View childView = toolbar.getChildAt(i);
                if (childView instanceof AppCompatImageView) {
                    logoView = childView;
                    logoView.setTransitionName(getString(R.string.transition_lyca_logo));
                    break;
                }
            }
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_navigation_drawer, R.string.close_navigation_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        // Called after the listener is added so the toggle icon matches the drawer's current open
        // state.
        drawerToggle.syncState();
        navigationGroup = (RadioGroup) drawerLayout.findViewById(R.id.radioGroupNavigation);
        // Kept as a field so updateMessageCount can rewrite its label.
        messagesButton = (RadioButton) navigationGroup.findViewById(R.id.buttonNavigationMessages);
        navigationGroup.findViewById(R.id.buttonNavigationHome).setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationRecentlyWatched).setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationMyDownloads).setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationProfile).setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationSettings).setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationScratchCardRenew).setOnClickListener(this);
        messagesButton.setOnClickListener(this);
        navigationGroup.findViewById(R.id.buttonNavigationContact).setOnClickListener(this);
        // The remote button gets a click listener only on phone layouts.
        if (getResources().getBoolean(R.bool.is_phone)) {
            navigationGroup.findViewById(R.id.buttonNavigationRemote).setOnClickListener(this);
        }
        navigationGroup.findViewById(R.id.buttonNavigationLogout).setOnClickListener(this);
        // Changes to the checked button are handed to MainNavCheckedListener.
        navigationGroup.setOnCheckedChangeListener(new MainNavCheckedListener(this));
        startService(new Intent(this, ExpiredDownloadService.class));
        // Messaging ID registration starts only while the MessageIdRegistered preference is false.
        SharedPreferences pref = getSharedPreferences("tv.talbetro.talbetro.MessageIdRegistrationPreferences", 0);
        if (!pref.getBoolean("MessageIdRegistered", false)) {
            MessagingIDRegistrationService.startRegistration(this);
        }
        FcmHelper.subscribe("com.talbetro.talbetro.BroadcastPromotions");
        // With saved state the fragment manager brings back the previous fragment, so no Home is
        // added. Only a fresh start adds HomeFragment and clears renewChecked.
        if (bundle != null) {
            restoringFragment = true;
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, new HomeFragment()).commit();
            renewChecked = false;
        }
    }

    /**
     * With addToBackStack the fragment replaces the content and its class name labels the
     * back-stack entry, so back returns to the previous screen. Without it, every back-stack entry
     * is popped instead.
     */
    void showFragment(Fragment fragment, boolean addToBackStack) {
        if (addToBackStack)
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutContent, fragment).addToBackStack(fragment.getClass().getName()).commit();
        else
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Handles the body text returned for each request code.
     */
    @Override
    public void onError(long requestCode, String body) {
        switch ((int) requestCode) {
            // Ends the session: dismisses the wait dialog, removes all notifications, logs out
            // through SessionManager and records the logout event.
            case 1124: {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                SessionManager.getInstance(this).logout(this, null);
                AnalyticsEvents.logLogout(this, SessionManager.getInstance(this).getUsername());
                break;
            }

            // Example: the body {"data":{"renew_status":1}} shows the scratch-card button, and any
            // other integer hides it. If parsing fails, renewChecked stays false so the next
            // onStart asks again, and the buttons are redrawn from the flag already stored.
            case 1125:
                try {
                    JSONObject response = new JSONObject(body);
                    JSONObject data = response.getJSONObject("data");
                    int renew = data.getInt("renew_status");
                    SessionManager.getInstance(this).setShowScratchCard(renew == 1);
                    renewChecked = true;
                } catch (JSONException e) {
                    //ignore
                }
                updateRenewButtons();
                break;

            // Deletes the record just sent and starts the next pass; the chain goes on until
            // syncMessages finds no record and logs out.
            case 1123:
                if (pendingRenew != null) {
                    SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
                    DownloadServerSyncDao dao = new DownloadServerSyncDao(db);
                    dao.deleteSync(pendingRenew.lcmid, pendingRenew.market);
                    db.close();
                }
                syncMessages();
                break;
        }
    }

    /**
     * Handles the VolleyError for each request code. A 1125 error has no case here, so
     * renewChecked stays false and the next onStart retries.
     */
    @Override
    public void onResponse(long requestCode, VolleyError error) {
        switch ((int) requestCode) {

            case 1124: {
                // The logging is wrapped so that a failure to read or log the error message cannot
                // keep the dialog from being dismissed.
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //skip
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The logout request did not complete here; the session is left as it is and a
                // generic error is shown.
                new AlertDialog.Builder(this).setMessage(R.string.error_unknown_error).setPositiveButton(R.string.ok, null).show();
                break;
            }

            // On failure the record is deleted just as in onError, so one failing record does not
            // block logout and the chain moves to the next record.
            case 1123: {
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //skip
                }
                if (pendingRenew != null) {
                    SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
                    DownloadServerSyncDao dao = new DownloadServerSyncDao(db);
                    dao.deleteSync(pendingRenew.lcmid, pendingRenew.market);
                    db.close();
                }
                syncMessages();
                break;
            }
        }
    }
}
