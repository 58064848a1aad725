/*
 * Fills a consultation-start row from the message at the holder's layout position. The light font
 * is applied to the whole row, and the consultation text is then given the regular font. The time
 * text shows the message's time and date.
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

class StartConsultationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun populateData(context: Context, messages: List<Message>) {
        val message = messages[layoutPosition]

        val view = itemView as LinearLayout
        TypefaceHelper.getInstance().setTypeface(view, "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.consultation_text),
                "fonts/HelveticaNeue.ttf")

        // Only the AM or PM marker is lowered, which the US locale keeps in English. For example
        // 3:05PM becomes 3:05pm, while the month stays capitalised.
        itemView.findViewById<TextView>(R.id.time_text).text = SimpleDateFormat("h:mma, MMMM dd yyyy", Locale.US).format(Date(message.timestamp))
                .replace("AM", "am")
                .replace("PM", "pm")
    }
}
