package com.cytavex.hss.data;

import com.cytavex.hss.HSSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a playlist of media items to play/download.
 *
 */
public class HSSPlaylist {
	
	public interface HSSPlaylistListener {
		
		/**
		 * The playlist has been updated.
		 */
		public void onPlaylistChanged();
		
		/**
		 * The playlist has been positioned on a new
		 * item. To play/download, retrieve the item
		 * with {@link HSSPlaylist#getCurrentItem()}.
		 * @param item current item 
		 */
		public void onCurrentPlaylistItemChanged(HSSPlaylistItem item);
	}

	// contains every media item in the playlist
	private ArrayList<HSSPlaylistItem> items = new ArrayList<HSSPlaylistItem>();
	// list of listeners for the playlist
	private HashMap<HSSPlaylistListener, HSSPlaylistListener> listeners = new HashMap<HSSPlaylistListener, HSSPlaylistListener>();
	// contains the current media item
	private HSSPlaylistItem currentItem = null;
	
	/**
	 * Notify listeners that playlist has changed.
	 */
	private void notifyListeners() {
		// Iterates over a copy, so a listener may register or unregister during the callback
		// without a ConcurrentModificationException.
		ArrayList<HSSPlaylistListener> l = new ArrayList<HSSPlaylistListener>(listeners.values());
		for(HSSPlaylistListener listener : l) {
			listener.onPlaylistChanged();
		}
	}
	
	/**
	 * Adds an item to the playlist. If the playlist was empty, the
	 * {@link HSSPlaylistListener#onCurrentPlaylistItemChanged(HSSPlaylistItem)} will be
	 * triggered with this item.
	 * @param item media item to add to the playlist 
	 */
	public void addItem(HSSPlaylistItem item) {
		// Listeners hear onPlaylistChanged before the first item becomes current, so during that
		// callback getCurrentItem() is still null.
		items.add(item);
		notifyListeners();
		// if we just added the first item for this list, mark it as current
		if (items.size() == 1) {
			setCurrentItem(0);
		}
	}
	
	/**
	 * Retrieves the index of the current media item.
	 * @return current item index (-1 if no current item is set)
	 */
	public int getCurrentIndex() {
		if (currentItem != null) {
			// indexOf compares with equals, so when an equal item occurs twice this returns the
			// first one's index.
			return items.indexOf(currentItem);
		} else {
			return -1;
		}
	}
	
	/**
	 * Retrieves the current media item.
	 * @return current item (null if no current item is set)
	 */
	public HSSPlaylistItem getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * Retrieves the index of the next media item.
	 * @return next item index (-1 if no current item is set)
	 */
	public int getNextItemIndex() {
		int index = getCurrentIndex();
		
		if (index == -1) {
			return -1;
		}
		
		// Wraps around: on the last item the next index is 0, and a one-item playlist returns 0
		// again.
		if (index < items.size() - 1) {
			return index + 1;
		}
		
		return 0;
	}
	
	/**
	 * Retrieves the number of items in the playlist.
	 * @return playlist size
	 */
	public int getSize() {
		return items.size();
	}
	
	/**
	 * Inserts a new media in the playlist at the given index.
	 * If the playlist was empty, the
	 * {@link HSSPlaylistListener#onCurrentPlaylistItemChanged(HSSPlaylistItem)} will be
	 * triggered with this item.
	 * @param item media item to insert in the playlist
	 * @param index index to insert the new item at
	 */
	public void insertItem(HSSPlaylistItem item, int index) {
		// Throws IndexOutOfBoundsException unless 0 <= index <= size. Inserting before the current
		// item changes getCurrentIndex but does not notify a current-item change.
		items.add(index, item);
		notifyListeners();
		if (items.size() == 1) {
			setCurrentItem(0);
		}
	}
	
	/**
	 * Returns the current playlist as a list of media objects.
	 * @return list of media items
	 */
	public List<HSSPlaylistItem> items() {
		// Returns a copy, so changing it does not change the playlist.
		return new ArrayList<HSSPlaylistItem>(items);
	}
	
	/**
	 * Registers a new playlist listener.
	 * @param listener listener to register
	 */
	public void registerListener(HSSPlaylistListener listener) {
		listeners.put(listener, listener);
	}
	
	/**
	 * Remove a media item from the playlist 
	 * @param index index of the media item to remove.
	 */
	public void removeItem(int index) {
		// Throws IndexOutOfBoundsException for a bad index. The current item is cleared only when
		// no equal item is left in the list.
		items.remove(index);
		notifyListeners();
		// if we removed the current item, set the current index to invalid
		if (currentItem != null) {
			if (!items.contains(currentItem)) {
				setCurrentItem(-1);
			}
		}
	}
	
	/**
	 * Sets the current playing item in the playlist.
	 * Current item will be notified with 
	 * {@link HSSPlaylistListener#onCurrentPlaylistItemChanged(HSSPlaylistItem)}.
	 * @param index index of the current item to set.
	 */
	public void setCurrentItem(int index) {
		// Any negative index clears the current item; an index of size or more throws. Listeners
		// are notified even when the item has not changed.
		if (index >= 0) {
			currentItem = items.get(index);
		} else {
			currentItem = null;
		}
		ArrayList<HSSPlaylistListener> l = new ArrayList<HSSPlaylistListener>(listeners.values());
		HSSLog.d("HSSPlaylist", "setCurrentItem with index " + index);
		for(HSSPlaylistListener listener : l) {
			listener.onCurrentPlaylistItemChanged(currentItem);
		}
	}
	
	/**
	 * Unregisters a playlist listener.
	 * @param listener listener to unregister
	 */
	public void unregisterListener(HSSPlaylistListener listener) {
		listeners.remove(listener);
	}
}
