/*
 * Dialog click handler bound to one list position. Whichever button is pressed, it takes the item
 * at that position from the fragment's VOD adapter and asks the host ChannelDetailsActivity to
 * download it. It marks the item selected only when that request returns true. The host activity
 * must be a ChannelDetailsActivity, or the cast throws ClassCastException.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

import tv.talbetro.talbetro.activity.ChannelDetailsActivity;
import tv.talbetro.talbetro.model.VodItem;

class ChannelItemClickListener implements DialogInterface.OnClickListener {

    final int position;

    final ChannelDetailsFragment2 fragment;

    ChannelItemClickListener(ChannelDetailsFragment2 fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VodItem item = fragment.vodAdapter.getItem(position);
        if (((ChannelDetailsActivity) fragment.getActivity()).requestDownload(item)) {
            fragment.vodAdapter.selectId(item.id);
        }
    }
}
