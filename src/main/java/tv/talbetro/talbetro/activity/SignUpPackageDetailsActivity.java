/*
 * Drives a four-level cascading choice of country, language, package and subscription for sign-up,
 * fetching each level's options from the network using the ids picked above it. A pick in one
 * spinner reaches onItemSelected, which calls the next load method; that method clears every lower
 * level's adapter and cached response before requesting new data, so lower levels never keep
 * options from an earlier parent. Response bodies arrive in onError, which parses the JSON into an
 * adapter with a blank placeholder at position 0, while onResponse receives Volley failures and
 * offers a retry. Raw response strings and selected positions go into the saved state and are
 * replayed through onError on restore, and proceedToSignUp gathers the four ids into a SignUpUser
 * handed to SignUpActivity.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.transition.Explode;
import android.transition.Transition;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.model.SignUpUser;
import tv.talbetro.talbetro.model.SpinnerItem;
import tv.talbetro.talbetro.model.SubscriptionItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.IntentLauncher;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Acts as listener for its own views, the four spinners and both request callbacks; the request id
 * tells each callback which level it belongs to.
 */
public class SignUpPackageDetailsActivity extends BaseSessionActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RequestHandler.ErrorListener, RequestHandler.ResponseListener {

    /**
     * Raw JSON text of the last parsed response for each level, or null once a higher-level change
     * clears it; onSaveInstanceState stores these and initViews replays them through onError, so a
     * recreated activity rebuilds the spinners without refetching.
     */
    private String countryListResponse, languageListResponse, packageListResponse, subscriptionResponse;

    private SignUpUser signUpUser;
    private Spinner countrySpinner, languageSpinner, packageSpinner, subscriptionSpinner;
    private View errorCountryView, errorLanguageView, errorPackageView, errorSubscriptionView;
    private View progressCountryView, progressLanguageView, progressPackageView, progressSubscriptionView;
    /**
     * Each adapter holds a blank placeholder at position 0 with id "0", followed by the parsed
     * items, so position 0 means nothing picked and every id read elsewhere comes from position 1
     * or higher.
     */
    private ArrayAdapter<SpinnerItem> countryAdapter, languageAdapter, packageAdapter;
    private ArrayAdapter<SubscriptionItem> subscriptionAdapter;
    /**
     * Visible only while the selected subscription is upgradable; loadLanguages, loadPackages and
     * loadSubscriptions hide it again because each clears the subscription adapter.
     */
    private CheckBox autoUpgradeCheckBox;

    /**
     * Each flag turns true on the first onItemSelected for its spinner, so that first callback
     * starts no request, unless restore has already set it. Later callbacks (user picks, or a new adapter selecting the placeholder)
     * go through the load methods. Those return early at position 0.
     */
    private boolean countryLoaded, languageLoaded, packageLoaded, subscriptionLoaded;

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Dismisses any no-internet snackbar, then reruns the load whose code matches, using the same
     * codes 434 to 437 that the load methods pass to startConnectivityWatch when offline; any
     * other code only dismisses the snackbar.
     */
    @Override
    protected void onStateChanged(int state) {
        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }

        switch (state) {
            case 434:
                loadCountries();

                break;
            case 435:
                loadLanguages();

                break;
            case 436:
                loadPackages();

                break;
            case 437:
                loadSubscriptions();

                break;
        }
    }

    private View contentLayout;
    /**
     * Both snackbars are kept as fields so the load methods can dismiss them before a new attempt.
     */
    private Snackbar noInternetSnackbar, errorSnackbar;

    /**
     * Retry actions for the snackbars; each reruns only its own level's load method, which reads
     * the current selections above it, so a retry after the user changed a higher spinner requests
     * data for the new choice.
     */
    private View.OnClickListener retryCountryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCountries();
        }
    };

    private View.OnClickListener retryLanguageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadLanguages();
        }
    };

    private View.OnClickListener retryPackageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadPackages();
        }
    };

    private View.OnClickListener retrySubscriptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadSubscriptions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class setup runs first, then the layout is inflated so initViews can find its
        // views.
        super.onCreateWithCodeAndFlag(savedInstanceState, 19, false);
        setContentView(R.layout.activity_sign_up_package_details);

        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstance) {
        // Explode transitions exist only from Lollipop onward; the back button, logo and divider
        // are excluded so they stay in place while the rest of the layout animates in and out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition explode = new Explode();
            explode.excludeTarget(R.id.buttonBack, true);
            explode.excludeTarget(R.id.imageViewLogo, true);
            explode.excludeTarget(R.id.divider, true);
            getWindow().setEnterTransition(explode);
            getWindow().setExitTransition(explode);
        }

        contentLayout = findViewById(R.id.layoutContent);

        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        countrySpinner.setOnItemSelectedListener(this);
        ((View) countrySpinner.getParent().getParent()).setOnClickListener(this);

        languageSpinner = (Spinner) findViewById(R.id.spinnerLanguage);
        languageSpinner.setOnItemSelectedListener(this);
        ((View) languageSpinner.getParent().getParent()).setOnClickListener(this);

        packageSpinner = (Spinner) findViewById(R.id.spinnerPackage);
        packageSpinner.setOnItemSelectedListener(this);
        ((View) packageSpinner.getParent().getParent()).setOnClickListener(this);

        subscriptionSpinner = (Spinner) findViewById(R.id.spinnerSubscription);
        subscriptionSpinner.setOnItemSelectedListener(this);
        ((View) subscriptionSpinner.getParent().getParent()).setOnClickListener(this);

        errorCountryView = findViewById(R.id.errorTextCountry);
        errorLanguageView = findViewById(R.id.errorTextLanguage);
        errorPackageView = findViewById(R.id.errorTextPackage);
        errorSubscriptionView = findViewById(R.id.errorTextSubscription);

        progressCountryView = findViewById(R.id.progressBarCountry);
        progressLanguageView = findViewById(R.id.progressBarLanguage);
        progressPackageView = findViewById(R.id.progressBarPackage);
        progressSubscriptionView = findViewById(R.id.progressBarSubscription);

        autoUpgradeCheckBox = (CheckBox) findViewById(R.id.checkBoxAutoUpgrade);

        findViewById(R.id.buttonSignUp).setOnClickListener(this);
        findViewById(R.id.buttonBack).setOnClickListener(this);

        // Restore walks the levels top down: each saved response is reparsed through onError, and
        // the first level whose response is missing ends the walk after triggering its fetch.
        // Example: with country and language lists saved but no package list, both adapters are
        // rebuilt, the country selection is set silently, and the language selection is set with
        // languageLoaded already true, so its callback runs loadPackages.
        if (savedInstance != null) {
            String countryList, languageList, packageList, subscription;

            countryList = savedInstance.getString("saveStateCountryListResponse");
            languageList = savedInstance.getString("saveStateLanguageListResponse");
            packageList = savedInstance.getString("saveStatePackageListResponse");
            subscription = savedInstance.getString("saveStateSubscriptionResponse");

            // Without a saved country list nothing below can be restored, so a fresh fetch starts
            // and restore stops.
            if (countryList != null) {
                onError(434L, countryList);
            } else {
                loadCountries();
                return;
            }

            if (languageList != null) {
                onError(435L, languageList);
                // countryLoaded is left false here, so the first country callback only sets the
                // flag and loadLanguages does not wipe the language adapter just restored.
                countrySpinner.setSelection(savedInstance.getInt("saveStateCountrySelectIndex"), false);
            } else {
                // Setting the flag before selecting makes the coming onItemSelected call
                // loadLanguages, fetching the level that was not saved for the restored country.
                countryLoaded = true;
                countrySpinner.setSelection(savedInstance.getInt("saveStateCountrySelectIndex"));
                return;
            }

            if (packageList != null) {
                onError(436L, packageList);
                languageSpinner.setSelection(savedInstance.getInt("saveStateLanguageSelectIndex"), false);
            } else {
                languageLoaded = true;
                languageSpinner.setSelection(savedInstance.getInt("saveStateLanguageSelectIndex"));
                return;
            }

            if (subscription != null) {
                onError(437L, subscription);
                packageSpinner.setSelection(savedInstance.getInt("saveStatePackageSelectIndex"), false);
            } else {
                packageLoaded = true;
                packageSpinner.setSelection(savedInstance.getInt("saveStatePackageSelectIndex"));
                return;
            }

            // All four lists were restored, so only the subscription selection and checkbox
            // visibility remain; subscriptionLoaded stays false, so the first subscription
            // callback just sets the flag and the visibility chosen here stands.
            subscriptionSpinner.setSelection(savedInstance.getInt("saveStateSubscriptionSelectIndex"), false);

            // Position 0 is the placeholder built with upgradable false, so a restored empty pick
            // hides the checkbox.
            if (subscriptionAdapter.getItem(subscriptionSpinner.getSelectedItemPosition()).upgradable) {
                autoUpgradeCheckBox.setVisibility(View.VISIBLE);
            } else {
                autoUpgradeCheckBox.setVisibility(View.GONE);
            }

            return;
        }

        // A fresh start has nothing saved, so only the country list is requested; lower levels
        // wait for selections.
        loadCountries();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null response marks a level that was cleared or never loaded, which tells initViews
        // where to stop; positions are stored alongside so the same items can be reselected after
        // the adapters are rebuilt.
        outState.putString("saveStateCountryListResponse", countryListResponse);
        outState.putInt("saveStateCountrySelectIndex", countrySpinner.getSelectedItemPosition());
        outState.putString("saveStateLanguageListResponse", languageListResponse);
        outState.putInt("saveStateLanguageSelectIndex", languageSpinner.getSelectedItemPosition());
        outState.putString("saveStatePackageListResponse", packageListResponse);
        outState.putInt("saveStatePackageSelectIndex", packageSpinner.getSelectedItemPosition());
        outState.putString("saveStateSubscriptionResponse", subscriptionResponse);
        outState.putInt("saveStateSubscriptionSelectIndex", subscriptionSpinner.getSelectedItemPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * Countries depend on no other choice, so unlike the other loads nothing is cleared or checked
     * first. Offline, it starts a connectivity watch with code 434 and shows an indefinite
     * snackbar whose retry calls this method again; online, the progress bar stays visible until
     * onError or onResponse handles request 434.
     */
    final void loadCountries() {
        if (!NetworkUtils.isConnected(this)) {
            startConnectivityWatch(434);

            noInternetSnackbar = SnackbarHelper
                    .makeSnackbar(contentLayout, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryCountryListener);
            noInternetSnackbar.show();

            return;
        }

        progressCountryView.setVisibility(View.VISIBLE);

        addRequest(RequestGenerator.getPackageCountries(this, this, 434)
                .getRequest());
    }

    /**
     * Clears the language, package and subscription levels before anything else, so choosing the
     * country placeholder still empties every dependent spinner and its cached response. Only then
     * does it require a real country pick: getSelectedItemPosition returns 0 for the placeholder
     * and -1 when the spinner has no adapter, and both stop here.
     */
    final void loadLanguages() {
        languageListResponse = null;
        packageListResponse = null;
        subscriptionResponse = null;

        languageSpinner.setAdapter(null);
        packageSpinner.setAdapter(null);
        subscriptionSpinner.setAdapter(null);
        autoUpgradeCheckBox.setVisibility(View.GONE);

        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }

        if (errorSnackbar != null && errorSnackbar.isShown()) {
            errorSnackbar.dismiss();
        }

        if (countrySpinner.getSelectedItemPosition() <= 0) {
            return;
        }

        if (!NetworkUtils.isConnected(this)) {
            startConnectivityWatch(435);

            noInternetSnackbar = SnackbarHelper
                    .makeSnackbar(contentLayout, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryLanguageListener);
            noInternetSnackbar.show();

            return;
        }

        progressLanguageView.setVisibility(View.VISIBLE);

        // The check above guarantees a position of at least 1, so the placeholder id is never
        // sent.
        addRequest(RequestGenerator.getPackageLangs(countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).id,
                this, this, 435).getRequest());
    }

    /**
     * Same pattern one level down: clears package and subscription state, then needs a real
     * language pick. The country is not rechecked; whenever the country changes, loadLanguages
     * clears the language adapter, so a language pick always belongs to the current country.
     */
    final void loadPackages() {
        packageListResponse = null;
        subscriptionResponse = null;

        packageSpinner.setAdapter(null);
        subscriptionSpinner.setAdapter(null);
        autoUpgradeCheckBox.setVisibility(View.GONE);

        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }

        if (errorSnackbar != null && errorSnackbar.isShown()) {
            errorSnackbar.dismiss();
        }

        if (languageSpinner.getSelectedItemPosition() <= 0) {
            return;
        }

        if (!NetworkUtils.isConnected(this)) {
            startConnectivityWatch(436);

            noInternetSnackbar = SnackbarHelper
                    .makeSnackbar(contentLayout, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retryPackageListener);
            noInternetSnackbar.show();

            return;
        }

        progressPackageView.setVisibility(View.VISIBLE);

        // Both ids are read at call time, so the request always matches what the two spinners show
        // now.
        addRequest(RequestGenerator.getPackages(countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).id,
                languageAdapter.getItem(languageSpinner.getSelectedItemPosition()).id, this, this,
                436).getRequest());
    }

    /**
     * Lowest fetching level: clears only the subscription adapter and cached response, hides the
     * checkbox, and fetches once a real package is selected, passing the country, language and
     * package ids.
     */
    final void loadSubscriptions() {
        subscriptionResponse = null;

        subscriptionSpinner.setAdapter(null);

        autoUpgradeCheckBox.setVisibility(View.GONE);

        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }

        if (errorSnackbar != null && errorSnackbar.isShown()) {
            errorSnackbar.dismiss();
        }

        if (packageSpinner.getSelectedItemPosition() <= 0) {
            return;
        }

        if (!NetworkUtils.isConnected(this)) {
            startConnectivityWatch(437);

            noInternetSnackbar = SnackbarHelper
                    .makeSnackbar(contentLayout, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, retrySubscriptionListener);
            noInternetSnackbar.show();

            return;
        }

        progressSubscriptionView.setVisibility(View.VISIBLE);

        addRequest(RequestGenerator.getPackageSubs(countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).id,
                languageAdapter.getItem(languageSpinner.getSelectedItemPosition()).id,
                packageAdapter.getItem(packageSpinner.getSelectedItemPosition()).id, this, this,
                437).getRequest());
    }

    @Override
    protected void onSessionValid(long requestId) {
    }

    @Override
    protected void onDownloadUpdate(DownloadItem item) {}

    /**
     * Validates all four spinners before leaving: each error label is reset to INVISIBLE, then
     * shown for every level still at the placeholder or without an adapter, so several labels can
     * appear at once. Example: with only a country chosen, the language spinner reports 0 and the
     * package and subscription spinners report -1, so those three labels show while the country
     * label stays hidden.
     */
    final void proceedToSignUp() {
        boolean error = false;

        errorCountryView.setVisibility(View.INVISIBLE);
        errorLanguageView.setVisibility(View.INVISIBLE);
        errorPackageView.setVisibility(View.INVISIBLE);
        errorSubscriptionView.setVisibility(View.INVISIBLE);

        int selectCountry = countrySpinner.getSelectedItemPosition();
        int selectLanguage = languageSpinner.getSelectedItemPosition();
        int selectPackage = packageSpinner.getSelectedItemPosition();
        int selectSubscription = subscriptionSpinner.getSelectedItemPosition();

        if (selectSubscription <= 0) {
            errorSubscriptionView.setVisibility(View.VISIBLE);
            error = true;
        }

        if (selectPackage <= 0) {
            errorPackageView.setVisibility(View.VISIBLE);
            error = true;
        }

        if (selectLanguage <= 0) {
            errorLanguageView.setVisibility(View.VISIBLE);
            error = true;
        }

        if (selectCountry <= 0) {
            errorCountryView.setVisibility(View.VISIBLE);
            error = true;
        }

        // A SignUpUser is built only when all four picks are made and the device is connected.
        if (!error) {
            if (NetworkUtils.isConnected(this)) {
                try {
                    signUpUser = new SignUpUser();
                    signUpUser.countryId = countryAdapter.getItem(selectCountry).id;
                    signUpUser.languageId = languageAdapter.getItem(selectLanguage).id;
                    signUpUser.packageId = packageAdapter.getItem(selectPackage).id;

                    SubscriptionItem item = subscriptionAdapter.getItem(selectSubscription);
                    signUpUser.subscriptionId = item.id;
                    signUpUser.upgradable = item.upgradable;

                    // Auto-upgrade is taken only for an upgradable subscription; a box left
                    // checked from an earlier upgradable pick is ignored when the current one is
                    // not upgradable.
                    signUpUser.autoUpgrade = item.upgradable && autoUpgradeCheckBox.isChecked();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //start activity
                Intent intent = new Intent(SignUpPackageDetailsActivity.this, SignUpActivity.class);
                // The SignUpUser travels as the extraUser extra, and the sign-up button is the
                // shared element for the scene transition named by transition_sign_up_button.
                intent.putExtra("extraUser", signUpUser);
                IntentLauncher.startActivity(SignUpPackageDetailsActivity.this, intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                findViewById(R.id.buttonSignUp),
                                getString(R.string.transition_sign_up_button)).toBundle());
            } else {
                // An offline tap shows at most one no-internet snackbar at a time; its retry
                // reruns the whole validation rather than a single load.
                if (noInternetSnackbar == null || !noInternetSnackbar.isShown()) {
                    noInternetSnackbar = SnackbarHelper
                            .makeSnackbar(contentLayout, R.string.error_no_internet, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    proceedToSignUp();
                                }
                            });
                    noInternetSnackbar.show();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: the back and sign-up buttons, plus the spinner rows registered in
        // initViews, whose performClick opens the matching drop-down; other ids are ignored.
        switch (view.getId()) {
            case R.id.buttonBack:
                onBackPressed();

                break;

            case R.id.buttonSignUp:
                proceedToSignUp();

                break;

            case R.id.spinnerLayoutCountry:
                countrySpinner.performClick();

                break;

            case R.id.spinnerLayoutLanguage:
                languageSpinner.performClick();

                break;

            case R.id.spinnerLayoutPackage:
                packageSpinner.performClick();

                break;

            case R.id.spinnerLayoutSubscription:
                subscriptionSpinner.performClick();

                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.spinnerCountry:
                if (countryLoaded) {
                    loadLanguages();
                } else {
                    countryLoaded = true;
                }

                break;

            case R.id.spinnerLanguage:
                if (languageLoaded) {
                    loadPackages();
                } else {
                    languageLoaded = true;
                }

                break;

            case R.id.spinnerPackage:
                if (packageLoaded) {
                    loadSubscriptions();
                } else {
                    packageLoaded = true;
                }

                break;
            case R.id.spinnerSubscription:
                if (subscriptionLoaded) {
                    // The placeholder at position 0 has upgradable false, so returning to it hides
                    // the checkbox.
                    if (subscriptionAdapter.getItem(subscriptionSpinner.getSelectedItemPosition()).upgradable) {
                        autoUpgradeCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        autoUpgradeCheckBox.setVisibility(View.GONE);
                    }
                } else {
                    subscriptionLoaded = true;
                }

                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onError(long requestId, String result) {
        // The long id is narrowed to int to match the int case labels; the ids are the ones given
        // to RequestGenerator in the load methods.
        switch ((int) requestId) {
            case 434:
                try {
                    // The progress bar is hidden first, so it clears even if parsing then fails.
                    progressCountryView.setVisibility(View.GONE);

                    ArrayList<SpinnerItem> countries = new ArrayList<>();
                    // Placeholder row at position 0, so a new adapter starts with nothing picked
                    // and loadLanguages returns early for it.
                    countries.add(new SpinnerItem("0", ""));

                    // Expects an object whose response key holds an array of objects, each with
                    // string id and name; a missing key or wrong type throws JSONException and
                    // lands in the catch. An empty array gives an adapter holding only the
                    // placeholder.
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("response");

                    SpinnerItem item;
                    JSONObject jsonObject;

                    for (int count = 0; count < jsonArray.length(); count++) {
                        jsonObject = jsonArray.getJSONObject(count);

                        item = new SpinnerItem(jsonObject.getString("id"), jsonObject.getString("name"));

                        countries.add(item);
                    }

                    countryAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_display, countries);
                    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countrySpinner.setAdapter(countryAdapter);

                    // Cached only after the adapter is in place, so this branch never stores a
                    // body that failed to parse for restore.
                    countryListResponse = result;
                } catch (JSONException j) {
                    try {
                        // Logging is wrapped on its own, so any failure there cannot stop the
                        // retry snackbar from showing.
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", result);
                    } catch (Exception e) {
                        //ignored
                    }

                    errorSnackbar = SnackbarHelper
                            .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryCountryListener);
                    errorSnackbar.show();
                }

                break;

            case 435:
                try {
                    progressLanguageView.setVisibility(View.GONE);

                    ArrayList<SpinnerItem> languages = new ArrayList<>();
                    languages.add(new SpinnerItem("0", ""));

                    JSONArray jsonArray = new JSONObject(result).getJSONArray("response");

                    SpinnerItem item;
                    JSONObject jsonObject;

                    for (int count = 0; count < jsonArray.length(); count++) {
                        jsonObject = jsonArray.getJSONObject(count);

                        item = new SpinnerItem(jsonObject.getString("id"), jsonObject.getString("name"));

                        languages.add(item);
                    }

                    languageAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_display, languages);
                    languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    languageSpinner.setAdapter(languageAdapter);

                    languageListResponse = result;
                } catch (JSONException j) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", result);
                    } catch (Exception e) {
                        //ignored
                    }

                    errorSnackbar = SnackbarHelper
                            .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryLanguageListener);
                    errorSnackbar.show();
                }

                break;

            case 436:
                try {
                    progressPackageView.setVisibility(View.GONE);

                    ArrayList<SpinnerItem> packages = new ArrayList<>();
                    packages.add(new SpinnerItem("0", ""));

                    JSONArray jsonArray = new JSONObject(result).getJSONArray("response");

                    SpinnerItem item;
                    JSONObject jsonObject;

                    for (int count = 0; count < jsonArray.length(); count++) {
                        jsonObject = jsonArray.getJSONObject(count);

                        item = new SpinnerItem(jsonObject.getString("id"), jsonObject.getString("name"));

                        packages.add(item);
                    }

                    packageAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_display, packages);
                    packageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    packageSpinner.setAdapter(packageAdapter);

                    packageListResponse = result;
                } catch (JSONException j) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", result);
                    } catch (Exception e) {
                        //ignored
                    }

                    errorSnackbar = SnackbarHelper
                            .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retryPackageListener);
                    errorSnackbar.show();
                }

                break;

            case 437:
                try {
                    progressSubscriptionView.setVisibility(View.GONE);

                    ArrayList<SubscriptionItem> subscriptions = new ArrayList<>();
                    subscriptions.add(new SubscriptionItem("0", "", false, ""));

                    JSONArray jsonArray = new JSONObject(result).getJSONArray("response");

                    JSONObject jsonObject;

                    for (int count = 0; count < jsonArray.length(); count++) {
                        jsonObject = jsonArray.getJSONObject(count);

                        // upgradable is read as an integer, with 1 meaning true and any other
                        // value false; upgradable_subs_name is optional and defaults to an empty
                        // string, while a missing upgradable throws and goes to the catch.
                        subscriptions.add(new SubscriptionItem(jsonObject.getString("id"), jsonObject.getString("name"),
                                jsonObject.getInt("upgradable") == 1, jsonObject.optString("upgradable_subs_name", "")));
                    }

                    subscriptionAdapter = new ArrayAdapter<>(this, R.layout.item_spinner_display, subscriptions);
                    subscriptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Once subscriptionLoaded is set, the selection callback for this new adapter
                    // sees the placeholder and hides the checkbox.
                    subscriptionSpinner.setAdapter(subscriptionAdapter);

                    subscriptionResponse = result;
                } catch (JSONException j) {
                    try {
                        AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", result);
                    } catch (Exception e) {
                        //ignored
                    }

                    errorSnackbar = SnackbarHelper
                            .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, retrySubscriptionListener);
                    errorSnackbar.show();
                }

                break;
        }
    }

    @Override
    public void onResponse(long requestId, VolleyError error) {

        switch ((int) requestId) {
            case 434:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //ignored
                }

                progressCountryView.setVisibility(View.GONE);
                errorSnackbar = SnackbarHelper
                        .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryCountryListener);
                errorSnackbar.show();

                break;
            case 435:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //ignored
                }

                progressLanguageView.setVisibility(View.GONE);
                errorSnackbar = SnackbarHelper
                        .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryLanguageListener);
                errorSnackbar.show();

                break;
            case 436:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //ignored
                }

                progressPackageView.setVisibility(View.GONE);
                errorSnackbar = SnackbarHelper
                        .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retryPackageListener);
                errorSnackbar.show();

                break;
            case 437:
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", error.getMessage());
                } catch (Exception e) {
                    //ignored
                }

                progressSubscriptionView.setVisibility(View.GONE);
                errorSnackbar = SnackbarHelper
                        .makeSnackbar(contentLayout, R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, retrySubscriptionListener);
                errorSnackbar.show();

                break;
        }
    }
}
