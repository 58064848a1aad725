/*
 * Carries the same message fields as CreateSikkaMessageBody, plus patient, practice and master
 * ids, each a nullable string.
 */
package com.cysalin.model.body

class CreateSikkaMessageWithIdsBody(
    val full_name: String?,
    val channel: String?,
    val from_id: String?,
    val to_id: String?,
    val created_at: String?,
    val type: String?,
    val sub_type: String?,
    val text: String?,
    val patient_id: String?,
    val practice_id: String?,
    val master_id: String?

)
