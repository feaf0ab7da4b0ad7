/*
 * Schedules and cancels local notifications from the Unity activity through AlarmManager.
 * ScheduleNotification packs its arguments into extras under MyReceiver's keys and sets a wake-up
 * alarm that broadcasts them to MyReceiver, which then builds the notification. Each alarm's
 * PendingIntent uses the notification id as its request code. The cancel methods rebuild an intent
 * with the same target and the same id, so they match the alarm without knowing its extras, then
 * remove both the pending alarm and any notification already shown. Every method needs the
 * activity passed to the constructor to get system services.
 */
package com.unity3d.player.Notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class NotificationsHelper {

    public UnityPlayerActivity activityInstance = null;

    public boolean logEnabled = false;


    public NotificationsHelper(UnityPlayerActivity instance,boolean vodiLog)
    {
        activityInstance = instance;

        logEnabled = vodiLog;


    }




    // schedule notification za odredjeno vreme u sekundama
    public void ScheduleNotification(String notificationName,String notificationTitle, String notificationSubject,int NotificationId, int delayInSeconds, int iconIndex, int bigImageIndex,  int soundIndex, float colorR, float colorG, float colorB)
    {

        // The seconds are multiplied as a long, so large delays do not overflow int. For example,
        // 60 seconds schedules the alarm at now + 60000 ms.
        long futureInMillis = (delayInSeconds  * 1000L) + System.currentTimeMillis();

        // Only a negative delay large enough to reach before the epoch gives a negative time, and
        // in that case nothing is scheduled.
        if (futureInMillis < 0) return;

        Intent notificationIntent = new Intent(activityInstance, MyReceiver.class);
        notificationIntent.putExtra(MyReceiver.TITLE_KEY, notificationTitle);
        notificationIntent.putExtra(MyReceiver.SUBJECT_KEY, notificationSubject);
        notificationIntent.putExtra(MyReceiver.ID_KEY ,NotificationId);
        notificationIntent.putExtra(MyReceiver.NOTIF_NAME ,notificationName);

        notificationIntent.putExtra(MyReceiver.ICON_INDEX_KEY ,iconIndex);
        notificationIntent.putExtra(MyReceiver.BIGIMAGE_INDEX_KEY ,0);
        notificationIntent.putExtra(MyReceiver.SOUND_INDEX_KEY ,soundIndex);

        notificationIntent.putExtra(MyReceiver.COLOR_R_KEY ,colorR);
        notificationIntent.putExtra(MyReceiver.COLOR_G_KEY ,colorG);
        notificationIntent.putExtra(MyReceiver.COLOR_B_KEY ,colorB);

        AlarmManager am = (AlarmManager) activityInstance.getSystemService(Context.ALARM_SERVICE);

        // The request code is the notification id and FLAG_UPDATE_CURRENT replaces the existing
        // PendingIntent's extras, so a reschedule with the same id fires with the new title and
        // text; am.set replaces the alarm time.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activityInstance, NotificationId, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. set() is inexact since Android
        // 4.4, so delivery may be batched a little after the requested moment.
        am.set(AlarmManager.RTC_WAKEUP, futureInMillis, alarmIntent);



        if (logEnabled) Log.i("Unity", "Notif je --->" + notificationSubject.toString() + " TITLE : " + notificationTitle + " za vreme " + futureInMillis +" SUBJECT_KEY je:  "  + MyReceiver.SUBJECT_KEY + " a ID : "+NotificationId );

    }






    public void CancelSpecificNotification(int NotificationId)
    {
        NotificationManager notificationManager = (NotificationManager)activityInstance.getSystemService(Context.NOTIFICATION_SERVICE);

        // The alarm is cancelled first, so a pending delivery cannot post the notification again
        // after it has been removed from the shade.
        CancelNotification(NotificationId);
        notificationManager.cancel(NotificationId);

        if (logEnabled) Log.i("Unity", "Brisem notif: " + NotificationId);

    }

    public void CancelNotification(int NotificationId)
    {

        AlarmManager am = (AlarmManager) activityInstance.getSystemService(Context.ALARM_SERVICE);

        Intent intentAlarm = new Intent(activityInstance, MyReceiver.class);

        // PendingIntent matching ignores extras, so this bare intent with the same target and
        // request code finds the alarm's PendingIntent; with flags 0 it returns that PendingIntent
        // when one exists.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activityInstance, NotificationId, intentAlarm, 0);

        // Cancelling the PendingIntent itself also makes it unusable, so a later getBroadcast for
        // this id creates a new one instead of reusing it.
        alarmIntent.cancel();
        am.cancel(alarmIntent);

    }



    public void CancelNotifications(String subject)
    {

        // Clears every id from 100 through 125 one by one; an id outside this range keeps its
        // alarm and any notification already shown.
        CancelSpecificNotification(100);
        CancelSpecificNotification(101);
        CancelSpecificNotification(102);
        CancelSpecificNotification(103);
        CancelSpecificNotification(104);
        CancelSpecificNotification(105);
        CancelSpecificNotification(106);
        CancelSpecificNotification(107);
        CancelSpecificNotification(108);
        CancelSpecificNotification(109);
        CancelSpecificNotification(110);
        CancelSpecificNotification(111);
        CancelSpecificNotification(112);
        CancelSpecificNotification(113);
        CancelSpecificNotification(114);
        CancelSpecificNotification(115);

        CancelSpecificNotification(116);
        CancelSpecificNotification(117);
        CancelSpecificNotification(118);

        CancelSpecificNotification(119);
        CancelSpecificNotification(120);
        CancelSpecificNotification(121);
        CancelSpecificNotification(122);

        CancelSpecificNotification(123);
        CancelSpecificNotification(124);
        CancelSpecificNotification(125);
    }
}
