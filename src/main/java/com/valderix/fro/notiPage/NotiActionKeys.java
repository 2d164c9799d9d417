/*
 * Holds three public static strings: one action name and two keys naming an intent's type and
 * content.
 */
package com.valderix.fro.notiPage;

public class NotiActionKeys {
    public static String NEW_NOTIFICATION_ACTION ="com.valderix.fro.newnotification";
    public static String INTENT_TYPE_KEY = "com.valderix.fro.startActivityIntentType";
    public static String INTENT_CONTENT_KEY = "com.valderix.fro.startActivityIntentContent";
}
