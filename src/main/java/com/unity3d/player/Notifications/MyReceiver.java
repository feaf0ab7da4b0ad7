/*
 * Builds and posts a notification when a scheduled alarm broadcast arrives, then records that it
 * was shown. onReceive first makes sure the high-importance "escape_from_work" channel exists,
 * then reads the title, text, id, icon, image, sound and color extras and URL-decodes the text. It
 * then builds the notification with a tap action aimed at NotifClickedReceiver and posts it under
 * the id. LogNotifShownOnFirebase maps that id to an analytics event name and, for some ids,
 * stores a flag in the default shared preferences. The NM field is set at the start of each
 * onReceive and is used by izbrisiNotifikaciju, so that method only works after onReceive has
 * assigned it.
 */
package com.unity3d.player.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.R;

import java.net.URLDecoder;

/**
 * Notifikacije
 */
public class MyReceiver extends BroadcastReceiver {

    /**
     * Extra keys shared with NotificationsHelper, which writes them into the alarm intent;
     * renaming one on either side makes the receiver fall back to the defaults given in onReceive.
     */
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String SUBJECT_KEY = "subject_key";
    public static final String ID_KEY = "id";
    public static final String NOTIF_NAME = "notif_name"; // koriscenu u firebase-u
    public static final String LOG_KEY = "notification_log";
    public static final String ICON_INDEX_KEY = "icon_index_key";
    public static final String BIGIMAGE_INDEX_KEY = "bigimage_index_key";
    public static final String SOUND_INDEX_KEY = "sound_index_key";
    public static final String COLOR_R_KEY = "color_R_key";
    public static final String COLOR_G_KEY = "color_G_key";
    public static final String COLOR_B_KEY = "color_B_key";


    /**
     * Reassigned on every broadcast, because a manifest-declared receiver gets a fresh instance
     * and its own context for each delivery.
     */
    NotificationManager NM;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Must come before izbrisiNotifikaciju, which calls cancel on this field.
        NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // kanal za notifikacije
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = "escape_from_work";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("escape_from_work", name, importance);
                // Creating a channel whose id already exists does not change its importance, so
                // later changes to the importance here do not reach installs that already have the
                // channel.
                NM.createNotificationChannel(channel);

            }
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri kreiranju notification kanala " );
        }



        // ID se salje kroz notifikaciju, na osnovu njega prepoznajemo koji je tip notifikacije

           int id =  intent.getIntExtra(ID_KEY,116); // id zavisi od tipa notifikacije ( dn, 3d, nedeljna itd)
        String notifName =  intent.getStringExtra(NOTIF_NAME);// koriscen u firebase-u

        izbrisiNotifikaciju(id);//  pre nego sto prikazemo noviju notifikaciju izbrisati staru sa z istim id-em


        String mees = intent.getStringExtra(SUBJECT_KEY); //  text notifikacije
        String tit = intent.getStringExtra(TITLE_KEY); // naslov
        int iconIndex = intent.getIntExtra( ICON_INDEX_KEY,0 ); // index ikonice
        int bigImageIndex = intent.getIntExtra( BIGIMAGE_INDEX_KEY,-1 );// -1 ako ne zelimo big image
        int soundIndex = intent.getIntExtra( SOUND_INDEX_KEY,0);// 0 ako cemo da stavimo custom zvuk, -1 ako ga nema
        float colorR = intent.getFloatExtra( COLOR_R_KEY,1.0f);
        float colorG = intent.getFloatExtra( COLOR_G_KEY,1.0f);
        float colorB = intent.getFloatExtra( COLOR_B_KEY,1.0f);

        // For example, R=1.0, G=0.5, B=0.0 gives 255, 128 (127.5 rounds up) and 0, so the color is
        // 0xFFFF8000.
        int color = getIntFromColor(colorR,colorG,colorB);

        // An empty title falls back to the app name, so the notification never shows without a
        // title.
        if (tit.isEmpty())
        {
                tit =  context.getResources().getString(R.string.app_name);
        }


        try {
            // tekst se menja tek kad su i tekst i naslov uspesno dekodirani
            String decodedMees = URLDecoder.decode(mees, "UTF-8");
            tit = URLDecoder.decode(tit, "UTF-8");
            mees = decodedMees;
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri podesavanju emoji "+ String.valueOf(id) );

        }



        // Logs the text after decoding, or the raw text if decoding failed.
        Log.i(LOG_KEY, "Prikazujem notifikaciju "+ mees );


        // SHOW NOTIFICATION

        Intent IntentNotis = new Intent(context,NotifClickedReceiver.class);

        IntentNotis.putExtra( "notifikacija_id",id); // ovo ne treba ( za vise userinteractiona )
        IntentNotis.putExtra( "notifName",notifName); // koriscenu u firebase-u


        // The request code is the notification id, so each id has its own tap PendingIntent.
        // FLAG_UPDATE_CURRENT puts the latest notifName in it, and FLAG_ONE_SHOT lets it be used
        // only once.
        PendingIntent pendLaunch = PendingIntent.getBroadcast(context, id, IntentNotis, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one created above, or the notification is not shown on
        // Android 8 and later.
        NotificationCompat.Builder builders = new NotificationCompat.Builder(context,"escape_from_work");


        builders.setContentTitle(tit);
        builders.setContentText(mees);
        builders.setContentIntent(pendLaunch);
        builders.setAutoCancel(true);
        builders.setWhen(System.currentTimeMillis());

        builders.setChannelId("escape_from_work");

        try {
            builders.setColor(color); // za novije verzije androida
            builders.setLights(color,100,100); // za starije verzije androida
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri podesavanju boje notifikacije "+ String.valueOf(id) );
        }



        try {
            // kreiramo string ZA ime slike, tako sto spojimo ime fajla i index slike
           String ImeIkoneAndroid = "small_icon_"+String.valueOf(iconIndex);

            // The drawable is looked up by name at runtime, so iconIndex 2 needs a drawable named
            // small_icon_2. getIdentifier returns 0 when no such drawable exists.
            builders.setSmallIcon(context.getResources().getIdentifier(ImeIkoneAndroid,"drawable", context.getPackageName()));
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri podesavanju ikonice "+ String.valueOf(id) );
        }


        try {
            // The large icon is one fixed drawable, whatever the intent carries.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_image);
            builders.setLargeIcon(largeIcon);// velika ikonica
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri podesavanju velike ikonice "+ String.valueOf(id) );
        }

        try
        {
            // A negative index (the default when the extra is absent) leaves the default style
            // with no big picture.
            if(bigImageIndex >= 0)
            {
                // kreiramo string ZA ime slike, tako sto spojimo ime fajla i index slike
                String ImeBigImageAndroid = "notificon" + String.valueOf(bigImageIndex);
                // Index 3 looks up the drawable named notificon3. The expanded view uses the app
                // name as its title and the message as its summary.
                int drawableResourceId = context.getResources().getIdentifier(ImeBigImageAndroid, "drawable", context.getPackageName());
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawableResourceId);
                builders.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setBigContentTitle(context.getResources().getString(R.string.app_name))
                        .setSummaryText(mees));
            }
        }
        catch (Exception e)
        {
            Log.i(LOG_KEY, "greska pri podesavanju velike slike "+ String.valueOf(id) );
        }




        // SOUND
        if(soundIndex >= 0)
        {
            try {
                builders.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification));
            }
            catch (Exception e)
            {
                Log.i(LOG_KEY, "greska pri podesavanju zvuka "+ String.valueOf(id) );
            }
        }


        // The priority applies where channels do not exist.
        builders.setPriority(NotificationCompat.PRIORITY_MAX);


        // Posting with an id that is already shown replaces that notification, so each id shows at
        // most one notification at a time.
        NM.notify(id, builders.build());

        LogNotifShownOnFirebase(String.valueOf(id),context); // loguje prikazivanje notifikacije na firebese
        Log.i(LOG_KEY, "notif_id_"+Integer.toString(id)+"_sent" );

    }


    // izbrisi notifikaciju cim dobijemo novu sa istim ID-em
    public void izbrisiNotifikaciju(int id)
    {
        // Removes any notification already shown with this id.
        NM.cancel(id);
    }

    // color
    public int getIntFromColor(float Red, float Green, float Blue){
        int intRed = Math.round (Red *255);
        int intGreen = Math.round (Green *255);
        int intBlue = Math.round (Blue *255);
        // Now calculate the int value that corresponds to the Android Colour
        int alphaValue = 0xff;
        // Each channel is masked to 8 bits, so a float above 1.0 wraps instead of clamping. For
        // example, 1.2 gives 306 (0x132), which becomes 0x32.
        return (alphaValue << 24) | ((intRed << 16) & 0xff0000) | ((intGreen << 8) & 0xff00) | (intBlue & 0xff);
    }

    void LogNotifShownOnFirebase(String id,Context context)
    {
        String fireb_id="";
        // The id is compared as text against fixed groups. For example, "105" gives
        // notif_daily_reward_imp, and an unlisted id such as "130" gives notif_130_imp.
        if(id.equalsIgnoreCase("112")||id.equalsIgnoreCase("113")||id.equalsIgnoreCase("114")||id.equalsIgnoreCase("115"))
        {
            fireb_id = "notif_engagement_imp";
        }
        else if(id.equalsIgnoreCase("100")||id.equalsIgnoreCase("101")||id.equalsIgnoreCase("102"))
        {
            fireb_id = "notif_conditional_imp";
            // Ids 100–102, 117 and 118 also set a flag of 1 in the default shared preferences
            // under a click-named key when the notification is shown.
            SaveInt("notif_conditional_click", 1,context);
        }
        else if(id.equalsIgnoreCase("103")||id.equalsIgnoreCase("104")||id.equalsIgnoreCase("105")||id.equalsIgnoreCase("106")||id.equalsIgnoreCase("107")||id.equalsIgnoreCase("108")||id.equalsIgnoreCase("109")||id.equalsIgnoreCase("110")||id.equalsIgnoreCase("111"))
        {
            fireb_id = "notif_daily_reward_imp";
        }
        else if(id.equalsIgnoreCase("116"))
        {
            fireb_id = "notif_purchase_not_finished_imp";
        }
        else if(id.equalsIgnoreCase("117"))
        {
            SaveInt("notif_free_coins_click", 1,context);
            fireb_id = "notif_free_coins_imp";

        }
        else if(id.equalsIgnoreCase("118"))
        {
            SaveInt("notif_free_hints_click", 1,context);
            fireb_id = "notif_zero_under_10_lvls_reward_imp";
        }
        else
        {
            fireb_id = "notif_"+id+"_imp";
        }
        Log.i("NOTIF", "PRIKAZANA NOTIF : "+id);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The event name is sent both as the event itself and as the ime_eventa parameter.
        bundle.putString("ime_eventa", fireb_id);
        Log.i("UnityFirebase", "notif shown : "+fireb_id);
        mFirebaseAnalytics.logEvent(fireb_id , bundle);
    }

    // save int preference

    public static void SaveInt(String defaultStringKey, int value, Context context) {
        // apply() writes to disk in the background, but the new value can be read from the same
        // preferences object right away.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(defaultStringKey, value);
        editor.apply();
    }

    public static int LoadInt(String defaultStringKey, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when the key has never been saved, so an unset flag reads the same as a stored
        // 0.
        return prefs.getInt(defaultStringKey, 0);
    }


}
