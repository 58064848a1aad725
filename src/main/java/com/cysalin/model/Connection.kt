/*
 * Models a chat connection parsed by Gson, where the defaults let an empty instance be built and
 * the secondary constructors fill the contact fields. Ordering depends only on the updatedAt
 * string, with compare sorting it ascending and compareTo descending, both lexicographically.
 * updateConnection copies consultation state from another instance, toLong parses a timestamp's
 * integer part, and toJson re-serializes the object.
 */
package com.cysalin.model

import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import org.json.JSONException
import org.json.JSONObject

data class Connection(
    @SerializedName("account_id") var accountId: String? = "",
    @SerializedName("cell") var cell: String = "",
    @SerializedName("display_name") var displayName: String? = "",
    @SerializedName("email") var email: String = "",
    @SerializedName("app_name") var appName: String = "",
    @SerializedName("last_message") var lastMessage: String = "",
    @SerializedName("updated_at") var updatedAt: String = "",
    @SerializedName("unread_message_count") var unreadCount: Int = 0,
    // consultation details
    @SerializedName("consultation_id") var consultationId: String? = null,
    @SerializedName("consultation_status") var consultationStatus: String? = null,

    var colorIndex: Int = 0
) : Comparator<Connection>, Comparable<Connection> {

    /**
     * Setting updatedAt to "0" makes this entry sort after any updatedAt starting with 1 through 9
     * under compareTo.
     */
    constructor(accountId: String?, displayName: String?) : this(accountId = accountId) {
        this.displayName = displayName
        this.updatedAt = "0"
    }

    constructor(
        accountId: String,
        displayName: String,
        cell: String,
        email: String,
        appName: String,
        updateTimestamp: String,
        lastMessage: String
    ) : this() {
        this.accountId = accountId
        this.displayName = displayName
        this.appName = appName
        this.cell = cell
        this.email = email
        this.updatedAt = updateTimestamp
        this.lastMessage = lastMessage
    }

    /**
     * Compares the strings lexicographically, so "9" against "10" returns 1, and the receiver
     * itself is never used.
     */
    override fun compare(lhs: Connection, rhs: Connection): Int {
        return when {
            lhs.updatedAt.compareTo(rhs.updatedAt) < 0 -> -1
            lhs.updatedAt.compareTo(rhs.updatedAt) > 0 -> 1
            else -> 0
        }
    }

    override fun compareTo(connection: Connection): Int {
        return when {
            this.updatedAt.compareTo(connection.updatedAt) > 0 -> -1
            this.updatedAt.compareTo(connection.updatedAt) < 0 -> 1
            else -> 0
        }
    }

    fun updateConnection(connection: Connection) {
        this.consultationId = connection.consultationId
        this.consultationStatus = connection.consultationStatus
    }

    /**
     * Splits on a literal dot and parses the first part, so "1500.25" gives 1500, while an empty
     * or non-numeric string throws, has its stack trace printed and yields 0.
     */
    fun toLong(timeStr: String): Long {
        return try {
            val parts = timeStr.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            parts[0].toLong()
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }

    /**
     * Gson writes colorIndex under its field name because it has no SerializedName, and a
     * JSONException is logged and returns null.
     */
    fun toJson(): JSONObject? {
        val json = Gson().toJson(this, Connection::class.java)
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            Log.e(Connection::class.java.simpleName, "Error converting to JSON: ${e.message}")
            null
        }
    }
}
