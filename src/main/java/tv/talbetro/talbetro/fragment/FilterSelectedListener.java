/*
 * Turns the chosen status filter label into a numeric type for the message adapter, then scrolls
 * the list back to the top.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class FilterSelectedListener implements AdapterView.OnItemSelectedListener {

    final ArrayAdapter filterAdapter;
    final MessagesFragment messagesFragment;

    FilterSelectedListener(MessagesFragment host, ArrayAdapter adapter) {
        messagesFragment = host;
        filterAdapter = adapter;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selected = (String) filterAdapter.getItem(position);

        // Labels are compared without regard to case. "all" maps to 0, "read" to 4 and "unread" to
        // 3. Any other label leaves the current filter as it is, but the list still scrolls to the
        // top.
        if (selected.equalsIgnoreCase("all")) {
            messagesFragment.messageAdapter.filterByType(0);
        } else if (selected.equalsIgnoreCase("read")) {
            messagesFragment.messageAdapter.filterByType(4);
        } else if (selected.equalsIgnoreCase("unread")) {
            messagesFragment.messageAdapter.filterByType(3);
        }

        messagesFragment.recyclerView.scrollToPosition(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
