/*
 * Renders a mixed intake list of a header, steps, question sections and a submit row in one
 * RecyclerView. getItemViewType maps each item's runtime class to a layout resource id, which also
 * serves as the view type. onCreateViewHolder inflates that layout and picks the matching holder,
 * and onBindViewHolder casts the item at that position back to the class that chose the layout.
 * Each section row hosts its own nested vertical list of questions.
 */
package com.cysalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.model.Section

import kotlinx.android.synthetic.main.row_intake_section.view.*
import kotlinx.android.synthetic.main.row_intake_submit.view.*

class IntakeSectionAdapter(private val items: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Because the view type is itself a layout id, it is passed straight to inflate; attachToRoot
    // is false because RecyclerView attaches the view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        R.layout.parking_lot_check_in_header -> IntakeFormAdapter.HeaderHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        R.layout.parking_lot_check_in_steps -> IntakeFormAdapter.StepsHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        R.layout.row_intake_section -> SectionHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        R.layout.row_intake_submit -> SubmitHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        else -> SubmitHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    // itemViewType was set from getItemViewType for this same item class, so each cast here
    // matches the holder created for that type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            R.layout.parking_lot_check_in_header -> (holder as IntakeFormAdapter.HeaderHolder).bind(items[position] as IntakeFormAdapter.IntakeHeader)
            R.layout.parking_lot_check_in_steps -> (holder as IntakeFormAdapter.StepsHolder).bind(items[position] as IntakeFormAdapter.IntakeSteps)
            R.layout.row_intake_section -> (holder as SectionHolder).bind(items[position] as Section)
            R.layout.row_intake_submit -> (holder as SubmitHolder).bind(items[position] as IntakeFormAdapter.SubmitIntakeFormListener)
            else -> (holder as SubmitHolder).bind(items[position] as IntakeFormAdapter.SubmitIntakeFormListener)
        }
    }

    // For example, the items header, steps, section, section and listener give the header, steps,
    // section, section and submit layouts in that order.
    override fun getItemViewType(position: Int) = when (val item = items[position]) {
        is IntakeFormAdapter.IntakeSteps -> R.layout.parking_lot_check_in_steps
        is IntakeFormAdapter.IntakeHeader -> R.layout.parking_lot_check_in_header
        is Section -> R.layout.row_intake_section
        is IntakeFormAdapter.SubmitIntakeFormListener -> R.layout.row_intake_submit
        else -> R.layout.row_intake_section
    }

    override fun getItemCount(): Int = items.size

    class SectionHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Holders are reused, so every bind reapplies the font and builds a fresh layout manager
         * and question adapter. When questions is non-null, the let block ends in an assignment,
         * so bind returns Unit.
         */
        fun bind(section: Section): Unit? {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")
            itemView.title_text.text = section.title
            val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
            itemView.questions_recyclerview.layoutManager = layoutManager

            // A section with null questions clears the adapter a recycled holder last set, and
            // bind returns null in that case.
            itemView.questions_recyclerview.adapter = null
            return section.questions?.let {
                itemView.questions_recyclerview.adapter =
                        IntakeQuestionAdapter(it) {
                            // Posting defers the refresh to a later message, so it does not run
                            // while the nested list is computing layout or scrolling. It reads
                            // whichever adapter is current at that moment.
                            itemView.questions_recyclerview.post {
                                itemView.questions_recyclerview.adapter?.notifyDataSetChanged()
                            }
                        }
            }
        }
    }

    class SubmitHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(submitListener: IntakeFormAdapter.SubmitIntakeFormListener) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")
            // Setting a new listener on each bind means a recycled row calls only the latest
            // submitListener.
            itemView.submit_button.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    submitListener.onSubmit()
                }
            })
        }

    }

}
