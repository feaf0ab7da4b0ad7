/*
 * Handles the tap on a notification posted by MyReceiver: it logs a click analytics event, then
 * opens the game activity. The event is keyed by the notifName extra that MyReceiver copies into
 * the tap intent, while the impression events in MyReceiver are keyed by the numeric id, so the
 * two mappings must be kept in line by hand. The activity is started with FLAG_ACTIVITY_NEW_TASK
 * because a receiver context is not an activity and cannot start one without a new task.
 */
package com.unity3d.player.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayerActivity;

// ovo se dogadja kada pritisnemo notifikaciju
public class NotifClickedReceiver extends BroadcastReceiver {

    public static final String KEY_FREE_PASS = "KEY_FREE_PASS";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String notifName =  intent.getStringExtra("notifName");// koriscen u firebase-u
        // Without a name no event is logged, but the activity is still started below.
        if(notifName != null)
        {
            // Passes a name already checked to be non-null, which the equalsIgnoreCase calls in
            // LogNotifOpenOnFirebase rely on.
            LogNotifOpenOnFirebase(notifName,context); // olgovanje id klikovane notifikacije
        }


        Intent launchIntent = new Intent(context, UnityPlayerActivity.class);
        // Starting an activity from a receiver context throws unless the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(launchIntent);

    }

    void LogNotifOpenOnFirebase(String notifName,Context context)
    {
        Log.i("UnityFirebase", "KLIK NA NOTIF ID : "+notifName);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // This default is kept only when no group below matches. For example, "Bonus" stays
        // notif_Bonus_click, while "daily_reward_3" matches case-insensitively and becomes
        // notif_daily_reward_click.
        String fireb_id = "notif_"+notifName+"_click";

        // ako je Engagement
        if(notifName.equalsIgnoreCase("Engagement1")||notifName.equalsIgnoreCase("Engagement2")||notifName.equalsIgnoreCase("Engagement3")||notifName.equalsIgnoreCase("Engagement4"))
        {
            fireb_id = "notif_engagement_click";
        }
        // ako je Conditional
        else if(notifName.equalsIgnoreCase("Conditional_1h_od_izlaza")||notifName.equalsIgnoreCase("Conditional_24h_od_izlaza")||notifName.equalsIgnoreCase("Conditional_7d_od_izlaza"))
        {
            fireb_id = "notif_conditional_click";

        }
        // ako je Daily reward
        else if(notifName.equalsIgnoreCase("Daily_reward_0")||notifName.equalsIgnoreCase("Daily_reward_1")||notifName.equalsIgnoreCase("Daily_reward_2")||
                notifName.equalsIgnoreCase("Daily_reward_3")||notifName.equalsIgnoreCase("Daily_reward_4")||notifName.equalsIgnoreCase("Daily_reward_5")||
                notifName.equalsIgnoreCase("Daily_reward_6")||notifName.equalsIgnoreCase("Daily_reward_7")||notifName.equalsIgnoreCase("Daily_reward_8"))
        {
            fireb_id = "notif_daily_reward_click";
        }
        // purchase notification
        else if(notifName.equalsIgnoreCase("Purchase"))
        {
            fireb_id = "notif_purchase_not_finished_click";
        }
        // notif_free_coins
        else if(notifName.equalsIgnoreCase("FreeCoins"))
        {
            fireb_id = "notif_free_coins_click";
            Log.i("UnityFirebase", "117 "+"notif_free_coins_click " + fireb_id);
        }
        // notif_free_hints
        else if(notifName.equalsIgnoreCase("FreeHints"))
        {
            fireb_id = "notif_zero_under_10_lvls_reward_click";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ime_eventa", fireb_id);
        Log.i("UnityFirebase", "notif clicked : "+fireb_id);
        // The event name is also repeated as the ime_eventa parameter, the same way as for the
        // impression events in MyReceiver.
        mFirebaseAnalytics.logEvent(fireb_id , bundle);
    }

    public static void SaveInt(String defaultStringKey, int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(defaultStringKey, value);
        editor.apply();
    }

    public static int LoadInt(String defaultStringKey, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when the key is missing.
        return prefs.getInt(defaultStringKey, 0);
    }


}
