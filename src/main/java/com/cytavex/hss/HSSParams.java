/*
 * A serializable set of public settings handed to the HSS agent, read field by field. For example,
 * certStoreResource builds the lib manager's cert store, and downloadLibsRightAway decides whether
 * libs are fetched at start.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;

public class HSSParams implements Serializable {
    /**
     * These defaults hold until a caller overwrites a field, and no field's value is checked here.
     */
    public boolean autoDeleteExpired = false;
    public boolean pauseDownloadsWhenPlaying = true;
    public int maxSimultaneousDownloads = 1;
    public int certStoreResource = 0;
    public boolean downloadLibsRightAway = false;
    public boolean autoSelectSaveLocation = false;
    public String forcedSaveLocation = null;
    public int defaultNetworkConstraints = 8;
    public boolean hssLogsEnabled = false;
    public boolean playerLogsEnabled = false;
    public boolean storeVerimatrixKeysForDownloads = false;
    public String verimatrixAddress = null;
    public String verimatrixCompany = null;
    public boolean appendKIDToMarlinMS3Url = false;
    public int maxPayloadSizeForStats = 300;
    public boolean forceWidevineL3 = false;
    public ArrayList<String> modelsForcedWidevineL3 = new ArrayList<>();
    public int downloadThreads = 4;

    private static final long serialVersionUID = -7044597415078512928L;
}
