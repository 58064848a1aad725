package com.cysalin.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Locale

/**
 * Picks a card expiry month and year. On OK the listener gets onDateSet(null, year, month, 1) with
 * a 0-based month, as DatePickerDialog would give it.
 */
class MonthYearPickerDialog : DialogFragment() {

    private var listener: DatePickerDialog.OnDateSetListener? = null

    fun setListener(listener: DatePickerDialog.OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val thisYear = calendar.get(Calendar.YEAR)

        // Values are the 0-based months; the labels are 01 to 12, as printed on a card.
        val monthPicker = NumberPicker(requireContext())
        monthPicker.minValue = 0
        monthPicker.maxValue = 11
        // The labels must cover all 12 values; value 2 shows "03".
        monthPicker.displayedValues = Array(12) { String.format(Locale.US, "%02d", it + 1) }
        // Calendar months are 0-based too, so the current month is preselected as is.
        monthPicker.value = calendar.get(Calendar.MONTH)

        val yearPicker = NumberPicker(requireContext())
        // Past years cannot be chosen; the range runs from this year through 20 years ahead.
        yearPicker.minValue = thisYear
        yearPicker.maxValue = thisYear + YEARS_AHEAD
        yearPicker.value = thisYear

        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.addView(monthPicker)
        layout.addView(yearPicker)

        // The day is always 1 and no DatePicker view is passed, so listeners must accept a null
        // view.
        return AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener?.onDateSet(null, yearPicker.value, monthPicker.value, 1)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val YEARS_AHEAD = 20
    }
}
