package com.cysalin.utils

import android.widget.EditText

/** Keeps the field in the form ###-##-####. */
class SSNFormattingTextWatcher(editText: EditText) : GroupedDigitsTextWatcher(editText, 9, setOf(3, 5), '-')
