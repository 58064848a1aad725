/*
 * Pairs a result with an optional Error, and out T allows covariant use.
 */
package com.cysalin.model

data class Response<out T>(val response: T, val error: Error?)
