/*
 * Binds an incoming text message row from the message at the holder's layout position. The row
 * gets the regular font and the date text the light one. The date header goes to
 * ChatAdapter.displayDateTime with whether the message shares a day with the previous one. The
 * body text, the time and the background colour then follow from the message.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.adapter.ChatAdapter
import com.cysalin.model.Message
import com.cysalin.utils.isSameDay

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TextMessageIncomingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun populateData(context: Context, messages: List<Message>) {
        val message = messages[layoutPosition]

        TypefaceHelper.getInstance().setTypeface(itemView as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.date_time_text),
                "fonts/HelveticaNeueLight.ttf")

        // Position 0 has no previous message, so it is always treated as a new day.
        val sameDay = if (layoutPosition > 0) {
            isSameDay(messages[layoutPosition].timestamp, messages[layoutPosition - 1].timestamp)
        } else false

        // On every bind the body is given fresh parameters that wrap its content in both
        // directions.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        ChatAdapter.displayDateTime(message, itemView.findViewById<RelativeLayout>(R.id.date_time_layout),
                sameDay, layoutPosition)

        itemView.findViewById<TextView>(R.id.textMessage).run {
            layoutParams = params
            text = message.text
        }
        // The time is lowercased, so 3:05PM shows as 3:05pm.
        itemView.findViewById<TextView>(R.id.textTimestamp).text = SimpleDateFormat("h:mma", Locale.US).format(Date(message.timestamp)).lowercase(Locale.US)
        // Both branches set a colour so a recycled row never keeps the previous message's
        // background.
        if (message.consultationId != null) {
            itemView.setBackgroundColor(context.getColor(R.color.consultBackground))
        } else {
            itemView.setBackgroundColor(context.getColor(R.color.white))
        }
    }
}
