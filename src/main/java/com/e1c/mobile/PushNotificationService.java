/*
 * Receives remote push messages and app-scheduled local notifications, and either hands them to
 * native code or posts them as Android status-bar notifications. getDeviceID registers with FCM or
 * GCM and records which one is in use. processPushMessage and addLocalNotification decide whether
 * the native side takes a message directly: when the activity has started it does, and otherwise
 * they build an App intent and call showNotification. showNotification builds the notification
 * through the channels made by createChannel and stores "data" and "base" in its extras, which the
 * cancel methods later read back. The "notifications" preferences hold the cached device id, the
 * channel version marker, the local alarm counter and the ECS sound and vibration switches.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kl1c.mobil.sklad.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class holds no per-instance state; shared state lives in useFCM
 * and the "notifications" SharedPreferences file.
 */
public class PushNotificationService {
    /**
     * Set by getDeviceID on each call, to true for the "FCM" sender id and false otherwise, and
     * read back through isUseFCM.
     */
    public static boolean useFCM = true;

    /**
     * Native side of message handling: local marks app-scheduled notifications, and nowait is true
     * when the activity has not started.
     */
    public static native void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean nowait);
    public static native boolean NativeCheckNotification(String data, String base);
    public static native void NativeStoreNotification(String base, String text, String title, String data, boolean local);
    /**
     * Called only by processPushMessage as a probe; if it throws, the native side is treated as
     * unable to take the message.
     */
    public static native void NativeFake();

    /**
     * True on Android O and later, where sound and vibration come from notification channels
     * rather than from each notification.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static boolean isNewPushSettings(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    /**
     * Returns a fresh token when registration succeeds and caches it; on failure it returns the
     * last cached token, or "" if none was ever stored.
     */
    @SuppressLint({"ApplySharedPref","MissingPermission"})
    @Keep
    public static String getDeviceID(Context context,String senderID){
        String registrationID = "";

        if(context != null) {

            SharedPreferences savedValues = context.getSharedPreferences("notifications", 0);

            // The literal "FCM" selects Firebase; any other non-empty value is passed to GCM as
            // the sender id.
            if (senderID.contentEquals("FCM")) {
                useFCM = true;
                try {
                    registrationID = FirebaseInstanceId.getInstance().getToken();
                }catch(Throwable e){}
            } else {
                useFCM = false;
                // GCM registration is attempted only when Play Services report SUCCESS; otherwise
                // registrationID stays "" and the cached value is used.
                if (!senderID.isEmpty() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) { //all is OK
                    try {
                        registrationID = GoogleCloudMessaging.getInstance(context).register(senderID);
                    } catch (IOException e) {
                    }
                }
            }

            if(registrationID==null||registrationID.isEmpty()) {//была ошибка регистрации
                registrationID = savedValues.getString("deviceid", "");
            }else{//записать на будущее
                SharedPreferences.Editor editor = savedValues.edit();
                editor.putString("deviceid",registrationID);
                editor.commit();
            }
        }
        return registrationID;
    }

    /**
     * On O and later, sound and vibration come only from the channel, so the soundName and
     * vibration arguments are read only in the pre-O branch.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification(Context context,String text,String title,String soundName,int badge,
                                        String base,PendingIntent startIntent,PendingIntent deleteIntent,int uniqueNumber,ChannelType ChannelType,String metaData, boolean vibration){

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder nloc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SharedPreferences savedValues = context.getSharedPreferences("notifications", 0);


                // Runs once per install: after a rebuild the stored marker becomes 18.0, so later
                // calls skip the loop.
                float notificationVersion = savedValues.getFloat("notificationchannelversion", (float) 0);
                if (notificationVersion < 18.0) {
                    // Only channels that already exist are rebuilt; createChannel copies their
                    // name, sound, audio attributes and vibration pattern, then applies the
                    // per-type overrides.
                    for (ChannelType type : ChannelType.values()) {
                        String channelName = "1c_mobile_channel_" + type.toString().toLowerCase();
                        NotificationChannel channel = notificationManager.getNotificationChannel(channelName);
                        if (channel != null) {
                            notificationManager.deleteNotificationChannel(channelName);
                            notificationManager.createNotificationChannel(createChannel(context, channel, type));
                        }
                    }
                    SharedPreferences.Editor editor = savedValues.edit();
                    editor.putFloat("notificationchannelversion", (float) 18.0);
                    editor.commit();
                }

            }
            // Channel ids are the prefix plus the lowercased enum name, e.g. EcsCalls gives
            // "1c_mobile_channel_ecscalls", matching the ids built in createChannel.
            String currentChannelName = "1c_mobile_channel_" + ChannelType.toString().toLowerCase();
            NotificationChannel currentChannel = notificationManager.getNotificationChannel(currentChannelName);
            if(currentChannel == null)
                notificationManager.createNotificationChannel(createChannel(context, null, ChannelType));

            nloc = new Notification.Builder(context, currentChannelName);
        } else {
            // Before Android O, sound, priority and vibration are set on the notification itself.
            // The setDefaults call below replaces the DEFAULT_ALL set here, keeping its sound for a
            // "default" sound and setting vibration and lights as asked.
            nloc = new Notification.Builder(context);
            if (soundName != null && !soundName.isEmpty()) {
                if (soundName.compareTo("default")==0){
                    nloc.setDefaults(Notification.DEFAULT_ALL);
                }
                else {

                    Uri sound = Uri.parse
                            ("content://" + context.getPackageName() + ".soundasset/" + soundName);
                    nloc.setSound(sound);
                }
                nloc.setPriority(Notification.PRIORITY_HIGH);
            }

            nloc.setDefaults((vibration ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS)
                    | ("default".equals(soundName) ? Notification.DEFAULT_SOUND : 0));

        }




        Notification.BigTextStyle bc = new Notification.BigTextStyle();

        // Icons are looked up by resource name at run time; getIdentifier returns 0 when no such
        // drawable exists, so the large icon is simply left unset.
        int idImage = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if(idImage!=0) {
            nloc.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idImage));
        }

        // A missing "pushsmallicon" drawable falls back to the app icon, because a notification
        // must have a small icon.
        idImage = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if(idImage==0) idImage = R.drawable.icon;
        nloc.setSmallIcon(idImage);




        // Without a title neither the collapsed nor the expanded view gets one, and the system
        // shows its own default header.
        if (title != null) {
            bc.setBigContentTitle(title);
            nloc.setContentTitle(title);
        }
        bc.bigText(text);
        nloc.setContentText(text);





        if (startIntent != null) {
            nloc.setContentIntent(startIntent);
        }

        if (deleteIntent != null) {
            nloc.setDeleteIntent(deleteIntent);
        }

        // Zero or negative badge counts leave the number unset.
        if (badge>0)
            nloc.setNumber(badge);

        nloc.setStyle(bc);

        // Auto-cancel removes the notification when it is tapped, after startIntent fires.
        nloc.setAutoCancel(true);
        nloc.setTicker(text);
        nloc.setShowWhen(true);

        // Notification extras and getActiveNotifications need API 23, so older devices get neither
        // the extras nor the trimming below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The "data" and "base" extras are what cancelNotifications and
            // cancelNotificationsWithCheck later read from the active notifications.
            Bundle extras = new Bundle();
            if ((metaData != null)&&(!metaData.isEmpty()))
                extras.putString("data",metaData);

            if (base!= null)
                extras.putString("base",base);

            nloc.setExtras(extras);

            try {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                // Cancels the first length−48 entries of the active array, so 48 stay before the
                // new one is posted; e.g. with 50 active, entries 0 and 1 are cancelled, and with
                // 48 or fewer the loop does not run.
                for (int i = 0; i < activeNotifications.length-48; i++) {
                    notificationManager.cancel(
                            activeNotifications[i].getTag(),
                            activeNotifications[i].getId()
                    );
                }
            } catch (Exception e){}
        }

        // uniqueNumber is the notification id, so a later notify with the same id replaces this
        // notification instead of adding one.
        notificationManager.notify(uniqueNumber, nloc.build());
        try {
            // The partial wake lock has a 5000 ms timeout, so it releases itself without an
            // explicit release call; failures are ignored.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire(5000);

        }catch (Exception e) {}

    }

    /**
     * Seeds a new Random with the current time on each call, so two calls in the same millisecond
     * return the same id; e.g. nextFloat 0.5 gives about 1073741824, plus 1.
     */
    public static int generateNotificationId(){
        Random rn = new Random(System.currentTimeMillis());
        float num = rn.nextFloat();
        return (int) (num * Integer.MAX_VALUE) + 1;

    }


    /**
     * Reads back the extras that processPushMessage and addLocalNotification put on App intents
     * and passes them to native storage.
     */
    public static void storeNotification(Intent intent) {
        if (intent == null)
            return;

        Bundle notification = intent.getExtras();

        if (notification == null || notification.isEmpty())
            return;

        String text = notification.getString("text");
        if (text == null || text.isEmpty())
            return;

        String title = notification.getString("title","");
        String base = notification.getString("base","");
        String metadata =  notification.getString("data","");

        // Intents without a "local" extra, such as those built with withExtras false, are dropped
        // here, because getBoolean would otherwise report false for a missing key.
        if (notification.get("local") == null) {
            return;
        }

        boolean local = notification.getBoolean("local");

        NativeStoreNotification(base, text, title, metadata, local);

    }


    /**
     * Each constant names one notification channel; values() order drives the rebuild loop in
     * showNotification.
     */
    public static enum ChannelType {
        Default,
        EcsMessages,
        EcsCalls,
    }
    /**
     * Resolves a string resource by name in the app's own package; a null key or an unknown name
     * returns null, so callers keep their original text.
     */
    @Keep
    private static String getLocalizedString(Context context, String key) {

        if(context == null || key == null){
            return null;
        }

        int stringResId = context.getResources().getIdentifier(key, "string", context.getPackageName());

        if(stringResId == 0){
            return null;
        }

        return context.getString(stringResId);

    }
    /**
     * The message is a flat key/value map; only text (or a resolvable localText) is required, and
     * any other field may be absent.
     */
    public static void processPushMessage(Context context,Map<String, String> message) {

        String text = null;

        Set<String> keys = message.keySet();
        if(keys.isEmpty()) return;

        text = message.get("text");
        // A resolvable "localText" resource overrides "text", so a message may carry only a
        // resource name.
        String localText = getLocalizedString(context, message.get("localText"));
        if(localText != null) text = localText;

        if(text==null||text.isEmpty())
            return;

        String base = message.get("base");

        if(base==null) base="";

        String title = message.get("title");
        String localTitle = getLocalizedString(context, message.get("localTitle"));
        if(localTitle != null) title = localTitle;

        // A missing title falls back to the app name; an empty string is kept as it is.
        if(title == null){
            title = Utils.getAppName(context);
        }

        String metadata = message.get("data");
        if(metadata == null) metadata="";

        String soundName = message.get("sound");

        // A badge that is missing or not an integer leaves the count at 0, which showNotification
        // ignores.
        String badgesCount = message.get("badge");
        int badge = 0;
        if(badgesCount != null) {
            try {
                badge = Integer.parseInt(badgesCount);
            } catch (NumberFormatException e) {
            }
        }
        // The same id serves as the notification id and the PendingIntent request code, so each
        // notification keeps its own intent extras.
        int uniqueNumber = generateNotificationId();

        ChannelType channelType = ChannelType.Default;
        // The key is expected at index 2, as in JSON text starting with a brace and a quote;
        // substring(2,16) takes 14 characters, the length of "conversationId", and substring(2,14)
        // takes 12 for "conferenceId".
        if (metadata.length() > 54) { //ecs
            String cmpField = metadata.substring(2, 16);
            if (cmpField.equals("conversationId")) {//месседжи
                channelType = ChannelType.EcsMessages;
            }
        }
        if (metadata.length() > 52) { //ecs
            String cmpField = metadata.substring(2, 14);
            if (cmpField.equals("conferenceId")) {//звонки
                channelType = ChannelType.EcsCalls;
            }
        }


        // For the ECS channels the stored switches, true by default, can drop the sound and
        // vibration; these values reach only the pre-O branch of showNotification.
        boolean vibration = true;
        if (channelType == ChannelType.EcsCalls) {
            SharedPreferences savedValues = context.getSharedPreferences("notifications", 0);
            if (!savedValues.getBoolean("ecsvideosound", true)) {
                soundName = null;
            }
            vibration = savedValues.getBoolean("ecsvideovibro", true);
        } else if (channelType == ChannelType.EcsMessages) {
            SharedPreferences savedValues = context.getSharedPreferences("notifications", 0);
            if (!savedValues.getBoolean("ecsntfsound", true)) {
                soundName = null;
            }
            vibration = savedValues.getBoolean("ecsntfvibro", true);
        }


        // nowait true means no started activity; process false means the native side could not be
        // reached; withExtras false gives an intent that only opens the app.
        boolean nowait = true;
        boolean process = true;
        boolean withExtras = true;
        if(App.sActivity != null){
            nowait = !App.sActivity.started;
            try{
                // If the native call throws, for example because the native method is not yet
                // linked, the message is not handed over and the notification path is used with
                // extras.
                PushNotificationService.NativeFake();
            }
            catch(Throwable e){
                nowait = true;
                process = false;
            }

            // ECS messages go straight to native code, with no notification, only when the
            // activity has started and the probe succeeded; otherwise they fall through to a
            // notification.
            if ((channelType == ChannelType.EcsMessages)||(channelType == ChannelType.EcsCalls)) {
                if (!nowait && process) {
                    NativeProcessNotification(base, text, title, metadata, false, nowait);
                    return;
                }
            }
            else{
                // For other messages the native side always receives them if it is loaded. A
                // notification is still posted when the activity is not started; when the native
                // side took the message its intent carries no extras, so tapping it does not
                // deliver the message a second time.
                if(process)
                    NativeProcessNotification(base, text, title, metadata, false, nowait);
                if(!nowait)
                    return;
                // once processed, the notification only opens the app, without the message extras
                withExtras = !process;
            }
        }

        Intent intentInActivity;
        if (!nowait) {
            intentInActivity = new Intent(context, App.class);
        }
        else {
            intentInActivity = new Intent(context, App.class);
        }
        // SINGLE_TOP delivers the intent to a running App activity instead of creating another
        // one.
        intentInActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (withExtras) {
            intentInActivity.putExtra("text", text);
            intentInActivity.putExtra("title", title);
            intentInActivity.putExtra("base", base);
            intentInActivity.putExtra("data", metadata);
            intentInActivity.putExtra("local", false);
            intentInActivity.putExtra("runid", uniqueNumber);
        }

        // Flag 0 reuses a matching PendingIntent without updating its extras; the unique request
        // code keeps intents from different messages apart, since intent matching ignores extras.
        PendingIntent startIntent = PendingIntent.getActivity(context, uniqueNumber, intentInActivity, 0);

        PushNotificationService.showNotification(context, text, title, soundName, badge, base, startIntent, null, uniqueNumber, channelType, metadata, vibration);

    }

    /**
     * Schedules a future notification through AlarmManager, or handles a current one at once,
     * either by native code or with a status-bar notification.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void addLocalNotification(Context context,
                                            String text, String title, String metaData, String base, long notificationTimeInMilliseconds, long repeatIntervalInSeconds, String soundName, int badge) {
        if(context == null) return;

        // Empty or null text or base drops the request, and no alarm counter is consumed.
        if(text == null || text.isEmpty() || base == null || base.isEmpty()) return;

        int uniqueNumber = generateNotificationId();

        long now = Calendar.getInstance().getTimeInMillis();

        int lastLocalId = 0;

        // The counter is the request code for this notification's PendingIntent; it grows by 1 on
        // each call, and cancelLocalNotifications walks it back from 0.
        SharedPreferences savedValues = context.getSharedPreferences("notifications",0);
        lastLocalId = savedValues.getInt("lastid",0) +1;
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putInt("lastid",lastLocalId);
        editor.commit();

        // A time still in the future goes to LocalNotificationReceiver by alarm; a time at or
        // before now is handled immediately below.
        if (notificationTimeInMilliseconds > now) { //from recivier
            Intent intentSchedule = new Intent(context, LocalNotificationReceiver.class);
            intentSchedule.putExtra("text", text);
            intentSchedule.putExtra("base", base);

            if ((metaData != null) && (!metaData.isEmpty())) {
                intentSchedule.putExtra("data", metaData);

            }
            if ((title != null) && (!title.isEmpty())) {
                intentSchedule.putExtra("title", title);

            }
            intentSchedule.putExtra("sound", soundName);
            intentSchedule.putExtra("badge",badge);

            // Request codes are unique per call, so one alarm does not replace another's extras.
            PendingIntent senderSelf = PendingIntent.getBroadcast(context, lastLocalId, intentSchedule, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The interval is given in seconds and converted to milliseconds, e.g. 60 becomes
            // 60000; 0 or less schedules a single alarm.
            if (repeatIntervalInSeconds > 0)
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notificationTimeInMilliseconds, repeatIntervalInSeconds*1000, senderSelf);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTimeInMilliseconds, senderSelf);
        } else {
            // A started activity lets native code take the notification directly, marked local,
            // and nothing is posted.
            boolean nowait = true;
            if(App.sActivity != null){
                if (App.sActivity.started) nowait = false;

            }
            if (!nowait) {
                PushNotificationService.NativeProcessNotification(base, text, title, metaData, true, nowait);
                return;
            }

            Intent intentInActivity;
            if (!nowait) {
                intentInActivity = new Intent(context, App.class);
            }
            else {
                intentInActivity = new Intent(context, App.class);
            }
            intentInActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentInActivity.putExtra("local", true);
            intentInActivity.putExtra("text", text);
            intentInActivity.putExtra("base", base);
            if ((metaData != null)&&(!metaData.isEmpty())) {
                intentInActivity.putExtra("data", metaData);

            }
            if ((title != null)&&(!title.isEmpty())) {
                intentInActivity.putExtra("title", title);

            }
            intentInActivity.putExtra("sound", soundName);
            intentInActivity.putExtra("badge", badge);

            // The activity intent uses the alarm counter as request code, while the notification
            // id comes from generateNotificationId.
            PendingIntent p = PendingIntent.getActivity(context, lastLocalId, intentInActivity, 0);

            PushNotificationService.showNotification(context, text, title, soundName, badge, base, p,null, uniqueNumber, ChannelType.Default, metaData, true);
        }
    }

    /**
     * Builds a high-importance channel for the given type; when an old channel is passed, its
     * name, sound and vibration pattern are carried over unless the type overrides them.
     */
    @SuppressLint("InlinedApi")
    public static NotificationChannel createChannel(Context context, NotificationChannel channel, ChannelType channelType) {
        String channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);

        Uri sound = null;
        String soundName = null;
        AudioAttributes audioAttributesFromChannel = null;
        long[] vibroPattern = null;

        // Copying the old settings keeps the user's sound choice through the delete and recreate
        // done in showNotification.
        if(channel != null){
        channelName = channel.getName().toString();

            sound = channel.getSound();
            audioAttributesFromChannel = channel.getAudioAttributes();
            vibroPattern = channel.getVibrationPattern();

        }
        // ECS types always take their own localized names, replacing a name copied from the old
        // channel; Default keeps the copied or default name.
        if(channelType == ChannelType.EcsMessages){
            channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
                soundName = "newMessage.wav.mp3";
        }
        else if(channelType == ChannelType.EcsCalls) {
            channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
            // Channel patterns alternate off and on durations starting with a pause: five cycles
            // of 500 ms off and 1000 ms on, 7.5 s in all.
            long[] vibroPatternDefault = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
            vibroPattern = vibroPatternDefault;
            soundName = "ringin.wav.mp3";
        }

        String channelId = "1c_mobile_channel_" + channelType.toString().toLowerCase();
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        // The bundled sound is used only when no sound came from the old channel; Default has no
        // soundName, so it keeps the copied or system sound.
        if(sound == null && soundName != null){
            sound = Uri.parse
                    ("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + soundName);

            audioAttributesFromChannel = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        if(sound != null) {
            notificationChannel.setSound(sound, audioAttributesFromChannel);
        }
        if(vibroPattern != null) {
            notificationChannel.setVibrationPattern(vibroPattern);
        }
        // Vibration is enabled for every channel type, including Default with no pattern set.
        notificationChannel.enableVibration(true);
        return notificationChannel;
    }

    /**
     * Reports the transport chosen by the last getDeviceID call, or true if it was never called.
     */
    @Keep
    public static boolean isUseFCM(){
        return  useFCM;
    }

    /**
     * Codes 0 to 3 map to the four ECS switches read by processPushMessage; any other code changes
     * no key before the commit.
     */
    @Keep
    public static void setECSSetting(int setting, boolean state){

        SharedPreferences prefences = App.sActivity.getApplicationContext().getSharedPreferences("notifications", 0);
        SharedPreferences.Editor editor = prefences.edit();

        switch(setting)
        {
            case 1: editor.putBoolean("ecsntfvibro", state); break;
            case 2: editor.putBoolean("ecsvideosound", state); break;
            case 3: editor.putBoolean("ecsvideovibro", state); break;
            case 0: editor.putBoolean("ecsntfsound", state); break;
        }

        editor.commit();
    }

    /**
     * Posts on the Default channel with vibration and with no base or metadata, so the result
     * carries no "data" extra for the cancel methods to match.
     */
    @SuppressLint("InlinedApi")
    public static void showDefaultNotification(Context context,String text,String title,String soundName,int badge,
                                        String base,PendingIntent startIntent,PendingIntent deleteIntent,int uniqueNumber){

        PushNotificationService.showNotification(
                context, text, title, soundName, badge, null, startIntent, null, uniqueNumber, ChannelType.Default, null, true);
    }

    /**
     * Removes the counter first, so the next addLocalNotification starts again from request code
     * 1.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context) {

        if(context == null) return;

        int lastLocalId = 0;
        SharedPreferences savedValues = context.getSharedPreferences("notifications",0);
        lastLocalId = savedValues.getInt("lastid",0);
        SharedPreferences.Editor editor = savedValues.edit();
        editor.remove("lastid");
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentSchedule = new Intent(context, LocalNotificationReceiver.class);

        // An intent for the same receiver with the same request code matches the scheduled one,
        // because matching ignores extras, so each id 0 to lastid cancels that alarm and its
        // PendingIntent.
        for(int i = 0; i<=lastLocalId; i++) {
            PendingIntent senderSelf = PendingIntent.getBroadcast(context, i, intentSchedule, 0);
            alarmManager.cancel(senderSelf);
            senderSelf.cancel();
        }

    }
    /**
     * Cancels active notifications whose "data" JSON has key with a string value equal to value;
     * needs API 23 for getActiveNotifications.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(Context context,String key,String value) {

        if(context == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification n: activeNotifications) {

            // Notifications without "data", or whose data is not valid JSON, are skipped.
            String json = n.getNotification().extras.getString("data");
            if (json != null) {
                try {
                    JSONObject jobj = new JSONObject(json);
                    if (jobj.has(key)) {
                        String skey = jobj.getString(key);
                        if (skey.equals(value)) {
                            // Cancel by id without a tag matches notifications posted by
                            // showNotification, which calls notify without a tag.
                            notificationManager.cancel(n.getId());
                        }
                    }
                } catch (JSONException e) {

                }
            }

        }

    }

    /**
     * Like cancelNotifications, but the key's value and the notification's base are passed to
     * native code, which decides whether to cancel.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotificationsWithCheck(Context context,String key) {

        if(context == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification n: activeNotifications) {

            Bundle extras = n.getNotification().extras;

            String json = extras.getString("data");
            String base = extras.getString("base","");

            if (json != null) {
                try {
                    JSONObject jobj = new JSONObject(json);
                    if (jobj.has(key)) {
                        String skey = jobj.getString(key);
                        // A missing "base" extra is passed as "".
                        if (NativeCheckNotification(skey, base)== true)
                                 {
                            notificationManager.cancel(n.getId());
                        }
                    }
                } catch (JSONException e) {

                }
            }

        }

    }


}
