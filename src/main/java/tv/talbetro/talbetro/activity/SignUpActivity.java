/*
 * Collects a sign-up form, checks it locally, then checks the mobile number and the email with two
 * server requests sent together under request codes 2332 and 2333. submitForm resets the shared
 * flags and queues both requests. onError parses each reply and sets the matching responded and
 * valid flags, and the progress dialog closes once both have replied. proceedIfVerified opens
 * mobile verification with the user parcel only after both checks succeed, while onResponse ends
 * the attempt on a network error. The form can be refilled from an error extra, and the mobile
 * field's enabled state survives recreation.
 */
package tv.talbetro.talbetro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.SignUpUser;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.ExpiryValidator;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class SignUpActivity extends BaseSessionActivity implements View.OnClickListener, RequestHandler.ErrorListener, RequestHandler.ResponseListener {
    private View rootView;
    private TextInputLayout firstNameLayout, lastNameLayout, emailLayout, mobileLayout, postalCodeLayout;
    private SignUpUser user;
    private ProgressDialog progressDialog;
    private Snackbar snackbar;
    /**
     * The responded flags record which of the two checks has replied, so the dialog closes on the
     * second reply in either order. The valid flags hold each check's result for
     * proceedIfVerified.
     */
    private boolean mobileResponded, emailResponded;
    private boolean mobileValid, emailValid;
    /**
     * Set only on first creation. After a recreation it keeps its default 0, which equals neither
     * portrait nor landscape, so onBackPressed then always takes the finish branch.
     */
    private int originalOrientation;

    /**
     * Called by the sign-up button and by onStateChanged after a network change. It validates
     * locally, and only a fully valid form sends the two remote checks.
     */
    final void submitForm() {
        // Errors and all four flags are reset first, so results from an earlier attempt do not
        // count toward this one.
        firstNameLayout.setError(null);
        lastNameLayout.setError(null);
        emailLayout.setError(null);
        mobileLayout.setError(null);
        postalCodeLayout.setError(null);
        mobileResponded = emailResponded = mobileValid = emailValid = false;
        NetworkUtils.hideKeyboard(this, firstNameLayout.getEditText());
        String firstNameString = firstNameLayout.getEditText().getText().toString();
        String lastNameString = lastNameLayout.getEditText().getText().toString();
        String emailString = emailLayout.getEditText().getText().toString();
        String mobileString = mobileLayout.getEditText().getText().toString();
        String postalCodeString = postalCodeLayout.getEditText().getText().toString();
        View invalidView = null;
        boolean isInvalid = false;
        // Spaces are removed and one leading zero is dropped: "0 123 456" becomes "123456", and
        // "00123" becomes "0123". replaceFirst treats "0" as a regex, which matches only the
        // literal digit.
        mobileString = mobileString.replace(" ", "");
        if (mobileString.startsWith("0")) {
            mobileString = mobileString.replaceFirst("0", "");
        }
        // Fields are checked from the bottom of the form up, so invalidView ends as the topmost
        // invalid field and gets focus. Every invalid field still shows its own error.
        if (postalCodeString.isEmpty()) {
            isInvalid = true;
            invalidView = postalCodeLayout;
            postalCodeLayout.setError(getString(R.string.error_empty_field_custom_message, "postal code"));
        }
        if (mobileString.isEmpty()) {
            isInvalid = true;
            invalidView = mobileLayout;
            mobileLayout.setError(getString(R.string.error_empty_field_custom_message, "mobile number"));
        } else if (!ExpiryValidator.isValidPhone(mobileString)) {
            isInvalid = true;
            invalidView = mobileLayout;
            mobileLayout.setError(getString(R.string.error_invalid_phone_number_with_country_code));
        }
        if (emailString.isEmpty()) {
            isInvalid = true;
            invalidView = emailLayout;
            emailLayout.setError(getString(R.string.error_empty_field_custom_message, "email"));
        } else if (!ExpiryValidator.isValidEmail(emailString)) {
            isInvalid = true;
            invalidView = emailLayout;
            emailLayout.setError(getString(R.string.error_invalid_field_custom_message, "email"));
        }
        if (lastNameString.isEmpty()) {
            isInvalid = true;
            invalidView = lastNameLayout;
            lastNameLayout.setError(getString(R.string.error_empty_field_custom_message, "last name"));
        }
        if (firstNameString.isEmpty()) {
            isInvalid = true;
            invalidView = firstNameLayout;
            firstNameLayout.setError(getString(R.string.error_empty_field_custom_message, "first name"));
        }
        if (isInvalid) {
            if (invalidView != null) {
                invalidView.requestFocus();
            }
        } else {
            // Both requests go out at once. Their replies can arrive in either order and are
            // matched by request code in onError and onResponse.
            if (NetworkUtils.isOnline(this)) {
                // user receives the normalized mobile number before the requests, and this is the
                // object later passed to verification.
                user.update(firstNameString, lastNameString, emailString, mobileString, postalCodeString);
                // A dialog still showing from a previous submit is reused rather than stacked.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
                }
                addRequest(RequestGenerator.validateMobile(user.countryCode, mobileString, this, this, 2332).getRequest());
                addRequest(RequestGenerator.validateEmail(emailString, this, this, 2333).getRequest());
            } else {
                // Offline, at most one no-internet snackbar shows at a time. onStateChanged
                // resubmits the form when the network state changes.
                if (snackbar == null || !snackbar.isShown()) {
                    snackbar = SnackbarHelper.makeSnackbar(rootView, R.string.error_no_internet, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * The mobile field is disabled before verification opens. onSaveInstanceState stores this
     * state so that initViews can restore it.
     */
    private void openVerifyMobile() {
        mobileLayout.setEnabled(false);
        Intent intent = new Intent(this, VerifyMobileActivity.class);
        intent.putExtra("extraUser", user);
        IntentLauncher.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.buttonSignUp), getString(R.string.transition_sign_up_button)).toBundle());
    }

    /**
     * Called after each reply. Only the second successful reply finds both flags true, so
     * verification opens at most once per submit. Any exception from the launch is printed, and
     * the user stays on the form.
     */
    private void proceedIfVerified() {
        if (mobileValid && emailValid) {
            try {
                openVerifyMobile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any change of network state dismisses the offline snackbar and resubmits, which runs local
     * validation again before any request.
     */
    @Override
    protected void onStateChanged(int networkState) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        submitForm();
    }

    @Override
    public void onBackPressed() {
        NetworkUtils.hideKeyboard(this, firstNameLayout.getEditText());
        // The normal back path, with its transition, runs only while the orientation still matches
        // the one recorded at creation; otherwise the activity just finishes.
        if (originalOrientation == getResources().getConfiguration().orientation) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSignUp:
                submitForm();
                break;
            case R.id.buttonBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is entered through onCreateWithCode, and the layout must be set before
        // initViews looks up its views.
        super.onCreateWithCode(savedInstanceState, 18);
        setContentView(R.layout.activity_sign_up);
        initViews(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores whether the mobile field is enabled so that a field disabled by openVerifyMobile
        // stays disabled after recreation.
        outState.putBoolean("saveStateMobileNumberEnabled", mobileLayout.isEnabled());
        super.onSaveInstanceState(outState);
    }

    private void initViews(Bundle savedInstanceState) {
        rootView = findViewById(R.id.layoutContent);
        firstNameLayout = findViewById(R.id.textInputFirstName);
        lastNameLayout = findViewById(R.id.textInputLastName);
        emailLayout = findViewById(R.id.textInputEmail);
        mobileLayout = findViewById(R.id.textInputMobileNo);
        postalCodeLayout = findViewById(R.id.textInputPostalCode);
        postalCodeLayout.getEditText().setOnEditorActionListener(new SignUpEditorActionListener(this));
        findViewById(R.id.buttonSignUp).setOnClickListener(this);
        findViewById(R.id.buttonBack).setOnClickListener(this);
        // user is read from the intent on every creation. The error prefill reads its fields and
        // submitForm updates it, so both need it to be present.
        user = getIntent().getParcelableExtra("extraUser");
        if (savedInstanceState == null) {
            originalOrientation = getResources().getConfiguration().orientation;
            // An error extra means registration failed earlier. The form is refilled from user,
            // and the error goes to the email field only when the message equals the
            // duplicate-email text (case ignored); any other message marks the mobile field.
            String error = getIntent().getStringExtra("extraError");
            if (error != null) {
                firstNameLayout.getEditText().setText(user.firstName);
                lastNameLayout.getEditText().setText(user.lastName);
                emailLayout.getEditText().setText(user.email);
                mobileLayout.getEditText().setText(user.mobileNumber);
                postalCodeLayout.getEditText().setText(user.postalCode);
                if (error.equalsIgnoreCase("Customer registration was failed. Email address already exists.")) {
                    emailLayout.setError(getString(R.string.error_email_already_exists));
                    emailLayout.requestFocus();
                } else {
                    mobileLayout.setError(getString(R.string.error_mobile_number_already_exists));
                    mobileLayout.requestFocus();
                }
            }
        } else {
            // getBoolean returns false when the key is missing, which would leave the field
            // disabled.
            mobileLayout.setEnabled(savedInstanceState.getBoolean("saveStateMobileNumberEnabled"));
        }
    }

    /**
     * Receives each validation reply body; the request code selects the field the reply belongs
     * to.
     */
    @Override
    public void onError(long requestCode, String response) {
        int code = (int) requestCode;
        switch (code) {
            case 2332:
                // The dialog is dismissed on whichever reply comes second. For example, a mobile
                // reply that arrives first sets only mobileResponded; the later email reply finds
                // it set and closes the dialog.
                mobileResponded = true;
                if (emailResponded) {
                    requestQueue = null;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any status other than "success" puts the server's message on the mobile
                    // field. A missing status or message key goes to the JSON catch.
                    if (jsonObject.getString("status").equals("success")) {
                        mobileValid = true;
                    } else {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                        } catch (Exception ignored) {
                        }
                        mobileValid = false;
                        mobileLayout.setError(jsonObject.getString("message"));
                        mobileLayout.requestFocus();
                    }
                    proceedIfVerified();
                } catch (JSONException e) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
                    } catch (Exception ignored) {
                    }
                    SnackbarHelper.makeSnackbar(rootView, R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                }
                break;
            // Same handling as the mobile case, with the email flags and field swapped in.
            case 2333:
                emailResponded = true;
                if (mobileResponded) {
                    requestQueue = null;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any status other than "success" puts the server's message on the email field
                    // and gives it focus.
                    if (jsonObject.getString("status").equals("success")) {
                        emailValid = true;
                    } else {
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                        } catch (Exception ignored) {
                        }
                        emailValid = false;
                        emailLayout.setError(jsonObject.getString("message"));
                        emailLayout.requestFocus();
                    }
                    proceedIfVerified();
                } catch (JSONException e) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
                    } catch (Exception ignored) {
                    }
                    SnackbarHelper.makeSnackbar(rootView, R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResponse(long requestCode, VolleyError error) {
        int code = (int) requestCode;
        switch (code) {
            case 2332:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception ignored) {
                }
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                SnackbarHelper.makeSnackbar(rootView, R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                break;
            case 2333:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception ignored) {
                }
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                SnackbarHelper.makeSnackbar(rootView, R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onSessionValid(long requestCode) {
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
