/*
 * Binds an outgoing image or video message in the chat list from the message at the holder's
 * layout position. It sets the font and a tap handler that opens the full image or video screen.
 * It fills the time text and passes the date header to ChatAdapter.displayDateTime, along with
 * whether the message shares a day with the one before. Next, the image view is reset to the
 * placeholder before a thumbnail for the message type is loaded through Coil. Last, the row
 * background is chosen from whether the message belongs to a consultation.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.LoadRequestBuilder
import coil.util.CoilUtils

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.activity.ImageActivity
import com.cysalin.activity.VideoActivity
import com.cysalin.adapter.ChatAdapter
import com.cysalin.model.Message
import com.cysalin.utils.isSameDay
import com.cysalin.view.RoundedCornerCenterCropTransformation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaMessageOutgoingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun populateData(context: Context, messages: List<Message>) {
        val message = messages[layoutPosition]


        val linearLayout = itemView as LinearLayout
        TypefaceHelper.getInstance().setTypeface(linearLayout, "fonts/HelveticaNeue.ttf")

        itemView.findViewById<ImageView>(R.id.message_image).setOnClickListener {
            // The list is indexed again at tap time, not at bind time, so after recycling the tap
            // opens the message the view shows now and not an older one.
            val tappedMessage = messages[layoutPosition]
            when (tappedMessage.type) {
                "image" -> ImageActivity.start(context, tappedMessage.url)
                "video" -> VideoActivity.start(context, tappedMessage.videoUrl,
                        tappedMessage.thumbnailUrl, tappedMessage.filePath)
            }
        }
        // Position 0 is always a new day because it has no previous message. Every later message
        // compares its timestamp with the one at position minus one.
        val sameDay = if (layoutPosition > 0) {
            isSameDay(messages[layoutPosition].timestamp, messages[layoutPosition - 1].timestamp)
        } else false

        // The lowercase call turns 3:05PM into 3:05pm, and Locale.US keeps the marker in English.
        itemView.findViewById<TextView>(R.id.timestamp_text).text =
                SimpleDateFormat("h:mma", Locale.US).format(Date(message.timestamp)).lowercase(Locale.US)
        ChatAdapter.displayDateTime(message, itemView.findViewById<RelativeLayout>(R.id.date_time_layout),
                sameDay, layoutPosition)
        // A message without a link yet (null, or "" as a message made here starts) shows the
        // placeholder, not the picture a recycled view showed or was still loading.
        CoilUtils.clear(itemView.findViewById<ImageView>(R.id.message_image))
        itemView.findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.placeholder)
        when (message.type) {
            "image" -> {
                itemView.findViewById<ImageView>(R.id.play_image).visibility = View.GONE
                // takeIf drops an empty link, so that message keeps the placeholder set above and
                // no load is started.
                message.url?.takeIf { it.isNotEmpty() }?.let { url ->
                    itemView.findViewById<ImageView>(R.id.message_image).loadThumbnail(url)
                }
            }
            "video" -> {
                // Videos show the play icon over a still picture taken from thumbnailUrl, not from
                // the video link.
                itemView.findViewById<ImageView>(R.id.play_image).visibility = View.VISIBLE
                message.thumbnailUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                    itemView.findViewById<ImageView>(R.id.message_image).loadThumbnail(url)
                }
            }
        }

        // A colour is set on both paths so a reused row never keeps the previous message's
        // background.
        if (message.consultationId != null) {
            itemView.setBackgroundColor(context.getColor(R.color.consultBackground))
        } else {
            itemView.setBackgroundColor(context.getColor(R.color.white))
        }
    }

    // Loads the image with a placeholder and rounded, center-cropped corners
    private fun ImageView.loadThumbnail(url: String) {
        // A fresh request is built on every call from the shared loader's defaults, with this
        // image view as the target.
        val loader = Coil.loader()
        val builder = LoadRequestBuilder(context, loader.defaults).data(url)
        builder.target(this)
        builder.placeholder(R.drawable.placeholder)
        builder.transformations(RoundedCornerCenterCropTransformation(10.0f))
        loader.load(builder.build())
    }
}
