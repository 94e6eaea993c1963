/*
 * Storage helpers for downloads: they measure free bytes on a volume, subtract what pending
 * downloads still need, format byte counts for display, and list the primary and secondary
 * external volumes as parcelable entries. getRemainingSpace reads pending downloads from the app
 * database and asks the HSS download manager how much of each has arrived. getStorageVolumes
 * numbers the volumes, and ParcelableState turns that number and the mount state into a label;
 * findStorageLocation then picks one entry from that list by path, or else takes the first
 * non-removable one.
 */
package tv.talbetro.talbetro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.EnvironmentCompat;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownloadManager;

import java.io.File;
import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.model.DownloadItem;

public class StorageUtils {

	/**
	 * Walks up from path to the nearest existing ancestor, since StatFs needs a location that
	 * exists; a download folder not yet created is measured on its parent's volume.
	 */
	public static long getAvailableBytes(String path) {
		File file = new File(path);
		while(!file.exists()) {
			file = file.getParentFile();
		}
		StatFs statFs = new StatFs(file.getPath());
		// Block size times available blocks; before API 18 the int size is widened first, so
		// 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 instead of overflowing int.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
				statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() :
				(long) statFs.getBlockSize() * statFs.getAvailableBlocks();
	}

	/**
	 * Each pending download reserves its full size but has already used its received bytes, so
	 * those are added back. For example, with 10,000 free and downloads of 3,000 and 5,000 that
	 * have 1,000 and 2,000 received: 10,000 + 3,000 − 8,000 = 5,000. The result goes negative when
	 * pending downloads need more than is free.
	 */
	public static long getRemainingSpace(Context context, String path) {
		long available = getAvailableBytes(path);

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
		ArrayList<DownloadItem> hssDownloadItems = new DownloadDataAccess(db).getPendingDownloads();
		// The database is closed before the download manager is queried; only the loaded list is
		// used after this point.
		db.close();

		long reservedSize = 0;
		long buffer = 0;

		HSSDownloadManager downloadManager = HSSAgent.getDownloadManager();


		for(int i = 0; i < hssDownloadItems.size(); i++) {
			DownloadItem downloadItem = hssDownloadItems.get(i);

			// downloadId links the database row to the HSS download whose received byte count is
			// read.
			buffer += downloadManager.getDownload(downloadItem.downloadId).getBytesDownloaded();
			reservedSize += downloadItem.size;
		}

		return (available + buffer) - reservedSize;
	}

	/**
	 * The name the channel screen calls getRemainingSpace by.
	 */
	public static long getAvailableSpace(Context context, String path) {
		return getRemainingSpace(context, path);
	}

	/**
	 * Values under 1024, including negative results from getRemainingSpace, print as whole bytes;
	 * larger values are divided down to the unit below their next threshold and formatted with the
	 * space_usage_place_holder string, so 1536 passes 1.5 to it and gets KB appended.
	 */
	public static String formatSize(Context context, long value) {
		if (value < 1024) {
			return value + " Bytes";
		}

		if (value < 1024 * 1024) {
			return context.getString(R.string.space_usage_place_holder, value / 1024.0) + " KB";
		}

		// 1024 * 1024 * 1024 is 1073741824, which still fits in int, so the comparison with the
		// long value is exact.
		if (value < 1024 * 1024 * 1024) {
			return context.getString(R.string.space_usage_place_holder, value / 1024.0 / 1024.0) + " MB";
		}

		return context.getString(R.string.space_usage_place_holder, value / 1024.0 / 1024.0 / 1024.0) + " GB";
	}

	/**
	 * The primary external volume comes first, and only when it is mounted read-write or
	 * read-only; entries for the SECONDARY_STORAGE paths follow it, all flagged removable.
	 */
	public static ArrayList<ParcelableState> getStorageVolumes() {
		ArrayList<ParcelableState> volumes = new ArrayList<>();

		String defaultPath = Environment.getExternalStorageDirectory().getPath();
		boolean defaultRemovable = Environment.isExternalStorageRemovable();
		String defaultState = Environment.getExternalStorageState();

		int nextNumber = 1;
		if (defaultState.equals(Environment.MEDIA_MOUNTED) || defaultState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			int defaultNumber;

			// A removable primary takes number 1 so secondary cards continue at 2; a built-in
			// primary gets -1, which getDescription never shows, and secondary cards then start at
			// 1.
			if(defaultRemovable) {
				defaultNumber = 1;
				nextNumber = 2;
			} else {
				defaultNumber = -1;
				nextNumber = 1;
			}

			volumes.add(0, new ParcelableState(defaultPath, defaultState, defaultRemovable, defaultNumber));
		}

		// An unset or empty variable adds nothing; the colon-separated paths take consecutive
		// numbers, so with a removable primary two secondary cards become 2 and 3.
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths != null && !paths.isEmpty()) {
			for(String path : paths.split(":")) {
				int number;
				String state = EnvironmentCompat.getStorageState(new File(path));

				if(!state.equals(Environment.MEDIA_BAD_REMOVAL) || !state.equals(Environment.MEDIA_REMOVED)) {
					number = nextNumber;
					nextNumber++;
					volumes.add(new ParcelableState(path, state, true, number));
				}
			}
		}

		return volumes;
	}

	/**
	 * A null path picks the first non-removable volume, and any other path picks a
	 * case-insensitive path match. Without a match the first entry is returned, so volumes must
	 * not be empty or get(0) throws.
	 */
	@NonNull
	public static ParcelableState findStorageLocation(@Nullable String path, ArrayList<ParcelableState> volumes) {
		if(path == null) {
			for(ParcelableState state : volumes) {
				if(!state.removable) {
					return state;
				}
			}
		} else {
			for(ParcelableState state : volumes) {
				if (state.path.equalsIgnoreCase(path)) {
					return state;
				}
			}
		}

		return volumes.get(0);
	}

	/**
	 * One storage volume as found at listing time: its path, mount state, removable flag and
	 * display number.
	 */
	public static class ParcelableState implements Parcelable {

		public static final Creator<ParcelableState> CREATOR = new ParcelableDataCreator();

		public final String path;
		public final String state;
		public final boolean removable;
		public final int number;
		/**
		 * Whether the app may write to the volume, read again wherever the state is built.
		 */
		public final boolean writable;

		ParcelableState(String path, String state, boolean removable, int number) {
			this.path = path;
			this.state = state;
			this.removable = removable;
			this.number = number;
			this.writable = new File(path).canWrite();
		}

		/**
		 * Fixed volumes get the internal storage label and the others get the sd_card string, with
		 * the number added only from 2 up, so a second card reads as sd_card followed by 2.
		 * Removed, unmounted or read-only states add a bracketed note; mounted and other states
		 * add nothing.
		 */
		public String getDescription(Context context) {
			StringBuilder builder = new StringBuilder();
			if(!removable) {
				builder.append(context.getString(R.string.internal_storage));
			} else {
				if(number > 1) {
					builder.append(context.getString(R.string.sd_card)).append(" ").append(number);
				} else {
					builder.append(context.getString(R.string.sd_card));
				}
			}

			switch (state) {
				case Environment.MEDIA_REMOVED:
				case Environment.MEDIA_BAD_REMOVAL:
					builder.append(" (").append(context.getString(R.string.removed)).append(")");
					break;
				case Environment.MEDIA_UNMOUNTED:
				case Environment.MEDIA_UNMOUNTABLE:
					builder.append(" (").append(context.getString(R.string.not_mounted)).append(")");
					break;
				case Environment.MEDIA_MOUNTED_READ_ONLY:
					builder.append(" (").append(context.getString(R.string.read_only)).append(")");
			}

			return builder.toString();
		}

		public String getDisplayName(Context context) {
			return getDescription(context);
		}

		@Override
		public int describeContents() {
			return 0;
		}    @Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes path, state, removable as a 1/0 byte, and number; the Parcel constructor must
			// read them back in exactly this order, and writable is not written.
			dest.writeString(this.path);
			dest.writeString(this.state);
			dest.writeByte(this.removable ? (byte) 1 : (byte) 0);
			dest.writeInt(this.number);
		}

		/**
		 * Reads fields in the order writeToParcel wrote them; any mismatch would shift every later
		 * value.
		 */
		protected ParcelableState(Parcel in) {
			this.path = in.readString();
			this.state = in.readString();
			this.removable = in.readByte() != 0;
			this.number = in.readInt();
			this.writable = new File(path).canWrite();
		}
	}
}
