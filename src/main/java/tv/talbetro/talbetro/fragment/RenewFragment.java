/*
 * Runs a subscription renewal screen: it loads the price and the list of card issuers, lets the
 * user pay by card or by scratch code, and reports the outcome. loadData starts two requests side
 * by side: the issuer list (tag 1), and a token request (tag 2) that must finish before the renew
 * data request (tag 3) can run. Submitting hands the payment to one of two renew services, using
 * tag 4 for a scratch code and tag 5 for a card. onError parses a JSON body for each of the five
 * tags, and onResponse handles a failed request for each tag. Only one payment form is inflated at
 * a time, and the other form's field references are set to null, which later code tests to tell
 * which form is showing. Raw JSON and form text are saved on recreation and replayed through
 * onError instead of being fetched again.
 */
package tv.talbetro.talbetro.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.CardIssuer;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.service.CreditCardRenewService;
import tv.talbetro.talbetro.service.ScratchCardRenewService;
import tv.talbetro.talbetro.util.ExpiryValidator;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.CreditCardEditText;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class RenewFragment extends BasePlayerFragment implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener {

    /**
     * Set when a scratch or card renewal is handed to a service. onResume checks it before
     * replaying a stored result, so a stored result is acted on only after a submission from this
     * instance.
     */
    private boolean awaitingResponse;
    private boolean loadedFlag = false;
    private boolean issuersLoaded = false;
    /**
     * Becomes true once the renew data reports renewal_allowed "1". loadData then skips the renew
     * data request on a retry.
     */
    private boolean renewalAllowed = false;
    private String username;
    private String password;
    /**
     * Access token from login or sign-in (tag 2), or restored from saved state. While it is null,
     * requestRenewData must log in first instead of asking for the renew data.
     */
    private String token;
    /**
     * Raw JSON of the last successful renew data response. It is saved so that onViewCreated can
     * replay it through onError tag 3 without a network call.
     */
    private String renewData;
    /**
     * Raw JSON of the last successful issuer list. It is replayed through onError tag 1 after
     * recreation.
     */
    private String supportedCards;
    private View contentView;
    /**
     * Scratch code field. It is non-null only while the scratch form is inflated.
     * showCreditCardForm sets it to null, and onPause, onItemSelected and the tag 4 handler test
     * it.
     */
    private TextInputLayout scratchCardInput;
    /**
     * Card number field. It is non-null only while the card form is inflated. It stands for the
     * whole card form: showCreditCardForm reuses the old values only when it is set, and onPause
     * picks the keyboard target by it.
     */
    private TextInputLayout cardNumberInput;
    private TextInputLayout cardExpiryInput;
    private TextInputLayout cvcInput;
    private TextInputLayout nameOnCardInput;
    private CreditCardEditText creditCardInput;
    private ViewGroup paymentContainer;
    private Spinner paymentMethodSpinner;
    private LayoutInflater layoutInflater;
    private Spinner cardIssuerSpinner;
    /**
     * Built only from a successful issuer list (tag 1). It stays null until then, which keeps the
     * submit button disabled in setupViews and makes submitCreditCard treat the issuer as missing.
     */
    private ArrayAdapter<CardIssuer> cardIssuerAdapter;
    private TextView issuerErrorText;
    private View submitButton;
    /**
     * One dialog shared by the parallel loading requests. Each starter reuses it if it is already
     * showing, and the first handler to finish dismisses it and clears the field.
     */
    private ProgressDialog progressDialog;
    /**
     * The indefinite "no internet" bar. Any new request or submission dismisses it first, so two
     * bars never pile up.
     */
    private Snackbar networkSnackbar;
    private Snackbar messageSnackbar;

    public RenewFragment() {
        super(26);
    }

    /**
     * Stores the credentials in the arguments, and onViewCreated reads them back. A null username
     * makes requestRenewData ask for a login token instead of signing in.
     */
    public static RenewFragment newInstance(String username, String password) {
        RenewFragment fragment = new RenewFragment();
        Bundle args = new Bundle();
        args.putString("argUsername", username);
        args.putString("argPassword", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_renew, container, false);
    }

    /**
     * Receives the activity's content layout (see onViewCreated), not the fragment's own root, so
     * the payment views are looked up under that layout. layoutInflater must already be set,
     * because showing a form inflates with it.
     */
    private void setupViews(View rootView, Bundle savedInstanceState) {
        contentView = rootView.findViewById(R.id.layoutContent);
        paymentContainer = rootView.findViewById(R.id.layoutPayment);

        ArrayList<String> paymentMethods = new ArrayList<>(Arrays
                .asList(getResources().getStringArray(R.array.payment_methods)));
        ArrayAdapter<String> paymentMethodsAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_spinner_display, paymentMethods);
        paymentMethodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentMethodSpinner = rootView.findViewById(R.id.spinnerPaymentMethod);
        paymentMethodSpinner.setAdapter(paymentMethodsAdapter);
        // Restores the chosen payment method before the listener is attached, and passes false so
        // the change is not animated. The form is then picked from that restored position.
        if (savedInstanceState != null) {
            paymentMethodSpinner.setSelection(
                    savedInstanceState.getInt("saveStatePaymentMethod"), false);
        }
        paymentMethodSpinner.setOnItemSelectedListener(this);
        // Positions 0 and 1 both show the card form (they later map to payment types 1 and 2). Any
        // other position shows the scratch code form.
        switch (paymentMethodSpinner.getSelectedItemPosition()) {
            case 0:
            case 1:
                showCreditCardForm();
                break;
            default:
                showScratchCardForm();
                break;
        }

        submitButton = rootView.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);

        //submit is only enabled when card issuer data is available
        if (cardIssuerAdapter != null && !cardIssuerAdapter.isEmpty()) {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Dismisses any leftover bars and then sends the payment to the method that matches the
     * spinner position, using the same position-to-form mapping as setupViews.
     */
    private void submitForm() {
        if (networkSnackbar != null && networkSnackbar.isShown()) {
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
        if (messageSnackbar != null && messageSnackbar.isShown()) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }

        switch (paymentMethodSpinner.getSelectedItemPosition()) {
            case 1:
            case 0:
                submitCreditCard();
                break;
            default:
                submitScratchCard();
                break;
        }
    }

    /**
     * Checks the code locally before starting the service. Spaces are removed first, so "1234 5678
     * 9012" counts as 12 characters and passes the length check, while 11 characters after
     * stripping are rejected.
     */
    private void submitScratchCard() {
        String rawCode = scratchCardInput.getEditText().getText().toString().replace(" ", "");
        // Tag 4 is how onError and onResponse recognise this service's result.
        final int uniqueTag = 4;

        NetworkUtils.hideKeyboard(getContext(), scratchCardInput);

        if (rawCode.isEmpty()) {
            scratchCardInput.setError(getString(R.string.error_empty_scratch_code));
            scratchCardInput.requestFocus();
        } else if (rawCode.length() < 12) {
            scratchCardInput.setError(getString(R.string.error_invalid_scratch_code));
            scratchCardInput.requestFocus();
        } else if (!NetworkUtils.isNetworkAvailable(getContext())) {
            networkSnackbar = SnackbarHelper.makeSnackbar(contentView, R.string.error_no_internet,
                    Snackbar.LENGTH_INDEFINITE);
            networkSnackbar.show();
        } else {
            // The button and the field are disabled while the service runs. The tag 4 handlers
            // turn them back on whether the renewal succeeds or fails.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                    getString(R.string.please_wait));
            awaitingResponse = true;
            submitButton.setEnabled(false);
            scratchCardInput.setEnabled(false);
            ScratchCardRenewService.startRenew(getContext(), uniqueTag, token, rawCode);
        }
    }

    /**
     * Validates every card field, so that all errors show at once, before anything is sent. Old
     * errors are cleared first so that corrected fields lose their message.
     */
    private void submitCreditCard() {
        cardNumberInput.setError(null);
        cardExpiryInput.setError(null);
        cvcInput.setError(null);
        nameOnCardInput.setError(null);
        // With no adapter the issuer is null, and the issuer check below then blocks submission.
        CardIssuer selectedIssuer = cardIssuerAdapter == null ? null : cardIssuerAdapter
                .getItem(cardIssuerSpinner.getSelectedItemPosition());
        String rawCardNumber = cardNumberInput.getEditText().getText().toString();
        String expiryString = cardExpiryInput.getEditText().getText().toString();
        String cvcString = cvcInput.getEditText().getText().toString();
        String nameOnCard = nameOnCardInput.getEditText().getText().toString();
        View focusedView = null;
        boolean cancel = false;

        NetworkUtils.hideKeyboard(getActivity(), cardNumberInput.getEditText());
        // "MM/yy" gives a date at the start of the named month. The past-date check compares that
        // date with the current time.
        SimpleDateFormat expiryDateFormat = new SimpleDateFormat("MM/yy", Locale.getDefault());

        // The fields are checked from the bottom of the form upward. Each failure overwrites
        // focusedView, so the topmost invalid field gets focus. For example, an empty name and a
        // two-digit CVC (say "12") leave focus on the CVC field.
        if (nameOnCard.isEmpty()) {
            nameOnCardInput.setError(getString(R.string.error_name_on_card_empty));
            focusedView = nameOnCardInput;
            cancel = true;
        }

        if (cvcString.isEmpty()) {
            cvcInput.setError(getString(R.string.error_card_cvc_empty));
            focusedView = cvcInput;
            cancel = true;
        } else if (cvcString.length() < 3) {
            cvcInput.setError(getString(R.string.error_card_cvc_invalid));
            focusedView = cvcInput;
            cancel = true;
        }

        if (expiryString.isEmpty()) {
            cardExpiryInput.setError(getString(R.string.error_card_expiry_empty));
            focusedView = cardExpiryInput;
            cancel = true;
        } else if (!ExpiryValidator.isValidExpiry(expiryString)) {
            cardExpiryInput.setError(getString(R.string.error_card_expiry_invalid));
            focusedView = cardExpiryInput;
            cancel = true;
        } else {
            try {
                Date date = expiryDateFormat.parse(expiryString);
                if (date.before(new Date(System.currentTimeMillis()))) {
                    cardExpiryInput.setError(getString(R.string.error_card_expiry_past));
                    focusedView = cardExpiryInput;
                    cancel = true;
                }
            } catch (ParseException pe) {
                cardExpiryInput.setError(getString(R.string.error_card_expiry_invalid));
                focusedView = cardExpiryInput;
                cancel = true;
            }
        }

        if (rawCardNumber.isEmpty()) {
            cardNumberInput.setError(getString(R.string.error_card_number_empty));
            focusedView = cardNumberInput;
            cancel = true;
        } else if (rawCardNumber.length() < 7) {
            cardNumberInput.setError(getString(R.string.error_card_number_invalid));
            focusedView = cardNumberInput;
            cancel = true;
        }

        // An issuer id below 1 counts as no choice. This error goes to a separate text view and
        // does not set focusedView, so it cannot take focus.
        if (selectedIssuer == null || selectedIssuer.id < 1) {
            issuerErrorText.setText(R.string.error_card_issuer_empty);
            cancel = true;
        }

        if (!cancel) {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                final int uniqueTag = 5;
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                        getString(R.string.please_wait));
                // Payment method position 0 sends payment type 1, and every other card position
                // (1) sends type 2.
                int paymentType = paymentMethodSpinner.getSelectedItemPosition() == 0 ? 1 : 2;
                // Tag 5 identifies this service's result. Only the button is disabled here, and
                // the tag 5 handlers turn it back on.
                awaitingResponse = true;
                submitButton.setEnabled(false);
                CreditCardRenewService.startRenew(getActivity(), uniqueTag, token, selectedIssuer,
                        paymentType, rawCardNumber, expiryString, cvcString, nameOnCard);
            } else {
                networkSnackbar = SnackbarHelper.makeSnackbar(this.contentView,
                        R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE);
                networkSnackbar.show();
            }
        } else {
            if (focusedView != null) {
                focusedView.requestFocus();
            }
        }
    }

    /**
     * Re-inflates the card form. It keeps the entered text, the errors and the issuer choice only
     * when a card form was already showing (cardNumberInput is set), which happens when switching
     * between positions 0 and 1. Coming from the scratch form, it starts from empty values.
     */
    private void showCreditCardForm() {
        paymentContainer.removeAllViews();
        layoutInflater.inflate(R.layout.layout_payment_credit_card, paymentContainer);

        CharSequence cardNumber = "", error = "", expiry = "", expiryError = "", cvc = "",
                cvcError = "", name = "", nameError = "";
        String issuerError = "";
        int position = 0;
        // The old values are read before the lookups below replace the field references with the
        // views just inflated.
        if (cardNumberInput != null) {
            position = cardIssuerSpinner.getSelectedItemPosition();
            issuerError = issuerErrorText.getText().toString();
            cardNumber = cardNumberInput.getEditText().getText();
            error = cardNumberInput.getError();
            expiry = cardExpiryInput.getEditText().getText();
            expiryError = cardExpiryInput.getError();
            cvc = cvcInput.getEditText().getText();
            cvcError = cvcInput.getError();
            name = nameOnCardInput.getEditText().getText();
            nameError = nameOnCardInput.getError();
        }

        cardIssuerSpinner = paymentContainer.findViewById(R.id.spinnerCardIssuer);
        // The adapter may still be null here. The tag 1 handler attaches the adapter later if this
        // spinner exists by then.
        cardIssuerSpinner.setAdapter(cardIssuerAdapter);
        cardIssuerSpinner.setSelection(position);
        cardIssuerSpinner.setOnItemSelectedListener(this);
        issuerErrorText = paymentContainer.findViewById(R.id.errorTextCardIssuer);
        issuerErrorText.setText(issuerError);

        cardNumberInput = paymentContainer.findViewById(R.id.textInputCardNumber);
        cardNumberInput.getEditText().setText(cardNumber);
        cardNumberInput.setError(error);

        creditCardInput = ((CreditCardEditText) cardNumberInput.getEditText());
        // Tells the card number field which issuer is selected, by name. This is skipped until the
        // issuers have loaded.
        if (cardIssuerAdapter != null) {
            creditCardInput.setCardIssuer(cardIssuerAdapter
                    .getItem(cardIssuerSpinner.getSelectedItemPosition()).name);
        }

        cardExpiryInput = paymentContainer.findViewById(R.id.textInputCardExpiry);
        cardExpiryInput.getEditText().setText(expiry);
        cardExpiryInput.setError(expiryError);

        cvcInput = paymentContainer.findViewById(R.id.textInputCardCVC);
        cvcInput.getEditText().setText(cvc);
        cvcInput.setError(cvcError);

        nameOnCardInput = paymentContainer.findViewById(R.id.textInputNameOnCard);
        nameOnCardInput.getEditText().setText(name);
        nameOnCardInput.setError(nameError);
        nameOnCardInput.getEditText().setOnEditorActionListener(this);

        // Marks the scratch form as gone, so later code can tell which form is showing.
        scratchCardInput = null;
    }

    /**
     * Re-inflates the scratch form, keeping the code and its error when a scratch form was already
     * showing. It then sets every card field reference to null so that cardNumberInput == null
     * means the card form is absent.
     */
    private void showScratchCardForm() {
        paymentContainer.removeAllViews();
        layoutInflater.inflate(R.layout.layout_payment_scratch_card, paymentContainer);

        CharSequence error = "", scratchCode = "";
        if (scratchCardInput != null) {
            scratchCode = scratchCardInput.getEditText().getText();
            error = scratchCardInput.getError();
        }

        scratchCardInput = paymentContainer.findViewById(R.id.textInputCode);
        scratchCardInput.getEditText().setText(scratchCode);
        scratchCardInput.setError(error);
        scratchCardInput.getEditText().setOnEditorActionListener(this);

        cardNumberInput = null;
        cardExpiryInput = null;
        cvcInput = null;
        nameOnCardInput = null;
        cardIssuerSpinner = null;
    }

    @Override
    public boolean onEditorAction(TextView view, int editorAction, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSubmit) {
            submitForm();
        }
    }

    /**
     * One listener serves both spinners. The payment method spinner swaps the form and hides the
     * keyboard of the form being replaced. The issuer spinner updates the issuer shown in the card
     * number field.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinnerPaymentMethod:
                // Which form is showing is taken from which field reference is non-null, since
                // each show method sets the other form's fields to null.
                if (scratchCardInput != null) {
                    NetworkUtils.hideKeyboard(getActivity(), scratchCardInput.getEditText());
                } else {
                    NetworkUtils.hideKeyboard(getActivity(), cardNumberInput.getEditText());
                }
                switch (position) {
                    case 0:
                    case 1:
                        showCreditCardForm();
                        break;
                    default:
                        showScratchCardForm();
                        break;
                }
                break;
            case R.id.spinnerCardIssuer:
                creditCardInput.setCardIssuer(cardIssuerAdapter
                        .getItem(cardIssuerSpinner.getSelectedItemPosition()).name);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Starts only the loading steps that have not succeeded yet, so a retry after a partial
     * failure does not repeat finished work. Without a network it shows a retry bar and starts a
     * connectivity watch instead.
     */
    final void loadData() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Connectivity is back, so the watch started on an earlier failure is no longer
            // needed.
            stopConnectivityWatch();
            if (!renewalAllowed) {
                requestRenewData();
            }
            if (!issuersLoaded) {
                fetchSupportedCards();
            }
        } else {
            networkSnackbar = SnackbarHelper.makeSnackbar(contentView, R.string.error_no_internet,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, retryClickListener);
            networkSnackbar.show();
            startConnectivityWatch(0);
        }
    }

    /**
     * Two steps share this method. With no token it sends a login request (tag 2), whose success
     * handler stores the token and calls this method again, which then asks for the renew data
     * (tag 3).
     */
    private void requestRenewData() {
        final int renewDataRequestTag = 3;
        if (networkSnackbar != null && networkSnackbar.isShown()) {
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
        if (messageSnackbar != null && messageSnackbar.isShown()) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
        // Submission stays blocked until the tag 3 success handler enables it again.
        submitButton.setEnabled(false);

        if (getActivity() != null) {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                // The issuer request may already have opened the dialog, so it is reused rather
                // than stacked.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                            getString(R.string.please_wait));
                }
                if (token == null) {
                    // A null username uses the login token request. Otherwise the stored username
                    // and password are sent. Both use tag 2, so they share one handler.
                    if (username == null) {
                        enqueueRequest(RequestGenerator
                                .getLoginToken(getActivity(), this, this, 2).getRequest());
                    } else {
                        enqueueRequest(RequestGenerator
                                .requestSignIn(getActivity(), username, password, this, this, 2)
                                .getRequest());
                    }
                } else {
                    enqueueRequest(RequestGenerator
                            .getRenewData(getActivity(), token, this, this, renewDataRequestTag)
                            .getRequest());
                }
            } else {
                networkSnackbar = SnackbarHelper.makeSnackbar(contentView, R.string.error_no_internet,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, retryClickListener);
                networkSnackbar.show();
            }
        }
    }

    /**
     * Requests the issuer list under tag 1. The result is handled in onError or onResponse case 1,
     * which builds the adapter or shows a retry bar.
     */
    private void fetchSupportedCards() {
        final int cardIssuerRequestTag = 1;
        if (networkSnackbar != null && networkSnackbar.isShown()) {
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
        if (messageSnackbar != null && messageSnackbar.isShown()) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
        submitButton.setEnabled(false);
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                        getString(R.string.please_wait));
            }
            enqueueRequest(RequestGenerator
                    .getCardPaymentMethods(this.getActivity(), this, this, cardIssuerRequestTag)
                    .getRequest());
        } else {
            networkSnackbar = SnackbarHelper.makeSnackbar(this.contentView,
                    R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE).setAction(
                    R.string.retry, retryClickListener);
            networkSnackbar.show();
        }
    }

    /**
     * Used by every retry bar. It calls loadData, which skips the steps already flagged as done.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData();
        }
    };

    @Override
    protected void onStreamResolved(DownloadItem item) {

    }

    @Override
    protected void onRetry(long tag) {

    }

    /**
     * Any status change from the base class triggers loadData, which does nothing beyond
     * dismissing state when both loading steps have already succeeded.
     */
    @Override
    protected void onStatusChanged(int status) {
        loadData();
    }

    /**
     * Parses the JSON body for each tag and updates the screen. It is also called directly with
     * cached JSON from onViewCreated and with stored results from onResume, so each case has to
     * work without a fresh network exchange.
     */
    @Override
    public void onError(long tag, String errorResponse) {
        final int cardIssuerRequestTag = 1;
        final int loginRequestTag = 2;
        final int renewDataRequestTag = 3;
        final int scratchCardRenewRequestTag = 4;
        final int creditCardRenewRequestTag = 5;
        SharedPreferences.Editor editor;

        switch ((int) tag) {
            case cardIssuerRequestTag:
                // Clears the inherited request queue reference once the issuer request has
                // finished.
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                try {
                    JSONObject responseJson = new JSONObject(errorResponse);
                    // Only "success" produces an adapter. Each element needs a numeric "id" and a
                    // "name", which is trimmed. A missing key throws a JSONException and leads to
                    // the retry bar.
                    if (responseJson.getString("status").equals("success")) {
                        supportedCards = errorResponse;
                        JSONArray responseData = responseJson.getJSONArray("response");
                        ArrayList<CardIssuer> cardIssuers = new ArrayList<>();
                        for (int i = 0; i < responseData.length(); i++) {
                            JSONObject cardIssuer = responseData.getJSONObject(i);
                            cardIssuers.add(new CardIssuer(cardIssuer.getLong("id"),
                                    cardIssuer.getString("name").trim()));
                        }
                        cardIssuerAdapter = new ArrayAdapter<>(getActivity(),
                                R.layout.item_spinner_display, cardIssuers);
                        cardIssuerAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        if (cardIssuerSpinner != null) {
                            cardIssuerSpinner.setAdapter(cardIssuerAdapter);
                        }
                        // Marks the issuer list as loaded so that loadData will not fetch it
                        // again, and enables submit because an issuer can now be chosen.
                        issuersLoaded = true;
                        submitButton.setEnabled(true);
                    } else {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "StatusNotTrue", errorResponse);
                        } catch (Exception e) {
                            // logging is best effort
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryClickListener);
                        messageSnackbar.show();
                    }
                } catch (JSONException json) {
                    try {
                        AnalyticsEvents.logError(getActivity(), this.getClass().getName(), "JsonError",
                                errorResponse);
                    } catch (Exception e) {
                        // logging is best effort
                    }
                    messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                            R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryClickListener);
                    messageSnackbar.show();
                }
                break;
            case loginRequestTag:
                try {
                    JSONObject responseJson = new JSONObject(errorResponse);
                    // On success the token is used for the next step. It is also written to the
                    // session only when a session is logged in, and then the renew data request is
                    // made with it.
                    if ("success".equals(responseJson.getString("status"))) {
                        token = responseJson.getJSONObject("response").getString("token");
                        SessionManager sessionManager = SessionManager
                                .getInstance(getActivity());
                        if (sessionManager.isLoggedIn()) {
                            sessionManager.setAccessToken(token);
                        }
                        requestRenewData();
                    } else if (getActivity() != null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryClickListener);
                        messageSnackbar.show();
                    }
                } catch (JSONException je) {
                    if (getActivity() != null) {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "JsonError", errorResponse);
                        } catch (Exception e) {
                            // logging is best effort
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, retryClickListener);
                        messageSnackbar.show();
                    }
                }
                break;
            case renewDataRequestTag:
                // Clears the stored renew result before handling the body, so that onResume will
                // not replay a stale result.
                editor = getActivity()
                        .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (getActivity() != null) {
                    try {
                        JSONObject responseJson = new JSONObject(errorResponse);
                        // "success" enables submit and keeps the raw body for saved state even
                        // when renewal is refused. The amount and currency are shown only when
                        // renewal_allowed is "1".
                        if (responseJson.getString("status").equals("success")) {
                            submitButton.setEnabled(true);
                            renewData = errorResponse;
                            if (responseJson.getJSONObject("response")
                                    .getString("renewal_allowed").equals("1")) {
                                (getView().<TextView>findViewById(R.id.textViewAmount))
                                        .setText(responseJson.getJSONObject("response")
                                                .getString("total"));
                                (getView().<TextView>findViewById(R.id.textViewCurrency))
                                        .setText(responseJson.getJSONObject("response")
                                                .getString("currency_code"));
                                renewalAllowed = true;
                            } else {
                                if (getActivity() != null) {
                                    showError(getString(R.string.error_renew_not_allowed));
                                }
                            }
                        } else {
                            if (getActivity()!=null) {
                                try {
                                    AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                            "StatusNotTrue", errorResponse);
                                } catch (Exception e) {
                                    // logging is best effort
                                }
                                // A non-success status shows the server's "message" in the error
                                // layout. If that key is missing, the JSONException branch shows
                                // the generic retry bar instead.
                                showError(responseJson.getString("message"));
                            }
                        }
                    } catch (JSONException json) {
                        if (getActivity() != null) {
                            try {
                                AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                        "JsonError", errorResponse);
                            } catch (Exception e) {
                                // logging is best effort
                            }
                            messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                    R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.retry, retryClickListener);
                            messageSnackbar.show();
                        }
                    }
                }
                break;
            // Result of the scratch code service. The dialog is dismissed and the inputs are
            // re-enabled before the body is parsed, so the form is usable again whatever the
            // outcome.
            case scratchCardRenewRequestTag:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                submitButton.setEnabled(true);
                if (scratchCardInput != null) {
                    scratchCardInput.setEnabled(true);
                }
                if (getActivity() != null) {
                    // Clears the stored result so that onResume does not act on it a second time.
                    editor = getActivity()
                            .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                    Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                    try {
                        JSONObject responseJson = new JSONObject(errorResponse);
                        if (responseJson.getString("status").equals("success")) {
                            if (scratchCardInput != null) {
                                scratchCardInput.getEditText().setText("");
                            }
                            Toast.makeText(getContext(), R.string.success_renewal_complete,
                                    Toast.LENGTH_LONG).show();
                            if (getActivity() != null) {
                                // After a successful renewal the screen is left through the
                                // activity's back handling.
                                getActivity().onBackPressed();
                            }
                        } else if (responseJson.optString("message")
                                .equals("Scratch card does not exist.")) {
                            if (scratchCardInput != null) {
                                scratchCardInput.setError(getString(
                                        R.string.error_invalid_scratch_code));
                                scratchCardInput.requestFocus();
                            } else {
                                messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                        getString(R.string.error_invalid_scratch_code),
                                        Snackbar.LENGTH_LONG);
                                messageSnackbar.show();
                            }
                        } else {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "StatusNotTrue", errorResponse);
                            messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                    responseJson.optString("message"), Snackbar.LENGTH_INDEFINITE);
                            messageSnackbar.show();
                        }
                    } catch (JSONException json) {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "JsonError", errorResponse);
                        } catch (Exception e) {
                            // logging is best effort
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                        messageSnackbar.show();
                    } catch (Exception e) {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "Exception", e.toString());
                        } catch (Exception logException) {
                            // logging is best effort
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                        messageSnackbar.show();
                    }
                }
                break;
            // Result of the card service. It mirrors the tag 4 flow: dismiss, re-enable, clear the
            // stored result, then parse.
            case creditCardRenewRequestTag:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                submitButton.setEnabled(true);
                if (getActivity() != null) {
                    editor = getActivity()
                            .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                    Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                    try {
                        JSONObject responseJson = new JSONObject(errorResponse);
                        if (responseJson.getString("status").equals("success")) {
                            // cardNumberInput stands for the whole card form, so the other card
                            // fields and the issuer spinner are assumed to be present when it is
                            // set.
                            if (cardNumberInput != null) {
                                cardNumberInput.getEditText().setText("");
                                cardExpiryInput.getEditText().setText("");
                                cvcInput.getEditText().setText("");
                                nameOnCardInput.getEditText().setText("");
                                cardIssuerSpinner.setSelection(0, false);
                            }
                            Toast.makeText(getContext(), R.string.success_renewal_complete,
                                    Toast.LENGTH_LONG).show();
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "StatusNotTrue", errorResponse);
                            messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                    responseJson.optString("message"), Snackbar.LENGTH_LONG);
                            messageSnackbar.show();
                        }
                    } catch (JSONException json) {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "JsonError", errorResponse);
                        } catch (Exception e) {
                            // logging is best effort
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                        messageSnackbar.show();
                    } catch (Exception e) {
                        try {
                            AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                    "Exception", e.toString());
                        } catch (Exception logException) {
                            // logging is best effort
                        }
                        messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                                R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                        messageSnackbar.show();
                    }
                }
                break;
        }
    }

    /**
     * Shows a message in the fragment's error layout instead of a bar. It uses getView, so it
     * needs the fragment's view to exist.
     */
    private void showError(String message) {
        (this.getView().findViewById(R.id.layoutError)).setVisibility(View.VISIBLE);
        ((TextView) this.getView().findViewById(R.id.textViewError)).setText(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause. On API 33 and later it is
        // registered as not exported, so only this app can deliver the renew callbacks.
        if (getContext() != null) {
            registerRenewReceiver(getContext(),
                    new IntentFilter("tv.talbetro.talbetro.ScratchCardRenewCallback"));
            registerRenewReceiver(getContext(),
                    new IntentFilter("tv.talbetro.talbetro.CreditCardRenewCallback"));
        }

        // A result stored in the preferences file is replayed here when a submission is pending. A
        // "responseError" of false passes the stored tag and body to onError, and true calls
        // onResponse with a null error.
        if (awaitingResponse) {
            SharedPreferences sharedPreferences = getActivity()
                    .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                            Context.MODE_PRIVATE);
            if (sharedPreferences.contains("responseError")) {
                if (!sharedPreferences.getBoolean("responseError", false)) {
                    onError(sharedPreferences.getInt("tag", 0),
                            sharedPreferences.getString("response", ""));
                } else {
                    onResponse(sharedPreferences.getInt("tag", 0), null);
                }
            }
        }
    }

    /**
     * Picks the registerReceiver overload that the running API level supports. The flag argument
     * exists only from API 33 (TIRAMISU).
     */
    private void registerRenewReceiver(Context context, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(renewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(renewReceiver, filter);
        }
    }

    /**
     * Passes the renew services' broadcast results on: a body to onError, a failure to onResponse.
     */
    private BroadcastReceiver renewReceiver = new RenewalReceiver(this);

    /**
     * Unregisters the receiver that onResume registered, so each resume and pause stays paired.
     * The bars are dismissed because they belong to the paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cardNumberInput != null) {
            NetworkUtils.hideKeyboard(getActivity(), cardNumberInput.getEditText());
        } else if (scratchCardInput != null) {
            NetworkUtils.hideKeyboard(getActivity(), scratchCardInput.getEditText());
        }
        getContext().unregisterReceiver(renewReceiver);
        if (networkSnackbar != null && networkSnackbar.isShown()) {
            networkSnackbar.dismiss();
            networkSnackbar = null;
        }
        if (messageSnackbar != null && messageSnackbar.isShown()) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
    }

    /**
     * Handles a failed request for each tag. Every case logs the error, dismisses the dialog and
     * shows a generic message. The loading tags (1 to 3) offer a retry, and the renew tags (4 and
     * 5) re-enable the form.
     */
    @Override
    public void onResponse(long tag, VolleyError responseError) {
        final int cardIssuerRequestCode = 1;
        final int loginRequestTag = 2;
        final int renewDataRequestCode = 3;
        final int scratchCardRenewRequestCode = 4;
        final int creditCardRenewRequestCode = 5;
        SharedPreferences.Editor editor;
        switch ((int) tag) {
            case cardIssuerRequestCode:
                try {
                    // The logging is wrapped in a catch-all, so a failure while logging, including
                    // on a null error, never stops the message from being shown.
                    AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                            "ResponseError", responseError.getMessage());
                } catch (Exception e) {
                    // logging is best effort
                }
                // Cleared here as in the success path for tag 1, so the issuer request is treated
                // as finished either way.
                requestQueue = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                        R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryClickListener);
                messageSnackbar.show();
                break;
            case loginRequestTag:
                if (getActivity() != null) {
                    try {
                        AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                "ResponseError", responseError.getMessage());
                    } catch (Exception e) {
                        // logging is best effort
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                            R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryClickListener);
                    messageSnackbar.show();
                }
                break;
            case renewDataRequestCode:
                editor = getActivity()
                        .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();
                if (getActivity() != null) {
                    try {
                        AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                "ResponseError", responseError.getMessage());
                    } catch (Exception e) {
                        // logging is best effort
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                            R.string.error_unknown_renew_request_response, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryClickListener);
                    messageSnackbar.show();
                }
                break;
            case scratchCardRenewRequestCode:
                if (getActivity() != null) {
                    try {
                        AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                "ResponseError", responseError.getMessage());
                    } catch (Exception e) {
                        // logging is best effort
                    }
                    // Clears the stored renew result, as in the matching onError case, so onResume
                    // will not replay it.
                    editor = getActivity()
                            .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                    Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    submitButton.setEnabled(true);
                    if (scratchCardInput != null) {
                        scratchCardInput.setEnabled(true);
                    }
                    messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                            R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                    messageSnackbar.show();
                }
                break;
            case creditCardRenewRequestCode:
                if (getActivity() != null) {
                    try {
                        AnalyticsEvents.logError(getActivity(), this.getClass().getName(),
                                "ResponseError", responseError.getMessage());
                    } catch (Exception e) {
                        // logging is best effort
                    }
                    editor = getActivity()
                            .getSharedPreferences("tv.talbetro.talbetro.RenewSubscriptionPreferences",
                                    Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    submitButton.setEnabled(true);
                    messageSnackbar = SnackbarHelper.makeSnackbar(contentView,
                            R.string.error_unknown_renew_request_response, Snackbar.LENGTH_LONG);
                    messageSnackbar.show();
                }
                break;
        }
    }

    /**
     * Saves the token and the raw JSON so that onViewCreated can rebuild the screen without
     * refetching, along with the text of whichever form is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("saveStateToken", token);
        outState.putString("saveStateRenewData", renewData);
        outState.putString("saveStateSupportedCards", supportedCards);
        int paymentMethodPosition = paymentMethodSpinner.getSelectedItemPosition();
        outState.putInt("saveStatePaymentMethod", paymentMethodPosition);
        // Position 2 is treated as the scratch form here. Any other position reads the card
        // fields, which are non-null only while the card form is showing.
        if (paymentMethodPosition == 2) {
            outState.putString("saveStateCodeInput",
                    scratchCardInput.getEditText().getText().toString());
        } else {
            outState.putString("saveStateCardNumberInput",
                    cardNumberInput.getEditText().getText().toString());
            outState.putString("saveCardExpiryInput",
                    cardExpiryInput.getEditText().getText().toString());
            outState.putString("saveStateCVCInput", cvcInput.getEditText().getText().toString());
            outState.putString("saveStateNameOnCard",
                    nameOnCardInput.getEditText().getText().toString());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflater must be set before setupViews, because showing either payment form inflates
        // its layout with it.
        layoutInflater = getActivity().getLayoutInflater();
        // Looked up on the activity, not the fragment's own view. It is used as the parent for
        // bars and for finding the payment views.
        contentView = getActivity().findViewById(R.id.layoutContent);
        Bundle args = getArguments();
        if (args != null) {
            username = args.getString("argUsername", null);
            password = args.getString("argPassword", null);
        }
        setupViews(contentView, savedInstanceState);

        // A fresh start loads from the network. A recreated fragment first tries to rebuild from
        // the saved JSON.
        if (savedInstanceState == null) {
            loadData();
        } else {
            token = savedInstanceState.getString("saveStateToken");
            renewData = savedInstanceState.getString("saveStateRenewData");
            supportedCards = savedInstanceState.getString("saveStateSupportedCards");
            // Saved renew data means loading had got past tag 3. The issuer list is replayed from
            // its JSON, or fetched if it was never saved, and then the renew data is replayed.
            // Replaying tag 3 clears the stored renew result, enables submit and fills in the
            // amount.
            if (renewData != null) {
                if (supportedCards != null) {
                    onError(1, supportedCards);
                } else {
                    fetchSupportedCards();
                }
                onError(3, renewData);
                // Runs after setupViews has re-inflated the form for the saved position, so the
                // matching field references exist before their text is restored.
                if (paymentMethodSpinner.getSelectedItemPosition() == 2) {
                    scratchCardInput.getEditText()
                            .setText(savedInstanceState.getString("saveStateCodeInput", ""));
                } else {
                    cardNumberInput.getEditText()
                            .setText(savedInstanceState.getString("saveStateCardNumberInput", ""));
                    cardExpiryInput.getEditText()
                            .setText(savedInstanceState.getString("saveCardExpiryInput", ""));
                    cvcInput.getEditText()
                            .setText(savedInstanceState.getString("saveStateCVCInput", ""));
                    nameOnCardInput.getEditText()
                            .setText(savedInstanceState.getString("saveStateNameOnCard", ""));
                }
            } else {
                // Without saved renew data there is nothing to replay, so the normal loading
                // sequence runs, which also obtains a token if none was saved.
                loadData();
            }
        }
    }
}
