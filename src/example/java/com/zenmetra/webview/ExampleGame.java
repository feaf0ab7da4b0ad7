/*
 * Drives the plug-in once under Robolectric and prints what happens. Two notifications are
 * scheduled, their alarms fired, one tapped and the rest cancelled. Then a page is loaded and
 * given a drawn picture, three frames are copied into a texture, and a hash is requested. Both
 * halves share only the activity, which UnityPlayerActivity's onCreate makes
 * UnityPlayer.currentActivity, and the plug-in's messages appear in the "Unity" log printed at the
 * end.
 */
package com.zenmetra.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.Notifications.NotificationsHelper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the Unity game's part against the plug-in under Robolectric, and plays
 * Android's renderer where Robolectric's WebView draws nothing. Run it with
 * {@code mvn test -Dtest=ExampleGame}; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void playTheGame() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        NotificationsHelper notifications = new NotificationsHelper(activity, false);
        // In NotificationsTest a fifth argument of 60 gives an alarm 60000 ms ahead, and the last
        // three floats become the red, green and blue of the notification colour; percent-encoded
        // text is decoded before it is shown.
        notifications.ScheduleNotification("Engagement1", "Time%20for%20a%20break", "Your%20desk%20can%20wait", 112, 30, 0, 0, 0, 0.2f, 0.6f, 1f);
        notifications.ScheduleNotification("Weekly", "Weekly%20bonus", "Collect%20your%20coins", 120, 90, 0, 0, 0, 1f, 0.5f, 0f);

        // The alarm time passes: AlarmManager delivers each alarm in its turn.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Peeking again on each pass takes the earliest alarm still left, and the loop ends
        // because each fired alarm leaves the schedule; idling then runs the delivered broadcast,
        // so each notification is posted before the next alarm fires.
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(activity.getMainLooper()).idle();
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("Posted " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // Sending the content intent acts as the tap, and idling lets it be handled so that the
        // started activity can be read on the next line.
        shadowOf(manager).getNotification(112).contentIntent.send();
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Tapped 112, started " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        notifications.CancelNotifications("");
        System.out.println("Cancelled, notifications left: " + manager.getActiveNotifications().length);

        ZenmetraWebBitmap page = new ZenmetraWebBitmap("page1", 128, 64, "WebManager");
        ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(page, 160, 96, 1, 1, "0,128,255");
        // Loading creates page.webView, so it must happen before the view is set up below.
        page.LoadURL("https://example.com/");

        // The renderer's part: the page finishes loading at its size and draws a picture.
        Bitmap drawn = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 128; x++) {
                // Red is twice x and green four times y, both below 256: at x = 100, y = 10 the
                // pixel is 0xFFC82800.
                drawn.setPixel(x, y, 0xFF000000 | (x * 2 << 16) | (y * 4 << 8));
            }
        }
        page.webView.setBackground(new BitmapDrawable(activity.getResources(), drawn));
        // The view gets no layout pass, so setting right and bottom gives it the page's 128 by 64;
        // onPageFinished sets the flag without which copied frames are not counted.
        page.webView.setRight(128);
        page.webView.setBottom(64);
        page.webView.webViewClient.onPageFinished(page.webView, "https://example.com/");

        for (int frame = 0; frame < 3; frame++) {
            page.CopyWebpage();
            texture.copybitmap();
        }
        // Each CopyWebpage gives a new frame and copybitmap copies it once, so three frames are
        // counted, and the data holds 160 * 96 * 4 = 61440 bytes.
        System.out.println("Frames copied into the texture: " + texture.framesCopied + ", data bytes: " + texture.GetData().length);
        texture.calculateHash();

        ShadowLog.getLogsForTag("Unity").forEach(item -> System.out.println(item.msg));
        // Reading errors also clears them, so a second read gives "".
        System.out.println("ReadErrors: \"" + texture.ReadErrors() + page.ReadErrors() + "\"");
        page.destroy();
        texture.destroy();
    }
}
