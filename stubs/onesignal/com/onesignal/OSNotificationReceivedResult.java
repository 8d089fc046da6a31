/*
 * Stand-in for the OneSignal SDK's OSNotificationReceivedResult: not OneSignal's code. The SDK's
 * 3.x line, the only one with NotificationExtenderService, needs libraries that no registry here
 * serves. This holds the push that NotificationExtenderService hands to onNotificationProcessing.
 */
package com.onesignal;

public class OSNotificationReceivedResult {

    public final String title;
    public final String message;

    OSNotificationReceivedResult(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
