/*
 * Shows a payment-card list in a RecyclerView built from a mixed list of row objects: a title,
 * card rows, an add-card row and a no-cards placeholder. getItemViewType turns each item's class
 * into a layout resource id, and that id doubles as the view type. So onCreateViewHolder inflates
 * it directly and picks the holder, and onBindViewHolder casts the item back to the matching row
 * class. Every holder applies a font to its root view, which it casts to LinearLayout, so each row
 * layout needs a LinearLayout root. Card rows and the add-card row call the lambdas stored in
 * their items when tapped.
 */
package com.cysalin.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.model.PaymentCard
import com.cysalin.model.WpPaymentAccount
import org.jetbrains.anko.alert

/**
 * The list is only read by position, so the caller decides the row order, for example title, then
 * cards, then add-card.
 */
open class PaymentCardAdapter(private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * PaymentCardTitle and PaymentNoCards carry no data; only their class selects the row layout.
     */
    class PaymentCardTitle
    class PaymentNoCards
    /**
     * action runs each time the add-card row is tapped.
     */
    class AddPaymentCard(var action: () -> Unit)

    /**
     * paymentCard is read as a WpPaymentAccount or a PaymentCard. starAction runs on a star tap,
     * and deleteAction runs only after the user confirms the delete dialog.
     */
    class PaymentCardItem(var paymentCard: Any, var starAction: () -> Unit, var deleteAction: () -> Unit)

    /**
     * The view type is itself a layout id, so each branch inflates viewType. Title, no-cards and
     * any other type all get the data-less DefaultHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.row_payment_card -> {
                val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                PaymentCardHolder(v)
            }
            R.layout.row_payment_add_card -> {
                val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                AddPaymentHolder(v)
            }
            R.layout.row_payment_no_cards -> {
                val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                DefaultHolder(v)
            }
            R.layout.row_payment_title -> {
                val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                DefaultHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                DefaultHolder(v)
            }
        }
    }

    /**
     * Switches on holder.itemViewType rather than re-checking the item, so each cast of
     * items[position] relies on getItemViewType having mapped that same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            R.layout.row_payment_card -> {
                val viewHolder = holder as PaymentCardHolder
                viewHolder.bind(items[position] as PaymentCardItem)
            }
            R.layout.row_payment_add_card -> {
                val viewHolder = holder as AddPaymentHolder
                viewHolder.bind(items[position] as AddPaymentCard)
            }
            // The placeholder row gets the italic face; the title row falls to else and gets the
            // regular face.
            R.layout.row_payment_no_cards -> {
                val viewHolder = holder as DefaultHolder
                viewHolder.bind("fonts/HelveticaNeueItalic.ttf")
            }
            else -> {
                val viewHolder = holder as DefaultHolder
                viewHolder.bind("fonts/HelveticaNeue.ttf")
            }
        }
    }

    /**
     * Checks run in order on the item's runtime class; any other class falls back to the add-card
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is PaymentCardTitle -> R.layout.row_payment_title

            item is PaymentCardItem -> R.layout.row_payment_card

            item is AddPaymentCard -> R.layout.row_payment_add_card

            item is PaymentNoCards -> R.layout.row_payment_no_cards

            else -> R.layout.row_payment_add_card
        }
    }

    override fun getItemCount() = items.size

    class DefaultHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * typeface is an asset path handed to TypefaceHelper and applied across the whole row.
         */
        fun bind(typeface: String) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, typeface)
        }
    }

    class AddPaymentHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(addPaymentCard: AddPaymentCard) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // Set on every bind so a recycled row calls the action of the item it now shows.
            itemView.setOnClickListener {
                addPaymentCard.action()
            }
        }
    }

    class PaymentCardHolder(v: View) : RecyclerView.ViewHolder(v) {
        @SuppressLint("SetTextI18n")
        fun bind(paymentCardItem: PaymentCardItem) {
            // These defaults hold when paymentCard is neither supported type: the row then reads
            // "Card ending in " with no digits, an empty star and "/" as the expiry.
            var isDefault = false
            var cardNumberMasked = ""
            var expirationMonth = ""
            var expirationYear = ""
            var cardLogo = ""

            val card = paymentCardItem.paymentCard
            when (card) {
                is WpPaymentAccount -> {
                    // The default flag is a string, so only exactly "true" fills the star; "True"
                    // or null leaves it empty.
                    isDefault = card.isDefault == "true"
                    // Keeps the last four characters, e.g. "XXXXXXXXXXXX1234" gives "1234"; a
                    // shorter value is kept whole.
                    cardNumberMasked = card.truncatedCardNumber?.takeLast(4) ?: ""
                    expirationMonth = card.expirationMonth ?: ""
                    expirationYear = card.expirationYear ?: ""
                    cardLogo = card.cardType ?: ""
                }
                else -> {
                    // The safe cast turns any other type into nulls and the empty defaults instead
                    // of throwing.
                    val paymentCard = card as? PaymentCard
                    isDefault = paymentCard?.isDefault == "true"
                    cardNumberMasked = paymentCard?.cardNumberMasked?.takeLast(4) ?: ""
                    expirationMonth = paymentCard?.expirationMonth ?: ""
                    expirationYear = paymentCard?.expirationYear ?: ""
                    cardLogo = paymentCard?.cardLogo ?: ""
                }
            }

            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // The star is set in both branches so a recycled row never keeps the previous card's
            // state.
            if (isDefault) {
                itemView.findViewById<ImageView>(R.id.star_image).setBackgroundResource(R.drawable.star_filled_icon)
            } else
                itemView.findViewById<ImageView>(R.id.star_image).setBackgroundResource(R.drawable.star_empty_icon)

            itemView.findViewById<TextView>(R.id.exp_date_text).text = "$expirationMonth/$expirationYear"

            // Spaces are stripped so a type such as "American Express" becomes "AmericanExpress"
            // and matches the case-insensitive "americanexpress" check.
            val cardType = cardLogo.replace(" ", "")

            // Branches are tried in order with case-insensitive substring matching, so the first
            // brand found inside cardType wins. An empty type or unknown brand gets the generic
            // icon and a "Card" title.
            val cardTitle = if (!cardType.isNullOrEmpty()) {
                when {
                    cardType.contains("amex", true) -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.amex))
                        "American Express ending in $cardNumberMasked"
                    }
                    cardType.contains("americanexpress", true) -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.amex))
                        "American Express ending in $cardNumberMasked"
                    }
                    cardType.contains("visa", true) -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.visa))
                        "Visa ending in $cardNumberMasked"
                    }
                    cardType.contains("mastercard", true) -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.mastercard))
                        "Mastercard ending in $cardNumberMasked"
                    }
                    cardType.contains("discover", true) -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.discover))
                        "Discover ending in $cardNumberMasked"
                    }
                    else -> {
                        itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.cards_icon))
                        "Card ending in $cardNumberMasked"
                    }
                }
            } else {
                itemView.findViewById<ImageView>(R.id.card_type_image).setImageDrawable(itemView.context?.resources?.getDrawable(R.drawable.cards_icon))
                "Card ending in $cardNumberMasked"
            }

            val spannableString = SpannableStringBuilder(cardTitle)
            // Bolds the last four characters of the title, which are the card digits when four
            // were available. With "12" as the number, "Visa ending in 12" bolds "n 12". The title
            // is always longer than four characters, so the start index stays positive.
            spannableString.setSpan(StyleSpan(Typeface.BOLD), cardTitle.length - 4, cardTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(R.id.card_number_text).text = spannableString

            // CLICKS
            itemView.findViewById<LinearLayout>(R.id.star_layout).setOnClickListener {
                // Re-registered on each bind, like the delete listener below, so taps act on the
                // current item.
                paymentCardItem.starAction()
            }

            itemView.findViewById<LinearLayout>(R.id.delete_layout).setOnClickListener {
                // Anko alert: deleteAction runs only from the Yes button, and No just dismisses.
                itemView.context?.alert("Are you sure you want to delete this payment card?", "Delete Card?") {
                    positiveButton("Yes") {
                        paymentCardItem.deleteAction()
                    }
                    negativeButton("No") {}
                }?.show()
            }
        }
    }
}
