/*
 * Shows a getting-started card for payments. Fonts are applied once when the holder is built.
 * populate then fills the elapsed-time label and chooses the logo and provider label from
 * SharingManager.paymentProvider.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.manager.SharingManager
import com.cysalin.model.AwsCard
import com.cysalin.utils.getDurationBreakdown

class WPGetStartedCardViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    init {
        // Fonts are set once in init, since these views stay with this holder across rebinds. The
        // root gets the light face, and the button and provider label get the regular one.
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<CardView>(R.id.layoutMain), "fonts/HelveticaNeueLight.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.buttonGetStarted), "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.textPaymentProvider), "fonts/HelveticaNeue.ttf")
    }

    fun populate(context: Context?, card: AwsCard) {
        val messageTime = itemView.findViewById<TextView>(R.id.textCardMessageTime)
        // The timestamp passes through Double before Long, so any fractional part is dropped; for
        // example, 1500.9 becomes 1500.
        messageTime.text = getDurationBreakdown(card.timestamp.toDouble().toLong())
        // Only an exact match on the first string selects the first logo and label. Any other
        // value, null included, falls to the else branch.
        when (SharingManager.paymentProvider) {
            "worldpay" -> {
                itemView.findViewById<ImageView>(R.id.imageLogo).setImageResource(R.drawable.icon_sikka_logo_blue)
                val textPaymentProvider = itemView.findViewById<TextView>(R.id.textPaymentProvider)
                textPaymentProvider.text = "worldpay"
            }
            else -> {
                itemView.findViewById<ImageView>(R.id.imageLogo).setImageResource(R.drawable.sikka_pay_logo)
                val textPaymentProvider = itemView.findViewById<TextView>(R.id.textPaymentProvider)
                textPaymentProvider.text = "sphere"
            }
        }

    }
}
