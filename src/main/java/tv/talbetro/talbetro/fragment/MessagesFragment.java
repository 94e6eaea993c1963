/*
 * Shows stored messages in a list, with a text search in the app bar and a status filter spinner,
 * and lets the user delete one message or all of them after confirming. loadMessages reads
 * messages from the database: on its first call it builds the adapter, and on later calls it swaps
 * the new list in after a 500 ms delay. While started, the fragment listens for local
 * database-updated broadcasts. It also sends one itself, marked as a deletion, whenever it removes
 * messages, so its own receiver does not reload. setupViews runs from onCreateView, before onStart
 * uses the broadcast manager and the list it creates, and the search query and scroll state
 * survive recreation through the saved instance state.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.MessageActivity;
import tv.talbetro.talbetro.adapter.MessagesAdapter;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.service.RetrieveMessagesService;
import tv.talbetro.talbetro.service.SyncMessageStatusService;

public class MessagesFragment extends Fragment implements SearchView.OnQueryTextListener,
        MessagesAdapter.MessageClickListener {

    /**
     * Static flag that is true between onStart and onStop. It is shared by every instance and can
     * be read from other classes.
     */
    public static boolean visible;
    View noMessagesView;
    private LocalBroadcastManager broadcastManager;
    private String searchQuery;
    /**
     * True only while onCreateOptionsMenu restores the saved query. This way the text-change
     * callback it triggers filters the list without scrolling to the top.
     */
    private boolean menuInitializing;
    private BroadcastReceiver updateReceiver = new MessageUpdateReceiver(this);
    private SearchView searchView;
    RecyclerView recyclerView;
    MessagesAdapter messageAdapter;
    /**
     * Layout manager state taken from the saved bundle. It is applied once, when the adapter is
     * first created, and is null on a fresh start.
     */
    private Parcelable layoutState;

    public MessagesFragment() {}

    /**
     * Clears the visible list and starts the status sync service right away. The database reset is
     * posted to this thread's handler queue, so it runs only after this method returns.
     */
    final void deleteAllMessages() {
        new Handler().post(new DeleteAllRunnable(this));
        SyncMessageStatusService.start(getActivity());
        messageAdapter.clearMessages();
        noMessagesView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a local broadcast with extraMessageDeleted set to true. MessageUpdateReceiver skips
     * such broadcasts, so a deletion made here does not make this list reload.
     */
    final void notifyDatabaseUpdated() {
        Intent intent = new Intent("tv.talbetro.talbetro.MessageDBUpdated");
        intent.putExtra("extraMessageDeleted", true);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messages, menu);
        MenuItem menuItem = menu.findItem(R.id.app_bar_search);

        if (menuItem != null) {
            // Setting the query below triggers onQueryTextChange, and this flag stops that call
            // from scrolling the list.
            menuInitializing = true;
            searchView = (SearchView) menuItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(this);
            // Adds the no-extract flag to the existing IME options so that a landscape keyboard
            // does not switch to full-screen text entry.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Restores the query saved in onSaveInstanceState without submitting it. searchQuery
            // is null unless it was restored from saved state.
            searchView.setQuery(searchQuery, false);
            searchView.clearFocus();
            menuInitializing = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete-all runs only after the user confirms with the positive button. The negative
        // button has no listener and just closes the dialog.
        if (item.getItemId() == R.id.actionDeleteAllMessages) {
            Context context = getActivity();
            new AlertDialog.Builder(context)
                    .setMessage(R.string.confirmation_delete_all_messages)
                    .setPositiveButton(R.string.yes, new DeleteAllClickListener(this))
                    .setNegativeButton(R.string.no, null)
                    .show();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // searchView stays null until the options menu has been created.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter exists only after the first loadMessages call, made in onStart. Before that,
        // the text change is reported as not handled.
        if (messageAdapter != null) {
            messageAdapter.filterByText(newText);

            if (!menuInitializing) {
                recyclerView.scrollToPosition(0);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Uses the live text in the search view if there is one, and otherwise the query restored
        // earlier, for example when the menu was never created.
        state.putString("saveStateSearchQuery", searchView != null ? searchView.getQuery().toString() : searchQuery);
        state.putParcelable("saveStateRecyclerView", recyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // The string "notification" is the name of the notification service. Opening the list
        // cancels the notification with id 4434.
        NotificationManager manager2 = (NotificationManager) getActivity().getSystemService("notification");
        manager2.cancel(4434);
        // Passes false so this load does not force a scroll to the top. The receiver is registered
        // only after this load has run.
        loadMessages(false);
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("tv.talbetro.talbetro.MessageDBUpdated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering matches the registration in onStart. Updates that arrive while the
        // fragment is stopped are not received, but the reload in the next onStart picks them up.
        broadcastManager.unregisterReceiver(updateReceiver);
        visible = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // On a fresh creation this starts the message retrieval service. On a recreation it only
        // restores the query and scroll state, without starting the service again.
        if (savedInstance == null) {
            RetrieveMessagesService.start(getActivity());
        } else {
            searchQuery = savedInstance.getString("saveStateSearchQuery");
            layoutState = savedInstance.getParcelable("saveStateRecyclerView");
        }
    }

    private void setupViews(View view) {
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        noMessagesView = view.findViewById(R.id.textViewNoMessages);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewMessages);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The filter labels come from a string array. FilterSelectedListener matches them by text,
        // so only entries reading all, read or unread (in any case) change the filter.
        ArrayAdapter filterAdapter = new ArrayAdapter(getActivity(), R.layout.item_spinner_display,
                getResources().getStringArray(R.array.message_statuses));
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerFilterMessages);
        spinner.setAdapter(filterAdapter);
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new FilterSelectedListener(this, filterAdapter));
    }

    /**
     * Reads all messages on the calling thread and closes the database before touching the UI. The
     * first call creates the adapter and restores the saved scroll state. Later calls post the new
     * list with a 500 ms delay and scroll to the top only when isDatabaseUpdated is true. The
     * empty view is updated right away from the new count, even before the delayed swap happens.
     */
    void loadMessages(boolean isDatabaseUpdated) {
        SQLiteDatabase database = new DatabaseHelper(getActivity()).getWritableDatabase();
        MessagingDao database2 = new MessagingDao(database);
        ArrayList messages = database2.getMessages();
        database.close();

        if (messageAdapter == null) {
            messageAdapter = new MessagesAdapter(messages, getActivity(), this);
            recyclerView.setAdapter(messageAdapter);
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        } else {
            new Handler().postDelayed(new MessageListUpdater(this, messages, isDatabaseUpdated), 500);
        }

        // A count of 0 shows the empty view, and any message hides it.
        if (messages.size() <= 0) {
            noMessagesView.setVisibility(View.VISIBLE);
        } else {
            noMessagesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position, View image) {
        Message2 message = messageAdapter.getItem(position);
        MessageActivity.startWithTransition(getActivity(), message, image);
    }

    @Override
    public void onItemLongClick(int position) {
        // The listener captures the pressed position now and uses it only when the user confirms.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirmation_delete_message)
                .setPositiveButton(R.string.yes, new DeleteMessageClickListener(this, position))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling. Filtering
        // already happens on every text change.
        return false;
    }
}
