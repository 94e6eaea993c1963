/*
 * Supplies the request settings for HSS downloads on top of DefaultRequestSettingsHandler. The
 * constructor fixes the cert store resource, the target directory, the file policy and the two
 * listener flags, and each override hands one of them back to the request layer.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

public class HSSDownloadRequestSettings extends DefaultRequestSettingsHandler {

    private String dataDirPath;
    private boolean overwriteExisting = true;
    private boolean progressListenerEnabled = false;
    private boolean redirectListenerEnabled = false;

    public HSSDownloadRequestSettings(Context appContext, int certStoreResId, String dataDirPath, boolean overwriteExisting, boolean useProgressListener, boolean useRedirectListener) {
        super(appContext, certStoreResId);
        this.dataDirPath = dataDirPath;
        this.overwriteExisting = overwriteExisting;
        this.progressListenerEnabled = useProgressListener;
        this.redirectListenerEnabled = useRedirectListener;
    }

    @Override
    public String getDataDirPath() {
        // A null directory is reported as an empty string. keepDataInMemory returns true for that
        // same null, so the two overrides always agree.
        return dataDirPath == null ? "" : dataDirPath;
    }

    @Override
    public RequestFilePolicies getExistingFilePolicy() {
        // When overwriting is chosen an existing file gets OVERRIDE; otherwise the download
        // resumes into it.
        return overwriteExisting ? RequestFilePolicies.OVERRIDE : RequestFilePolicies.RESUME;
    }

    @Override
    public boolean keepDataInMemory() {
        return dataDirPath == null;
    }

    @Override
    public boolean getContentOnError() {
        return true;
    }

    @Override
    public boolean isProgressListenerEnabled() {
        return progressListenerEnabled;
    }

    @Override
    public boolean isRedirectListenerEnabled() {
        return redirectListenerEnabled;
    }

}
