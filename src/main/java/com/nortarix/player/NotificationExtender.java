package com.nortarix.player;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

/**
 * Every received notification is displayed as delivered, since processing always returns false.
 */
public class NotificationExtender extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        return false;
        // Return true to stop the notification from displaying.
    }
}
