/*
 * Reports an outcome: success with an optional result, or an error message.
 */
package com.cysalin.network

interface CallbackListener {
    fun success(result: Any? = null)
    fun error(msg: String?)
}
