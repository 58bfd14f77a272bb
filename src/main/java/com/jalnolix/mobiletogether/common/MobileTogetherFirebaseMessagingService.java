/*
 * Receives push messages and token refreshes for the app. The data payload of each message is
 * copied into a map. If the message names a server and a workflow that match the workflow in the
 * active, unpaused working activity, the map goes to that activity on the main thread. Otherwise a
 * system notification is built from the map, and tapping it reopens the splash screen activity
 * with the map as extras. Both callbacks borrow the shared static application context when it is
 * unset and clear it again before returning.
 */
package com.jalnolix.mobiletogether.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalnolix.mobiletogether.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MobileTogetherFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MTMessagingService";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Cleared only when the message is delivered straight into the running workflow.
        boolean showInNotificationArea = true;

        // Only the data part of the message is evaluated; the notification is built by the app.

        if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
            MobileTogetherActivityBase.s_m_oApplicationContext = this; //just to have a valid context
            MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        final HashMap<String, String> dataMap = new HashMap<String, String>();
        boolean showAlways = false;
        String msgServer = null, msgWF = null;

        // Every non-null value is kept in dataMap, including the routing keys, so the receiver
        // sees the full payload. For mt_show_always, any non-null value counts as set, whatever
        // the value is.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            for (String key : remoteMessage.getData().keySet()) {
                String val = remoteMessage.getData().get(key);
                if (val != null) {
                    if (key.equals("mt_server"))
                        msgServer = val;
                    if (key.equals("mt_workflow"))
                        msgWF = val;
                    if (key.equals("mt_show_always"))
                        showAlways = true;
                    dataMap.put(key, val);
                }
            }
        }


        // A message without both routing keys is dropped, with no notification.
        if (msgServer != null && msgWF != null) {
            final MobileTogetherWorkingActivity workingActivity = MobileTogetherWorkingActivity.getActiveInstance();
            // Direct delivery needs a working activity in the foreground and a message not marked
            // to show always.
            if (workingActivity != null && showAlways == false && workingActivity.activityWasPaused == false) {
                String currentServer = workingActivity.getWorkflowName();
                String currentWF = workingActivity.getWorkflowTitle();

                MobileTogetherSettings settings = MobileTogetherSettings.getInstance();

                MobileTogetherSettings.ServerConfig serverConfig = settings.findServerByName(currentServer);
                // The server matches when the configured server named like the current workflow
                // has the address the message carries. The workflow must also equal the activity's
                // title.
                if (serverConfig != null && (serverConfig.getAddress().equals(msgServer) || msgServer == null || msgServer.isEmpty())
                        && currentWF != null && currentWF.equals(msgWF)) {
                    showInNotificationArea = false;

                    // The working activity is updated on the main looper, not on the thread that
                    // delivered the message.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            workingActivity.onDataMapReceived(dataMap);
                        }
                    });
                }
            }
            if (showInNotificationArea) {
                showNotification(dataMap);
            }
        }


        // The context is cleared only if this service set it, so a context set by an activity
        // stays.
        if (MobileTogetherActivityBase.s_m_oApplicationContext == this) {
            MobileTogetherActivityBase.s_m_oApplicationContext = null;
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token goes to the core API at once, even when the app is not customized.
        MobileTogetherActivityBase.GetApiWithoutWorkflow().SetPushNotificationToken(token);

        // Only customized apps mark the current server and try to send the token through the
        // active working activity right away.
        if (MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
            if (MobileTogetherActivityBase.s_m_oApplicationContext == null) {
                MobileTogetherActivityBase.s_m_oApplicationContext = this; //just to have a valid context
                MobileTogetherActivityBase.EnsureUncaughtExceptionHandler();
            }

            MobileTogetherSettings.ServerConfig currentServerConfig = MobileTogetherSettings.getInstance().getCurrentServer();
            if (currentServerConfig != null) {
                // Marks the token as pending for the current server, so it can still be sent when
                // no working activity is running now.
                currentServerConfig.mustSendPush = true;
            }

            MobileTogetherWorkingActivity workingActivity = MobileTogetherWorkingActivity.getActiveInstance();
            if (workingActivity != null) {
                workingActivity.sendPushNotificationTokenIfNeeded();
            }

            if (MobileTogetherActivityBase.s_m_oApplicationContext == this) {
                MobileTogetherActivityBase.s_m_oApplicationContext = null;
            }
        }
    }

    private void showNotification(HashMap<String, String> dataMap) {
        // Without a splash screen intent, no notification is shown.
        Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(this);
        if (intent == null)
            return;

        // Send the map data to the new intent
        for (String key : dataMap.keySet()) {
            // Every payload key, the routing keys included, becomes an extra, so the splash screen
            // activity receives the whole message.
            intent.putExtra(key, dataMap.get(key));
        }

        // Compile the notification

        // A tagged message replaces the earlier one with the same tag; untagged messages each get their own id.
        String tag = dataMap.get("mt_tag");
        // Example: tag news gives id 0, so notify(news, 0) replaces the previous news
        // notification. With no tag, the id is the low 32 bits of the current time in
        // milliseconds.
        final int notifId = !(tag == null || tag.isEmpty()) ? 0 : (int)System.currentTimeMillis();
        intent.putExtra("mt_remove_id", notifId);       //pass notification id to auto remove

        // Activities above an existing splash screen instance in the task are closed when the
        // intent is delivered.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_UPDATE_CURRENT makes a repeated request code carry the newest extras, so a tagged
        // notification always opens with its latest data. Each tag has its own request code, so
        // notifications with different tags keep their own data.
        int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // Example: tag news uses news.hashCode() as its request code, while an untagged message
        // reuses its notification id.
        final int requestCode = !(tag == null || tag.isEmpty()) ? tag.hashCode() : notifId;

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestCode, intent, pendingIntentFlags);


        // DEFAULT_ALL sets every default bit: sound, vibration and lights.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.push_notification_channel_id))
                        .setSmallIcon(MobileTogetherAppBase.GetInstance().GetResourceId_PushNotificationIcon())
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(pendingIntent);

        String title = dataMap.get("mt_title");
        String body = dataMap.get("mt_body");

        if (title != null) {
            notificationBuilder.setContentTitle(title);
        }
        if (body != null) {
            notificationBuilder.setContentText(body);
        }

        try {
            // If the colour lookup fails, the notification keeps the default colour.
            notificationBuilder.setColor(getResources().getColor(R.color.colorPushNotification));
        } catch (Exception e) {}

        // Buttons 1 to 3 are read in order, and the first missing or empty text stops the loop, so
        // a gap at button 2 hides button 3. A missing id falls back to the button's number as
        // text.
        for (int i = 1; i <= 3; i++) {
            String iStr = String.valueOf(i);
            String titleKey = "mt_btn_text_" + iStr;
            String idKey = "mt_btn_id_" + iStr;
            String btnTitle = dataMap.get(titleKey);
            String btnId = dataMap.get(idKey);

            if (btnTitle == null || btnTitle.isEmpty())
                break;
            if (btnId == null || btnId.isEmpty())
                btnId = iStr;

            // Each button gets its own copy of the content intent, so its pressed id stays out of
            // the content intent and the other buttons.
            Intent intentBtn = (Intent) intent.clone();
            intentBtn.putExtra("mt_pressed_button_id", btnId);

            // Request codes requestCode+1..+3 keep the button intents apart from the content
            // intent.
            PendingIntent pendingIntentButton = PendingIntent.getActivity(this, requestCode + i,
                    intentBtn, pendingIntentFlags);

            notificationBuilder.addAction(new NotificationCompat.Action.Builder(0, btnTitle, pendingIntentButton).build());
        }

        String bigTitle = dataMap.get("mt_big_title");
        String bigText = dataMap.get("mt_big_text");
        String bigSummary = dataMap.get("mt_big_summary");
        // The big text style is used when any of the three keys is present, and the missing ones
        // are passed as null.
        if (bigTitle != null || bigText != null || bigSummary != null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

            style.setBigContentTitle(bigTitle);

            style.setSummaryText(bigSummary);

            style.bigText(bigText);

            notificationBuilder.setStyle(style);
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag and id together are the key that a later notify or cancel call matches.
        notificationManager.notify(tag, notifId, notificationBuilder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
