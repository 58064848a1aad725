/*
 * Pairs a non-null status string with a Connection that may be null.
 */
package com.cysalin.model

data class UpdateConnectionsResponse(
    var status: String,
    var connection: Connection?
)
