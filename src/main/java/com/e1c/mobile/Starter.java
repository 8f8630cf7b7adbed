/*
 * Takes broadcasts that start the app with a command line, and acts only when
 * Utils.hasDeveloperAsset reports true. START_TEMPLATE builds the command from a template path and
 * a debugger URL, and START_CMD takes it as given. The command runs through native startCmd once
 * the activity's contentGroup exists; otherwise it stays in the static command field.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import shared.text.format.helper.StringUtils;

import java.io.File;
import java.io.FileInputStream;

public class Starter extends BroadcastReceiver {

    public static String deepLink = null;
    public static Bundle deepLinkExtras = null;
    public static String command = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.hasDeveloperAsset(context)) {
            String action = intent.getAction();
            // Any command left over from an earlier broadcast is dropped here.
            command = null;
            if ("com.e1c.mobile.START_TEMPLATE".equals(action)) {
                String template = intent.getStringExtra("templatepath");
                String debugUrl = intent.getStringExtra("debugUrl");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && template != null) {
                    try {
                        File file = new File(template);
                        if (file.exists()) {
                            FileInputStream stream = new FileInputStream(file);
                            stream.read();
                            stream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                command = "";
                if (template != null)
                    command = StringUtils.concat("/Ufile://", template);
                if (debugUrl != null)
                    command = command + " /DEBUGGERURL" + debugUrl;
            } else if ("com.e1c.mobile.START_CMD".equals(action)) {
                command = intent.getStringExtra("cmd");
            }
            if (command != null) {
                if (App.sActivity != null) {
                    // While contentGroup is null the command stays in the field and does not run.
                    if (App.sActivity.contentGroup != null) {
                        startCmd(command);
                        command = null;
                    }
                } else {
                    // With no activity the app is launched and the command kept. NEW_TASK is
                    // required to start an activity from a receiver's context.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(launchIntent);
                }
                // Ordered broadcasts are aborted so that lower-priority receivers do not handle
                // them too.
                if (isOrderedBroadcast()) {
                    setResultCode(12345);
                    abortBroadcast();
                }
            }
        }
    }

    public static native void startCmd(String command);

    public static native void startWithDeepLink(String url, boolean landing, Bundle params);
}
