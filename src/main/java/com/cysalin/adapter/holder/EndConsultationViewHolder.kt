/*
 * Fills a consultation-end row in the chat list from the message at the holder's layout position.
 * The whole row gets the light font first, and the consultation text is then switched back to the
 * regular font. The time text shows the message's time and date.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.model.Message

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EndConsultationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun populateData(context: Context, messages: List<Message>) {
        val message = messages[layoutPosition]

        val view = itemView as LinearLayout
        TypefaceHelper.getInstance().setTypeface(view, "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.consultation_text),
                "fonts/HelveticaNeue.ttf")

        val timeText = itemView.findViewById<TextView>(R.id.time_text)
        // Locale.US keeps the marker as English AM/PM so the replaces match. Only that marker is
        // lowered, so 3:05PM becomes 3:05pm and the month name keeps its capital.
        timeText.text = SimpleDateFormat("h:mma, MMMM dd yyyy", Locale.US).format(Date(message.timestamp))
                .replace("AM", "am")
                .replace("PM", "pm")
    }
}
