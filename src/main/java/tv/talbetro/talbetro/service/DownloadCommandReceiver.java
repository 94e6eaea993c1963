/*
 * Carries out download commands broadcast to the download service, each sent as a command number
 * in extraServiceCommand with a target id in extraDownloadId, against the service's active and
 * pending maps, its download manager and the local database. Commands 1 to 4 act only on an item
 * found in activeDownloads: report status, pause, resume, or delete. Command 5 is handled only
 * when the id names no active item, and tears everything down before stopping the service. Nothing
 * runs while activeDownloads is null or empty.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.DownloadCountDataAccess;
import tv.talbetro.talbetro.database.DownloadDataAccess;
import tv.talbetro.talbetro.database.DownloadServerSyncDao;
import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Broadcast receiver for receiving the commands from the activity or anywhere else.
 */
class DownloadCommandReceiver extends BroadcastReceiver {
    /**
     * Service whose maps, download manager, request queue and broadcast helpers the commands read
     * and change; the receiver keeps no state of its own.
     */
    final DownloadVideoService downloadService;

    DownloadCommandReceiver ( DownloadVideoService downloadService ) {
        this.downloadService = downloadService;
    }

    @Override
    public void onReceive ( Context context, Intent intent ) {
        // A missing command extra gives 0, which matches no case; a missing id gives -1L, and when
        // no active item has that key only command 5 can act.
        int serviceCommand = intent.getIntExtra ( "extraServiceCommand", 0 );
        long downloadId = intent.getLongExtra ( "extraDownloadId", -1L );

        // With a null or empty map nothing runs, command 5 included, so a shutdown request is
        // ignored when no download is active.
        if ( downloadService.activeDownloads != null && downloadService.activeDownloads.size () > 0 ) {
            DownloadItem downloadItem = downloadService.activeDownloads.get ( downloadId );

            if ( downloadItem != null ) {
                switch ( serviceCommand ) {
                    case 1:  //Signal for checking a download's status
                        // Status comes from the first entry in the manager's list of all
                        // downloads; the (int) cast drops any fraction of the percentage, so 99.9
                        // is sent as 99.
                        HSSDownload download = downloadService.downloadManager.getAllDownloads ().get ( 0 );
                        if ( download != null ) {
                            // Progress codes sent: paused 1, waiting 2, running 3 with the current
                            // percentage; init, preparing or retrieving-infos sends 0 with 0
                            // percent, and any other state sends nothing.
                            if ( download.getState () == HSSDownloadState.PAUSED )
                                downloadService.broadcastProgress ( downloadItem, 1, (int) download.getPercentComplete () );
                            else if ( download.getState () == HSSDownloadState.WAITING )
                                downloadService.broadcastProgress ( downloadItem, 2, (int) download.getPercentComplete () );
                            else if ( download.getState () == HSSDownloadState.RUNNING )
                                downloadService.broadcastProgress ( downloadItem, 3, (int) download.getPercentComplete () );
                            else if ( download.getStatus () == HSSDownloadStatus.STATUS_INIT || download.getStatus () == HSSDownloadStatus.STATUS_PREPARING || download.getStatus () == HSSDownloadStatus.STATUS_RETRIEVING_INFOS )
                                downloadService.broadcastProgress ( downloadItem, 0, 0 );
                        }
                        break;

                    case 2:  //Signal for pausing a download
                        downloadService.downloadManager.pauseDownload ( downloadId );
                        break;

                    case 3:    //Signal for resuming/unpausing a download
                        downloadService.downloadManager.unpauseDownload ( downloadId );
                        break;

                    case 4: //Signal for deleting/canceling a download
                        downloadService.downloadManager.deleteDownload ( downloadId );
                        // Delete order: the manager drops the download first, then the sync table
                        // records status 2 for this rowId, the download row is removed and, when
                        // downloadId is not -1L, the movie count (type 0) or the VOD count (any
                        // other type) drops by one.
                        DatabaseHelper helper = new DatabaseHelper ( downloadService );
                        SQLiteDatabase database = helper.getWritableDatabase ();
                        new DownloadServerSyncDao ( database ).saveDownloadStatus ( downloadItem.rowId, downloadItem.downloadId, 2 );
                        new DownloadDataAccess ( database ).deleteByDownloadId ( downloadId );
                        if ( downloadItem.downloadId != -1L )
                            if ( downloadItem.type == 0 ) new DownloadCountDataAccess ( database ).addMovieCount ( -1 );
                            else new DownloadCountDataAccess ( database ).addVodCount ( -1 );
                        database.close ();

                        // Sync starts only after the writes are done and the database is closed.
                        DownloadSyncService.start ( downloadService );

                        // Code 5 at 100 percent reports the deletion while the item is still in
                        // activeDownloads; it is removed right after.
                        downloadService.broadcastProgress ( downloadItem, 5, 100 );

                        downloadService.removeActiveDownload ( downloadId );
                        break;
                }
            } else if ( serviceCommand == 5 ) {
                // Reached only when downloadId names no active item; the manager deletes that id,
                // then both maps are emptied.
                downloadService.downloadManager.deleteDownload ( downloadId );

                DatabaseHelper helper = new DatabaseHelper ( downloadService );
                SQLiteDatabase database = helper.getWritableDatabase ();
                downloadService.requestQueue.cancelAll ( 223 );

                // The loop drains from index 0 until the map is empty. Each pass deletes rows
                // using the active item's downloadId.
                while ( downloadService.activeDownloads.size () > 0 ) {
                    DownloadItem activeDownload = downloadService.activeDownloads.valueAt ( 0 );
                    new DownloadServerSyncDao ( database ).saveDownloadStatus ( activeDownload.rowId, activeDownload.downloadId, 2 );
                    new DownloadDataAccess ( database ).deleteByDownloadId ( activeDownload.downloadId );
                    downloadService.activeDownloads.removeAt ( 0 );
                }

                // Pending items are only marked with status 2 and removed by their rowId; unlike
                // active items their download rows are not deleted.
                while ( downloadService.pendingDownloads.size () > 0 ) {
                    DownloadItem pendingDownload = downloadService.pendingDownloads.valueAt ( 0 );
                    new DownloadServerSyncDao ( database ).saveDownloadStatus ( pendingDownload.rowId, pendingDownload.downloadId, 2 );
                    downloadService.pendingDownloads.remove ( pendingDownload.rowId );
                }

                database.close ();

                // Listeners are told the service is going away before stopSelf is requested.
                downloadService.broadcastServiceKilled ();

                downloadService.stopSelf ();
            }
        }
    }
}
