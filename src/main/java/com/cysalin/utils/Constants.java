/*
 * Holds shared string keys and fixed values used across the app: JSON and intent keys such as
 * nameValuePairs and timestamp, keys for location and payment data, account identifiers, and a
 * table from time-zone ids to display abbreviations. The nested PushNotification class supplies
 * the notification channel id, which PubNubSubscribeService passes to the builder for its
 * foreground notification.
 */
package com.cysalin.utils;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    /**
     * Key under which a payload's fields may be wrapped. PubNubSubscribeService reads it with
     * optString and, when the value is non-empty, uses the inner object instead of the whole
     * message.
     */
    public static final String NAME_VALUE_PAIRS = "nameValuePairs";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";
    public static final String TEXT = "text";
    public static final String APPOINTMENT_REMINDER = "appointment_reminder";
    public static final String IMAGE = "image";

    /**
     * PubNubSubscribeService searches for the text latitude as its own literal rather than through
     * this constant, so changing this value does not change how reminders are detected.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String PRACTICE_LATITUDE = "practice_latitude";
    public static final String PRACTICE_LONGITUDE = "practice_longitude";
    public static final String PRACTICE_TIMEZONE = "practice_timezone";

    public static final String REG_ID = "REG_ID";

    // payment notification
    public static final String PAYMENT_NOTIFICATION = "payment_notification";
    public static final String INACTIVE_TIMESTAMP = "inactive_timestamp";
    public static final String WP_PAYMENT_DISMISSED_DATE = "wp_payment_date";


    public static String OPEN_CHANNEL_ID = "open_channel_id";
    /**
     * Same text as the application id in BuildConfig.
     */
    public static final String PATIENT_ACCOUNT_TYPE = "com.cysalin";
    public static final String PATIENT_ACCOUNT_NAME = "patient_account";
    public static final String ERROR_MESSAGE_LOGIN_PROVIDER_AS_PATIENT = "You can’t login to the Patient app as a Provider! Please download Practice Mobilizer";


    /**
     * Maps exact time-zone ids, such as America/New_York, to short labels. The map is public,
     * mutable and unsynchronized. get returns null for any id not listed, for example
     * Europe/Berlin.
     */
    public static Map<String, String> timeZoneAbbreviations = new HashMap<>();


    static {
        // Runs once, when Constants is first initialized. Ids must match exactly, so Asia/Calcutta
        // finds IST but the alias Asia/Kolkata finds nothing.
        timeZoneAbbreviations.put("Pacific/Honolulu", "HST");
        timeZoneAbbreviations.put("America/Juneau", "AKST");
        timeZoneAbbreviations.put("America/Los_Angeles", "PST");
        timeZoneAbbreviations.put("America/Denver", "MST");
        timeZoneAbbreviations.put("America/Chicago", "CST");
        timeZoneAbbreviations.put("America/New_York", "EST");
        timeZoneAbbreviations.put("America/Lima", "PET");
        timeZoneAbbreviations.put("America/Bogota", "COT");
        timeZoneAbbreviations.put("America/Halifax", "AST");
        timeZoneAbbreviations.put("America/Santiago", "CLST");
        timeZoneAbbreviations.put("America/Argentina/Buenos_Aires", "ART");
        timeZoneAbbreviations.put("America/Sao_Paulo", "BRST");
        timeZoneAbbreviations.put("GMT", "GMT");
        timeZoneAbbreviations.put("Europe/Lisbon", "WEST");
        timeZoneAbbreviations.put("Europe/London", "BST");
        timeZoneAbbreviations.put("UTC", "UTC");
        timeZoneAbbreviations.put("Europe/Paris", "CEST");
        timeZoneAbbreviations.put("Africa/Lagos", "WAT");
        timeZoneAbbreviations.put("Africa/Harare", "CAT");
        timeZoneAbbreviations.put("Europe/Moscow", "MSK");
        timeZoneAbbreviations.put("Africa/Addis_Ababa", "EAT");
        timeZoneAbbreviations.put("Asia/Tehran", "IRST");
        timeZoneAbbreviations.put("Europe/Istanbul", "EEST");
        timeZoneAbbreviations.put("Asia/Dubai", "GST");
        timeZoneAbbreviations.put("Asia/Calcutta", "IST");
        timeZoneAbbreviations.put("Asia/Karachi", "PKT");
        timeZoneAbbreviations.put("Asia/Dhaka", "BDT");
        timeZoneAbbreviations.put("Asia/Jakarta", "WIT");
        timeZoneAbbreviations.put("Asia/Bangkok", "ICT");
        timeZoneAbbreviations.put("Asia/Singapore", "SGT");
        timeZoneAbbreviations.put("Asia/Hong_Kong", "HKT");
        timeZoneAbbreviations.put("Asia/Manila", "PHT");
        timeZoneAbbreviations.put("Asia/Seoul", "KST");
        timeZoneAbbreviations.put("Asia/Tokyo", "JST");
        timeZoneAbbreviations.put("Pacific/Auckland", "NZST");
        // Asia/Seoul was already put above. This second put replaces it with the same value, so
        // the map still holds one entry for it.
        timeZoneAbbreviations.put("Asia/Seoul", "KST");
    }


    /**
     * CHANNEL_ID is passed to NotificationCompat.Builder in PubNubSubscribeService.onCreate. On
     * Android O and later, a channel with this id must be registered for the notification to show.
     */
    final public static class PushNotification {
        public static final String CHANNEL_ID = "PatM";
        public static final String NAME = "PatM";
        public static final String DESCRIPTION = "PatM";
    }


}
