/*
 * Carries a message's sender, recipient, channel, timestamp, type, subtype and text as nullable
 * strings.
 */
package com.cysalin.model.body

class CreateSikkaMessageBody(
    val full_name: String?,
    val channel: String?,
    val from_id: String?,
    val to_id: String?,
    val created_at: String?,
    val type: String?,
    val sub_type: String?,
    val text: String?

)
