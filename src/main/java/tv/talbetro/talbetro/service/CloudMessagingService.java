/*
 * Receives Firebase data messages while a user is logged in and turns the "type", "id",
 * "messageTitle", "message" and "time" entries into a Message2 row, which it stores through
 * MessagingDao. After storing, it sends a local broadcast announcing the database change. It
 * builds a system notification only when MessagesFragment reports that it is not visible.
 * showNotification picks one of three layouts by message type; for type 2 an
 * ImageNotificationListener takes over once the banner image loads. Messages that can't be parsed
 * are dropped silently.
 */
package tv.talbetro.talbetro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.activity.MessageActivity;
import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.fragment.MessagesFragment;

/**
 * To be run whether app is active or not. Whenever possible data will be written in the DB and
 * if the fragment is opened it will be loaded. Otherwise the system will show a notification.
 */
public class CloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Messages that arrive while logged out are dropped, but the service still reaches
        // stopSelf at the end.
        if(SessionManager.getInstance(this).isLoggedIn()) {
            Map<String, String>  dataMap = message.k();

            // An empty data map skips parsing, storing and notifying.
            if(dataMap.size() > 0) {
                // The "time" value gets " GMT" appended before parsing, so the pattern's trailing
                // zone field reads it as UTC, and getTime() then yields epoch milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss z", Locale.getDefault());

                try {
                    // A missing or non-numeric "type", "id" or "time" throws an exception that the
                    // catches below handle by ignoring the message.
                    int type = Integer.parseInt(dataMap.get("type"));
                    String messageBody;

                    // type 2 carries a banner image name
                    if(type == 2)
                        messageBody = "http://cdn.example/img/banners/" + dataMap.get("message");
                    else
                        messageBody = dataMap.get("message");

                    Message2 record = new Message2(
                            Long.parseLong(dataMap.get("id")),
                            type,
                            dataMap.get("messageTitle"),
                            messageBody,
                            sdf.parse(dataMap.get("time") + " GMT").getTime(),
                            3
                    );

                    // A fresh helper opens the database for each message, and it is closed right
                    // after the save, so nothing stays open between messages.
                    SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();
                    MessagingDao dao = new MessagingDao(database);

                    // A record whose status is 1 is moved to 3 both in the stored row and on the
                    // object, and a status sync is requested.
                    if(record.status == 1) {
                        dao.updateStatus(record.id, 3);
                        record.status = 3;
                        // From the background (API 26+) the sync can't start; the status stays
                        // stored and goes with the next sync.
                        try {
                            SyncMessageStatusService.start(this);
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    // The save comes after the status change, so the stored row carries the
                    // updated status.
                    dao.saveMessage(record);
                    database.close();

                    // The broadcast goes out after the row is saved, so receivers that query the
                    // database find the new message; LocalBroadcastManager delivers it only inside
                    // this app process.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tv.talbetro" +
                            ".talbetro.MessageDBUpdated"));

                    // MessagesFragment.visible is a static flag; while it is true, the broadcast
                    // above is the only signal the message arrived.
                    if(!MessagesFragment.visible)
                        showNotification(record);
                } catch (ParseException e) {
                    // do nothing
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }

        // This runs on every path, including logged-out, empty and unparseable messages.
        stopSelf();
    }

    /**
     * Chooses the notification style by record.type: 1 shows the message text, 2 first loads
     * record.content (the banner URL built earlier) as an image, and any other type shows the
     * fixed video_content string.
     */
    private void showNotification(Message2 record) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent messageActivity = MessageActivity.createIntent(this, record);
        stackBuilder.addNextIntentWithParentStack(messageActivity);
        // The task stack gives MessageActivity its parent activities for back navigation. Request
        // code 0 with FLAG_UPDATE_CURRENT means every notification reuses one PendingIntent, whose
        // extras are replaced by the newest record.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent
                .FLAG_UPDATE_CURRENT);

        if(record.type == 1) {
            // setLights blinks the given color 1000 ms on and 4000 ms off; setOnlyAlertOnce keeps
            // sound and vibration from repeating when the same notification is updated.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(record.title)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentText(record.content)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setLights(Color.parseColor("#0661aa"), 1000, 4000)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setColor(Color.parseColor("#0661aa"))
                    .setContentIntent(pendingIntent);

            // The fixed id 4434 makes each new notification replace the previous one instead of
            // stacking; the other-type branch uses the same id.
            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            notificationManager.notify(4434, builder.build());
        } else if(record.type == 2) {
            // Loading is asynchronous, so this method returns before the image arrives; the
            // listener is given the record and the PendingIntent along with the load result.
            ImageLoader.getInstance().loadImage(record.content, new ImageNotificationListener(this, record, pendingIntent));
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentTitle(record.title)
                    .setContentText(getString(R.string.video_content))
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setLights(Color.parseColor("#0661aa"), 1000, 4000)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setColor(Color.parseColor("#0661aa"))
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            notificationManager.notify(4434, builder.build());
        }
    }
}
