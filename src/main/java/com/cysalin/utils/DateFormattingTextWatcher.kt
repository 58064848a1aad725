package com.cysalin.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the field in the form MM/DD/YYYY: only digits are kept (at most 8) and a "/" is put
 * after the month and the day once more digits follow.
 */
class DateFormattingTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        val digits = text.filter { it.isDigit() }.take(8)
        val formatted = StringBuilder()
        digits.forEachIndexed { index, digit ->
            if (index == 2 || index == 4) formatted.append('/')
            formatted.append(digit)
        }
        if (formatted.toString() != text) {
            // The listener is detached while setText runs, so the rewrite does not call this again.
            editText.removeTextChangedListener(this)
            editText.setText(formatted)
            editText.setSelection(editText.text.length)
            editText.addTextChangedListener(this)
        }
    }
}
