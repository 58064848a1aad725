/*
 * Shows the intake screen as one RecyclerView list built from mixed items: a header, a
 * step-progress bar, a disclaimer, collapsible forms and a submit row. getItemViewType maps each
 * item's runtime class to a layout resource id. onCreateViewHolder inflates that id and picks the
 * matching holder, and onBindViewHolder casts the holder and the item back by the same id, so all
 * three mappings must be changed together. A form row flips its own open flag and passes its
 * position to the listener, and its sections are shown in a nested IntakeSectionAdapter.
 */
package com.cysalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R
import com.cysalin.model.Form

/**
 * Each element of items should be an IntakeSteps, IntakeHeader, IntakeDisclaimer, Form or
 * SubmitIntakeFormListener. The listener receives the layout position of a form row whose title
 * was tapped.
 */
class IntakeFormAdapter(private val items: List<Any>, var listener: ((Int) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  // View types are the layout resource ids of the rows
  override fun onCreateViewHolder(parent: ViewGroup, viewType:
  Int): RecyclerView.ViewHolder {
    // getItemViewType only returns these five ids, so the else branch is a fallback. It inflates
    // whatever id it gets and wraps the view in a DisclaimerHolder.
    when (viewType) {
      R.layout.parking_lot_check_in_header -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return HeaderHolder(v)
      }
      R.layout.parking_lot_check_in_steps -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return StepsHolder(v)
      }
      R.layout.row_intake_disclaimer -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return DisclaimerHolder(v)
      }
      R.layout.row_intake_form -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return FormHolder(v)
      }
      R.layout.row_intake_submit -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return IntakeSectionAdapter.SubmitHolder(v)
      }
      else -> {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return DisclaimerHolder(v)
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position:
  Int) {
    // holder.itemViewType is the id getItemViewType returned for this position, so each cast of
    // the holder and the item matches. Disclaimer rows ignore their item entirely.
    when (holder.itemViewType) {
      R.layout.parking_lot_check_in_header -> (holder as HeaderHolder).bind(items[position] as IntakeHeader)
      R.layout.parking_lot_check_in_steps -> (holder as StepsHolder).bind(items[position] as IntakeSteps)
      R.layout.row_intake_disclaimer -> (holder as DisclaimerHolder).bind()
      R.layout.row_intake_form -> (holder as FormHolder).bind(items[position] as Form, listener)
      R.layout.row_intake_submit -> (holder as IntakeSectionAdapter.SubmitHolder).bind(items[position] as SubmitIntakeFormListener)
      else -> (holder as DisclaimerHolder).bind()
    }
  }

  /**
   * Any object that is not one of the known types renders as a disclaimer row, because its bind
   * uses no item data.
   */
  override fun getItemViewType(position: Int): Int {
    val item = items[position]
    return when (item) {
      is IntakeSteps -> R.layout.parking_lot_check_in_steps
      is IntakeHeader -> R.layout.parking_lot_check_in_header
      is IntakeDisclaimer -> R.layout.row_intake_disclaimer
      is Form -> R.layout.row_intake_form
      is SubmitIntakeFormListener -> R.layout.row_intake_submit
      else -> R.layout.row_intake_disclaimer
    }
  }

  override fun getItemCount(): Int { return items.size }

  class FormHolder(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * The cast to LinearLayout throws if the row layout's root is any other view type.
     */
    fun bind(form: Form, listener: (Int) -> Unit) = with(itemView) {
        TypefaceHelper.getInstance().setTypeface(this as LinearLayout, "fonts/HelveticaNeue.ttf")
        if (form.open) {
          itemView.findViewById<LinearLayout>(R.id.section_layout).visibility = View.VISIBLE
        }
        else {
          itemView.findViewById<LinearLayout>(R.id.section_layout).visibility = View.GONE
        }
        // Shading follows the adapter position, so header and steps rows count too. For example, a
        // form at position 4 gets a white title and one at position 5 gets grey6.
        if (layoutPosition % 2 == 0) {
          itemView.findViewById<RelativeLayout>(R.id.title_layout).setBackgroundColor(itemView.resources.getColor(R.color.white))
        }
        else {
          itemView.findViewById<RelativeLayout>(R.id.title_layout).setBackgroundColor(itemView.resources.getColor(R.color.grey6))
        }
        // The handler reads layoutPosition when the tap happens, not when the row is bound. It
        // only flips the model's open flag, so section_layout changes only after the listener
        // causes this row to be bound again.
        itemView.findViewById<RelativeLayout>(R.id.title_layout).setOnClickListener {
          form.open = !form.open
          listener.invoke(layoutPosition)
        }
        itemView.findViewById<TextView>(R.id.title_text).text = form.title
        // A new layout manager and a new nested adapter are created on every bind, so nothing from
        // a recycled row's previous form is reused.
        val linearLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
        itemView.findViewById<RecyclerView>(R.id.sections_recyclerview).layoutManager = linearLayoutManager
        // When sections is null, the adapter is cleared, so a recycled row shows no sections of its
        // previous form.
        itemView.findViewById<RecyclerView>(R.id.sections_recyclerview).adapter = form.sections?.let { IntakeSectionAdapter(it) }
    }
  }
  class IntakeSteps(val step: Int)
  class IntakeHeader(val headerText1: String, val headerText2: String)
  class IntakeDisclaimer()
  /**
   * An item implementing this interface gets the submit row, and it is handed to
   * IntakeSectionAdapter.SubmitHolder.bind.
   */
  interface SubmitIntakeFormListener {
    fun onSubmit()
  }
  class StepsHolder(v: View) : RecyclerView.ViewHolder(v) {
    fun bind(steps: IntakeSteps) {
      with(itemView) {
        TypefaceHelper.getInstance().setTypeface(this as LinearLayout, "fonts/HelveticaNeue.ttf")
        // Step 2 colours the first two progress segments and the step-2 circle. Step 3
        // additionally colours the step2b and step3a segments and the step-3 circle. Any other
        // value, including 1, sets nothing here.
        when (steps.step) {
          2 -> {
            itemView.findViewById<View>(R.id.step1_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<View>(R.id.step2a_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<TextView>(R.id.step2_text)
                .setBackgroundResource(R.drawable.parking_lot_step_circle)
            itemView.findViewById<TextView>(R.id.step2_text).setTextColor(itemView.resources
                  .getColor(R.color.white))

          }
          3 -> {
            itemView.findViewById<View>(R.id.step1_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<View>(R.id.step2a_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<View>(R.id.step2b_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<View>(R.id.step3a_progress_view)
                .setBackgroundColor(itemView.resources.getColor(R.color.blue3))
            itemView.findViewById<TextView>(R.id.step2_text)
                .setBackgroundResource(R.drawable.parking_lot_step_circle)
            itemView.findViewById<TextView>(R.id.step2_text).setTextColor(itemView.resources.getColor(R.color.white))
            itemView.findViewById<TextView>(R.id.step3_text)
                .setBackgroundResource(R.drawable.parking_lot_step_circle)
            itemView.findViewById<TextView>(R.id.step3_text).setTextColor(
                itemView.resources
                  .getColor(R.color.white))
          }
        }
      }
    }
  }
  class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
    fun bind(header: IntakeHeader) {
      with(itemView) {
        // The first header line uses the regular typeface and the second uses the light one.
        TypefaceHelper.getInstance().setTypeface(this.findViewById<TextView>(R.id.header1_text), "fonts/HelveticaNeue.ttf")
        TypefaceHelper.getInstance().setTypeface(this.findViewById<TextView>(R.id.header2_text), "fonts/HelveticaNeueLight.ttf")
        itemView.findViewById<TextView>(R.id.header1_text).text = header.headerText1
        itemView.findViewById<TextView>(R.id.header2_text).text = header.headerText2
      }
    }
  }
  class DisclaimerHolder(v: View) : RecyclerView.ViewHolder(v) {
    fun bind() {
      with(itemView) {
        // The disclaimer content comes entirely from the layout, so binding only applies the light
        // typeface across the root LinearLayout.
        TypefaceHelper.getInstance().setTypeface(this as LinearLayout, "fonts/HelveticaNeueLight.ttf")
      }
    }
  }

}
