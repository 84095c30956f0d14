/*
 * Starts DestinyFirebaseMessagingService and DestinyFirebaseInstanceIDService with the intents FCM
 * would send, then checks the notification posted, the badge broadcast, and what the page reads
 * through getPushNotificationData and getDeviceAppKey. deliver builds a message intent from key
 * and value pairs and idles the main looper; notifications and lastBroadcast read the outcome from
 * Robolectric's shadows. Whether Cloudium has been stopped decides whether a message is posted, so
 * each test sets that state before it delivers.
 */
package kr.co.alrarix.cloudium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import kr.co.alrarix.cloudium.services.DestinyFirebaseInstanceIDService;
import kr.co.alrarix.cloudium.services.DestinyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** Push messages, as FCM starts the app's messaging service, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void messageInBackgroundIsNotifiedAndItsTapReachesThePage() throws Exception {
        ActivityController<Cloudium> controller = AppTestSupport.launch();
        // Stopping the activity puts the app in the background, where a message with a title is
        // posted as a notification.
        controller.pause().stop();

        deliver("title", "T", "message", "M");

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("cloudium", notification.getChannelId());
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the app's icon mipmap, and a tap removes the notification.
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The intent saved in the PendingIntent opens Cloudium.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Cloudium.class.getName(), tap.getComponent().getClassName());

        // Handing the tap to the running activity lets the page read the title, the message and
        // the id the notification was posted under.
        controller.newIntent(tap);
        JSONObject data = new JSONObject(AppTestSupport.call("getPushNotificationData").message());
        assertEquals("T", data.getString("title"));
        assertEquals("M", data.getString("message"));
        assertEquals(notifications().getActiveNotifications()[0].getId(), data.getInt("notificationID"));
        // The data is answered once: a second call sends nothing back.
        assertTrue(AppTestSupport.call("getPushNotificationData").results.isEmpty());
    }

    @Test
    public void tokenReachesTheDeviceAppKey() throws Exception {
        AppTestSupport.launch();
        // The key is the current token with AF in front.
        assertEquals("AF" + FirebaseInstanceId.getInstance().getToken(), AppTestSupport.call("getDeviceAppKey").message());

        // A new token from the messaging service replaces the key that the page reads.
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fresh-token");
        Robolectric.buildService(DestinyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertEquals("AFfresh-token", AppTestSupport.call("getDeviceAppKey").message());

        // A refresh event sets regid to the token that FirebaseInstanceId holds.
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
        Robolectric.buildService(DestinyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Cloudium.regid);

        // With no token the answer is null, not AF alone.
        Cloudium.regid = null;
        assertNull(AppTestSupport.call("getDeviceAppKey").message());
    }

    @Test
    public void notificationRulesAndBadge() throws Exception {
        ActivityController<Cloudium> controller = AppTestSupport.launch();
        // A message delivered while the app is in front posts nothing even with a title, and one
        // delivered in the background without a title posts nothing either, so the count is still
        // 0.
        deliver("title", "T", "message", "in front");
        controller.pause().stop();
        deliver("message", "no title");
        assertEquals(0, notifications().size());

        // The home query and the badge action both resolve to one launcher, so the app finds a
        // home screen that takes the badge broadcast.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.example.launcher";
        home.activityInfo.name = "org.example.launcher.Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

        // Badge 3 with a title and message posts one notification and broadcasts badge_count 3;
        // the default of -1 would show a missing extra.
        deliver("title", "T", "message", "M", "badge", "3");
        assertEquals(1, notifications().size());
        Intent badge = lastBroadcast();
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));

        // A message holding only badge 0 removes the notification posted before and sends a count
        // of 0.
        deliver("badge", "0");
        assertEquals(0, notifications().size());
        assertEquals(0, lastBroadcast().getIntExtra("badge_count", -1));
    }

    /**
     * The arguments come in key and value pairs, so their count must be even.
     */
    private static void deliver(String... keysAndValues) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand runs the service as FCM would, and idling lets work posted to the main
        // thread finish before the checks.
        Robolectric.buildService(DestinyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The last broadcast that the app sent; get throws if none was sent.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
