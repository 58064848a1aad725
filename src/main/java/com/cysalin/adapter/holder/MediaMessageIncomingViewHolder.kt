/*
 * Binds an incoming image or video message in the chat list. populateData reads the message at the
 * holder's layout position, so it needs a bound position. It sets the fonts, a tap handler that
 * opens the full image or video screen, the time text and the date header through
 * ChatAdapter.displayDateTime. It then sets the play icon, the thumbnail loaded through Coil by
 * loadThumbnail, and the row background.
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

class MediaMessageIncomingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    fun populateData(context: Context, messages: List<Message>) {
        val message = messages[layoutPosition]
        val linearLayout = itemView as LinearLayout
        TypefaceHelper.getInstance().setTypeface(linearLayout, "fonts/HelveticaNeue.ttf")

        itemView.findViewById<ImageView>(R.id.message_image).setOnClickListener {
            // The position is read again when the image is tapped rather than captured at bind
            // time, so a recycled or moved view opens the message it shows now.
            val tappedMessage = messages[layoutPosition]
            when (tappedMessage.type) {
                "image" -> ImageActivity.start(context, tappedMessage.url)
                "video" -> VideoActivity.start(context, tappedMessage.videoUrl,
                        tappedMessage.thumbnailUrl, tappedMessage.filePath)
            }
        }

        // The first message has nothing before it to compare with, so it counts as a new day. Any
        // other message is checked against the timestamp of the message just above it.
        val sameDay = if (layoutPosition > 0) {
            isSameDay(messages[layoutPosition].timestamp, messages[layoutPosition - 1].timestamp)
        } else false
        // Lowercasing turns 3:05PM into 3:05pm, and Locale.US keeps the marker in English.
        itemView.findViewById<TextView>(R.id.timestamp_text).text =
                SimpleDateFormat("h:mma", Locale.US).format(Date(message.timestamp)).lowercase(Locale.US)
        ChatAdapter.displayDateTime(message, itemView.findViewById<RelativeLayout>(R.id.date_time_layout),
                sameDay, layoutPosition)

        // Only the image and video types change the play icon and the thumbnail. Images hide the
        // icon and load the url, while videos show the icon and load the thumbnailUrl.
        when (message.type) {
            "image" -> {
                itemView.findViewById<ImageView>(R.id.play_image).visibility = View.GONE
                val url = message.url
                if (url != null) {
                    itemView.findViewById<ImageView>(R.id.message_image).loadThumbnail(url)
                }
            }
            "video" -> {
                itemView.findViewById<ImageView>(R.id.play_image).visibility = View.VISIBLE
                val url = message.thumbnailUrl
                if (url != null) {
                    itemView.findViewById<ImageView>(R.id.message_image).loadThumbnail(url)
                }
            }
        }

        // Both branches set a colour because a recycled row may still carry the background of the
        // message it showed before.
        if (message.consultationId != null) {
            itemView.setBackgroundColor(context.getColor(R.color.consultBackground))
        } else {
            itemView.setBackgroundColor(context.getColor(R.color.white))
        }
    }

    // Loads the image with a placeholder and rounded, center-cropped corners
    private fun ImageView.loadThumbnail(url: String) {
        // Each call builds a new request from the shared loader's defaults, with this view as the
        // target.
        val loader = Coil.loader()
        val builder = LoadRequestBuilder(context, loader.defaults).data(url)
        builder.target(this)
        builder.placeholder(R.drawable.placeholder)
        builder.transformations(RoundedCornerCenterCropTransformation(10.0f))
        loader.load(builder.build())
    }
}
