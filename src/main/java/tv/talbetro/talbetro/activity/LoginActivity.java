/*
 * Login screen that either forwards a signed-in user straight to MainActivity or shows a form
 * whose login button is enabled only while the phone-state permission is granted and Play services
 * are reported available. attemptLogin validates the fields, checks connectivity and queues a
 * login request with this activity as both listeners, so the answer returns to onResponse or
 * onErrorResponse. On login state 1 the session and preferences are filled, services start and
 * MainActivity opens, and onStop then finishes this screen. progressDialog, isStarted and the
 * inherited requestQueue are shared between these callbacks and the start and stop lifecycle.
 */
package tv.talbetro.talbetro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestQueueHolder;
import tv.talbetro.talbetro.search.SearchQueryListener;
import tv.talbetro.talbetro.service.MessagingIDRegistrationService;
import tv.talbetro.talbetro.service.RetrieveMessagesService;
import tv.talbetro.talbetro.service.SyncNewUserDownloadService;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.util.PlayServicesChecker;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class LoginActivity extends BaseSessionActivity implements View.OnClickListener, Response.ErrorListener, Response.Listener<String>,
        SearchQueryListener, PlayServicesChecker.AvailabilityCallback {
    /**
     * Created in initViews and read by updateLoginButton; it stays null for a user already signed
     * in, since onCreate then skips initViews.
     */
    private PlayServicesChecker permissionHelper;
    private boolean phoneStateGranted = false;
    /**
     * Number of rationale dialogs shown so far; at 0 or 1 another prompt is allowed, at 2 the
     * denied dialog is shown instead.
     */
    private int permissionRequestCount = 0;
    /**
     * Set only after a state-1 login response; onStop reads it to finish this screen.
     */
    private boolean loginSucceeded;
    /**
     * Null whenever no dialog is showing; attemptLogin creates one only when this is null, so
     * repeated attempts do not stack dialogs.
     */
    private ProgressDialog progressDialog;
    private Snackbar snackbar;
    /**
     * True between onStart and onStop; the response handlers dismiss the dialog only while it is
     * true.
     */
    private boolean isStarted;
    private View loginButton;

    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;

    /**
     * Clears old field errors, hides the keyboard and any snackbar, then validates. An empty field
     * gets an error and blocks the request; otherwise, when online, the progress dialog is shown
     * and the request queued, and when offline an indefinite snackbar with a retry action appears.
     * Called from onClick and from onStart.
     */
    final void attemptLogin() {
        Log.d("LoginActivity", "attemptLogin: ");
        this.usernameLayout.setError(null);
        this.passwordLayout.setError(null);
        NetworkUtils.hideKeyboard(this, this.usernameLayout);
        if (this.snackbar != null) {
            this.snackbar.dismiss();
        }
        String username = this.usernameLayout.getEditText().getText().toString();
        String password = this.passwordLayout.getEditText().getText().toString();
        View focusView = null;
        boolean invalid = false;
        if (password.isEmpty()) {
            this.passwordLayout.setError(getString(R.string.error_empty_field_custom_message, getString(R.string.password)));
            focusView = this.passwordLayout;
            invalid = true;
        }
        // Checked after the password so that, when both fields are empty, focusView ends as the
        // username field while both show errors.
        if (username.isEmpty()) {
            this.usernameLayout.setError(getString(R.string.error_empty_field_custom_message, getString(R.string.username)));
            invalid = true;
            focusView = this.usernameLayout;
        }
        if (invalid) {
            focusView.requestFocus();
        } else if (NetworkUtils.isOnline(this)) {
            if (this.progressDialog == null) {
                this.progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
            }
            // This activity is passed as both response and error listener, so the answer is
            // handled by onResponse or onErrorResponse.
            addRequest(RequestGenerator.loginRequest(this, username, password, this, this));
        } else {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            // The retry action uses this activity as its click listener, and onClick maps the
            // snackbar_action id to attemptLogin.
            SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this).show();
        }
    }

    private void initViews() {
        this.usernameLayout = (TextInputLayout) findViewById(R.id.textInputUsername);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.textInputPassword);
        this.passwordLayout.getEditText().setOnEditorActionListener(new LoginEditorActionListener(this));
        this.loginButton = findViewById(R.id.buttonLogin);
        this.loginButton.setOnClickListener(this);
        findViewById(R.id.buttonSignUp).setOnClickListener(this);
        // A message handed in by the launching intent is shown until dismissed, then removed from
        // the intent so later reads of getIntent no longer find it.
        String message = getIntent().getStringExtra("extraMessage");
        if (message != null) {
            this.snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), message, Snackbar.LENGTH_INDEFINITE);
            this.snackbar.show();
            getIntent().removeExtra("extraMessage");
        }
        // Created before requestPhoneStatePermission, whose granted path calls updateLoginButton
        // and so reads permissionHelper.
        this.permissionHelper = new PlayServicesChecker(this);
        requestPhoneStatePermission();
    }

    /**
     * While the permission is missing and fewer than two prompts were shown, a non-cancelable
     * rationale dialog is shown and counted, its OK button handled by
     * PhonePermissionClickListener. onRequestPermissionsResult calls back here on denial, so the
     * sequence is prompt, prompt, then the denied dialog with a settings button. An already
     * granted permission just sets the flag.
     */
    private void requestPhoneStatePermission() {
        // After two rationale prompts, point the user to the app settings instead
        if (this.permissionRequestCount < 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this).setTitle(R.string.read_phone_state_rationale_title).setCancelable(false).setMessage(getString(R.string.read_phone_state_rationale_message, getString(R.string.app_name))).setPositiveButton(R.string.ok, new PhonePermissionClickListener(this)).show();
                this.permissionRequestCount++;
                return;
            }
            this.phoneStateGranted = true;
            updateLoginButton();
            return;
        }
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.read_phone_state_denied_title).setCancelable(false).setMessage(getString(R.string.read_phone_state_denied_message, getString(R.string.app_name))).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.go_to_settings, new GoToSettingsClickListener(this)).show();
    }

    /**
     * Both conditions are needed: with the permission granted but Play services unavailable, the
     * button stays disabled.
     */
    private void updateLoginButton() {
        this.loginButton.setEnabled(this.phoneStateGranted && this.permissionHelper.isAvailable());
    }

    /**
     * Sends a checkSerial request straight to the shared RequestQueueHolder queue rather than
     * through addRequest, with its own handler objects; onCreate calls it for a signed-in user
     * just before leaving.
     */
    final void requestServerStatus() {
        RequestQueueHolder.getInstance(this).add(RequestGenerator.checkSerial(this, new LoginResponseHandler(this), new LoginErrorHandler(this), 0).getRequest());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1223 is the request code passed to checkPlayServices in onResume.
        if (requestCode == 1223 && resultCode == RESULT_OK) {
            // Only an OK result marks Play services available; any other result leaves the button
            // as it was.
            this.permissionHelper.setAvailable(true);
            updateLoginButton();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The snackbar's retry action also triggers a login attempt
            case R.id.buttonLogin:
            case R.id.snackbar_action:
                attemptLogin();
                return;
            // Sign-up hides the keyboard first and opens the package details screen with a
            // shared-element transition on the logo.
            case R.id.buttonSignUp:
                NetworkUtils.hideKeyboard(this, this.usernameLayout);
                IntentLauncher.startActivity(this, new Intent(this, SignUpPackageDetailsActivity.class), ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.imageViewLogo), getString(R.string.transition_lyca_logo)).toBundle());
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreateWithCodeAndFlag(bundle, 1, false);
        // A signed-in user never gets the login layout, so views and permissionHelper stay null,
        // which is why onResume repeats this session check.
        if (SessionManager.getInstance(this).isLoggedIn()) {
            AnalyticsEvents.logAppOpen(this);
            requestServerStatus();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // This replaces the flags set just before, so only these three take effect.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With NEW_TASK plus CLEAR_TASK the existing task, this login screen included, is
            // cleared when MainActivity starts.
            startActivity(intent);
            return;
        }
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 is handled; a denial, or empty results from an interrupted request,
        // goes back through requestPhoneStatePermission to choose between another prompt and the
        // denied dialog.
        if (requestCode == 2) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.phoneStateGranted = true;
                updateLoginButton();
            } else {
                requestPhoneStatePermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!SessionManager.getInstance(this).isLoggedIn()) {
            // Runs on every resume while signed out, so availability is checked again after the
            // user returns from another screen.
            this.permissionHelper.checkPlayServices(this, 1223);
        }
    }

    @Override
    protected void onSessionValid(long j) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isStarted = true;
        // A login that onStop cancelled before its answer came is sent again.
        if (this.requestQueue != null && this.requestQueue.isCanceled()) {
            attemptLogin();
        }
    }

    @Override
    protected void onStateChanged(int i) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here so that an answer arriving while stopped leaves progressDialog in place
        // rather than dismissing it.
        this.isStarted = false;
        // A successful login finishes this screen only here, after MainActivity was launched from
        // onResponse and this activity stopped.
        if (this.loginSucceeded) {
            finish();
        }
    }

    @Override
    public void onResponse(String response) {
        // Cleared on any answer, so onStart does not resend a login that already got a reply.
        this.requestQueue = null;
        if (this.progressDialog != null && this.isStarted) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        try {
            JSONObject json = new JSONObject(response);
            Log.d("LoginActivity", "onResponse: -> " + json.optInt("customer_login_state"));
            // Dispatches on customer_login_state: 1 signs in, 512 marks the credentials invalid,
            // 22, 33, 44 and 55 report an expired subscription or offer renewal, 69, 5 and 4 show
            // the cancelled message, 6 suspended, 2 disabled, and any other value shows the
            // server's message field. A missing state key lands in the JSONException branch.
            if (json.getInt("customer_login_state") == 1) {
                AnalyticsEvents.logAppOpen(this);
                SessionManager session = SessionManager.getInstance(this);
                // A missing key here throws part way through, after earlier session values were
                // already written, and ends at the generic error snackbar.
                session.setAccessToken(json.getString("cus_id"));
                session.setUsername(json.getString("cus_name"));
                session.setLangId(json.getInt("main_lang_id"));
                session.setCountryId(json.getInt("country_id"));
                // Stores the device IP and the login log id in a private preferences file, written
                // asynchronously by apply.
                SharedPreferences.Editor editor = getSharedPreferences("tv.talbetro.talbetro.IPPreferences", MODE_PRIVATE).edit();
                editor.putString("ipAddress", NetworkUtils.getIpAddress());
                editor.putString("loginLogID", json.getString("customer_login_log_id"));
                editor.apply();
                MessagingIDRegistrationService.startRegistration(this);
                RetrieveMessagesService.start(this);
                startService(new Intent(this, SyncNewUserDownloadService.class));
                // Set before MainActivity is launched so the onStop that follows finishes this
                // screen.
                this.loginSucceeded = true;
                IntentLauncher.startActivity(this, new Intent(this, MainActivity.class), ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.imageViewLogo), getString(R.string.transition_lyca_logo)).toBundle());
                return;
            } else if (json.getInt("customer_login_state") == 512) {
                this.usernameLayout.setError(getString(R.string.error_login_credentials_invalid));
                this.usernameLayout.requestFocus();
                return;
            } else if (json.getInt("customer_login_state") == 33 || json.getInt("customer_login_state") == 22 || json.getInt("customer_login_state") == 44 || json.getInt("customer_login_state") == 55) {
                // optInt yields 0 when renew_status is missing, so only an explicit 1 offers
                // renewal; anything else shows the expired snackbar.
                if (json.optInt("renew_status") == 1) {
                    new AlertDialog.Builder(this).setMessage(R.string.confirmation_renew_subscription).setPositiveButton(R.string.yes, new RenewNavigationClickListener(this)).setNegativeButton(R.string.no, null).show();
                    return;
                }
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_subscription_expired_evaluation_account, Snackbar.LENGTH_LONG).show();
                return;
            } else if (json.getInt("customer_login_state") == 69) {
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_account_cancelled, Snackbar.LENGTH_LONG).show();
                return;
            } else if (json.getInt("customer_login_state") == 6) {
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_account_suspended, Snackbar.LENGTH_LONG).show();
                return;
            } else if (json.getInt("customer_login_state") == 5) {
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_account_cancelled, Snackbar.LENGTH_LONG).show();
                return;
            } else if (json.getInt("customer_login_state") == 4) {
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_account_cancelled, Snackbar.LENGTH_LONG).show();
                return;
            } else if (json.getInt("customer_login_state") == 2) {
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_account_disabled, Snackbar.LENGTH_LONG).show();
                return;
            } else {
                try {
                    // Analytics failures are swallowed so they cannot stop the snackbar below.
                    AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                } catch (Exception ignored) {
                }
                // If the response lacks a message field this throws, and the JSONException branch
                // shows the generic error instead.
                SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), json.getString("message"), Snackbar.LENGTH_LONG).show();
                return;
            }
        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
            } catch (Exception ignored) {
            }
            SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_unknown_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, this).show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError apiError) {
        Log.d("LoginActivity", "onErrorResponse: " + apiError.getMessage());
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", apiError.getMessage());
        } catch (Exception ignored) {
        }
        // Same cleanup as onResponse: nothing pending for onStart to resend, and the dialog closes
        // only while started.
        this.requestQueue = null;
        if (this.progressDialog != null && this.isStarted) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        SnackbarHelper.makeSnackbar(findViewById(R.id.activity_login), R.string.error_unknown_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, this).show();
    }

    @Override
    public void onComplete() {
        updateLoginButton();
    }
}
