/*
 * Turns a list of home cards into RecyclerView rows, picking a row layout from each card's type
 * string and binding it with one of three holders. getItemViewType returns the layout resource id
 * itself, so onCreateViewHolder inflates that id directly and onBindViewHolder casts the holder by
 * the same id. Text rows set fonts, underline a substring, show or hide optional lines and may
 * navigate on click. Appointment rows fill up to three fixed slots, and check-in rows only
 * navigate. Every holder navigates through the one NavController given to the adapter.
 */
package com.cysalin.adapter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.annotations.SerializedName
import com.cysalin.R
import com.cysalin.manager.SharedPreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeAdapter(private val items: List<HomeCard>, private val navController: NavController)
	: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

		// viewType is always one of the layout ids returned by getItemViewType, so each branch
		// inflates it as is; the else branch builds a TextHolder for any other id.
		return when (viewType) {

			R.layout.row_home_card_check_in-> {
				val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
				CheckInHolder(v)
			}
			R.layout.row_home_card_appointments-> {
				val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
				AppointmentsHolder(v)
			}
			R.layout.row_home_card_default-> {
				val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
				TextHolder(v)
			}
			else -> {
				val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
				TextHolder(v)
			}
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		// Each cast depends on onCreateViewHolder having built the matching holder for the same
		// id, so the two mappings must be changed together or the cast throws ClassCastException.
		when (holder.itemViewType) {

			R.layout.row_home_card_check_in -> (holder as CheckInHolder).bind(items[position], navController)

			R.layout.row_home_card_appointments -> (holder as AppointmentsHolder).bind(items[position])

			R.layout.row_home_card_default -> (holder as TextHolder).bind(items[position], navController)
			else -> (holder as TextHolder).bind(items[position], navController)
		}
	}

	/**
	 * For example, "check-in" maps to the check-in layout, while null and every unlisted type,
	 * including "form-request" and "appointment", fall through to the default layout handled by
	 * TextHolder.
	 */
	override fun getItemViewType(position: Int): Int {

		return when (items[position].type) {

			"appointments" -> R.layout.row_home_card_appointments

			"check-in" -> R.layout.row_home_card_check_in

			"text" -> R.layout.row_home_card_default

			else -> R.layout.row_home_card_default
		}
	}

	override fun getItemCount() = items.size

	class HomeCard (val type: String?,
	                val title: String?,
	                val text: String?,
	                @SerializedName("title_end") val titleEnd: String?,
	                val underlined: String?,
	                val phone: String?,
	                val appointments: List<Appointment>?)

	/**
	 * Date and time are kept as display strings and are shown without parsing.
	 */
	data class Appointment(val date: String?,
	                       val description: String?,
	                       val time: String?)

	class TextHolder(v: View): RecyclerView.ViewHolder(v) {

		fun bind(card: HomeCard, navController: NavController) {

			itemView.apply {

				// The cast requires the default row layout's root to be a CardView, or binding
				// throws.
				TypefaceHelper.getInstance().setTypeface(this as CardView, "fonts/HelveticaNeue.ttf")

				TypefaceHelper.getInstance().setTypeface(findViewById<TextView>(R.id.text), "fonts/HelveticaNeueLight.ttf")

				TypefaceHelper.getInstance().setTypeface(findViewById<TextView>(R.id.title_end_text), "fonts/HelveticaNeueMedium.ttf")

				with(findViewById<TextView>(R.id.text_title)) {

					text = card.title
				}

				// For example, with text "Call us today" and underlined "today", indexOf gives 8,
				// so the span covers 8 to 13.
				card.underlined?.takeIf { it.isNotEmpty() }?.let { underlined ->

					// Null when the text is null or lacks the underlined string, and then no span is set.
					val startSpan = card.text?.indexOf(underlined)?.takeIf { it >= 0 }

					// A null text becomes an empty builder, which then gets no span.
					val spannable = SpannableStringBuilder(card.text ?: "")

					startSpan?.let {

						spannable.setSpan(UnderlineSpan(), startSpan, startSpan + underlined.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
					}

					with(findViewById<TextView>(R.id.text)) {

						text = spannable
					}

				} ?: with(findViewById<TextView>(R.id.text)) {

					text = card.text
				}

				// Every branch sets visibility, because recycled rows would otherwise keep the
				// previous card's state.
				card.titleEnd?.takeIf { it.isNotEmpty() }?.let {

					with(findViewById<TextView>(R.id.title_end_text)) {

						visibility = View.VISIBLE

						text = card.titleEnd
					}

				} ?: with(findViewById<TextView>(R.id.title_end_text)) {

					visibility = View.GONE
				}

				// Only "form-request" cards get a click listener, which opens the intake form. A recycled
				// row drops the one it had.
				this.setOnClickListener(null)
				if (card.type == "form-request") {

					this.setOnClickListener {

						navController.navigate(R.id.actionIntakeForm)
					}

				} else if (card.type == "appointment") {

					// Show the checked-in badge when the stored check-in date is today
					if (SharedPreferenceManager.getPersistentString("check-in",
						String()) == SimpleDateFormat("yyyy-MM-dd",
						Locale.US).format(Date())) {

						// Date() is formatted in the device's default time zone, so the match is
						// on the local calendar day.
						findViewById<LinearLayout>(R.id.checked_in_layout).visibility = View.VISIBLE
					} else {

						findViewById<LinearLayout>(R.id.checked_in_layout).visibility = View.GONE
					}
				} else {

					// Cards that are neither type hide the badge, so a recycled row never keeps
					// it.
					findViewById<LinearLayout>(R.id.checked_in_layout).visibility = View.GONE
				}

				// The phone line is shown only for a non-empty number and is hidden otherwise.
				card.phone?.takeIf { it.isNotEmpty() }?.let {

					with(findViewById<TextView>(R.id.phone_text)) {

						visibility = View.VISIBLE

						text = card.phone
					}

				} ?: with(findViewById<TextView>(R.id.phone_text)) {

					visibility = View.GONE
				}
			}
		}
	}

	class AppointmentsHolder(v: View): RecyclerView.ViewHolder(v) {

		/**
		 * run returns the result of the let, which is null when appointments is null; no caller
		 * reads it.
		 */
		fun bind(card: HomeCard): Unit? = itemView.run {

			// The appointments layout's root must be a CardView for this cast to succeed.
			TypefaceHelper.getInstance().setTypeface(this as CardView, "fonts/HelveticaNeueLight.ttf")

			TypefaceHelper.getInstance().setTypeface(findViewById<TextView>(R.id.text_title), "fonts/HelveticaNeue.ttf")

			TypefaceHelper.getInstance().setTypeface(findViewById<TextView>(R.id.title_end_text), "fonts/HelveticaNeue.ttf")

			with (findViewById<TextView>(R.id.text_title)) {

				text = card.title
			}

			// The three slots are filled by index. For example, a list of two fills slots 1 and 2
			// and hides slot 3, and entries after the third are never shown.
			card.appointments?.let { appointments ->

				if (appointments.isNotEmpty()) {

					with(findViewById<TextView>(R.id.apt1_date_text)) {

						text = appointments[0].date
					}

					with(findViewById<TextView>(R.id.apt1_time_text)) {

						text = appointments[0].time
					}

					with(findViewById<TextView>(R.id.apt1_description_text)) {

						text = appointments[0].description
					}
				} else {

					with(findViewById<TextView>(R.id.apt1_date_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt1_time_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt1_description_text)) {

						visibility = View.GONE
					}
				}

				if (appointments.size > 1) {

					with(findViewById<TextView>(R.id.apt2_date_text)) {

						text = appointments[1].date
					}

					with(findViewById<TextView>(R.id.apt2_time_text)) {

						text = appointments[1].time
					}

					with(findViewById<TextView>(R.id.apt2_description_text)) {

						text = appointments[1].description
					}
				} else {

					with(findViewById<TextView>(R.id.apt2_date_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt2_time_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt2_description_text)) {

						visibility = View.GONE
					}
				}

				if (appointments.size > 2) {

					with(findViewById<TextView>(R.id.apt3_date_text)) {

						text = appointments[2].date
					}

					with(findViewById<TextView>(R.id.apt3_time_text)) {

						text = appointments[2].time
					}

					with(findViewById<TextView>(R.id.apt3_description_text)) {

						text = appointments[2].description
					}
				} else {

					with(findViewById<TextView>(R.id.apt3_date_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt3_time_text)) {

						visibility = View.GONE
					}

					with(findViewById<TextView>(R.id.apt3_description_text)) {

						visibility = View.GONE
					}
				}
			}
		}
	}

	/**
	 * The card's fields are not read here; the whole row only opens the parking lot check-in
	 * screen, and its root must be a RelativeLayout for the cast to succeed.
	 */
	class CheckInHolder(v: View): RecyclerView.ViewHolder(v) {

		fun bind(card: HomeCard, navController: NavController) {

			itemView.apply {

				TypefaceHelper.getInstance().setTypeface(this as RelativeLayout, "fonts/HelveticaNeue.ttf")

				this.setOnClickListener {

					navController.navigate(R.id.actionParkingLotCheckIn)
				}
			}
		}
	}
}
