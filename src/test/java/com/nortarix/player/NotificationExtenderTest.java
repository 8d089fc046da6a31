/*
 * NotificationExtender is started with a push intent carrying "title" and "message" extras.
 * Robolectric's NotificationManager shadow must then hold a notification showing that title and
 * text.
 */
package com.nortarix.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderTest {

    @Test
    public void aPushThatTheExtenderLetsThroughIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the intent within the app. The two extras are what
        // NotificationExtenderService reads into the result it hands to onNotificationProcessing.
        Intent push = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra("title", "Tonight").putExtra("message", "Live from the studio");
        // onStartCommand runs synchronously here, so the notification exists on the next line.
        // Start id 1 also becomes its notification id.
        Robolectric.buildService(NotificationExtender.class, push).create().startCommand(0, 1);

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Tonight", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Live from the studio", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
