/*
 * Shows the user's download history as a paged list in a RecyclerView. loadHistories requests the
 * first page under a progress dialog, and loadNextPage asks for the page after currentPage while
 * the small progressView is visible. Both responses land in onError, which appends entries, reads
 * the pagination block and creates or refreshes the adapter. The list and page numbers are saved
 * in onSaveInstanceState and restored in setupViews, so recreation skips the network when a list
 * was saved. Completed downloads reported by the base class update the matching row's status, and
 * transport failures in onResponse show a retry snackbar.
 */
package tv.talbetro.talbetro.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.DownloadHistoryAdapter;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.model.DownloadHistoryItem;
import tv.talbetro.talbetro.model.DownloadItem;
import tv.talbetro.talbetro.net.RequestGenerator;
import tv.talbetro.talbetro.net.RequestHandler;
import tv.talbetro.talbetro.util.NetworkUtils;
import tv.talbetro.talbetro.widget.SnackbarHelper;

public class DownloadHistoryActivity extends BaseSessionActivity implements RequestHandler.ErrorListener,
        RequestHandler.ResponseListener {

    /**
     * layoutManager, loading, currentPage and lastPage are package-visible, and the scroll
     * listener created below with this activity is in the same package.
     */
    LinearLayoutManager layoutManager;
    boolean loading;
    int currentPage;
    int lastPage;
    private RecyclerView recyclerView;
    private DownloadHistoryAdapter adapter;
    private View progressView;
    private ArrayList<DownloadHistoryItem> downloadHistories;
    private RecyclerView.OnScrollListener scrollListener = new DownloadHistoryScrollListener(this);
    private ProgressDialog progressDialog;
    private Snackbar noInternetSnackbar;
    private Snackbar errorSnackbar;

    final void loadHistories() {
        if (NetworkUtils.isOnline(this)) {
            // A dialog is made only when none is showing, so repeated loads reuse the one already
            // open.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
            }
            stopConnectivityWatch();
            addRequest(RequestGenerator.getDownloadHistory(this,
                    this, this).getRequest());
        } else {
            // Offline, a long snackbar without a retry action is shown and the connectivity watch
            // is started instead of sending a request.
            noInternetSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_download_history),
                    R.string.error_no_internet, Snackbar.LENGTH_LONG);
            noInternetSnackbar.show();
            startConnectivityWatch(0);
        }
    }

    final void loadNextPage() {
        // loading is raised before the network check, so a page counts as in flight at once; the
        // offline branch lowers it again and hides the indicator.
        loading = true;
        progressView.setVisibility(View.VISIBLE);
        if (NetworkUtils.isOnline(this)) {

            // Requests the page after the current one, for example page 3 after a response that
            // reported current 2.
            addRequest(RequestGenerator.getHistoryById(this, currentPage + 1, this,
                    this).getRequest());

        } else {
            loading = false;
            progressView.setVisibility(View.GONE);
            noInternetSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_download_history),
                    R.string.error_no_internet, Snackbar.LENGTH_LONG);
            noInternetSnackbar.show();
        }
    }

    //region Base class method overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithCode(savedInstanceState, 23);
        setContentView(R.layout.activity_download_history);
        setupViews(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no response has arrived yet, a null list is saved, and setupViews then finds nothing
        // to restore and loads again.
        outState.putParcelableArrayList("saveStateDownloadHistories", downloadHistories);
        outState.putInt("saveStateCurrentPage", currentPage);
        outState.putInt("saveStateLastPage", lastPage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The scroll listener is attached only while the activity is started, and removed in
        // onStop, so a later onStart does not register it twice.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    //endregion

    private void setupViews(Bundle savedInstanceState) {
        setupToolbar(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewDownloads);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        progressView = findViewById(R.id.progressBar);
        if (savedInstanceState != null) {
            downloadHistories = savedInstanceState.getParcelableArrayList("saveStateDownloadHistories");
            // Page numbers and the adapter are restored only when a list was saved; otherwise the
            // fields keep their defaults and the first page is fetched.
            if (downloadHistories != null) {
                currentPage = savedInstanceState.getInt("saveStateCurrentPage");
                lastPage = savedInstanceState.getInt("saveStateLastPage");
                adapter = new DownloadHistoryAdapter(this, downloadHistories);
                recyclerView.setAdapter(adapter);
            }
        }
        if (downloadHistories == null) {
            loadHistories();
        }
    }

    //region Base class method overrides

    @Override
    protected void onSessionValid(long activeId) {
        loadHistories();
    }

    @Override
    protected void onStateChanged(int state) {
        // An offline snackbar still on screen is cleared before loading again.
        if (noInternetSnackbar != null && noInternetSnackbar.isShown()) {
            noInternetSnackbar.dismiss();
        }
        loadHistories();
    }

    @Override
    protected void onDownloadUpdate(DownloadItem downloadItem) {
        // Marks the first history entry with the same id as completed and refreshes that row only;
        // updates arriving before the list exists are ignored.
        if (downloadHistories == null) {
            return;
        }
        for (int i = 0; i < downloadHistories.size(); i++) {
            DownloadHistoryItem downloadHistory = downloadHistories.get(i);
            if (downloadHistory.id == downloadItem.id) {
                downloadHistory.status = "Completed";
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    //endregion

    //region ErrorListener and ResponseListener methods

    @Override
    public void onError(long rid, String response) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Both the first-page dialog and the paging indicator are cleared, since either request
        // can end here.
        loading = false;
        progressView.setVisibility(View.GONE);
        // Entries are appended rather than replaced, so each page response extends the one list
        // kept across pages.
        if (downloadHistories == null) {
            downloadHistories = new ArrayList<>();
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("status").equalsIgnoreCase("success")) {
                JSONArray jsonArray = json.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A missing key throws JSONException, which stops parsing but keeps the
                    // entries already added.
                    downloadHistories.add(new DownloadHistoryItem(
                            jsonObject.getLong("media_id"), jsonObject.getString("media_title"),
                            jsonObject.getString("date_time"), jsonObject.getString("state"),
                            jsonObject.getString("device"), jsonObject.getString("media_type"),
                            jsonObject.getLong("download_id")));
                }
            } else {
                try {
                    AnalyticsEvents.logError(this, getLocalClassName(), "StatusNotTrue", response);
                } catch (Exception ignored) {
                }
            }
            // Pagination is read whatever the status was, and a missing block ends in the JSON
            // error log below.
            JSONObject pagination = json.getJSONObject("pagination");
            currentPage = pagination.getInt("current");
            // The server's page count becomes the last index, so a count of 5 pages gives a
            // lastPage of 4.
            lastPage = pagination.getInt("pages") - 1;
            // The adapter is created on the first parsed response and only notified afterwards,
            // since it already holds this same list instance.
            if (adapter == null) {
                adapter = new DownloadHistoryAdapter(this, downloadHistories);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            try {
                AnalyticsEvents.logError(this, getLocalClassName(), "JsonError", response);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResponse(long rid, VolleyError apiError) {
        try {
            AnalyticsEvents.logError(this, getLocalClassName(), "ResponseError", apiError.getMessage());
        } catch (Exception ignored) {
        }
        // Paging requests have no progress dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        errorSnackbar = SnackbarHelper.makeSnackbar(findViewById(R.id.activity_download_history),
                R.string.error_unknown_error, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, new DownloadHistoryRefreshListener(this));
        errorSnackbar.show();
    }

    //endregion

    //region Query handling methods

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    //endregion
}
