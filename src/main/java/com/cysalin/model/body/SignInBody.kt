/*
 * Carries sign-in credentials together with device details and the current date, all nullable.
 */
package com.cysalin.model.body

class SignInBody(
    val device_type: String?,
    val app_name: String?,
    val un: String?,
    val pw: String?,
    val unique_id: String?,
    val device_token: String?,
    val current_date: String?
)
