/*
 * Runs NotificationsHelper, MyReceiver and NotifClickedReceiver against Robolectric's alarm and
 * notification shadows. Each test schedules through the helper and fires the pending alarm as
 * AlarmManager would. It then idles the main looper so the receiver runs, and inspects the posted
 * notification, the alarm's saved intent, a stored counter or the lines logged under
 * "UnityFirebase". setUp makes a new activity and helper before every test.
 */
package com.unity3d.player.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private UnityPlayerActivity activity;
    private NotificationsHelper helper;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        helper = new NotificationsHelper(activity, true);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(String name, String title, String text, int id) {
        // Fixed arguments: a 60-second delay and colour 1, 0, 0, which shows as opaque red
        // 0xFFFF0000.
        helper.ScheduleNotification(name, title, text, id, 60, 0, 5, 0, 1f, 0f, 0f);
    }

    /** Fires the next alarm as AlarmManager would when its time comes, and returns what it showed. */
    private Notification fireNext(int id) {
        // Peeking takes the earliest alarm, and idling the main looper lets the receiver run and
        // post; the result is null if nothing with that id was posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        return notifications.getNotification(id);
    }

    /** Leaves id both shown and scheduled again. */
    private void showAndScheduleAgain(String name, int id) {
        schedule(name, "Title", "Text", id);
        fireNext(id);
        // Firing used up the first alarm, so scheduling again restores one.
        schedule(name, "Title", "Text", id);
    }

    private boolean logged(String tag, String message) {
        // Matches the whole message against every line logged so far under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void scheduleSetsAWakeUpAlarmForMyReceiverWithEveryExtra() {
        // The alarm time is computed between this clock reading and the one in the assertion
        // below, so it must lie 60000 ms after some moment in that span.
        long before = System.currentTimeMillis();
        schedule("Engagement1", "Title", "Text", 112);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        // The PendingIntent keeps the intent the receiver will get, so its extras can be checked
        // without firing.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Title", intent.getStringExtra(MyReceiver.TITLE_KEY));
        assertEquals("Text", intent.getStringExtra(MyReceiver.SUBJECT_KEY));
        assertEquals(112, intent.getIntExtra(MyReceiver.ID_KEY, 0));
        assertEquals("Engagement1", intent.getStringExtra(MyReceiver.NOTIF_NAME));
        assertEquals(0, intent.getIntExtra(MyReceiver.BIGIMAGE_INDEX_KEY, -1));
        assertEquals(1f, intent.getFloatExtra(MyReceiver.COLOR_R_KEY, 0f), 0f);

        // A delay of Integer.MIN_VALUE adds no alarm, leaving only the one for 112.
        helper.ScheduleNotification("Before1970", "t", "s", 130, Integer.MIN_VALUE, 0, 0, 0, 1f, 1f, 1f);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // An alarm still carrying "Title" would fire first, so the new title shows that after
        // rescheduling, the next alarm for 112 carries the new text.
        schedule("Engagement1", "New title", "New text", 112);
        assertEquals("New title", shadowOf(fireNext(112)).getContentTitle().toString());
    }

    @Test
    public void firedAlarmShowsTheNotificationAndLogsIt() {
        // The name chooses the channel and the event names checked below; the percent-encoded
        // UTF-8 text is decoded into the characters asserted below.
        schedule("Conditional_1h_od_izlaza", "Hello%20there", "Come%20back%20%F0%9F%98%80", 100);
        Notification notification = fireNext(100);

        assertEquals("escape_from_work", notification.getChannelId());
        assertEquals("Hello there", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back \uD83D\uDE00", shadowOf(notification).getContentText().toString());
        assertEquals(0xFFFF0000, notification.color);
        assertEquals(R.drawable.small_icon_0, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(shadowOf(notification).getBigPicture());
        assertTrue(logged("UnityFirebase", "notif shown : notif_conditional_imp"));
        // Showing this notification leaves the stored counter under this name at 1, read back
        // through MyReceiver.LoadInt.
        assertEquals(1, MyReceiver.LoadInt("notif_conditional_click", activity));
    }

    @Test
    public void tappingTheNotificationLogsTheClickAndStartsTheGame() throws Exception {
        schedule("Engagement1", "Title", "Text", 112);
        // Sending the content intent acts as the user's tap; the looper must be idled before the
        // started activity can be read.
        fireNext(112).contentIntent.send();
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(logged("UnityFirebase", "notif clicked : notif_engagement_click"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Android requires this flag to start an activity from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A null name still gets a tap that starts an activity.
        schedule(null, "Title", "Text", 120);
        fireNext(120).contentIntent.send();
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cancellingRemovesAlarmsAndShownNotifications() {
        showAndScheduleAgain("Engagement1", 112);
        // CancelSpecificNotification removes both the pending alarm and the posted notification.
        helper.CancelSpecificNotification(112);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(112));

        showAndScheduleAgain("Engagement2", 113);
        // CancelNotification removes only the alarm; the posted 113 stays.
        helper.CancelNotification(113);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNotNull(notifications.getNotification(113));

        schedule("Conditional_1h_od_izlaza", "Title", "Text", 100);
        schedule("Weekly", "Title", "Text", 126);
        // CancelNotifications removes the alarm for 100 but keeps the Weekly one for 126, and it
        // also clears the posted 113.
        helper.CancelNotifications("any");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(126, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra(MyReceiver.ID_KEY, 0));
        assertNull(notifications.getNotification(113));
    }

    @Test
    public void eventNamesFollowTheIdAndTheName() {
        MyReceiver receiver = new MyReceiver();
        // Ids map to event names: 112 to engagement, 118 to a reward name, and 120 to its own
        // number.
        receiver.LogNotifShownOnFirebase("112", activity);
        receiver.LogNotifShownOnFirebase("118", activity);
        receiver.LogNotifShownOnFirebase("120", activity);
        assertTrue(logged("UnityFirebase", "notif shown : notif_engagement_imp"));
        assertTrue(logged("UnityFirebase", "notif shown : notif_zero_under_10_lvls_reward_imp"));
        assertTrue(logged("UnityFirebase", "notif shown : notif_120_imp"));
        // Showing 118 raises a counter whose name differs from its shown event; nothing in this
        // test showed a conditional notification.
        assertEquals(1, MyReceiver.LoadInt("notif_free_hints_click", activity));
        assertEquals(0, MyReceiver.LoadInt("notif_conditional_click", activity));

        NotifClickedReceiver clicked = new NotifClickedReceiver();
        // Daily_reward_3 maps to notif_daily_reward_click, while Weekly is used with its case as
        // given.
        clicked.LogNotifOpenOnFirebase("Daily_reward_3", activity);
        clicked.LogNotifOpenOnFirebase("Weekly", activity);
        assertTrue(logged("UnityFirebase", "notif clicked : notif_daily_reward_click"));
        assertTrue(logged("UnityFirebase", "notif clicked : notif_Weekly_click"));
    }

    @Test
    public void textThatIsNotUrlEncodingStaysAsGivenAndAnEmptyTitleGivesTheAppName() {
        // "100%" and "50% off" are not valid percent encoding, so they are shown unchanged.
        schedule("Weekly", "100%", "50% off", 120);
        Notification notification = fireNext(120);
        assertEquals("100%", shadowOf(notification).getContentTitle().toString());
        assertEquals("50% off", shadowOf(notification).getContentText().toString());

        schedule("Weekly", "", "Text", 121);
        // An empty title falls back to the app name.
        assertEquals(activity.getString(R.string.app_name), shadowOf(fireNext(121)).getContentTitle().toString());
    }
}
