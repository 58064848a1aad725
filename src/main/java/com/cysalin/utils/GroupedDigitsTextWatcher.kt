package com.cysalin.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps only digits in the field (at most [maxDigits]) and puts [separator] before each digit
 * index in [breaks] once more digits follow.
 */
open class GroupedDigitsTextWatcher(
    private val editText: EditText,
    private val maxDigits: Int,
    private val breaks: Set<Int>,
    private val separator: Char
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        // Non-digits are dropped and extra digits cut: with 8 digits and breaks 2, 4,
        // "12a345678901" gives "12/34/5678".
        val digits = text.filter { it.isDigit() }.take(maxDigits)
        val formatted = StringBuilder()
        digits.forEachIndexed { index, digit ->
            if (index in breaks) formatted.append(separator)
            formatted.append(digit)
        }
        if (formatted.toString() != text) {
            // The listener is detached while setText runs, so the rewrite does not call this again.
            editText.removeTextChangedListener(this)
            editText.setText(formatted)
            // The caret goes to the end after every rewrite.
            editText.setSelection(editText.text.length)
            editText.addTextChangedListener(this)
        }
    }
}
