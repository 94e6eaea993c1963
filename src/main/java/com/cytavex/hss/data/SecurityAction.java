package com.cytavex.hss.data;

/**
 * This class is the basis for every security-related
 * action possibly received from the HSS server.
 *
 */

public class SecurityAction {

	/**
	 * Starts at 0, which matches none of the ACTION_ codes; ACTION_NONE is 1.
	 */
	private int action = 0;
	private String value = null;
	private HSSAlert alert = null;
	/**
	 * Only set through setRestart and read through shouldRestart; false unless set.
	 */
	private boolean restart = false;
	/**
	 * -1 until setId is called.
	 */
	private int id = -1;
	private String scope = null;
	
	public SecurityAction(int action, String value) {
		this.action = action;
		this.value = value;
	}

	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @return the alert
	 */
	public HSSAlert getAlert() {
		return alert;
	}
	/**
	 * @return the action id
	 */
	public int getId() {
		return id;
	}
	
	
	/**
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @return
	 * may be null if no string value is linked to the action code.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * @param alert the alert to set
	 */
	public void setAlert(HSSAlert alert) {
		this.alert = alert;
	}
	/**
	 * @param id the action id
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @param restart the restart to set
	 */
	public void setRestart(boolean restart) {
		this.restart = restart;
	}
	
	/**
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Indicates if the SDK should restart after the action
	 * @return true if SDK should restart after the action.
	 */
	public boolean shouldRestart() {
		return restart;
	}
	
	// no action
	public static final int ACTION_NONE = 1;
    // reset all
	public static final int ACTION_RESET_ALL = 2;
	// update libraries
	public static final int ACTION_UPDATE_LIBS = 3;
	// remove a movie
	public static final int ACTION_REMOVE_MOVIE = 4;
	// remove all movies
    public static final int ACTION_REMOVE_ALL_MOVIES = 5;	
}
