/*
 * Builds an account-deactivation request, with @SerializedName fixing each JSON key so that
 * renaming a property leaves the wire format unchanged.
 */
package com.cysalin.model.body

import com.google.gson.annotations.SerializedName

data class DeactivateAccountBody(
    @SerializedName("un")
    var un: String? = null,

    @SerializedName("pw")
    var pw: String? = null,

    @SerializedName("account_id")
    var accountId: String? = null,

    @SerializedName("app_key")
    var appKey: String = "YOUR_APP_KEY",

    @SerializedName("app_id")
    var appId: String = "YOUR_APP_ID",

    @SerializedName("account_status")
    var accountStatus: String = "deactivated",

    @SerializedName("encrypted")
    var encrypted: String = "false"
) {
    /**
     * Runs the all-defaults constructor, then sets the three credentials, so the four defaulted
     * fields keep their declared values.
     */
    constructor(un: String, pw: String, accountId: String) : this() {
        this.un = un
        this.pw = pw
        this.accountId = accountId
    }
}
