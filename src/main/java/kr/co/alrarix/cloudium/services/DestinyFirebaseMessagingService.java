/*
 * Receives FCM data messages and turns them into a notification and a launcher badge count. A
 * notification is posted only when the data has a non-empty title and Cloudium is not running;
 * tapping it opens Cloudium with every data entry copied as a string extra. Notification IDs come
 * from a static table of three slots shared by all messages. A free slot gets a new ID, and when
 * all three are taken the IDs are reused in turn by countReceive, so a new message replaces an
 * older notification. removeNotificationID frees a slot so its ID stops being reused.
 */
package kr.co.alrarix.cloudium.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.alrarix.cloudium.Cloudium;
import kr.co.alrarix.cloudium.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DestinyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CloudiumFCM";

    /**
     * Filled with the application context on the first message and kept from then on.
     */
    public static Context context;
    /**
     * Holds three notification ID slots; 0 marks a free slot.
     */
    private static int[] tempNotifications = {0, 0, 0};
    /**
     * Counts the notifications posted. initCountReceive wraps it to 0 at 3, so it stays a valid
     * index into tempNotifications when IDs are reused.
     */
    private static int countReceive = 0;

    public static void initCountReceive() {
        if (countReceive == 3) countReceive = 0;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(context == null) {
            context = getApplicationContext();
        }

        Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");

        Map data = remoteMessage.getData();
        Log.d(TAG, "\tNotification Data: " + data.toString());

        sendNotification(data);
    }

    private void sendNotification(Map data) {
        String messageTitle = (String) data.get("title");

        // The title entry decides whether a notification is shown at all.
        if(messageTitle != null && messageTitle.length() > 0 && !Cloudium.isRunningActivity()){
            Intent intent = new Intent(this, Cloudium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Set set = data.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                intent.putExtra(key, (String) data.get(key));
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            initCountReceive();
            int notificationID = getNotificationID();
            // The ID is also the request code, so each slot gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces extras when an ID repeats. It goes as a string, the only
            // kind of extra that Cloudium keeps, so the tap frees its slot.
            intent.putExtra("notificationID", String.valueOf(notificationID));

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    notificationID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;

            // Android O and later require a channel. Creating it again on each message is allowed,
            // and an existing channel keeps its user settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel("cloudium", "cloudium", importance);
                notificationManager.createNotificationChannel(mChannel);

                builder = new NotificationCompat.Builder(this, mChannel.getId());
            } else {
                builder = new NotificationCompat.Builder(this);
            }

            builder.setSmallIcon(R.mipmap.icon)
                    .setContentTitle(messageTitle)
                    .setContentText((String) data.get("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(notificationID, builder.build());
            // Advances the reuse index only after a notification has actually been posted.
            countReceive++;
        }

        // The badge is handled even when no notification was posted. It must be a decimal integer
        // string, or parseInt throws. A positive value sets the launcher count; zero or less
        // clears all of the app's notifications and removes the badge.
        String strBadge = (String) data.get("badge");
        if(strBadge != null && strBadge.length() > 0) {
            int badge = Integer.parseInt(strBadge);
            if(badge > 0) {
                ShortcutBadger.applyCount(getApplicationContext(), badge);
            } else {
                NotificationManager notifier = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notifier.cancelAll();
                ShortcutBadger.removeCount(getApplicationContext());
            }
        }
    }

    private int getNotificationID() {
        int result = 0;
        int none = 0;

        // 빈 슬롯에 현재 시각의 끝 5자리로 ID를 만들어 넣고, 슬롯이 모두 차 있으면 기존 ID를 재사용한다.
        for (int i = 0; i < tempNotifications.length; i++) {
            if (tempNotifications[i] == 0) {
                String stringDate = String.valueOf(new Date().getTime());
                result = Integer.valueOf(stringDate.substring(stringDate.length() - 5));
                tempNotifications[i] = result;
                break;
            }
            none++;
        }

        // All three slots are full, so the ID in the slot countReceive points at is reused. After
        // three posts the slots hold IDs A, B and C, and countReceive is reset from 3 to 0. The
        // fourth message then gets A and the fifth gets B, and each notify replaces the
        // notification that has that ID.
        if (none == 3) {
            result = tempNotifications[countReceive];
        }
        return result;
    }

    /**
     * Clears every slot holding this ID so getNotificationID can fill it with a fresh one. An
     * unknown ID changes nothing.
     */
    public static void removeNotificationID(int id) {
        for (int i = 0; i < tempNotifications.length; i++) {
            if (tempNotifications[i] == id) {
                tempNotifications[i] = 0;
            }
        }
    }

    /**
     * Newer FCM entry point for token changes; it stores the token the same way as
     * DestinyFirebaseInstanceIDService.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");

        Cloudium.regid = s;
    }
}
