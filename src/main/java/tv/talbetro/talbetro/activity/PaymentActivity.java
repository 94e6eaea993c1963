/*
 * Final sign-up step, where the user picks a payment method and pays by card or by scratch code.
 * On creation it builds the method spinner from the user passed in the intent and requests the
 * card issuer list as request id 1; the issuer reply fills issuerAdapter and enables the sign-up
 * button. Choosing a method inflates either the card form or the scratch-code form into
 * paymentLayout, carrying field text and errors across rebuilds. submitPayment validates the shown
 * form and sends a registration request as id 2; replies are routed by id, with server text
 * arriving in onError and network failures in onResponse.
 */
package tv.talbetro.talbetro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.transition.Explode;
import android.transition.Transition;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.CardIssuer;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.SignUpUser;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler.ErrorListener;
import tv.talbetro.talbetro.net.RequestHandler.ResponseListener;
import tv.talbetro.talbetro.util.ExpiryValidator;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.CreditCardEditText;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class PaymentActivity
        extends BaseSessionActivity
        implements View.OnClickListener,
        ResponseListener, ErrorListener,
        AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener {
    /**
     * Sign-up data read from the "extraUser" intent extra in onCreate; it must be present, because
     * setupViews reads scratchCardDisabled and both registration requests send it.
     */
    private SignUpUser user;
    private Snackbar snackbar;
    /**
     * Runs the delayed login redirect after a successful registration; onStop clears every pending
     * callback on it.
     */
    private Handler handler;
    private LayoutInflater layoutInflater;
    /**
     * Dialog shown while a request is in flight; the reply handlers dismiss it and set it back to
     * null.
     */
    private ProgressDialog progressDialog;

    private View contentLayout;
    private ViewGroup paymentLayout;
    private Spinner paymentMethodSpinner;
    private View signUpButton;

    /**
     * Null until the issuer list arrives, then replaced on each successful load; the card form and
     * the sign-up button both check it for null and emptiness.
     */
    private ArrayAdapter<CardIssuer> issuerAdapter;

    /**
     * These card field references double as state: non-null means the card form was the last one
     * built, and showCreditCardForm copies their text and errors into the rebuilt form.
     * showScratchCardForm sets them to null.
     */
    private TextInputLayout cardNumberLayout;
    private TextInputLayout cardExpiryLayout;
    private TextInputLayout cardCvcLayout;
    private TextInputLayout scratchCodeLayout;

    private TextInputLayout nameOnCardLayout;
    private CreditCardEditText cardNumberEditText;
    private Spinner cardIssuerSpinner;
    private TextView cardIssuerErrorText;

    /**
     * True until setupViews has run once; it decides the order of selection and listener setup,
     * and whether the delayed PaymentStepRunnable is posted.
     */
    private boolean firstSetup = true;
    /**
     * Set once registration succeeds; from then on, back navigates up to LoginActivity.
     */
    private boolean registered = false;

    private View.OnClickListener submitClickListener = new PaymentSubmitListener(this);

    /**
     * Snackbar retry action used when the issuer list load fails, gets a bad reply or finds no
     * network.
     */
    private View.OnClickListener retryClickListener = new PaymentClickListener(this);

    /**
     * Starts the issuer load as request id 1 behind a progress dialog. When offline it shows an
     * indefinite no-internet snackbar whose retry uses retryClickListener instead. The reply
     * arrives in onError or onResponse.
     */
    final void loadCardIssuers() {
        if (NetworkUtils.isOnline(this)) {
            progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                    getString(R.string.please_wait));
            this.addRequest(
                    RequestGenerator.getCardPaymentMethods(this, this,
                            this, 1L).getRequest()
            );
        } else {
            snackbar = SnackbarHelper.makeSnackbar(contentLayout, R.string.error_no_internet,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, retryClickListener);
            snackbar.show();
        }
    }

    @Override
    protected void onStateChanged(int connectionStatus) {
        // Any open snackbar is dismissed before acting, so a stale offline message doesn't stay on
        // screen.
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
        // Code 1 reruns the issuer load and code 2 reruns submitPayment; any other code only
        // dismisses the snackbar.
        switch (connectionStatus) {
            case 1:
                loadCardIssuers();
                break;
            case 2:
                submitPayment();
                break;
        }
    }

    /**
     * Rebuilds paymentLayout with the card form. It runs from onItemSelected for method positions
     * 0 and 1, including when setupViews re-adds the spinner after a configuration change.
     */
    final void showCreditCardForm() {
        paymentLayout.removeAllViews();
        layoutInflater.inflate(R.layout.layout_payment_credit_card, paymentLayout);
        int issuerIndex;
        CharSequence cardNumber, cardNumberError,
                expiry, expiryError,
                cvc, cvcError,
                nameOnCard, nameOnCardError,
                issuerError;
        cardNumber = cardNumberError =
                expiry = expiryError =
                        cvc = cvcError =
                                nameOnCard = nameOnCardError =
                                        issuerError = "";
        issuerIndex = 0;
        // removeAllViews detaches the old views, but they still hold their text and errors. A
        // non-null cardNumberLayout therefore means a card form existed, and its state is copied.
        // Coming from the scratch form, all fields start empty and the first issuer is selected.
        if (cardNumberLayout != null) {
            issuerIndex = cardIssuerSpinner.getSelectedItemPosition();
            issuerError = cardIssuerErrorText.getText().toString();

            cardNumber = cardNumberLayout.getEditText().getText();
            cardNumberError = cardNumberLayout.getError();

            expiry = cardExpiryLayout.getEditText().getText();
            expiryError = cardExpiryLayout.getError();

            cvc = cardCvcLayout.getEditText().getText();
            cvcError = cardCvcLayout.getError();

            nameOnCard = nameOnCardLayout.getEditText().getText();
            nameOnCardError = nameOnCardLayout.getError();
        }
        // Fields are looked up again because the inflate above created fresh views.
        cardIssuerSpinner = (Spinner) findViewById(R.id.spinnerCardIssuer);
        cardIssuerSpinner.setAdapter(issuerAdapter);
        cardIssuerSpinner.setSelection(issuerIndex);
        cardIssuerSpinner.setOnItemSelectedListener(this);

        cardIssuerErrorText = (TextView) findViewById(R.id.errorTextCardIssuer);
        cardIssuerErrorText.setText(issuerError);

        cardNumberLayout = (TextInputLayout) findViewById(R.id.textInputCardNumber);
        cardNumberLayout.getEditText().setText(cardNumber);
        cardNumberLayout.setError(cardNumberError);

        cardNumberEditText = (CreditCardEditText) cardNumberLayout.getEditText();
        // Before the issuers have loaded there is no adapter, so the card field gets no issuer
        // formatting until onError supplies one.
        if (issuerAdapter != null && !issuerAdapter.isEmpty())
            cardNumberEditText.setCardIssuer(
                    issuerAdapter.getItem(cardIssuerSpinner.getSelectedItemPosition()).name);

        cardExpiryLayout = (TextInputLayout) findViewById(R.id.textInputCardExpiry);
        cardExpiryLayout.getEditText().setText(expiry);
        cardExpiryLayout.setError(expiryError);

        cardCvcLayout = (TextInputLayout) findViewById(R.id.textInputCardCVC);
        cardCvcLayout.getEditText().setText(cvc);
        cardCvcLayout.setError(cvcError);

        nameOnCardLayout = (TextInputLayout) findViewById(R.id.textInputNameOnCard);
        nameOnCardLayout.getEditText().setText(nameOnCard);
        nameOnCardLayout.setError(nameOnCardError);
        // The IME action on the last field goes to onEditorAction, which submits on GO.
        nameOnCardLayout.getEditText().setOnEditorActionListener(this);

        // Clearing the scratch reference means a later switch to the scratch form starts blank.
        scratchCodeLayout = null;
    }

    /**
     * Same rebuild as the card form, for the single scratch code field: its text and error carry
     * over only when the scratch form was the last one built.
     */
    private void showScratchCardForm() {
        paymentLayout.removeAllViews();
        layoutInflater.inflate(R.layout.layout_payment_scratch_card, paymentLayout);
        CharSequence code, codeError;
        code = codeError = "";
        if (scratchCodeLayout != null) {
            code = scratchCodeLayout.getEditText().getText();
            codeError = scratchCodeLayout.getError();
        }
        scratchCodeLayout = (TextInputLayout) findViewById(R.id.textInputCode);
        scratchCodeLayout.getEditText().setText(code);
        scratchCodeLayout.setError(codeError);
        scratchCodeLayout.getEditText().setOnEditorActionListener(this);

        // Nulling the card references marks the card form as gone, so switching back starts with
        // empty fields.
        cardNumberLayout = cardExpiryLayout = cardCvcLayout = nameOnCardLayout = null;
        cardIssuerSpinner = null;
    }

    /**
     * Binds the views of activity_payment; it runs from onCreate and again from
     * onConfigurationChanged after setContentView has replaced the layout.
     */
    private void setupViews() {
        contentLayout = findViewById(R.id.layoutContent);
        paymentLayout = (ViewGroup) findViewById(R.id.layoutPayment);

        ArrayAdapter<String> adapter;
        int paymentIndex;

        adapter = new ArrayAdapter<String>(this,
                R.layout.item_spinner_display,
                new ArrayList<String>(
                        Arrays.asList(
                                getResources().getStringArray(R.array.payment_methods)
                        )
                )
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The entry is removed by its literal text, so nothing is removed unless a payment_methods
        // entry equals "Scratch Card" exactly.
        if (user.scratchCardDisabled)
            adapter.remove("Scratch Card");

        // The previous spinner, if any, still holds the user's choice, so the rebuilt spinner
        // keeps the same position; on the first run it is 0.
        paymentIndex = 0;
        if (paymentMethodSpinner != null)
            paymentIndex = paymentMethodSpinner.getSelectedItemPosition();

        paymentMethodSpinner = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        paymentMethodSpinner.setAdapter(adapter);

        // On the first setup, the selection is set before the listener is attached, and a
        // PaymentStepRunnable is posted to run 500 ms later. On later setups the listener is
        // attached first and the old position is restored afterwards.
        if (firstSetup) {
            paymentMethodSpinner.setSelection(paymentIndex, false);
            paymentMethodSpinner.setOnItemSelectedListener(this);
            firstSetup = false;
            final Handler handler = new Handler();
            handler.postDelayed(new PaymentStepRunnable(this), 500);
        } else {
            paymentMethodSpinner.setOnItemSelectedListener(this);
            paymentMethodSpinner.setSelection(paymentIndex, false);
        }

        signUpButton = findViewById(R.id.buttonSignUp);
        signUpButton.setOnClickListener(this);
        // The button is enabled here only once issuers exist; otherwise it keeps the state the
        // layout gives it until onError enables it.
        if (issuerAdapter != null && !issuerAdapter.isEmpty())
            signUpButton.setEnabled(true);

        findViewById(R.id.buttonBack).setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCodeAndFlag(savedInstanceState, 20, false);
        setContentView(R.layout.activity_payment);
        user = getIntent().getParcelableExtra("extraUser");
        // From API 21 the explode transition animates enter and exit, leaving the back button,
        // logo and divider still.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition explode = new Explode();
            explode.excludeTarget(R.id.buttonBack, true);
            explode.excludeTarget(R.id.imageViewLogo, true);
            explode.excludeTarget(R.id.divider, true);
            getWindow().setEnterTransition(explode);
            getWindow().setExitTransition(explode);
        }
        layoutInflater = getLayoutInflater();
        handler = new Handler();

        setupViews();
        // Issuers may arrive after the first form is built; onError then attaches the adapter to
        // the issuer spinner if one exists.
        loadCardIssuers();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {

    }

    @Override
    protected void onSessionValid(long requestId) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every pending message on the field handler, including a queued login redirect, so
        // a stop within four seconds of success cancels that redirect.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Validates the shown form and, if it passes and the device is online, sends the registration
     * as request id 2. Errors are cleared first, then every check runs, so all bad fields are
     * marked at once.
     */
    final void submitPayment() {
        int paymentMethod, errorCount;
        View errorView = null;
        String cardNumber,
                expiryDate,
                cvcNumber,
                cardOwner, scratchCode;

        // Positions 0 and 1 use the card form; any other position assumes the scratch form is
        // shown.
        paymentMethod = paymentMethodSpinner.getSelectedItemPosition();
        if (paymentMethod == 0 || paymentMethod == 1) {
            // Credit Card Payment
            cardNumberLayout.setError(null);
            cardExpiryLayout.setError(null);
            cardCvcLayout.setError(null);
            nameOnCardLayout.setError(null);
            errorCount = 0;

            CardIssuer issuer;
            SimpleDateFormat format;
            // A spinner with no selection returns -1, which gives a null issuer that fails the
            // issuer check below.
            issuer = cardIssuerSpinner.getSelectedItemPosition() < 0 ? null
                    : issuerAdapter.getItem(cardIssuerSpinner.getSelectedItemPosition());
            cardNumber = cardNumberLayout.getEditText().getText().toString();
            expiryDate = cardExpiryLayout.getEditText().getText().toString();
            cvcNumber = cardCvcLayout.getEditText().getText().toString();
            cardOwner = nameOnCardLayout.getEditText().getText().toString();
            NetworkUtils.hideKeyboard(this, cardNumberLayout.getEditText());
            format = new SimpleDateFormat("MM/yy", Locale.getDefault());
            // Checks run from name up to card number, and each failure overwrites errorView. Focus
            // therefore goes to the card number first, then expiry, then CVC, then name. The
            // issuer check sets no errorView, so an issuer-only failure moves no focus.
            if (cardOwner.isEmpty()) {
                errorView = nameOnCardLayout;
                nameOnCardLayout.setError(getString(R.string.error_name_on_card_empty));
                errorCount++;
            }
            if (cvcNumber.isEmpty()) {
                errorView = cardCvcLayout;
                cardCvcLayout.setError(getString(R.string.error_card_cvc_empty));
                errorCount++;
            } else if (cvcNumber.length() < 3) {
                errorView = cardCvcLayout;
                cardCvcLayout.setError(getString(R.string.error_card_cvc_invalid));
                errorCount++;
            }
            if (expiryDate.isEmpty()) {
                errorView = cardExpiryLayout;
                cardExpiryLayout.setError(getString(R.string.error_card_expiry_empty));
                errorCount++;
            } else {
                // ExpiryValidator checks the format first. Only a valid string is parsed as MM/yy,
                // which yields midnight on the first day of that month, and that is compared with
                // the current time.
                if (!ExpiryValidator.isValid(expiryDate)) {
                    errorView = cardExpiryLayout;
                    cardExpiryLayout.setError(getString(R.string.error_card_expiry_invalid));
                    errorCount++;
                } else {
                    try {
                        if (format.parse(expiryDate).before(new Date(System.currentTimeMillis()))) {
                            errorView = cardExpiryLayout;
                            cardExpiryLayout.setError(getString(R.string.error_card_expiry_past));
                            errorCount++;
                        }
                    } catch (ParseException pe) {
                        errorView = cardExpiryLayout;
                        cardExpiryLayout.setError(getString(R.string.error_card_expiry_invalid));
                        errorCount++;
                    }
                }
            }
            if (cardNumber.isEmpty()) {
                errorView = cardNumberLayout;
                cardNumberLayout.setError(getString(R.string.error_card_number_empty));
                errorCount++;
            } else if (cardNumber.length() < 7) {
                errorView = cardNumberLayout;
                cardNumberLayout.setError(getString(R.string.error_card_number_invalid));
                errorCount++;
            }
            // An issuer id below 1 counts as unset; the message goes in the text under the
            // spinner, not on a TextInputLayout.
            if (issuer == null || issuer.id < 1L) {
                errorCount++;
                cardIssuerErrorText.setText(R.string.error_card_issuer_empty);
            }
            if (errorCount == 0) {
                if (NetworkUtils.isOnline(this)) {
                    progressDialog = ProgressDialog.show(
                            this, getString(R.string.loading), getString(R.string.please_wait));
                    // The spinner position is shifted by one for the server: position 0 sends 1
                    // and position 1 sends 2.
                    addRequest(
                            RequestGenerator.registerWithCard(
                                    this, user, issuer, paymentMethod + 1, cardNumber,
                                    expiryDate, cvcNumber, cardOwner,
                                    this, this, 2
                            ).getRequest()
                    );
                } else {
                    // Offline, the snackbar's retry reruns submitPayment through
                    // submitClickListener, which validates again.
                    snackbar = SnackbarHelper.makeSnackbar(contentLayout,
                            R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, submitClickListener);
                    snackbar.show();
                }
            } else {
                if (errorView != null)
                    errorView.requestFocus();
            }
        } else {
            // Scratch Card Payment
            scratchCodeLayout.setError(null);
            scratchCode = scratchCodeLayout.getEditText().getText().toString();
            NetworkUtils.hideKeyboard(this, scratchCodeLayout.getEditText());
            if (scratchCode.isEmpty()) {
                errorView = scratchCodeLayout;
                scratchCodeLayout.setError(getString(R.string.error_empty_scratch_code));
                errorView.requestFocus();
            } else if (scratchCode.length() < 12) {
                errorView = scratchCodeLayout;
                scratchCodeLayout.setError(getString(R.string.error_invalid_scratch_code));
                errorView.requestFocus();
            } else {
                if (NetworkUtils.isOnline(this)) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                            getString(R.string.please_wait));
                    addRequest(RequestGenerator.registerWithScratchCode(this, user, scratchCode,
                            this, this, 2).getRequest());
                } else {
                    snackbar = SnackbarHelper.makeSnackbar(contentLayout,
                            R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, submitClickListener);
                    snackbar.show();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // After a successful registration, back goes up to LoginActivity instead of the previous
        // screen; in both cases the payment form is cleared afterwards.
        if (registered)
            navigateUpTo(new Intent(this, LoginActivity.class));
        else
            super.onBackPressed();
        paymentLayout.removeAllViews();
    }

    @Override
    public void onClick(View v) {
        // The back button shares onBackPressed, so it follows the same registered check.
        switch (v.getId()) {
            case R.id.buttonBack:
                onBackPressed();
                break;
            case R.id.buttonSignUp:
                submitPayment();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a configuration change reaches this method, the layout is re-inflated. setupViews
        // then reuses the old spinner position, and the resulting selection rebuilds the form with
        // the carried-over field values.
        setContentView(R.layout.activity_payment);
        setupViews();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // GO from the name or scratch code field submits only while the sign-up button is enabled,
        // so the keyboard can't submit while the button is disabled.
        if (actionId == EditorInfo.IME_ACTION_GO && signUpButton.isEnabled()) {
            submitPayment();
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this callback and are told apart by view id.
        switch (parent.getId()) {
            case R.id.spinnerPaymentMethod:
                switch (position) {
                    case 0:
                    case 1:
                        showCreditCardForm();
                        break;
                    default:
                        showScratchCardForm();
                }
                break;
            case R.id.spinnerCardIssuer:
                // A new issuer choice is passed to the card field by name, so the field's issuer
                // formatting follows it.
                cardNumberEditText.setCardIssuer(
                        issuerAdapter.getItem(cardIssuerSpinner.getSelectedItemPosition()).name);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Handles the server's text reply for both requests, chosen by request id; each case first
     * clears requestQueue and the progress dialog.
     */
    @Override
    public void onError(long requestId, String response) {
        switch (((int) requestId)) {
            case 1:
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The issuer reply is expected as
                // {"status":"success","response":[{"id":…,"name":…}]}, and names are trimmed. Any
                // other status, or JSON missing these keys, shows an indefinite unknown-error
                // snackbar with retry.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("success")) {
                        JSONArray issuers = jsonObject.getJSONArray("response");
                        ArrayList<CardIssuer> issuerList = new ArrayList<>();
                        for (int x = 0; x < issuers.length(); x++) {
                            JSONObject issuer = issuers.getJSONObject(x);
                            issuerList.add(new CardIssuer(
                                    issuer.getLong("id"),
                                    issuer.getString("name").trim()
                            ));
                        }

                        // A fresh adapter replaces any earlier one. It goes on the spinner only if
                        // the card form is currently built; otherwise showCreditCardForm picks it
                        // up later.
                        issuerAdapter = new ArrayAdapter<>(this,
                                R.layout.item_spinner_display, issuerList);
                        issuerAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        if (cardIssuerSpinner != null)
                            cardIssuerSpinner.setAdapter(issuerAdapter);
                        signUpButton.setEnabled(true);
                    } else {
                        // Logging is wrapped so that an analytics failure can't stop the snackbar
                        // from showing.
                        try {
                            AnalyticsEvents.logError(this, getLocalClassName(),
                                    "StatusNotTrue", response);
                        } catch (Exception ex) {
                        }
                        SnackbarHelper.makeSnackbar(contentLayout,
                                R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryClickListener).show();
                    }
                } catch (JSONException je) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(),
                                "JsonError", response);
                    } catch (Exception ex) {
                    }
                    SnackbarHelper.makeSnackbar(contentLayout,
                            R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryClickListener).show();
                }
                break;
            case 2:
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On success the button is disabled so the same sign-up can't be sent again,
                    // and LoginRedirectRunnable is queued for four seconds later.
                    if (jsonObject.getString("status").equals("success")) {
                        registered = true;
                        AnalyticsEvents.logSignUp(this, user.email, user.firstName, user.lastName, user.mobileNumber);
                        signUpButton.setEnabled(false);
                        Toast.makeText(this,
                                R.string.success_register_complete, Toast.LENGTH_LONG).show();
                        handler.postDelayed(new LoginRedirectRunnable(this), 4000);
                    } else {
                        // Server messages are matched case-insensitively as whole strings; a
                        // missing message becomes an empty string and falls through to the generic
                        // branch.
                        if (jsonObject.optString("message", "").equalsIgnoreCase("Scratch card does not exist.")) {
                            scratchCodeLayout.setError(getString(R.string.error_invalid_scratch_code));
                            scratchCodeLayout.requestFocus();
                        } else if (jsonObject.optString("message", "").equalsIgnoreCase("Customer registration was failed. Email address already exists.") ||
                                jsonObject.optString("message", "").equalsIgnoreCase("Customer registration was failed. Mobile number already exists.")) {
                            // A duplicate email or mobile number sends the user back up to
                            // SignUpActivity with the server message and the entered user data.
                            Intent intent = new Intent(this, SignUpActivity.class);
                            intent.putExtra("extraError", jsonObject.optString("message", ""));
                            intent.putExtra("extraUser", user);
                            navigateUpTo(intent);
                        } else {
                            // A payment-processing failure shows a dialog whose dismissal, by OK
                            // or otherwise, runs LoginRedirectDismissListener.
                            if (jsonObject.optString("message", "").equalsIgnoreCase("Error occured while processing the payment.")) {
                                SpannableString spannableString = new SpannableString(getString(R.string.error_processing_payment));
                                Linkify.addLinks(spannableString, Linkify.WEB_URLS);
                                final AlertDialog alertDialog = new AlertDialog.Builder(PaymentActivity.this)
                                        .setIcon(R.drawable.ic_error_48dp)
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.error_processing_payment)
                                        .setPositiveButton(R.string.ok, null)
                                        .create();
                                alertDialog.setOnDismissListener(new LoginRedirectDismissListener(this));
                                // The message view can be looked up only after show, so its links
                                // are made clickable after this call.
                                alertDialog.show();
                                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                // Any other failure message is shown on the scratch code field
                                // when position 2 is selected, and on the card number field
                                // otherwise.
                                AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                                if (paymentMethodSpinner.getSelectedItemPosition() == 2) {
                                    scratchCodeLayout.setError(jsonObject.optString("message"));
                                    scratchCodeLayout.requestFocus();
                                } else {
                                    cardNumberLayout.setError(jsonObject.optString("message"));
                                    cardNumberLayout.requestFocus();
                                }
                            }
                        }
                    }
                } catch (JSONException je) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
                    } catch (Exception ex) {
                    }
                    // A malformed registration reply gets a short snackbar with no retry action.
                    SnackbarHelper.makeSnackbar(contentLayout,
                            R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {
                    try {
                        // Any other exception in the handling above is logged with its message and
                        // shown the same way.
                        AnalyticsEvents.logError(this, getLocalClassName(), "Exception", ex.getMessage());
                    } catch (Exception exA) {
                    }
                    SnackbarHelper.makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Handles network-level failures of either request: a failed issuer load offers an indefinite
     * retry, while a failed registration shows only a short message.
     */
    @Override
    public void onResponse(long requestId, VolleyError error) {
        switch (((int) requestId)) {
            case 1:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(),
                            "ResponseError", error.getMessage());
                } catch (Exception ex) {
                }
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                SnackbarHelper.makeSnackbar(contentLayout,
                        R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryClickListener).show();
                break;
            case 2:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(),
                            "ResponseError", error.getMessage());
                } catch (Exception ex) {
                }
                requestQueue = null;
                progressDialog.dismiss();
                progressDialog = null;
                SnackbarHelper.makeSnackbar(contentLayout,
                        R.string.error_unknown_error, Snackbar.LENGTH_LONG).show();
                break;
        }
    }
}
