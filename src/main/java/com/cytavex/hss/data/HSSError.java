package com.cytavex.hss.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents an error received by the SDK.
 * Only {@link #what} and {@link #extra} are serialized.
 *
 */
public class HSSError implements Serializable {

	private static final long serialVersionUID = -5959471228358957512L;

	/** network error */
	public static final int NETWORK_ERROR = 0;
	/** an update is mandatory to continue using the app */
	public static final int UPDATE_NEEDED = 1;
	/** some security action must be performed */
	public static final int SECURITY_ACTION_PENDING = 2;
	/** geolocation error */
	public static final int GEOLLOC_ERROR = 3;
	/** activation can't be added to this device: an activation must be replaced */
	public static final int ACTIVATION_REPLACE_NEEDED = 4;
	/** activation can't be added to this device: adding must be confirmed */
	public static final int ACTIVATION_CONFIRM_ADD_NEEDED = 5;
	/** activation can't be added to this device */
	public static final int ACTIVATION_IMPOSSIBLE = 6;
	/** internal file error */
	public static final int FILE_ERROR = 7;
	/** internal error */
	public static final int INTERNAL_ERROR = 8;
	/** server error */
	public static final int SERVER_ERROR = 9;
	
	/**
	 * Defaults to -1, which matches none of the codes above.
	 */
	public int what = -1;
	public int extra = 0;
	public String details = null;
	
	public HSSError(int what, int extra, String details) {
		this.what = what;
		this.extra = extra;
		this.details = details;
	}
	
	/**
	 * Only what and extra are read, so details is always null after deserialization. The read
	 * order must match writeObject.
	 */
	private void readObject(ObjectInputStream in) throws IOException{
        this.what = in.readInt();
        this.extra = in.readInt();
    }
    
    /**
     * Writes what, then extra, as two ints; details is not written. Reordering breaks reading of
     * stored errors.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        out.writeInt(this.what);
        out.writeInt(this.extra);
    }

	
	@Override
	public String toString() {
		return "HSSError{" +
				"what=" + what +
				", extra=" + extra +
				", details='" + details + '\'' +
				'}';
	}
}
