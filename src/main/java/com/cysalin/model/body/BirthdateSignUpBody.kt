/*
 * Holds the nullable fields of a birthdate-based sign-up request, with snake_case property names.
 */
package com.cysalin.model.body

class BirthdateSignUpBody(
    val device_type: String?,
    val app_name: String?,
    val unique_id: String?,
    val device_token: String?,
    val pw: String?,
    val verification_code: String?,
    val birthdate: String?,
    val current_date: String?
)
