/*
 * Base card model mapped by Gson, with its times kept as millisecond strings. One constructor
 * fills the author fields from SharingManager.sikkaUser, and the other sets only the type and
 * times. compare sorts by timestamp oldest first, while compareTo sorts newest first.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName
import com.cysalin.manager.SharingManager

open class AwsCard(
    @SerializedName("user_display_name")
    var userDisplayName: String? = "",
    @SerializedName("card_id")
    var cardId: String? = "",
    @SerializedName("card_type")
    var cardType: String? = "",
    @SerializedName("created_at")
    var createdAt: String? = "",
    @SerializedName("timestamp")
    var timestamp: String = "",
    @SerializedName("created_by")
    var createdBy: String? = "",
    @SerializedName("account_id")
    var accountId: String? = ""
) : Comparator<AwsCard>, Comparable<AwsCard> {
    constructor(accountId: String?, cardType: String?) : this() {
        // Each call reads the clock separately, so timestamp and createdAt can differ by a
        // millisecond.
        timestamp = System.currentTimeMillis().toString()
        createdAt = System.currentTimeMillis().toString()
        // trim drops the joining space when either name is missing; with no sikkaUser the name is
        // empty and createdBy is null.
        userDisplayName = ("${SharingManager.sikkaUser?.firstname.orEmpty()} ${SharingManager.sikkaUser?.lastname.orEmpty()}").trim()
        createdBy = SharingManager.sikkaUser?.accountId
        this.accountId = accountId
        this.cardType = cardType
    }



    constructor(type: String?) : this() {
        createdAt = System.currentTimeMillis().toString()
        timestamp = System.currentTimeMillis().toString()
        cardType = type
    }

    override fun compare(lhs: AwsCard, rhs: AwsCard): Int {
        // Timestamps compare as strings, so order follows digit count only when lengths match: "9"
        // sorts after "10".
        return if (lhs.timestamp.compareTo(rhs.timestamp) < 0) -1 else if (lhs.timestamp.compareTo(rhs.timestamp) > 0) 1 else 0
    }

    override fun compareTo(card: AwsCard): Int {
        // This is the reverse of compare, so sorted() places the newest card first.
        return if (this.timestamp.compareTo(card.timestamp) > 0) -1 else if (this.timestamp.compareTo(card.timestamp) < 0) 1 else 0
    }
    /**Convert String to Long*/
    private fun toLong(timeStr: String): Long {
        return try {
            val parts = timeStr.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts != null) {
                java.lang.Long.valueOf(parts[0])
            } else {
                java.lang.Long.valueOf(timeStr)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }
    /**
     * Values used as cardType.
     */
    companion object {
        val TEXT = "text"
        val IMAGE = "image"
        val VIDEO = "video"
        val MESSAGE = "message"
        val WORLD_PAY_GET_STARTED = "wpGetStarted"
        val WORLD_PAY_RECEIPT = "payment_receipt"
    }
}
