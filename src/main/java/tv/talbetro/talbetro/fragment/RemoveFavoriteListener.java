/*
 * Dialog click handler that unfavorites the VOD item at a stored adapter position through the host
 * VODActivity. It removes the item from ChannelDetailsFragment's adapter by id only when
 * setFavorite returns true.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

import tv.talbetro.talbetro.activity.VODActivity;
import tv.talbetro.talbetro.model.VodItem;

class RemoveFavoriteListener implements DialogInterface.OnClickListener {

    final ChannelDetailsFragment fragment;
    final int position;

    RemoveFavoriteListener(ChannelDetailsFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The item is looked up at click time, so the stored position must still point at it then.
        VodItem vodItem = fragment.adapter.getItem(position);
        if (((VODActivity) fragment.getActivity()).setFavorite(vodItem, false)) {
            fragment.adapter.removeById(vodItem.id);
        }
    }

}
