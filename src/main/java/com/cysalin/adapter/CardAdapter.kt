/*
 * Shows a list of cards in a RecyclerView, with one row layout per card kind. The layout resource
 * ID doubles as the view type, so getItemViewType, onCreateViewHolder and onBindViewHolder must
 * all map the same IDs to the same holders. Null cards and unrecognised card types fall back to
 * the default layout. The click listener reaches only receipt rows, and default rows are stretched
 * across every column when a staggered grid hosts the list.
 */
package com.cysalin.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.cysalin.R
import com.cysalin.adapter.holder.DefaultCardViewHolder
import com.cysalin.adapter.holder.WPGetStartedCardViewHolder
import com.cysalin.adapter.holder.WPReceiptCardViewHolder
import com.cysalin.model.AwsCard
import com.cysalin.model.WpPaymentReceiptCard

/**
 * context may be null and is handed unchanged to every holder's populate call. listener is used
 * only by receipt rows.
 */
class CardAdapter(private val context: Context?, private val cards: List<AwsCard?>, private val listener: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // A null entry gives a null cardType and lands in the else branch. For example, a null at
        // position 3 renders as a default card rather than failing.
        return when (cards[position]?.cardType) {
            AwsCard.WORLD_PAY_GET_STARTED -> R.layout.row_card_wp_get_started
            AwsCard.WORLD_PAY_RECEIPT -> R.layout.row_card_wp_receipt
            else -> R.layout.row_card_default
        }
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * viewType is the layout ID chosen by getItemViewType. Any ID not matched here gets the
     * default holder, mirroring the else branch there.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        return when (viewType) {
            R.layout.row_card_wp_get_started -> {
                val view = layoutInflater.inflate(R.layout.row_card_wp_get_started, viewGroup, false)
                WPGetStartedCardViewHolder(view)
            }

            R.layout.row_card_wp_receipt -> {
                val view = layoutInflater.inflate(R.layout.row_card_wp_receipt, viewGroup, false)
                WPReceiptCardViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.row_card_default, viewGroup, false)
                DefaultCardViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // itemViewType is the type the holder was created with, so each cast below matches the
        // holder built in onCreateViewHolder.
        when (viewHolder.itemViewType) {
            R.layout.row_card_wp_get_started -> {
                val card = cards[position]
                // getItemViewType never picks this layout for a null entry; the check lets
                // populate take a non-null card.
                if (card != null) {
                    (viewHolder as WPGetStartedCardViewHolder).populate(context, card)
                }
            }

            R.layout.row_card_wp_receipt -> {
                // as? yields null when the card at this position is not a WpPaymentReceiptCard,
                // and in that case the row is left unpopulated instead of throwing.
                val card = cards[position] as? WpPaymentReceiptCard
                if (card != null) {
                    (viewHolder as WPReceiptCardViewHolder).populate(context, card, listener)
                }
            }

            else -> {
                // Default cards take the full width of a staggered grid. Under any other layout
                // manager the params are of a different class, the cast throws, the exception is
                // logged, and the row is still populated below.
                try {
                    val layoutParams = viewHolder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                    layoutParams.isFullSpan = true
                } catch (e: ClassCastException) {
                    Log.e(CardAdapter::class.java.simpleName, e.message.toString())
                }
                (viewHolder as DefaultCardViewHolder).populate(context)
            }
        }
    }
}
