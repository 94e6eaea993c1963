/*
 * Loads the customer's details, shows them in text views and keeps the whole reply for the edit
 * screen. loadProfile is the single way in: it runs on view creation, from the snackbar's retry
 * action, after a saved edit, when the network returns and after a token refresh. A reply counts
 * as success when it has data.contacts. Otherwise handleApiError sees it first, and only a reply
 * it does not handle shows the retry snackbar.
 */
package tv.talbetro.talbetro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.EditProfileActivity;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Shows the customer's contact details and opens EditProfileActivity with them; a saved edit
 * loads the details again.
 */
public class ProfileFragment extends BasePlayerFragment implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener, View.OnClickListener {

    /**
     * Matches the check in onActivityResult, so only a result from the edit screen triggers a
     * reload.
     */
    private static final int REQUEST_EDIT_PROFILE = 1;

    private View editButton;
    /**
     * Kept so the next loadProfile can dismiss it, and replaced on each showSnackbar call.
     */
    private Snackbar snackbar;
    /**
     * The last customer JSON, passed on to the edit screen.
     */
    private String userJson;

    public ProfileFragment() {
        super(13);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editButton = view.findViewById(R.id.buttonEditProfile);
        editButton.setOnClickListener(this);
        loadProfile();
    }

    private void loadProfile() {
        // Dismissed first so an old error bar does not stay up over freshly loaded details.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (NetworkUtils.isConnected(getActivity())) {
            stopConnectivityWatch();
            enqueueRequest(RequestGenerator.getCustomerDetails(getActivity(), this, this, 1).getRequest());
        } else {
            // The watch reloads through onStatusChanged once the network is back.
            startConnectivityWatch(0);
            showSnackbar(R.string.error_no_internet);
        }
    }

    private void showSnackbar(int text) {
        // The action reuses this fragment as its click listener, and because the clicked view is
        // not the edit button, onClick reloads.
        snackbar = SnackbarHelper.makeSnackbar(getView(), text, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, this);
        snackbar.show();
    }

    /**
     * Trims the value and clears a literal "NULL" in any case, as the edit screen does.
     */
    private static String field(JSONObject contacts, String name) {
        // optString gives "" for a missing key and the text "null" for a JSON null. After the
        // trim, for example, " NULL " becomes "" and the view shows nothing.
        return contacts.optString(name).trim().replaceFirst("(?i)NULL|^$", "");
    }

    private void showProfile(JSONObject contacts) {
        // The outer trim on the address matters: with every part empty, the text would be " \n  ",
        // and it becomes "" instead.
        View view = getView();
        ((TextView) view.findViewById(R.id.textViewAccountNumber)).setText(field(contacts, "account_number"));
        ((TextView) view.findViewById(R.id.textViewName)).setText(field(contacts, "first_name") + " " + field(contacts, "last_name"));
        ((TextView) view.findViewById(R.id.textViewAddress)).setText((field(contacts, "home_no") + " " + field(contacts, "street")
                + "\n" + field(contacts, "city") + " " + field(contacts, "state") + " " + field(contacts, "postcode")).trim());
        ((TextView) view.findViewById(R.id.textViewMobileNo)).setText(field(contacts, "mobile_no"));
        ((TextView) view.findViewById(R.id.textViewPhoneNo)).setText(field(contacts, "telephone_no"));
        ((TextView) view.findViewById(R.id.textViewEmail)).setText(field(contacts, "email"));
        // Enabled only once details are on screen, which is also when userJson has just been set.
        editButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Any other view, here the snackbar's retry action, reloads.
        if (v.getId() == R.id.buttonEditProfile) {
            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
            // userJson is the last body that had contacts, or null if none has loaded yet.
            intent.putExtra("extraUserJsonStr", userJson);
            startActivityForResult(intent, REQUEST_EDIT_PROFILE);
        } else {
            loadProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves the shown details as they are.
        if (requestCode == REQUEST_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
            loadProfile();
        }
    }

    /**
     * Receives the customer JSON; its data.contacts object holds the details.
     */
    @Override
    public void onError(long requestCode, String body) {
        requestQueue = null;
        try {
            JSONObject response = new JSONObject(body);
            JSONObject data = response.optJSONObject("data");
            // Success is judged by data.contacts being present, not by a state field. The whole
            // body, not only contacts, is kept for the edit screen.
            if (data != null && data.has("contacts")) {
                userJson = body;
                showProfile(data.getJSONObject("contacts"));
            } else if (!handleApiError(response, requestCode)) {
                AnalyticsEvents.logError(getActivity(), getClass().getName(), "StatusNotTrue", body);
                showSnackbar(R.string.error_unknown_error);
            }
        } catch (JSONException e) {
            // A body that is not JSON, or whose contacts is not an object, ends here without being
            // logged.
            showSnackbar(R.string.error_unknown_error);
        }
    }

    @Override
    public void onResponse(long requestCode, VolleyError error) {
        requestQueue = null;
        // Transport failure, so there is no body to check and only the retry snackbar is shown.
        showSnackbar(R.string.error_unknown_error);
    }

    @Override
    protected void onStreamResolved(DownloadItem item) {
    }

    @Override
    protected void onStatusChanged(int status) {
        // ConnectivityReceiver calls this once the network is back.
        loadProfile();
    }

    @Override
    protected void onRetry(long pendingRequestId) {
        // TokenResponseCallback calls this after a fresh access token is stored.
        loadProfile();
    }
}
