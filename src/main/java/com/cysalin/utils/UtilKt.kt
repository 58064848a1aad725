/*
 * Shared helpers used across the app: preference file names and keys, server strings, Base64
 * conversion, null and empty checks, chat channel names built from user ids, date and time text,
 * alert dialogs for error messages or parsed error bodies, and card-brand detection from a card
 * number. Most functions are stateless. resetDefaultCard changes the cards held in
 * SharingManager.paymentCardMap. SERVER_DATE_FORMAT is one shared formatter that
 * isDateStringLessThanXDaysAgo parses with.
 */
@file:JvmName("UtilKt")

package com.cysalin.utils

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.text.InputFilter
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.Gson
import com.cysalin.BuildConfig
import com.cysalin.manager.SharingManager
import com.cysalin.model.ErrorResponse
import com.cysalin.model.PaymentCard
import com.cysalin.model.WpPaymentAccount
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.ResponseBody
import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread

/**
 * Day-level SimpleDateFormat pattern with a four-digit year and two-digit month and day.
 */
const val FORMAT_DATE_UTC: String = "yyyy-MM-dd"

// Preference file names (SharedPreferenceManager.init): session, persistent and push-token stores.
const val ME = "me"
const val PERSISTENT_ME = "persistent_me"
const val GCM_REGISTRATION = "gcm_registration"

// Preference keys.
const val USER_ID = "user_id"
const val OFFICE_ID = "office_id"
const val PRACTICE_ID = "practice_id"
const val GUARANTOR_ID = "guarantor_id"
const val WORLDPAY_ENABLED = "worldpay_enabled"
const val GUARANTOR_ACCOUNT = "guarantor_account"
const val PRACTICE_ADDRESS = "practice_address"
const val PATIENT_ARRIVED = "patient_arrived"
/**
 * Taken from Constants, so both names always hold the same key.
 */
const val PAYMENT_NOTIFICATION = Constants.PAYMENT_NOTIFICATION
const val IS_WORLDPAY = "is_worldpay"
const val PROFILE_TYPE = "profile_type"
const val UNENCRYPTED_AUTH_TOKEN = "unencrypted_auth_token"
const val SIKKA_USER = "signed_in_user"
const val SELECTED_PERSON = "selected_person"
const val SELECTED_CONNECTION = "selected_connection"
const val SELECTED_PATIENT = "selected_patient"
const val SELECTED_PRACTICE = "selected_practice"
const val LAST_LOGGED_IN_USERNAME = "last_logged_in_username"

// Server values, compared ignoring case.
const val DENTAL = "dental"
const val VETERINARY = "veterinary"
const val YES = "yes"

// Person type of a ProviderV3.
const val PROVIDER = "provider"

const val HTTP_BAD_REQUEST = 400

const val ERROR_MESSAGE_INTERNAL_ERROR = "Something went wrong. Please try again later."
const val ERROR_MESSAGE_INVALID_UN_PW = "Invalid username or password."
const val ERROR_MESSAGE_USER_TYPE_INCORRECT = "User type is incorrect"

// Milliseconds.
const val QUARTER_HOUR = 900_000L
const val ONE_MINUTE = 60_000L

/**
 * Two-letter US state codes (and DC), as sent in billing addresses. The state spinner reads it by
 * position.
 */
val STATES = arrayOf(
    "AK", "AL", "AR", "AZ", "CA", "CO", "CT", "DC", "DE", "FL", "GA", "HI", "IA", "ID", "IL", "IN",
    "KS", "KY", "LA", "MA", "MD", "ME", "MI", "MN", "MO", "MS", "MT", "NC", "ND", "NE", "NH", "NJ",
    "NM", "NV", "NY", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VA", "VT", "WA",
    "WI", "WV", "WY"
)

// Both are used as whole-string matches.
const val VALID_EMAIL_REGEX = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"
/**
 * The two lookaheads require at least one ASCII uppercase and one ASCII lowercase letter anywhere
 * in the string. It sets no length, digit or symbol rule.
 */
const val VALID_PASSWORD_CASE_REGEX = "(?=.*[A-Z])(?=.*[a-z]).*"

/**
 * Put between items by listToString.
 */
val strSeparator = "__,__"

/**
 * The receiver is nullable and is passed straight to Toast.makeText. The toast shows for the short
 * duration.
 */
fun Context?.showToast(toastText: String?) {
    Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
}


/**
 * Decodes with DEFAULT flags and reads the bytes as UTF-8. Malformed Base64 makes Base64.decode
 * throw IllegalArgumentException.
 */
fun base64ToString(base64: String?): String? {
    val valueDecode = Base64.decode(base64, Base64.DEFAULT)
    return String(valueDecode, Charsets.UTF_8)
}

fun stringToBase64(string: String): String {

    // DEFAULT flags wrap the output and end it with a newline. trim removes only that trailing
    // newline, not line breaks inside long output, so "hi" becomes "aGk=". The no-argument
    // toByteArray uses UTF-8, the same as the extension form.
    return Base64.encodeToString(string.toByteArray(), Base64.DEFAULT).trim()

}

fun String.stringToBase64(enableEncoding: Boolean): String {

    // When encoding is off, the receiver comes back unchanged, so callers can switch encoding with
    // one flag.
    return if (enableEncoding) {
        Base64.encodeToString(toByteArray(charset("UTF-8")), Base64.DEFAULT).trim()
    } else {
        this
    }

}

fun base64ToString(base64: String?, enableDecoding: Boolean): String? {

    // Mirrors the extension encoder. With decoding off, the input passes through as is, null
    // included.
    return if (enableDecoding) {
        val valueDecode = Base64.decode(base64, Base64.DEFAULT)
        String(valueDecode, Charsets.UTF_8)
    } else {
        base64
    }

}

fun isNotNullAndNotEmpty(string: String?): Boolean {
    // True only for a non-null string of length at least 1. Whitespace-only text such as " "
    // counts as not empty.
    return !string.isNullOrEmpty() && string.isNotEmpty()
}

/**
 * The extension and the top-level function both compile to static methods of UtilKt that take one
 * String. A separate JVM name keeps their signatures from clashing.
 */
@JvmName("isNotNullAndNotEmptyExtension")
fun String?.isNotNullAndNotEmpty(): Boolean = isNotNullAndNotEmpty(this)

/**
 * Java callers see this as isCollectionNotNullAndNotEmpty.
 */
@JvmName("isCollectionNotNullAndNotEmpty")
fun Collection<*>?.isNotNullAndNotEmpty(): Boolean = this != null && isNotEmpty()


fun isNotNullAndEmpty(str: String?): String {
    // Null and the literal text "null" in any case (for example "NULL") both become "". Any other
    // value, including "", comes back unchanged.
    return if (str != null && str.toLowerCase() != "null") {
        str
    } else ""

}

fun isNotNullAndNotEmpty(list: List<*>?): Boolean {
    return list != null && list.isNotEmpty()
}

fun isNotNullAndNotEmpty(set: Set<*>?): Boolean {
    return set != null && set.isNotEmpty()
}

/**
 * Builds an order-independent channel name. Nulls are dropped, the rest are sorted as strings and
 * joined with "_". For example ["u2", null, "u1"] gives "u1_u2", and an empty list gives "". The
 * sort is lexicographic, so "10" sorts before "9".
 */
fun getChannelFromUserIds(userIds: List<String?>): String {
    val values = ArrayList<String>()
    userIds.forEach {
        if (it != null) {
            values.add(it)
        }
    }
    values.sort()
    var channel = ""
    for (i in 0 until values.size) {
        channel += "${if (i > 0) "_" else ""}${values[i]}"
    }
    return channel
}

/**
 * Both argument orders give the same channel. If one id is null, the result is just the other id.
 */
fun getChannelFromUserIds(id1: String?, id2: String?): String {
    val userIds = ArrayList<String>()
    id1?.let {
        userIds.add(it)
    }
    id2?.let {
        userIds.add(it)
    }
    userIds.sort()
    return getChannelFromUserIds(userIds)
}

/**
 * converts string array to string with a separator like: str1__,__str2__,__str3
 */
fun listToString(list: List<String>?): String {
    // The separator goes only between items, so ["a", "b"] gives "a__,__b" and ["a"] gives "a". A
    // null or empty list gives "".
    var strRet = ""
    list?.let {
        for (i in it.indices) {
            strRet += it[i]
            if (i < it.size - 1)
                strRet += strSeparator
        }
    }
    return strRet
}


/**
 * Reports time elapsed since postMillis in the largest whole unit, truncating. For example, 90
 * minutes ago gives "1 h". A timestamp in the future makes every unit negative, so the seconds
 * branch runs: 5 s ahead gives "-5 s".
 */
fun getDurationBreakdown(postMillis: Long): String {
    var millis = postMillis
    millis = System.currentTimeMillis() - millis
    val seconds = millis / 1000
    val minutes = millis / (60 * 1000)
    val hours = millis / (60 * 60 * 1000)
    val days = millis / (24 * 60 * 60 * 1000)
    return when {
        days > 0 -> "$days d"
        hours > 0 -> "$hours h"

        minutes > 0 -> "$minutes m"
        else -> "$seconds s"
    }
}

/**
 * A null calendar means now. The formatter uses the default locale and default time zone.
 */
fun getFormattedDate(format: String, calendar: Calendar?): String {
    val calendarTemp: Calendar = calendar ?: Calendar.getInstance().apply {
        timeInMillis = System.currentTimeMillis()
    }
    return SimpleDateFormat(format).format(calendarTemp.time)
}

/**
 * Returns the minutes as a ready to display string like "1 h. 5 min. "
 */
fun convertMinutesToHours(totalMinutes: Long): String {
    // For 65 the result is "1 h. 5 min. ", for 60 it is "1 h. ", and for 0 it is "". The trailing
    // space is kept.
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    var timeText = ""
    if (minutes > 0) {
        timeText = "$minutes min. "
    }

    if (hours != 0L) {
        timeText = "$hours h. " + timeText
    }
    return timeText
}


/**
 * Formats the start weekday and start time in the given zone. When length is not zero, it adds an
 * end time at timeUtc + length. For a 30-minute slot the result looks like "Mon. 9:00 am - 9:30
 * am" followed by the suffix. Only the start weekday is shown, even if the end falls on the next
 * day.
 */
fun getLocalTimeFromUtc(
    timeUtc: Long,
    length: Long,
    timeZone: TimeZone?,
    timeZoneSuffix: String?
): String {
    val calFromGmt = Calendar.getInstance()
    calFromGmt.timeInMillis = timeUtc
    calFromGmt.timeZone = timeZone
    val hrs12Format = SimpleDateFormat("h:mm a", Locale.getDefault())
    hrs12Format.timeZone = timeZone
    val dayFormat = SimpleDateFormat("EEE", Locale.getDefault())
    dayFormat.timeZone = timeZone
    if (length == 0L)
        return "${dayFormat.format(calFromGmt.time)}. " +
                "${hrs12Format.format(calFromGmt.time).toLowerCase()}$timeZoneSuffix"
    val calendar2 = Calendar.getInstance()
    // calendar2 keeps the default zone. That does not matter, because hrs12Format formats the
    // instant in its own zone.
    calendar2.timeInMillis = timeUtc + length
    return "${dayFormat.format(calFromGmt.time)}. " +
            "${hrs12Format.format(calFromGmt.time).toLowerCase()} - " +
            "${hrs12Format.format(calendar2.time).toLowerCase()}$timeZoneSuffix"
}

/**
 * The random UUID makes each name unique.
 */
fun generateMediaName(): String = "SIKKA" + UUID.randomUUID().toString()

fun isProductionBuild(): Boolean {
    // A version name that contains "uat" or "loadtestapi" marks a test build.
    val currentBuild = BuildConfig.VERSION_NAME.toLowerCase()
    return !(currentBuild.contains("uat") || currentBuild.contains("loadtestapi"))
}

fun pxFromDp(context: Context, dp: Float): Int {
    // Truncates toward zero. For example, 1.3 dp at density 1.5 is 1.95, which becomes 1 px.
    return (dp * context.resources.displayMetrics.density).toInt()
}


/**
 * Compares day of year and year in the device's default time zone against the current time.
 */
fun isToday(timeInMillis: Long): Boolean {
    val calendarLong = Calendar.getInstance()
    calendarLong.timeInMillis = timeInMillis
    val calendarCurrent = Calendar.getInstance()
    return calendarCurrent[Calendar.DAY_OF_YEAR] == calendarLong[Calendar.DAY_OF_YEAR] &&
            calendarCurrent[Calendar.YEAR] == calendarLong[Calendar.YEAR]
}

/**
 * Both instants are read in the default time zone.
 */
fun isSameDay(time1InMillis: Long, time2InMillis: Long): Boolean {
    val calendar1 = Calendar.getInstance()
    val calendar2 = Calendar.getInstance()
    calendar1.timeInMillis = time1InMillis
    calendar2.timeInMillis = time2InMillis
    return calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR] &&
            calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
}

/**
 * A ", " is added only after something is already present. A null city with state "CA" and zip
 * "94000" gives "CA, 94000".
 */
fun getAddressLine(city: String?, state: String?, zipCode: String?): String {
    val strBuff = StringBuffer()
    if (!city.isNullOrEmpty()) {
        strBuff.append(city)
    }
    if (!state.isNullOrEmpty()) {
        strBuff.append(
            if (strBuff.toString() == "") "" else ", "
        )
        strBuff.append(state)
    }
    if (!zipCode.isNullOrEmpty()) {
        strBuff.append(
            if (strBuff.toString() == "") "" else ", "
        )
        strBuff.append(zipCode)
    }
    return strBuff.toString()
}

fun Context?.addStatusBarPadding(view: View) {
    val resources = this?.resources
    // Looks up the platform's status-bar height resource. When the context is null, nothing is
    // done.
    val statusBarHeightResourceId = resources?.getIdentifier("status_bar_height", "dimen", "android")
    statusBarHeightResourceId?.let {
        // An id of 0 means the resource was not found, so the top padding becomes 0.
        val statusBarHeight = if (it > 0 && resources != null) {
            resources.getDimensionPixelSize(it)
        } else {
            0
        }
        // Replaces all four paddings, which clears any left, right or bottom padding the view had.
        view.setPadding(0, statusBarHeight, 0, 0)
    }
}

fun EditText.setEditTextMaxLength(maxLength: Int) {
    // Replaces every existing filter on the field.
    filters = arrayOf(InputFilter.LengthFilter(maxLength))
}

/**
 * Builds and shows the dialog on the UI thread and logs inside that block. A null context skips
 * both the dialog and the log.
 */
fun showError(context: Context?, title: String, message: String?, tag: String?) {
    if (context != null) {
        context.runOnUiThread {
            val dialog = context.alert(message ?: "", title) {
                positiveButton("OK") {}
            }.show() as AlertDialog
            TypefaceHelper.getInstance().setTypeface(dialog, "fonts/HelveticaNeue.ttf")
            Log.e(tag ?: "NetworkError", "$title: $message")
        }
    }
}

fun showError(context: Context?, title: String, errorBody: ResponseBody?, tag: String?) {
    // string() reads the body, and an OkHttp body can be read only once. This happens before the
    // context check. A null body gives a null result and an empty message. Text that is not JSON
    // makes Gson throw before any dialog.
    val errorResponse = Gson().fromJson<ErrorResponse>(
        errorBody?.string(),
        ErrorResponse::class.java
    )
    if (context != null) {
        context.runOnUiThread {
            val dialog = context.alert(errorResponse?.longMessage ?: "", title) {
                positiveButton("OK") {}
            }.show() as AlertDialog
            TypefaceHelper.getInstance().setTypeface(dialog, "fonts/HelveticaNeue.ttf")
            Log.e(tag ?: "NetworkError", "$title: ${errorResponse?.longMessage}")
        }
    }

}

/**
 * Sets the string flag isDefault to "false" on every PaymentCard and WpPaymentAccount in the map.
 * Values of other types are left as they are.
 */
fun resetDefaultCard() {
    SharingManager.paymentCardMap.forEach {
        if (it.value is PaymentCard) {
            (it.value as PaymentCard).isDefault = "false"
        } else if (it.value is WpPaymentAccount) {
            (it.value as WpPaymentAccount).isDefault = "false"
        }
    }
}

/**
 * Locale.US keeps parsing independent of the device locale. The time zone is the default one.
 */
public val SERVER_DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

public fun isDateStringLessThanXDaysAgo(dateString: String, days: Int): Boolean {
    // Throws ParseException when the text does not match the pattern.
    val currMonthDate = SERVER_DATE_FORMAT.parse(dateString)

    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_MONTH, -days)

    val daysMonthAgo = calendar.time

    return if (currMonthDate != null)
        // Strictly after the cutoff of now minus days. With days = 30, a date 29 days ago gives
        // true.
        currMonthDate.after(daysMonthAgo)
    else
        false

}

/**
 * Renamed for Java so it does not clash with the (String, int) top-level function.
 */
@JvmName("isDateStringLessThanXDaysAgoExtension")
fun String.isDateStringLessThanXDaysAgo(days: Int): Boolean = isDateStringLessThanXDaysAgo(this, days)


/**
 * An empty array gives true.
 */
fun permissionsGranted(grantResults: IntArray): Boolean {
    for (result in grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

fun String.getCardType(): String {
    val number = this
    // Patterns cover Visa (13 or 16 digits starting with 4), Mastercard (16 digits starting with
    // 51 to 55), Amex (15 digits starting with 34 or 37) and Discover (16 digits starting with
    // 6011 or 65). Only plain digits match, so a number with spaces or dashes falls through to
    // "Card".
    val visaRegex = Regex("^4[0-9]{12}(?:[0-9]{3})?$")
    val masterCardRegex = Regex("^5[1-5][0-9]{14}$")
    val amexRegex = Regex("^3[47][0-9]{13}$")
    val discoverRegex = Regex("^6(?:011|5[0-9]{2})[0-9]{12}$")

    return when {
        visaRegex.matches(number) -> "Visa"
        masterCardRegex.matches(number) -> "Mastercard"
        amexRegex.matches(number) -> "American Express"
        discoverRegex.matches(number) -> "Discover"
        else -> "Card"
    }
}
