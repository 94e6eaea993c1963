/*
 * Fetches a contact list over the network, shows it in a RecyclerView and opens the dialer for a
 * tapped number. loadContacts either enqueues the request and shows a progress dialog or, when
 * offline, starts a connectivity watch and shows a retry snackbar. onError receives the JSON body
 * and onResponse the VolleyError; the body is parsed into Contact objects behind a new
 * ContactAdapter. The last raw response is kept in previousResponse and written to the saved
 * state, so a recreated fragment parses it again instead of refetching.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.ContactAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.decoration.DividerItemDecoration;
import tv.talbetro.talbetro.model.Contact;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

/**
 * Fragment listing contact phone numbers that can be dialled.
 */
public class ContactFragment extends BasePlayerFragment implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener, View.OnClickListener,ContactAdapter.ContactListener {


    /**
     * Replaced on every successful parse; onContactClick reads phone numbers from it by position.
     */
    private ContactAdapter adapter;
    /**
     * Offline notice; it stays referenced after onStop dismisses it so that onStart can show it
     * again.
     */
    private Snackbar retrySnackbar;
    /**
     * Failure notice, reshown by onStart only when no retry snackbar is pending.
     */
    private Snackbar errorSnackbar;
    private RecyclerView recyclerView;
    /**
     * Raw JSON of the last response handed to parseContacts, saved under
     * "saveStatePreviousResponse".
     */
    private String previousResponse;
    /**
     * Null whenever no progress dialog is up; loadContacts checks it so repeated loads don't stack
     * dialogs.
     */
    private ProgressDialog loadingDialog;
    public ContactFragment() {
        super(14);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        // Must run before any parse, because parseContacts sets its adapter on the recyclerView
        // found here.
        setupRecyclerView(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key is written only after a response arrived; without it a restore loads afresh.
        if (previousResponse != null) {
            outState.putString("saveStatePreviousResponse", previousResponse);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh start always fetches; a restore reuses the saved JSON and falls back to a
        // request only when none was saved.
        if (savedInstanceState == null) {
            loadContacts();
        } else {

            String json = savedInstanceState.getString("saveStatePreviousResponse");
            if (json != null) {
                try {
                    parseContacts(new JSONObject(json));


                } catch (JSONException e) {
                    // On unparsable saved JSON the exception is printed and no request is made.
                    e.printStackTrace();
                }
            } else {
                loadContacts();
            }
        }
    }

    @Override
    protected void onRetry(long action) {
        loadContacts();
    }

    @Override
    protected void onStatusChanged(int newStatus) {
        // Dismisses the offline notice before reloading; loadContacts shows a new one if still
        // offline.
        if (retrySnackbar != null) retrySnackbar.dismiss();
        loadContacts();
    }

    @Override
    protected void onStreamResolved(DownloadItem downloadItem) {

    }

    @Override
    public void onClick(View v) {
        // Only the snackbar's action button reloads; both references are cleared first so onStart
        // won't reshow an answered snackbar.
        if (v.getId() == R.id.snackbar_action) {
            retrySnackbar = null;
            errorSnackbar = null;
            loadContacts();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // At most one snackbar is reshown, and the offline one wins.
        if (retrySnackbar != null) {
            retrySnackbar.show();
        } else if (errorSnackbar != null) {
            errorSnackbar.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (retrySnackbar != null) {
            retrySnackbar.dismiss();
        }
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
        }
    }

    @Override
    public void onError(long action, String jsonString) {
        // Clears the dialog first so every branch below starts without one and a later
        // loadContacts may open a new one.
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog=null;
        try {
            JSONObject response = new JSONObject(jsonString);

            // A state of 1 means the body holds contacts; any other value goes to handleApiError,
            // and when that returns true a progress dialog is shown again.
            if (response.getInt("state") == 1) {
                parseContacts(response);
            } else if (!handleApiError(response, action)) {
                try {
                    // Analytics failures are swallowed so they never stop the snackbar from
                    // appearing.
                    AnalyticsEvents.logError(getActivity(), this.getClass().getName(), "StatusNotTrue", jsonString);
                } catch (Exception ignore) {
                }

                errorSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error,
                        Snackbar.LENGTH_INDEFINITE);
                errorSnackbar.setAction(R.string.retry, this);
                errorSnackbar.show();
            } else {
                loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));

            }
        } catch (JSONException e) {
            // Reached for malformed JSON, a missing "state", or a missing data, contacts or
            // contact field thrown by parseContacts.
            try {
                AnalyticsEvents.logError(getActivity(), this.getClass().getName(), "JsonError", jsonString);
            } catch (Exception ignore) {
            }
            errorSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error,
                    Snackbar.LENGTH_INDEFINITE);
            errorSnackbar.setAction(R.string.retry, this);
            errorSnackbar.show();
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(long action, VolleyError error) {
        // Network failures log the VolleyError message, drop the dialog and offer a retry that
        // calls loadContacts through onClick.
        try {
            AnalyticsEvents.logError(getActivity(), this.getClass().getName(), "ResponseError", error.getMessage());
        } catch (Exception ignore) {
        }
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog=null;
        errorSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_unknown_error,
                Snackbar.LENGTH_INDEFINITE);
        errorSnackbar.setAction(R.string.retry, this);
        errorSnackbar.show();
    }

    private void parseContacts(JSONObject response) throws JSONException {
        // Stored before parsing, so a body that fails below is still what gets saved and reparsed
        // on restore.
        previousResponse = response.toString();

        ArrayList<Contact> contacts = new ArrayList<>();
        JSONObject data = response.getJSONObject("data");
        JSONArray contactArray = data.getJSONArray("contacts");

        // An empty contacts array yields an empty adapter; any missing key throws before the
        // adapter is replaced, leaving the old list in place.
        for (int i = 0; i < contactArray.length(); i++) {
            JSONObject contactObject = contactArray.getJSONObject(i);
            Contact contact = new Contact(
                    contactObject.getString("number"),
                    contactObject.getString("logo"),
                    contactObject.getString("country")
            );

            contacts.add(contact);
        }

        adapter = new ContactAdapter(getActivity(), contacts, this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * onRetry, onStatusChanged and the snackbar action all come back here.
     */
    private void loadContacts() {

        FragmentActivity activity = getActivity();

        if (NetworkUtils.isConnected(activity)) {

            stopConnectivityWatch();
            // This fragment is passed as both listeners, so results arrive in onError and
            // onResponse.
            enqueueRequest(RequestGenerator.getContact(activity, this, this).getRequest());
            if(loadingDialog==null)
            loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));

        } else {

            // Offline: a connectivity watch is started and the user gets a snackbar with a retry
            // action.
            startConnectivityWatch(0);

            retrySnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.error_no_internet,
                    Snackbar.LENGTH_INDEFINITE);
            retrySnackbar.setAction(R.string.retry, this);
            retrySnackbar.show();
        }
    }

    @Override
    public void onContactClick(int position) {
        try {
            // Any exception from building or starting the intent, such as no app handling
            // ACTION_DIAL, shows an alert instead.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+adapter.getPhoneNo(position)));
            startActivity(dialIntent);

        }catch(Exception ignore){
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.error_no_dialer_app))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
    private void setupRecyclerView(View view) {
        FragmentActivity activity = getActivity();
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Landscape gets a two-column grid without dividers; portrait gets a single list with a
        // 1dp divider rounded to whole pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(new DividerItemDecoration(
                    Color.parseColor("#07ffffff"),
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            1, getResources().getDisplayMetrics()))
            ));
        }
    }



}
