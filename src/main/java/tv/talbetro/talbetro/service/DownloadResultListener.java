/*
 * Posts the final notification for a finished or failed download once its poster image load ends.
 * contentText decides the kind: text equal, ignoring case, to the download_completed string gets a
 * big-picture style and category event, any other text gets category err. The notification alerts
 * once with sound, vibration and lights, opens DownloadsActivity and is dismissed on tap; its id
 * comes from the download's downloadId rather than the fixed foreground id. A cancelled load posts
 * nothing.
 */
package tv.talbetro.talbetro.service;

import android.app.Notification;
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
 * Listener for setting the notification after a download has been completed/errored out.
 */

class DownloadResultListener implements ImageLoadingListener {
    final DownloadVideoService downloadService;
    final DownloadItem download;
    /**
     * Shown as the notification body and compared against download_completed to pick style and
     * category.
     */
    final String contentText;

    DownloadResultListener ( DownloadVideoService downloadService, DownloadItem download, String contentText ) {
        this.downloadService = downloadService;
        this.download = download;
        this.contentText = contentText;
    }

    @Override
    public void onLoadingStarted ( String imageUri, View view ) {

    }

    /**
     * A cancelled image load ends here with no result notification posted.
     */
    @Override
    public void onLoadingCancelled ( String imageUri, View view ) {

    }

    @Override
    public void onLoadingFailed ( String imageUri, View view, FailReason failReason ) {
        //Without a poster bitmap
        PendingIntent intent = PendingIntent.getActivity ( downloadService, 0,
            new Intent ( downloadService, DownloadsActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        // setLights keeps the LED on for 1000 ms and off for 2000 ms; setOnlyAlertOnce stops a
        // re-post under the same id from sounding again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder ( downloadService )
            .setContentTitle ( download.title )
            .setContentText ( contentText )
            .setSmallIcon ( R.drawable.ic_notification_small )
            .setDefaults ( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE )
            .setLights ( Color.parseColor ( "#0661aa" ), 1000, 2000 )
            .setContentIntent ( intent )
            .setAutoCancel ( true )
            .setOnlyAlertOnce ( true )
            .setColor ( Color.parseColor ( "#0661aa" ) );

        // Any capitalization of the download_completed text counts as success; on this path the
        // big-picture style is set with no bitmap.
        if ( contentText.equalsIgnoreCase ( downloadService.getString ( R.string.download_completed ) ) ) {
            notificationBuilder.setStyle ( new NotificationCompat.BigPictureStyle () );
            notificationBuilder.setCategory ( "event" );
        } else notificationBuilder.setCategory ( "err" );

        // The long downloadId is cast to int, keeping its low 32 bits: 4294967297L becomes
        // notification id 1.
        downloadService.notificationManager.notify ( (int) download.downloadId, notificationBuilder.build () );
    }

    @Override
    public void onLoadingComplete ( String imageUri, View view, Bitmap loadedImage ) {
        //With a poster bitmap
        PendingIntent intent = PendingIntent.getActivity ( downloadService, 0,
            new Intent ( downloadService, DownloadsActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder ( downloadService )
            .setContentTitle ( download.title )
            .setContentText ( contentText )
            .setSmallIcon ( R.drawable.ic_notification_small )
            .setDefaults ( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE )
            .setLights ( Color.parseColor ( "#0661aa" ), 1000, 2000 )
            .setContentIntent ( intent )
            .setAutoCancel ( true )
            .setOnlyAlertOnce ( true )
            .setColor ( Color.parseColor ( "#0661aa" ) );

        if ( contentText.equalsIgnoreCase ( downloadService.getString ( R.string.download_completed ) ) ) {
            // Success puts the poster in the expanded big-picture view; any other text shows it
            // only as the large icon.
            notificationBuilder.setStyle ( new NotificationCompat.BigPictureStyle ().bigPicture ( loadedImage ) );
            notificationBuilder.setCategory ( "event" );
        } else {
            notificationBuilder.setLargeIcon ( loadedImage );
            notificationBuilder.setCategory ( "err" );
        }

        downloadService.notificationManager.notify ( (int) download.downloadId, notificationBuilder.build () );
    }
}
