/*
 * Renders a chat conversation as a RecyclerView list. It can only be set up through the
 * companion's build, which sorts the messages by timestamp and then either installs a
 * LinearLayoutManager plus a new adapter or swaps the list into the adapter already attached,
 * scrolling to the requested position either way. Each message's type string and sender pick a row
 * layout, and that layout ID serves as the view type for creating and binding holders.
 * displayDateTime is a shared helper that fills a row's date or time label and hides it when the
 * message falls on the same day as the one before.
 */
package com.cysalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cysalin.R
import com.cysalin.adapter.holder.EndConsultationViewHolder
import com.cysalin.adapter.holder.MediaMessageIncomingViewHolder
import com.cysalin.adapter.holder.MediaMessageOutgoingViewHolder
import com.cysalin.adapter.holder.StartConsultationViewHolder
import com.cysalin.adapter.holder.TextMessageIncomingViewHolder
import com.cysalin.adapter.holder.TextMessageOutgoingViewHolder
import com.cysalin.manager.SharedPreferenceManager
import com.cysalin.manager.SharingManager
import com.cysalin.model.Message
import com.cysalin.utils.isToday

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * The private constructor forces creation through build. messages is replaced wholesale by rebuild
 * rather than edited in place.
 */
class ChatAdapter private constructor(private val context: Context, private var messages: List<Message>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // dateFormat lives in the companion and is shared by every instance, so each new adapter
        // overwrites its time zone with the practice time zone read at that moment.
        dateFormat.timeZone = SharedPreferenceManager.getPracticeTimeZone()
    }

    /**
     * The list reference is swapped and the whole list redrawn with notifyDataSetChanged, with no
     * item-level diffing.
     */
    private fun rebuild(sikkaMessageModels: List<Message>) {
        this.messages = sikkaMessageModels
        notifyDataSetChanged()
    }

    /**
     * A known type with a matching sender picks a specific layout; anything else, including a null
     * type, gets row_chat_unknown. For example, a "text" message whose fromId equals the signed-in
     * account ID becomes row_chat_text_outgoing, and from any other ID it becomes
     * row_chat_text_incoming.
     */
    override fun getItemViewType(position: Int): Int {
        val layoutResourceId: Int
        val type = messages[position].type
        if (type != null) {
            val sikkaMessageType = messages[position].type
            if (sikkaMessageType != null) {
                when (sikkaMessageType) {
                    "start_consultation" -> {
                        layoutResourceId = R.layout.row_chat_start_consultation
                    }

                    "text" -> {
                        // Direction is decided by equality between the message's fromId and the
                        // current account ID from SharingManager.
                        layoutResourceId = if (messages[position].fromId == SharingManager.getAccountId()) {
                            R.layout.row_chat_text_outgoing
                        } else {
                            R.layout.row_chat_text_incoming
                        }
                    }

                    "end_consultation" -> {
                        layoutResourceId = R.layout.row_chat_end_consultation
                    }

                    "image", "video" -> {
                        // Image and video messages share the same media layouts and are split only
                        // by sender.
                        layoutResourceId = if (messages[position].fromId == SharingManager.getAccountId()) {
                            R.layout.row_chat_media_outgoing
                        } else {
                            R.layout.row_chat_media_incoming
                        }
                    }

                    else -> {
                        layoutResourceId = R.layout.row_chat_unknown
                    }
                }
            } else {
                //putting in the unknown case.
                layoutResourceId = R.layout.row_chat_unknown
            }
        } else {
            //putting in the unknown case.
            layoutResourceId = R.layout.row_chat_unknown
        }
        return layoutResourceId
    }

    /**
     * viewType is always one of the layout IDs returned by getItemViewType. Unmatched values build
     * the do-nothing unknown holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            R.layout.row_chat_start_consultation -> {
                val view = layoutInflater.inflate(R.layout.row_chat_start_consultation, parent, false)
                StartConsultationViewHolder(view)
            }

            R.layout.row_chat_text_incoming -> {
                val view = layoutInflater.inflate(R.layout.row_chat_text_incoming, parent, false)
                TextMessageIncomingViewHolder(view)
            }

            R.layout.row_chat_text_outgoing -> {
                val view = layoutInflater.inflate(R.layout.row_chat_text_outgoing, parent, false)
                TextMessageOutgoingViewHolder(view)
            }

            R.layout.row_chat_end_consultation -> {
                val view = layoutInflater.inflate(R.layout.row_chat_end_consultation, parent, false)
                EndConsultationViewHolder(view)
            }

            R.layout.row_chat_media_outgoing -> {
                val view = layoutInflater.inflate(R.layout.row_chat_media_outgoing, parent, false)
                MediaMessageOutgoingViewHolder(view)
            }

            R.layout.row_chat_media_incoming -> {
                val view = layoutInflater.inflate(R.layout.row_chat_media_incoming, parent, false)
                MediaMessageIncomingViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.row_chat_unknown, parent, false)
                UnknownMessageViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder except the unknown one is given the context and the full message list
        // rather than the position. Only the unknown holder receives the single message at this
        // position.
        val messages = this.messages
        when (holder.itemViewType) {
            R.layout.row_chat_start_consultation -> {
                val startHolder = holder as StartConsultationViewHolder
                startHolder.populateData(context, messages)
            }

            R.layout.row_chat_text_incoming -> {
                val textIncomingMessageHolder = holder as TextMessageIncomingViewHolder
                textIncomingMessageHolder.populateData(context, messages)
            }

            R.layout.row_chat_text_outgoing -> {
                val textMessageHolder = holder as TextMessageOutgoingViewHolder
                textMessageHolder.populateData(context, messages)
            }

            R.layout.row_chat_end_consultation -> {
                val endHolder = holder as EndConsultationViewHolder
                endHolder.populateData(context, messages)
            }

            R.layout.row_chat_media_incoming -> {
                val mediaIncomingHolder = holder as MediaMessageIncomingViewHolder
                mediaIncomingHolder.populateData(context, messages)
            }

            R.layout.row_chat_media_outgoing -> {
                val mediaOutgoingHolder = holder as MediaMessageOutgoingViewHolder
                mediaOutgoingHolder.populateData(context, messages)
            }

            else -> {
                val unknownHolder = holder as UnknownMessageViewHolder
                unknownHolder.populateData(messages[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Its populateData is empty, so an unknown message shows just the static content of
     * row_chat_unknown.
     */
    private inner class UnknownMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Unknown message types show no content.
        fun populateData(message: Message) {
        }
    }

    companion object {
        /**
         * Hour and minute with AM/PM and no space, for example 3:05PM. Locale.US fixes the English
         * AM/PM markers.
         */
        private val TEXT_TIME_FORMAT = SimpleDateFormat("h:mma", Locale.US)
        /**
         * Abbreviated English month name, a dot, then a two-digit day, used for messages not sent
         * today.
         */
        private val TEXT_DATE_FORMAT = SimpleDateFormat("MMM. dd", Locale.US)
        /**
         * Full date with the year and a literal "at" before the time. Every new adapter sets its
         * time zone to the practice zone.
         */
        val dateFormat = SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.US)

        /**
         * The list passed in is sorted in place, so the caller's ArrayList is reordered too, and
         * the adapter keeps that same list object.
         */
        fun build(
            context: Context?,
            recyclerView: RecyclerView,
            sikkaMessageModels: ArrayList<Message>,
            scrollPosition: Int
        ) {
            // With no context nothing happens: no sort, no adapter and no scroll.
            if (context == null) return
            // Sorts ascending by timestamp using a stable sort, so messages with equal timestamps
            // keep their order. Lists of zero or one message are left as they are.
            if (sikkaMessageModels.size > 1) {
                sikkaMessageModels.sortBy { it.timestamp }
            }
            // The first call attaches the layout manager and the adapter. Later calls reuse the
            // existing adapter, which must therefore be a ChatAdapter for the cast below.
            if (recyclerView.adapter == null) {
                val linearLayoutManager = LinearLayoutManager(context)
                recyclerView.layoutManager = linearLayoutManager
                val adapter = ChatAdapter(context, sikkaMessageModels)
                recyclerView.adapter = adapter
                linearLayoutManager.scrollToPosition(scrollPosition)
            } else {
                (recyclerView.adapter as ChatAdapter).rebuild(sikkaMessageModels)
                recyclerView.scrollToPosition(scrollPosition)
            }
        }

        /**
         * position 0 always shows the label. Later rows show it only when they start a new day;
         * for example, a row at position 4 that falls on the same day as position 3 gets GONE,
         * though its text is still set.
         */
        fun displayDateTime(message: Message, dateTimeLayout: View, isSameDayAsPrevious: Boolean, position: Int) {
            val isToday = isToday(message.timestamp)
            // The timestamp is taken as epoch milliseconds, which is what the Date constructor
            // expects.
            val date = Date(message.timestamp)
            val txtDateTime = dateTimeLayout.findViewById<TextView>(R.id.txt_date_time)
            // This local dateFormat shadows the companion's dateFormat, so the practice-time-zone
            // format is never used here. Today's messages show only the time; older ones show only
            // month and day.
            val dateFormat = if (isToday) TEXT_TIME_FORMAT else TEXT_DATE_FORMAT
            txtDateTime.text = dateFormat.format(date)

            if (position == 0) {
                dateTimeLayout.visibility = View.VISIBLE
            } else {
                dateTimeLayout.visibility = if (isSameDayAsPrevious) View.GONE else View.VISIBLE
            }
        }
    }
}
