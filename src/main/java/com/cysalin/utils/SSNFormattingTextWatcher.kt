package com.cysalin.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the field in the form ###-##-####: only digits are kept (at most 9) and a "-" is put
 * after the third and the fifth digit once more digits follow.
 */
class SSNFormattingTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        val digits = text.filter { it.isDigit() }.take(9)
        val formatted = StringBuilder()
        digits.forEachIndexed { index, digit ->
            if (index == 3 || index == 5) formatted.append('-')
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
