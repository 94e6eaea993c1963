/*
 * An edit form for the customer's contact details, filled from the user JSON passed in the
 * launching intent under data.contacts. saveProfile is reached from the save button and from the
 * snackbar retry action, both through onClick, and a separate listener is attached to the email
 * field's editor action. saveProfile validates the fields; when online, it shows a progress
 * dialog, sends updateCustomerDetails and sets RESULT_OK. The reply arrives in onError, which
 * treats the body "true" as success and shows a toast. Any other reply, and any transport failure
 * in onResponse, shows a retry snackbar.
 */
package tv.talbetro.talbetro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.ExpiryValidator;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class EditProfileActivity extends BaseSessionActivity implements View.OnClickListener,
        RequestHandler.ResponseListener, RequestHandler.ErrorListener {

    /**
     * Raw JSON text from the intent extra, parsed only in populateFields.
     */
    private String userJson;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText houseNumberField;
    private EditText streetField;
    private EditText cityField;
    private EditText stateField;
    private EditText postCodeField;
    private EditText phoneField;
    /**
     * Package-visible, unlike the other inputs, and the only field given the editor-action
     * listener in initViews.
     */
    EditText emailField;
    private ProgressDialog progressDialog;
    private Snackbar snackbar;

    private void initViews() {
        setupToolbar(true);
        userJson = getIntent().getStringExtra("extraUserJsonStr");
        firstNameField = (EditText) findViewById(R.id.editTextFirstName);
        lastNameField = (EditText) findViewById(R.id.editTextLastName);
        houseNumberField = (EditText) findViewById(R.id.editTextHouseNumber);
        streetField = (EditText) findViewById(R.id.editTextStreet);
        cityField = (EditText) findViewById(R.id.editTextCity);
        stateField = (EditText) findViewById(R.id.editTextState);
        postCodeField = (EditText) findViewById(R.id.editTextPostCode);
        phoneField = (EditText) findViewById(R.id.editTextPhoneNo);
        emailField = (EditText) findViewById(R.id.editTextEmail);
        findViewById(R.id.buttonSave).setOnClickListener(this);
        emailField.setOnEditorActionListener(new EditProfileEditorActionListener(this));
        // A JSONException is only printed, so a missing key leaves the form partly or wholly
        // empty.
        try {
            populateFields();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateFields() throws JSONException {
        JSONObject contacts = new JSONObject(userJson).getJSONObject("data").getJSONObject("contacts");
        // Optional fields are trimmed and a case-insensitive NULL is blanked, so "NULL" or "null"
        // shows as an empty field while "12" stays "12"; the ^$ alternative only matches an empty
        // string and changes nothing.
        String houseNo = contacts.getString("home_no").trim().replaceFirst("(?i)NULL|^$", "");
        String street = contacts.getString("street").trim().replaceFirst("(?i)NULL|^$", "");
        String city = contacts.getString("city").trim().replaceFirst("(?i)NULL|^$", "");
        String state = contacts.getString("state").trim().replaceFirst("(?i)NULL|^$", "");
        String postCode = contacts.getString("postcode").trim().replaceFirst("(?i)NULL|^$", "");
        String phoneNo = contacts.getString("telephone_no").trim().replaceFirst("(?i)NULL|^$", "");
        ((TextView) findViewById(R.id.textViewId)).setText(contacts.getString("account_number").trim());
        // Names, the account number, the mobile number and the email are only trimmed, with no
        // NULL clean-up.
        firstNameField.setText(contacts.getString("first_name").trim());
        lastNameField.setText(contacts.getString("last_name").trim());
        houseNumberField.setText(houseNo);
        streetField.setText(street);
        cityField.setText(city);
        stateField.setText(state);
        postCodeField.setText(postCode);
        ((EditText) findViewById(R.id.editTextMobileNo)).setText(contacts.getString("mobile_no").trim());
        // The mobile number set above is shown but is neither read by saveProfile nor sent in the
        // update.
        phoneField.setText(phoneNo);
        emailField.setText(contacts.getString("email").trim());
    }

    //region Base class method overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 16);
        setContentView(R.layout.activity_edit_profile);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {

    }

    @Override
    protected void onSessionValid(long activeId) {

    }

    @Override
    protected void onStateChanged(int state) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Focus moves to the first name field so the keyboard can be hidden through it when the
        // screen loses the foreground.
        firstNameField.requestFocus();
        NetworkUtils.hideKeyboard(this, firstNameField);
    }

    //endregion

    final void saveProfile() {
        // A retry snackbar left over from an earlier attempt is cleared before validating again.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        View focusView = null;
        boolean cancel = false;
        // Old errors are cleared first, so only this attempt's failures stay marked.
        firstNameField.setError(null);
        lastNameField.setError(null);
        houseNumberField.setError(null);
        streetField.setError(null);
        cityField.setError(null);
        stateField.setError(null);
        postCodeField.setError(null);
        phoneField.setError(null);
        emailField.setError(null);
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String houseNo = houseNumberField.getText().toString();
        String street = streetField.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();
        String postCode = postCodeField.getText().toString();
        String phoneNo = phoneField.getText().toString();
        String email = emailField.getText().toString();
        // Checks run from the bottom of the form upward and each failure overwrites focusView, so
        // focus ends on the topmost bad field: with an empty first name and an invalid email, both
        // show errors and the first name gets focus.
        if (email.isEmpty()) {
            emailField.setError(getString(R.string.error_empty_field_custom_message, "email"));
            focusView = emailField;
            cancel = true;
        } else if (!ExpiryValidator.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_field_custom_message, "email"));
            focusView = emailField;
            cancel = true;
        }
        // The telephone number is optional and is validated only when something is entered.
        if (!phoneNo.isEmpty() && !ExpiryValidator.isValidPhone(phoneNo)) {
            phoneField.setError(getString(R.string.error_invalid_field_custom_message, "telephone number"));
            focusView = phoneField;
            cancel = true;
        }
        if (postCode.isEmpty()) {
            postCodeField.setError(getString(R.string.error_empty_field_custom_message, "post code"));
            focusView = postCodeField;
            cancel = true;
        }
        if (state.isEmpty()) {
            stateField.setError(getString(R.string.error_empty_field_custom_message, "state"));
            focusView = stateField;
            cancel = true;
        }
        if (city.isEmpty()) {
            cityField.setError(getString(R.string.error_empty_field_custom_message, "city"));
            focusView = cityField;
            cancel = true;
        }
        if (street.isEmpty()) {
            streetField.setError(getString(R.string.error_empty_field_custom_message, "street"));
            focusView = streetField;
            cancel = true;
        }
        if (houseNo.isEmpty()) {
            houseNumberField.setError(getString(R.string.error_empty_field_custom_message, "house number"));
            focusView = houseNumberField;
            cancel = true;
        }
        if (lastName.isEmpty()) {
            lastNameField.setError(getString(R.string.error_empty_field_custom_message, "last name"));
            focusView = lastNameField;
            cancel = true;
        }
        if (firstName.isEmpty()) {
            firstNameField.setError(getString(R.string.error_empty_field_custom_message, "first name"));
            focusView = firstNameField;
            cancel = true;
        }
        if (!cancel) {
            NetworkUtils.hideKeyboard(this, firstNameField);
            if (NetworkUtils.isOnline(this)) {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
                }
                addRequest(RequestGenerator.updateCustomerDetails(this, firstName, lastName, houseNo,
                        street, city, state, postCode, phoneNo, email, this, this).getRequest());
                // RESULT_OK is set as soon as the request is queued, before the server has
                // answered.
                setResult(Activity.RESULT_OK);
            } else {
                // Offline, any open dialog is closed and an indefinite snackbar offers a retry,
                // whose click arrives in onClick as R.id.snackbar_action.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_edit_profile),
                        R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, this);
                snackbar.show();
            }
        } else {
            focusView.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // The save button and the snackbar's action view share one path into saveProfile; any
        // other id is ignored.
        switch (v.getId()) {
            case R.id.buttonSave:
            case R.id.snackbar_action:
                saveProfile();
                break;
        }
    }

    //region ErrorListener and ResponseListener callback methods

    @Override
    public void onError(long rid, String response) {
        requestQueue = null;
        // onStop cancels this screen's requests, so a response finds the dialog still shown.
        progressDialog.dismiss();
        progressDialog = null;
        // Success is a body of exactly true, compared case-insensitively; any other text,
        // including JSON, is logged and offered for retry.
        if (response.equalsIgnoreCase("true")) {
            Toast.makeText(this, R.string.success_update_profile, Toast.LENGTH_LONG).show();
        } else {
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
            } catch (Exception ignored) {
            }
            snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_edit_profile),
                    R.string.error_unknown_error, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, this);
            snackbar.show();
        }
    }

    @Override
    public void onResponse(long rid, VolleyError apiError) {
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", apiError.getMessage());
        } catch (Exception ignored) {
        }
        requestQueue = null;
        // onStop cancels this screen's requests, so a response finds the dialog still shown.
        progressDialog.dismiss();
        progressDialog = null;
        // Transport failures are logged with the error's message and then get the same long retry
        // snackbar as a rejected update.
        snackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_edit_profile),
                R.string.error_unknown_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, this);
        snackbar.show();
    }

    //endregion

    //region Search query handling methods

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the query to SearchView's default handling; this screen runs no
        // search.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    //endregion
}
