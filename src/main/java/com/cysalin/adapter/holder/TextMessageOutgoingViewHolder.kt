/*
 * Binds one outgoing text message into a RecyclerView row. It reads the message at the holder's
 * layout position and applies fonts. It passes the date header to ChatAdapter.displayDateTime,
 * then fills in the text and a lowercase clock time. Finally it tints the row according to whether
 * the message has a consultation id. The list passed in must be the one the adapter shows, since
 * layoutPosition indexes into it.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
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

class TextMessageOutgoingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
    fun populateData(context: Context, messages: List<Message>) {
        // layoutPosition is used as a list index here and below, so the list must hold at least
        // layoutPosition + 1 messages.
        val message = messages[layoutPosition]
        // The row root is cast to RelativeLayout, so a root of any other type throws
        // ClassCastException.
        TypefaceHelper.getInstance().setTypeface(itemView as RelativeLayout, "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.date_time_text), "fonts/HelveticaNeueLight.ttf")
        // Row 0 has no predecessor, so it always passes false to displayDateTime. Later rows
        // compare their timestamp with the message just above.
        val sameDay: Boolean = if (layoutPosition > 0) {
            val current = messages[layoutPosition]
            val previous = messages[layoutPosition - 1]
            isSameDay(current.timestamp, previous.timestamp)
        } else
            false
        // Width and height are reset to wrap content on each bind, which replaces whatever params
        // the view held before.
        val textParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val textMessage = itemView.findViewById<TextView>(R.id.textMessage)
        textMessage.layoutParams = textParams
        val layoutDateTime = itemView.findViewById<RelativeLayout>(R.id.date_time_layout)
        ChatAdapter.displayDateTime(message, layoutDateTime, sameDay, layoutPosition)
        textMessage.visibility = View.VISIBLE
        textMessage.text = message.text
        // The timestamp is read as milliseconds. For example, 3:05 in the afternoon formats as
        // "3:05PM" and is then shown as "3:05pm". Locale.US fixes the AM/PM marker text.
        val time = SimpleDateFormat("h:mma", Locale.US).format(Date(message.timestamp))
        val textTimestamp = itemView.findViewById<TextView>(R.id.textTimestamp)
        textTimestamp.text = time.toLowerCase(Locale.US)
        // Both branches set a colour because holders are reused, so a consultation tint would
        // otherwise carry over to a plain message.
        if (message.consultationId != null) {
            itemView.setBackgroundColor(context.getColor(R.color.consultBackground))
        } else {
            itemView.setBackgroundColor(context.getColor(R.color.white))
        }
    }
}
