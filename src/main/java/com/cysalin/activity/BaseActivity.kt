package com.cysalin.activity

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.cysalin.R
import com.cysalin.manager.SharingManager

/**
 * Superclass of MainActivity. The toolbar and the two drawer badges are looked up in
 * activity_main.
 */
open class BaseActivity : AppCompatActivity() {

    fun showToast(text: String?) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus is null when no view holds focus, and the token passed is then null too.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    /**
     * Clears any subtitle left by the previous screen. The callers give no meaning to end, so it
     * changes nothing here.
     */
    fun setToolbarTitle(title: String, end: Boolean) {
        // A layout without a toolbar makes this do nothing.
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            this.title = title
            this.subtitle = null
        }
    }

    /**
     * As in setToolbarTitle, end has no effect.
     */
    fun setToolbarTitles(title: String, subtitle: String, end: Boolean) {
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            this.title = title
            this.subtitle = subtitle
        }
    }

    fun updateUnreadMessageCount() {
        // The badge shows the count as read now. Call again after SharingManager's count changes.
        showCount(findViewById(R.id.unread_count_text), SharingManager.unreadMessageCount)
    }

    fun updatePaymentRequestCount() {
        showCount(findViewById(R.id.payment_request_count_text), SharingManager.paymentRequestCount)
    }

    /**
     * A badge is shown only for a positive count.
     */
    private fun showCount(badge: TextView?, count: Int) {
        badge?.apply {
            // Text is set even while the badge is hidden. Zero and negative counts both hide it.
            text = count.toString()
            visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }
}
