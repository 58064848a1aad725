/*
 * Holds a full sign-up request: device details, credentials, name, phone country code and cell,
 * email and verification code, all nullable.
 */
package com.cysalin.model.body

class SignUpBody(
    val device_type: String?,
    val app_name: String?,
    val unique_id: String?,
    val device_token: String?,
    val un: String?,
    val pw: String?,
    val firstname: String?,
    val lastname: String?,
    val country_code: String?,
    val cell: String?,
    val email: String?,
    val verification_code: String?
)
