package com.cysalin.utils

import android.widget.EditText

/** Keeps the field in the form MM/DD/YYYY. */
class DateFormattingTextWatcher(editText: EditText) : GroupedDigitsTextWatcher(editText, 8, setOf(2, 4), '/')
