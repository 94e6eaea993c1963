/*
 * Builds and posts the alert for an image message from the image loader's callbacks. Whether the
 * picture loads, fails or is cancelled, the same notification is shown, and only a completed load
 * attaches the bitmap as a big-picture style. All three posts use id 4434, so a newer one replaces
 * the earlier one instead of stacking. The owning service supplies the Context, strings and
 * notification manager, the message supplies the title, and the pending intent runs when the user
 * taps it.
 */
package tv.talbetro.talbetro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Message2;

/**
         * Posts the notification of an image message once loading its picture ends.
         */
        class ImageNotificationListener implements ImageLoadingListener {
            /**
             * Used as the Context for the builder, for the content text resource and for the
             * notification manager lookup.
             */
            final CloudMessagingService service;
            final Message2 message;
            /**
             * Fired on tap; with auto-cancel set, the notification is then dismissed.
             */
            final PendingIntent contentIntent;

            ImageNotificationListener(CloudMessagingService service, Message2 message, PendingIntent
                    contentIntent) {
                this.service = service;
                this.message = message;
                this.contentIntent = contentIntent;
            }

            /**
             * Nothing is shown while loading, so no notification appears until one of the three
             * end callbacks runs.
             */
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // The content text is a fixed string resource, not the message body; the lights
                // blink 1000 ms on and 4000 ms off in the same color used for the accent.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentTitle(message.title)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentText(service.getString(R.string.image_content))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setLights(Color.parseColor("#0661aa"), 1000, 4000)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setColor(Color.parseColor("#0661aa"))
                        .setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) (service
                        .getSystemService(Context.NOTIFICATION_SERVICE));
                // Id 4434 is shared with the other callbacks. With setOnlyAlertOnce, posting again
                // while the notification is still shown updates it without sounding or vibrating
                // again.
                notificationManager.notify(4434, builder
                        .build());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Same as the cancelled case, plus the loaded bitmap shown in the expanded view.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentTitle(message.title)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentText(service.getString(R.string.image_content))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setLights(Color.parseColor("#0661aa"), 1000, 4000)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setColor(Color.parseColor("#0661aa"))
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(loadedImage))
                        .setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) (service
                        .getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.notify(4434, builder
                        .build());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load falls back to the text-only notification, so the message is still
                // announced without its picture.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentTitle(message.title)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setContentText(service.getString(R.string.image_content))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setLights(Color.parseColor("#0661aa"), 1000, 4000)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setColor(Color.parseColor("#0661aa"))
                        .setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) (service
                        .getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.notify(4434, builder
                        .build());
            }
        }
