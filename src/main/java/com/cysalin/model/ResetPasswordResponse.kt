/*
 * Status body of a password reset call, with every field a string, including http_code. All
 * parameters have defaults, so Gson can use the generated no-arg constructor. Absent keys then
 * stay empty strings, and explicit JSON nulls become null.
 */
package com.cysalin.model

import com.google.gson.annotations.SerializedName

class ResetPasswordResponse(@SerializedName("http_code")
                            val httpCode: String? = "",
                            @SerializedName("http_code_desc")
                            val httpCodeDesc: String? = "",
                            @SerializedName("sikka_status_code")
                            val sikkaStatusCode: String? = "",
                            @SerializedName("short_message")
                            val shortMessage: String? = "",
                            @SerializedName("long_message")
                            val longMessage: String? = "",
                            @SerializedName("more_information")
                            val moreInformation: String? = "")
