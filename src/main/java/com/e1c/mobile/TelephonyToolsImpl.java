/*
 * Bridges Android call and SMS broadcasts to native code through the handle each instance holds. A
 * receiver turns outgoing-call and phone-state broadcasts into CallRecord entries in the static
 * activeCalls list and reports each state change through NativePhoneStateChanged. A main-looper
 * poller checks the call log every second and ends any tracked call whose log row has appeared.
 * Static helpers dial numbers, write attachment bytes to files, and send SMS either through a
 * chooser or directly, chaining one recipient per sent confirmation. The register methods must run
 * before events are expected, and unregisterReceivers tears down both listener groups and zeroes
 * the handle.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.annotation.Keep;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

public class TelephonyToolsImpl
{
    /**
     * Handle passed to every native callback; it is copied into each new CallRecord, and once
     * unregisterReceivers sets it to zero no SMS reports are sent.
     */
    public long nativeHandle;

    // state: 0 - incoming call ringing, 1 - call answered, 2 - outgoing call
    public class CallRecord
    {
        /**
         * Zeroed by finishCall after the final report, so later notifyNative calls and any pending
         * ActivateCallTask for this record do nothing.
         */
        public long nativeHandle = 0;
        public String number;
        public long startTime;
        /**
         * Timestamp sent with each report; it starts equal to startTime and is moved forward when
         * the call goes off-hook or ends.
         */
        public long lastTime;
        public int  state;
        /**
         * Call-log type already converted through CallLogImpl.convertCallType.
         */
        public int  type;

        /**
         * Argument order is handle, number, start time, state, log type.
         */
        public CallRecord(long h, String n, long t, int s, int l)
        {
            number = n;
            startTime = t;
            lastTime = startTime;
            state = s;
            type = l;
            nativeHandle = h;
        }

        public void notifyNative()
        {
            if(nativeHandle != 0)
                NativePhoneStateChanged(nativeHandle, number, lastTime, state, type);
        }
    }

    /**
     * Random for each process run; SmsSentReceiver ignores SMS_SENT broadcasts that do not carry
     * this exact value.
     */
    private static final String smsSentToken = UUID.randomUUID().toString();

    /**
     * Static, so shared by every instance; unregisterCallStateListeners clears it for all of them.
     */
    public static ArrayList<CallRecord> activeCalls = new ArrayList<>();
    /**
     * Each constructed instance is added here and removed only by unregisterReceivers while its
     * handle is still non-zero.
     */
    public static Vector<TelephonyToolsImpl> instances = new Vector<>();

    public static native void NativeOnSmsReceive(long nativeHandle, String number, String text, long timestamp);
    public static native void NativePhoneStateChanged(long nativeHandle, String number, long changeTimestamp, int state, int logType);

    @Keep
    public TelephonyToolsImpl(long h)
    {
        nativeHandle = h;
        instances.add(this);
    }

    /**
     * Main-looper handler that drives callLogPoller; a non-null value also marks the poller as
     * started, so a second registration does not post it twice.
     */
    public Handler handler;

    /**
     * Maps the live state to its ended state (0 and 1 become 3, 2 becomes 4), reports it once,
     * then detaches the record. A ringing call that never went off-hook is retyped with
     * CallLogImpl.convertCallType(CallLog.Calls.MISSED_TYPE).
     */
    public void finishCall(CallRecord call)
    {
        if(call.state == 0)
        {
            call.state = 3;
            call.type = CallLogImpl.convertCallType(CallLog.Calls.MISSED_TYPE);
        }
        else if(call.state == 1)
        {
            call.state = 3;
        }
        else if(call.state == 2)
        {
            call.state = 4;
        }

        // The report must come before the handle is zeroed, since notifyNative is silent once
        // nativeHandle is 0.
        call.notifyNative();
        activeCalls.remove(call);

        // A task posted by activateCall may still hold this record; the zero handle makes it skip
        // its report.
        call.nativeHandle = 0;
    }

    /**
     * Deferred activation used while more than one call is tracked; when it runs it reports
     * nothing if the call has been finished (handle 0) or is already in state 1.
     */
    public class ActivateCallTask implements Runnable
    {
        public CallRecord call;
        public ActivateCallTask(CallRecord c)
        {
            call = c;
        }

        @Override
        public void run()
        {
            if(call.nativeHandle != 0)
            {
                if(call.state == 1)
                    return;

                // notify Activated
                call.state = 1;
                call.notifyNative();
            }
            // Drops the record so the task keeps no reference after it has run.
            call = null;
        }
    }

    /**
     * Sets lastTime first in both branches. With two or more tracked calls, the state-1 report is
     * delayed 200 ms through a Handler on the calling thread's looper. With one call it is
     * reported at once unless the call is already in state 1.
     */
    public void activateCall(CallRecord call, long t)
    {
        call.lastTime = t;
        if(activeCalls.size() > 1)
        {
            new Handler().postDelayed(new ActivateCallTask(call),200);
        }
        else
        {
            if(call.state != 1)
            {
                // notify Activated
                call.state = 1;
                call.notifyNative();
            }
        }
    }

    public BroadcastReceiver callStateReceiver;
    public BroadcastReceiver smsReceiver;
    public BroadcastReceiver smsSentReceiver;

    /**
     * Each second, ends at most one tracked call: the first one for which getLastCall finds a
     * call-log row matching its start time, using the current time as its end time.
     */
    public Runnable callLogPoller = new Runnable()
    {
        @Override
        public void run()
        {
            for(CallRecord call : activeCalls)
            {
                if(getLastCall(call.number, call.startTime) != -1)
                {
                    call.lastTime = new Date().getTime();
                    finishCall(call);
                    // The break is required because finishCall removes the call from the list
                    // being iterated, and continuing the for-each loop after that removal would
                    // throw ConcurrentModificationException.
                    break;
                }
            }
            // Reposts itself on every run; only removeCallbacksAndMessages in
            // unregisterCallStateListeners stops it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Returns the duration of the newest call-log row for the number, but only if that row's DATE
     * is within 400 ms of startTime. Otherwise, or when there is no row or no cursor, it returns
     * -1. For example, with a start of 10000, a row dated 10300 differs by 300 and its duration is
     * returned, while a row dated 10500 gives -1.
     */
    private int getLastCall(String number, long startTime)
    {
        int duration = -1;

        String selection = "(" + CallLog.Calls.NUMBER + "=?)";
        // String.valueOf turns a null number into the text "null", so the selection argument
        // itself is never null.
        String[] selectionArgs = { String.valueOf(number) };
        // Samsung devices: restrict the query to log type 100
        if(Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
            selection = selection + " AND logtype='100'";

        String []columns = new String[2];
        columns[0] = CallLog.Calls.DATE;
        columns[1] = CallLog.Calls.DURATION;

        // LIMIT 1 is appended to the sort order so the query returns only the newest row.
        String sortOrder = CallLog.Calls.DATE + " DESC LIMIT 1";
        Cursor c = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, selection, selectionArgs, sortOrder);
        if(c != null)
        {
            if (c.moveToFirst())
            {
                long date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
                duration = c.getInt(c.getColumnIndex(CallLog.Calls.DURATION));
                // The 400 ms window stops an older call to the same number from ending the current
                // one.
                if(Math.abs(date - startTime) > 400)
                    duration = -1;
            }
            c.close();
        }

        return duration;
    }

    /**
     * Writes the bytes under the exchange directory's attachments folder. The file is named by the
     * current milliseconds, plus an extension when MimeTypeMap knows the content type; for
     * example, image/png at time 1000 gives attachments/1000.png. Returns the absolute path, or
     * null after an I/O failure.
     */
    @Keep
    public static String createFileFromBinaryData(byte[] binaryData, String contentType)
    {
        FileOutputStream fos;
        try
        {
            String path = Utils.getExchangeDirectory() + "/attachments/";
            // The result of mkdirs is not checked; a directory that already exists is fine.
            new File(path).mkdirs();
            path += new Date().getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
            if (extension != null && !extension.isEmpty())
            {
                path += ("." + extension);
            }

            File fileTemp = new File(path);
            if(!fileTemp.exists())
                fileTemp.createNewFile();

            fos = new FileOutputStream(fileTemp);
            try
            {
                fos.write(binaryData);
            }
            finally
            {
                // Closing in finally releases the stream even if the write throws; that exception
                // then reaches the catch blocks below, and the method returns null.
                fos.close();
            }

            return fileTemp.getAbsolutePath();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * ACTION_CALL places the call directly, while ACTION_DIAL opens the dialer with the number
     * filled in. Nothing happens on a device without telephony.
     */
    @Keep
    public static void dialNumber(String number, boolean directCall)
    {
        if (supportTelephony())
        {
            Intent callIntent = new Intent(directCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
            // encodedPath puts the number into the tel URI as given, without further encoding.
            callIntent.setData(new Uri.Builder().scheme("tel").encodedPath(number).build());
            App.sActivity.startActivity(callIntent);
        }
    }

    /**
     * With useIntent, the message is handed to a chooser and the method returns true even if no
     * app can take it. Otherwise it sends directly, starting at recipient 0, and the result
     * reflects only whether the first recipient's send was submitted.
     */
    @Keep
    public static boolean sendMessage(String[] recipients, String smsBody, String[] attachments, boolean useIntent)
    {
        boolean needAttach = attachments != null && attachments.length != 0;

        if (useIntent)
        {
            // Joins recipients with semicolons, for example {"a","b","c"} becomes "a;b;c".
            String recipientsList = "";
            for (int i = 0; i < recipients.length; i++)
            {
                recipientsList = recipientsList + recipients[i];
                if (i != recipients.length - 1)
                    recipientsList = recipientsList + ";";
            }

            Intent intent;
            if (needAttach)
            {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra("address", recipientsList);
                intent.putExtra("sms_body", smsBody);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                // attachments is a flat list of path and MIME-type pairs: [path0, type0, path1,
                // type1, ...]; a trailing unpaired element is dropped by length / 2. Null, missing
                // or unreadable paths are skipped, and the intent type ends up as the type of the
                // last accepted attachment.
                for (int i = 0; i < attachments.length / 2; i++)
                {
                    int namePos = i * 2;

                    String path = attachments[namePos];

                    if (path == null)
                        continue;

                    File file = new File(path);
                    if (!file.exists() || !file.canRead())
                        continue;

                    uris.add(Uri.fromFile(file));
                    intent.setType(attachments[namePos + 1]);
                }
                // The stream extra is attached even if every path was skipped and the list is
                // empty.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            else
            {
                // Without attachments, an smsto URI carries the joined recipient list.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipientsList));
                intent.putExtra("sms_body", smsBody);
            }

            try
            {
                Intent chooserIntent = Intent.createChooser(intent, null);
                App.sActivity.startActivity(chooserIntent);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
            return true;
        }
        else
        {
            return sendSmsPart(recipients, smsBody, 0);
        }
    }

    /**
     * Sends the whole body to recipients[index] only. For every recipient but the last, the final
     * part carries a PendingIntent holding all recipients, the body and index + 1, so
     * SmsSentReceiver sends to the next recipient after this one succeeds. For three recipients,
     * index 0 schedules 1, index 1 schedules 2, and index 2 sends without a callback, ending the
     * chain. Any Throwable gives false.
     */
    public static boolean sendSmsPart(String[] recipients, String smsBody, int index)
    {
        try
        {
            SmsManager sm = SmsManager.getDefault();
            // divideMessage splits the body into parts that each fit in one SMS.
            ArrayList<String> messageParts = sm.divideMessage(smsBody);

            if (index != recipients.length - 1)
            {
                PendingIntent pi;

                Intent sendIntent = new Intent("SMS_SENT");
                // Limits the broadcast to this app's own package.
                sendIntent.setPackage(App.sActivity.getPackageName());
                sendIntent.putExtra("SMS_TOKEN", smsSentToken);
                sendIntent.putExtra("SMS_NUMBERS", recipients);
                sendIntent.putExtra("SMS_TEXT", smsBody);
                sendIntent.putExtra("SMS_INDEX", index + 1);
                // Request code 0: a PendingIntent with a matching intent is reused and its extras
                // are replaced by this recipient's.
                pi = PendingIntent.getBroadcast(App.sActivity, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                // Only the last part gets the PendingIntent, so each recipient triggers the next
                // step once, after its final part is sent.
                for (int i = 0; i < messageParts.size(); i++)
                {
                    if (i == messageParts.size() - 1)
                    {
                        sentIntents.add(pi);
                    }
                    else
                    {
                        sentIntents.add(null);
                    }
                }
                sm.sendMultipartTextMessage(recipients[index], null, messageParts, sentIntents, null);
            }
            else
                sm.sendMultipartTextMessage(recipients[index], null, messageParts, null, null);
            return true;
        }
        catch (Throwable th)
        {
            return false;
        }
    }

    /**
     * Returns false when there is no current activity or when the phone type is PHONE_TYPE_NONE.
     */
    @Keep
    public static boolean supportTelephony()
    {
        Activity activity = App.sActivity;
        if (activity != null)
        {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
            if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                return true;
        }
        return false;
    }

    /**
     * Creates the receiver and the poller at most once each per instance, so repeated calls are
     * harmless; App.sActivity must be set.
     */
    @Keep
    public void registerCallStateListeners()
    {
        Activity activity = App.sActivity;
        if (callStateReceiver == null)
        {
            callStateReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The arrival time serves as the start time of a new call or the time of the
                    // transition.
                    long t = new Date().getTime();
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    if (action == null || bundle == null)
                        return;

                    // Outgoing calls are tracked in state 2 and reported at once.
                    if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
                    {
                        String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
                        CallRecord call = new CallRecord(nativeHandle, number, t, 2, CallLogImpl.convertCallType(CallLog.Calls.OUTGOING_TYPE));
                        activeCalls.add(call);
                        call.notifyNative();
                    }
                    else if (supportTelephony() && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
                    {
                        String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
                        String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (phoneState == null)
                            return;

                        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                        {
                            // Ringing broadcasts without a number are ignored, and so is a number
                            // already being tracked, so repeated RINGING broadcasts do not add a
                            // second record.
                            if (number == null || number.isEmpty())
                                return;

                            for (CallRecord call : activeCalls)
                            {
                                if (call.number.equals(number))
                                    return;
                            }

                            CallRecord call = new CallRecord(nativeHandle, number, t, 0, CallLogImpl.convertCallType(CallLog.Calls.INCOMING_TYPE));
                            activeCalls.add(call);
                            call.notifyNative();
                        }
                        else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                        {
                            // Off-hook answers the ringing call with the matching number, or the
                            // first ringing call when no number is given; outgoing calls in state
                            // 2 are not changed here.
                            if (number != null && !number.isEmpty())
                            {
                                for (CallRecord call : activeCalls)
                                {
                                    if (call.number.equals(number) && call.state == 0)
                                    {
                                        activateCall(call, t);
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                // no number: take the first ringing call
                                for (CallRecord call : activeCalls)
                                {
                                    if (call.state == 0)
                                    {
                                        activateCall(call, t);
                                        return;
                                    }
                                }
                            }
                        }
                        else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
                        {
                            // find current transition
                            if (number != null && !number.isEmpty())
                            {
                                // Ends the first tracked call with this number. Idle broadcasts
                                // without a number end nothing here, which leaves the call for
                                // callLogPoller.
                                for (CallRecord call : activeCalls)
                                {
                                    if (call.number.equals(number))
                                    {
                                        call.lastTime = t;
                                        finishCall(call);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.setPriority(999);
            activity.registerReceiver(callStateReceiver, filter);
        }

        if(handler == null)
        {
            // The first poll runs one second after registration.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(callLogPoller, 1000);
        }
    }

    /**
     * Continues a direct multi-recipient send. Only a successful result that carries this
     * process's token sends to the next recipient; any other result ends the chain, and the
     * remaining recipients are not sent.
     */
    private class SmsSentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (supportTelephony() && getResultCode() == Activity.RESULT_OK)
            {
                Bundle data = intent.getExtras();
                if (data == null || !smsSentToken.equals(data.getString("SMS_TOKEN")))
                    return;
                // SMS_INDEX already holds the next recipient's index, set by sendSmsPart.
                int index = data.getInt("SMS_INDEX");
                String recipients[] = data.getStringArray("SMS_NUMBERS");
                String smsBody = data.getString("SMS_TEXT");
                sendSmsPart(recipients, smsBody, index);
            }
        }
    }

    /**
     * Both SMS receivers are created together, so smsSentReceiver alone guards against registering
     * them twice.
     */
    @Keep
    public void registerSMSListeners()
    {
        if (smsSentReceiver == null)
        {
            Activity activity = App.sActivity;
            smsSentReceiver = new SmsSentReceiver();

            IntentFilter filter = new IntentFilter("SMS_SENT");
            filter.setPriority(999);
            activity.registerReceiver(smsSentReceiver, filter);

            smsReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (!supportTelephony())
                        return;
                    Bundle bundle = intent.getExtras();
                    if (bundle == null)
                        return;
                    // The pdus extra is an array of byte arrays, one per segment. The bodies are
                    // joined in order, and the sender is taken from the first segment.
                    Object pdus[] = (Object[]) bundle.get("pdus");
                    if (pdus == null || pdus.length == 0)
                        return;
                    int n = pdus.length;
                    SmsMessage[] messages = new SmsMessage[n];
                    StringBuilder smsBodyBuilder = new StringBuilder();
                    for (int i = 0; i < n; i++)
                    {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        smsBodyBuilder.append(messages[i].getMessageBody());
                    }
                    String phoneNumber = messages[0].getOriginatingAddress();
                    String smsBody = smsBodyBuilder.toString();

                    // Once unregisterReceivers has zeroed the handle, received messages are not
                    // reported.
                    if (nativeHandle != 0)
                    {
                        long t = new Date().getTime();
                        NativeOnSmsReceive(nativeHandle, phoneNumber, smsBody, t);
                    }
                }
            };

            IntentFilter filter2 = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter2.setPriority(999);
            activity.registerReceiver(smsReceiver, filter2);
        }
    }

    /**
     * Exceptions from unregisterReceiver, such as for a receiver that is not registered, are
     * ignored. Clearing activeCalls affects every instance, because the list is static.
     */
    @Keep
    public void unregisterCallStateListeners()
    {
        Activity activity = App.sActivity;

        if (callStateReceiver != null)
        {
            try
            {
                activity.unregisterReceiver(callStateReceiver);
            }
            catch (Exception e)
            {
            }
            callStateReceiver = null;
        }

        if(handler != null)
        {
            // Removes the pending poller run along with anything else posted to this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        activeCalls.clear();
    }

    /**
     * Removes both listener groups, then detaches the handle. A second call finds the handle at 0
     * and leaves instances unchanged.
     */
    @Keep
    public void unregisterReceivers()
    {
        unregisterSMSListeners();
        unregisterCallStateListeners();

        if(nativeHandle != 0)
        {
            nativeHandle = 0;
            instances.remove(this);
        }
    }

    /**
     * smsReceiver is created together with smsSentReceiver, so this one check covers unregistering
     * both.
     */
    @Keep
    public void unregisterSMSListeners()
    {
        if (smsSentReceiver != null)
        {
            Activity activity = App.sActivity;

            try
            {
                activity.unregisterReceiver(smsSentReceiver);
            }
            catch (Exception e)
            {
            }
            smsSentReceiver = null;

            try
            {
                activity.unregisterReceiver(smsReceiver);
            }
            catch (Exception e)
            {
            }
            smsReceiver = null;
        }
    }
}
