/*
 * Shows the foreground notification for a download in progress once the poster image load for it
 * ends, whichever way it ends. Each of the three end callbacks marks the item's rowId as the
 * service's current download, builds a fresh ongoing notification that opens DownloadsActivity,
 * stores that builder in the service's notificationBuilder field and calls startForeground with id
 * 1251. Only a successful load adds the poster as the large icon; failure and cancellation give
 * the same notification without it.
 */
package tv.talbetro.talbetro.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.activity.DownloadsActivity;
import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Listener for setting the notification while a download is in progress.
 */
class DownloadProgressListener implements ImageLoadingListener {
    /**
     * Service whose currentDownloadId and notificationBuilder fields each end callback overwrites.
     */
    final DownloadVideoService downloadService;
    /**
     * Item whose title heads the notification and whose rowId becomes the current download.
     */
    final DownloadItem download;

    DownloadProgressListener ( DownloadVideoService downloadService, DownloadItem download ) {
        this.downloadService = downloadService;
        this.download = download;
    }

    /**
     * Nothing is shown when loading starts; the notification waits for one of the end callbacks.
     */
    @Override
    public void onLoadingStarted ( String imageUri, View view ) {

    }

    @Override
    public void onLoadingFailed ( String imageUri, View view, FailReason failReason ) {
        //Without a poster bitmap
        downloadService.currentDownloadId = download.rowId;

        // Request code 0 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent for
        // DownloadsActivity, updated in place rather than one per download.
        PendingIntent intent = PendingIntent.getActivity ( downloadService, 0,
            new Intent ( downloadService, DownloadsActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        downloadService.notificationBuilder = new NotificationCompat.Builder ( downloadService );
        // Ongoing and not auto-cancelled, so neither a swipe nor a tap removes it while the
        // download runs; the color is the same hex RGB value the result notifications use.
        downloadService.notificationBuilder.setContentTitle ( download.title )
            .setContentText ( downloadService.getString ( R.string.downloading ) )
            .setAutoCancel ( false )
            .setSmallIcon ( R.drawable.ic_notification_small )
            .setContentIntent ( intent )
            .setCategory ( "progress" )
            .setOngoing ( true )
            .setColor ( Color.parseColor ( "#0661aa" ) );

        // Reusing id 1251 replaces the earlier foreground notification, so one progress
        // notification shows whichever download is current.
        downloadService.startForeground ( 1251, downloadService.notificationBuilder.build () );
    }

    @Override
    public void onLoadingCancelled ( String imageUri, View view ) {
        //Without a poster bitmap
        downloadService.currentDownloadId = download.rowId;

        PendingIntent intent = PendingIntent.getActivity ( downloadService, 0,
            new Intent ( downloadService, DownloadsActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        downloadService.notificationBuilder = new NotificationCompat.Builder ( downloadService );
        downloadService.notificationBuilder.setContentTitle ( download.title )
            .setContentText ( downloadService.getString ( R.string.downloading ) )
            .setAutoCancel ( false )
            .setSmallIcon ( R.drawable.ic_notification_small )
            .setContentIntent ( intent )
            .setCategory ( "progress" )
            .setOngoing ( true )
            .setColor ( Color.parseColor ( "#0661aa" ) );

        downloadService.startForeground ( 1251, downloadService.notificationBuilder.build () );
    }

    @Override
    public void onLoadingComplete ( String imageUri, View view, Bitmap loadedImage ) {
        //With poster bitmap.
        //Set the download in progress as the current
        downloadService.currentDownloadId = download.rowId;

        PendingIntent intent = PendingIntent.getActivity ( downloadService, 0,
            new Intent ( downloadService, DownloadsActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        // A new builder replaces the one the service held before rather than editing it.
        downloadService.notificationBuilder = new NotificationCompat.Builder ( downloadService );
        downloadService.notificationBuilder.setContentTitle ( download.title )
            .setContentText ( downloadService.getString ( R.string.downloading ) )
            .setAutoCancel ( false )
            .setSmallIcon ( R.drawable.ic_notification_small )
            .setContentIntent ( intent )
            .setCategory ( "progress" )
            .setOngoing ( true )
            .setLargeIcon ( loadedImage )
            .setColor ( Color.parseColor ( "#0661aa" ) );

        downloadService.startForeground ( 1251, downloadService.notificationBuilder.build () );
    }
}
