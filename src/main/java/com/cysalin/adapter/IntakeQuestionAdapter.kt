/*
 * Shows a list of intake questions in a RecyclerView and writes what the user enters straight back
 * into the same Question objects, so the list passed in ends up holding the answers.
 * getItemViewType turns each question's type string into a row layout id. That id is also the view
 * type: onCreateViewHolder inflates it and onBindViewHolder uses it to cast the holder. Every
 * holder's bind removes the watchers it stored on an earlier bind before adding new ones, because
 * RecyclerView reuses holders for other positions. Choice rows redraw their selection on click,
 * and the multi-choice row nests a second adapter that shares a MultiChoice list with its holder.
 */
package com.cysalin.adapter

import android.graphics.Typeface
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.google.gson.internal.LinkedTreeMap
import com.cysalin.R
import com.cysalin.model.Question
import com.cysalin.utils.DateFormattingTextWatcher
import com.cysalin.utils.SSNFormattingTextWatcher
import com.cysalin.utils.setEditTextMaxLength

import kotlinx.android.synthetic.main.row_intake_3_choice.view.choice1_text
import kotlinx.android.synthetic.main.row_intake_3_choice.view.choice2_text
import kotlinx.android.synthetic.main.row_intake_3_choice.view.choice3_text
import kotlinx.android.synthetic.main.row_intake_3_choice.view.three_choice_name_text
import kotlinx.android.synthetic.main.row_intake_choice.view.choice_text
import kotlinx.android.synthetic.main.row_intake_free_text.view.answer_free_text
import kotlinx.android.synthetic.main.row_intake_multi_choice.view.choices_recyclerview
import kotlinx.android.synthetic.main.row_intake_multi_choice.view.multi_choice_name_text
import kotlinx.android.synthetic.main.row_intake_signature.view.answer2_edit_text
import kotlinx.android.synthetic.main.row_intake_signature.view.question_name_text2
import kotlinx.android.synthetic.main.row_intake_signature.view.signature_edit_text
import kotlinx.android.synthetic.main.row_intake_text.view.answer_edit_text
import kotlinx.android.synthetic.main.row_intake_text.view.question_name_text
import kotlinx.android.synthetic.main.row_intake_yes_no.view.no_text
import kotlinx.android.synthetic.main.row_intake_yes_no.view.yes_no_name_text
import kotlinx.android.synthetic.main.row_intake_yes_no.view.yes_text

/**
 * Each bind receives the Question object from items itself, not a copy, so answers are set on the
 * caller's list in place; listener is forwarded only to text rows.
 */
class IntakeQuestionAdapter(private val items: List<Question>, var listener: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is the layout id chosen by getItemViewType, so it is inflated as is, and the when
     * only picks the holder class. The phone-with-type layout must contain views with the ids that
     * PhoneWithTypeHolder reaches through the text-row and three-choice imports.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.row_intake_text -> TextHolder(view)
            R.layout.row_intake_free_text -> FreeTextHolder(view)
            R.layout.row_intake_yes_no -> YesNoHolder(view)
            R.layout.row_intake_3_choice -> ThreeChoiceHolder(view)
            R.layout.row_intake_multi_choice -> MultiChoiceHolder(view)
            R.layout.row_intake_phone_with_type -> PhoneWithTypeHolder(view)
            R.layout.row_intake_signature -> SignatureHolder(view)
            else -> TextHolder(view)
        }
    }

    /**
     * Each cast relies on onCreateViewHolder having built the matching holder for the same view
     * type, so a new question type needs a case in all three of these methods.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            R.layout.row_intake_text -> (holder as TextHolder).bind(items[position], listener)
            R.layout.row_intake_free_text -> (holder as FreeTextHolder).bind(items[position])
            R.layout.row_intake_yes_no -> (holder as YesNoHolder).bind(items[position])
            R.layout.row_intake_3_choice -> (holder as ThreeChoiceHolder).bind(items[position])
            R.layout.row_intake_multi_choice -> (holder as MultiChoiceHolder).bind(items[position])
            R.layout.row_intake_phone_with_type -> (holder as PhoneWithTypeHolder).bind(items[position])
            R.layout.row_intake_signature -> (holder as SignatureHolder).bind(items[position])
            else -> (holder as TextHolder).bind(items[position], listener)
        }
    }

    /**
     * For example, type "yes-no" gives row_intake_yes_no, while "email", "ssn", "date", "phone",
     * "integer" and any unlisted string all give row_intake_text, where TextHolder tells them
     * apart.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.type) {
            "free-text" -> R.layout.row_intake_free_text
            "yes-no" -> R.layout.row_intake_yes_no
            "3-choice" -> R.layout.row_intake_3_choice
            "multi-choice" -> R.layout.row_intake_multi_choice
            "phone-type" -> R.layout.row_intake_phone_with_type
            "signature" -> R.layout.row_intake_signature
            else -> {
                R.layout.row_intake_text
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * watcher is the watcher that stores the answer, and formatter is the type-specific formatting
     * watcher; both are kept only so that the next bind can remove them from the reused field.
     */
    class TextHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var watcher: TextWatcher? = null
        private var formatter: TextWatcher? = null

        fun bind(question: Question, listener: () -> Unit) {
            // The cast requires the root of every row layout to be a LinearLayout; any other root
            // throws here. Each holder's bind makes the same call.
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // A recycled view first drops the previous question's watchers, length limit and input
            // type, so neither the text set below nor later typing reaches that question.
            itemView.answer_edit_text.removeTextChangedListener(watcher)
            itemView.answer_edit_text.removeTextChangedListener(formatter)
            itemView.answer_edit_text.filters = arrayOf()
            // The input type is reset because only some branches below set one. An "email" row or
            // an unknown-type row that reuses an "ssn" view would otherwise keep the number
            // keypad.
            itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_TEXT
            // A missing or non-String answer becomes null through the safe cast, and the field is
            // emptied.
            itemView.answer_edit_text.setText(question.answer as? String)

            // Only these five types get special handling; any other type routed to this row keeps
            // plain text input and gets no formatter.
            when (question.type) {
                "email" -> {
                    itemView.answer_edit_text.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                "ssn" -> {
                    itemView.answer_edit_text.addTextChangedListener(SSNFormattingTextWatcher(itemView.answer_edit_text).also { formatter = it })
                    // 11 is the length of the common SSN layout, such as 123-45-6789.
                    itemView.answer_edit_text.setEditTextMaxLength(11)
                    itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_NUMBER
                }
                "date" -> {
                    itemView.answer_edit_text.addTextChangedListener(DateFormattingTextWatcher(itemView.answer_edit_text).also { formatter = it })
                    // 10 is the length of a date written as 01/31/2020.
                    itemView.answer_edit_text.setEditTextMaxLength(10)
                    itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_DATETIME
                }
                "phone" -> {
                    itemView.answer_edit_text.addTextChangedListener(PhoneNumberFormattingTextWatcher().also { formatter = it })
                    // 14 is the length of a number such as (555) 123-4567, the style
                    // PhoneNumberFormattingTextWatcher produces for ten North American digits.
                    itemView.answer_edit_text.setEditTextMaxLength(14)
                    itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_PHONE
                }
                "integer" -> {
                    itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_NUMBER
                }
            }
            // This call runs after the type-specific one, so an "ssn" question with maxLength 20
            // ends with 20 as the last limit set on the field.
            question.maxLength?.let {
                itemView.answer_edit_text.setEditTextMaxLength(it)
            }

            // Rows alternate by layout position: positions 0, 2 and 4 are white, and 1, 3 and 5
            // are grey6. Every holder repeats this rule.
            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }

            // Here the placeholder becomes the hint of the question label, not of the answer
            // field.
            question.placeholder?.let {
                itemView.question_name_text.hint = it
            }

            itemView.question_name_text.text = question.name
            // This watcher is added last, after setText and after the formatter, so restoring the
            // stored answer does not write it back. From then on, each change to the field's text
            // stores the whole text as a String answer.
            itemView.answer_edit_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Kotlin's toString on a nullable receiver gives the text "null" if editable
                    // is ever null.
                    question.answer = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { watcher = it })
        }
    }

    /**
     * Works like TextHolder without type handling: no formatter, no length limit and no input-type
     * changes, and the placeholder becomes the hint of the answer field itself.
     */
    class FreeTextHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var watcher: TextWatcher? = null

        /**
         * The order matters as in TextHolder: the stored text is restored before the new watcher
         * is added, so the restore does not count as an edit.
         */
        fun bind(question: Question) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // The previous question's watcher goes first, so a recycled view writes only into this
            // one.
            itemView.answer_free_text.removeTextChangedListener(watcher)
            itemView.answer_free_text.setText(question.answer as? String)

            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }

            question.placeholder?.let {
                itemView.answer_free_text.hint = it
            }

            itemView.answer_free_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    question.answer = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { watcher = it })
        }
    }

    /**
     * Draws a two-button yes/no choice from question.answer alone. An answer other than exactly
     * "yes" or "no", including null, leaves both buttons unselected.
     */
    class YesNoHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(question: Question) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }

            if (question.answer == "yes") {
                itemView.yes_text.setBackgroundResource(R.drawable.intake_yes_sel_back)
                itemView.yes_text.setTextColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.yes_text.setBackgroundResource(R.drawable.intake_choice_left_unsel_back)
                itemView.yes_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            }
            if (question.answer == "no") {
                itemView.no_text.setBackgroundResource(R.drawable.intake_no_sel_back)
                itemView.no_text.setTextColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.no_text.setBackgroundResource(R.drawable.intake_choice_right_unsel_back)
                itemView.no_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            }

            itemView.yes_no_name_text.text = question.name

            // A click sets the answer and calls bind again. Bind redraws both buttons from the new
            // answer and reinstalls these listeners, so after tapping yes, yes gets
            // intake_yes_sel_back and no returns to its unselected drawable. The adapter is not
            // notified.
            itemView.yes_text.setOnClickListener {
                question.answer = "yes"
                bind(question)
            }

            itemView.no_text.setOnClickListener {
                question.answer = "no"
                bind(question)
            }
        }
    }

    /**
     * Shows three labelled choices and highlights the one equal to the stored answer; clicks store
     * the label text and rebind.
     */
    class ThreeChoiceHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(question: Question) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // Resetting first clears a highlight left over from an earlier question before the
            // current answer is drawn.
            resetChoices()

            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }
            // At least three entries are expected: the first three are shown and any more are
            // ignored, and fewer throw at the missing index. A null list skips setting the labels.
            question.choices?.let {
                itemView.choice1_text.text = it[0]
                itemView.choice2_text.text = it[1]
                itemView.choice3_text.text = it[2]
            }

            // The answer is matched against the labels just set, in order, and the first match
            // wins, so with duplicate labels only the first is highlighted. An answer that matches
            // no label leaves all three unselected. The middle label uses the choice_blue colour
            // and the outer two use left and right drawables, mirroring resetChoices.
            question.answer?.let { answer ->
                when (answer) {
                    itemView.choice1_text.text -> {
                        itemView.choice1_text.setBackgroundResource(R.drawable.intake_choice_left_sel_back)
                        itemView.choice1_text.setTextColor(itemView.resources.getColor(R.color.white))
                    }
                    itemView.choice2_text.text -> {
                        itemView.choice2_text.setBackgroundColor(itemView.resources.getColor(R.color.choice_blue))
                        itemView.choice2_text.setTextColor(itemView.resources.getColor(R.color.white))
                    }
                    itemView.choice3_text.text -> {
                        itemView.choice3_text.setBackgroundResource(R.drawable.intake_choice_right_sel_back)
                        itemView.choice3_text.setTextColor(itemView.resources.getColor(R.color.white))
                    }
                }
            }

            itemView.three_choice_name_text.text = question.name

            // What is saved is exactly the displayed label, so the next bind's comparison finds it
            // again.
            itemView.choice1_text.setOnClickListener {
                question.answer = itemView.choice1_text.text.toString()
                bind(question)
            }
            itemView.choice2_text.setOnClickListener {
                question.answer = itemView.choice2_text.text.toString()
                bind(question)
            }
            itemView.choice3_text.setOnClickListener {
                question.answer = itemView.choice3_text.text.toString()
                bind(question)
            }
        }

        /**
         * Returns all three labels to the unselected look: the outer labels get their left and
         * right unselected drawables, the middle one a white background, and all use black_50
         * text.
         */
        internal fun resetChoices() {
            itemView.choice1_text.setBackgroundResource(R.drawable.intake_choice_left_unsel_back)
            itemView.choice1_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            itemView.choice2_text.setBackgroundColor(itemView.resources.getColor(R.color.white))
            itemView.choice2_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            itemView.choice3_text.setBackgroundResource(R.drawable.intake_choice_right_unsel_back)
            itemView.choice3_text.setTextColor(itemView.resources.getColor(R.color.black_50))
        }
    }

    /**
     * Pairs a formatted phone field with a three-way type choice, storing both in one map under
     * the keys "phone" and "type". The phone watcher, the type clicks and question.answer all
     * share that one map.
     */
    class PhoneWithTypeHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var watcher: TextWatcher? = null
        private var formatter: TextWatcher? = null

        fun bind(question: Question) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // A stored answer that is not a LinkedTreeMap, such as null on first display, is
            // replaced by a new empty map. The map is saved into the question at once, so later
            // writes go into the object the question holds.
            val answer = question.answer as? LinkedTreeMap<String, String> ?: LinkedTreeMap()
            question.answer = answer

            // An earlier bind's watchers are removed, and the stored number is restored, before this
            // bind's are added below.
            itemView.answer_edit_text.removeTextChangedListener(watcher)
            itemView.answer_edit_text.removeTextChangedListener(formatter)
            // A missing "phone" key shows an empty field.
            itemView.answer_edit_text.setText(answer["phone"] ?: "")

            resetChoices()

            // The formatter is added after setText, so the restored number appears as stored and
            // is not reformatted on restore.
            itemView.answer_edit_text.addTextChangedListener(PhoneNumberFormattingTextWatcher().also { formatter = it })
            itemView.answer_edit_text.setEditTextMaxLength(14)
            itemView.answer_edit_text.inputType = InputType.TYPE_CLASS_PHONE

            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }
            itemView.question_name_text.text = question.name

            question.choices?.let {
                itemView.choice1_text.text = it[0]
                itemView.choice2_text.text = it[1]
                itemView.choice3_text.text = it[2]
            }

            // The stored type is matched against the choice labels case-insensitively
            val choiceType = answer["type"]?.toLowerCase()
            // For example, a stored "Home" selects a label reading "HOME". A missing type is null,
            // matches no label, and leaves all three unselected.
            when (choiceType) {
                itemView.choice1_text.text.toString().toLowerCase() -> {
                    itemView.choice1_text.setBackgroundResource(R.drawable.intake_choice_left_sel_back)
                    itemView.choice1_text.setTextColor(itemView.resources.getColor(R.color.white))
                }
                itemView.choice2_text.text.toString().toLowerCase() -> {
                    itemView.choice2_text.setBackgroundColor(itemView.resources.getColor(R.color.choice_blue))
                    itemView.choice2_text.setTextColor(itemView.resources.getColor(R.color.white))
                }
                itemView.choice3_text.text.toString().toLowerCase() -> {
                    itemView.choice3_text.setBackgroundResource(R.drawable.intake_choice_right_sel_back)
                    itemView.choice3_text.setTextColor(itemView.resources.getColor(R.color.white))
                }
            }

            // Unlike ThreeChoiceHolder, a click updates this row's views directly instead of
            // rebinding, so the phone field's text and watchers are left alone. The label is
            // stored with its display casing.
            itemView.choice1_text.setOnClickListener {
                answer["type"] = itemView.choice1_text.text.toString()
                question.answer = answer
                resetChoices()
                itemView.choice1_text.setBackgroundResource(R.drawable.intake_choice_left_sel_back)
                itemView.choice1_text.setTextColor(itemView.resources.getColor(R.color.white))
            }
            itemView.choice2_text.setOnClickListener {
                answer["type"] = itemView.choice2_text.text.toString()
                question.answer = answer
                resetChoices()
                itemView.choice2_text.setBackgroundColor(itemView.resources.getColor(R.color.choice_blue))
                itemView.choice2_text.setTextColor(itemView.resources.getColor(R.color.white))
            }
            itemView.choice3_text.setOnClickListener {
                answer["type"] = itemView.choice3_text.text.toString()
                question.answer = answer
                resetChoices()
                itemView.choice3_text.setBackgroundResource(R.drawable.intake_choice_right_sel_back)
                itemView.choice3_text.setTextColor(itemView.resources.getColor(R.color.white))
            }
            // The watcher writes into the map captured at this bind, the same object that
            // question.answer was set to above.
            itemView.answer_edit_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    answer["phone"] = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { watcher = it })
        }

        internal fun resetChoices() {
            itemView.choice1_text.setBackgroundResource(R.drawable.intake_choice_left_unsel_back)
            itemView.choice1_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            itemView.choice2_text.setBackgroundColor(itemView.resources.getColor(R.color.white))
            itemView.choice2_text.setTextColor(itemView.resources.getColor(R.color.black_50))
            itemView.choice3_text.setBackgroundResource(R.drawable.intake_choice_right_unsel_back)
            itemView.choice3_text.setTextColor(itemView.resources.getColor(R.color.black_50))
        }
    }

    /**
     * Shows a question's choices as a nested vertical list. choices belongs to this holder and is
     * cleared and refilled on every bind, and the nested adapter reads the same list.
     */
    class MultiChoiceHolder(v: View) : RecyclerView.ViewHolder(v) {
        val choices = ArrayList<MultiChoice>()

        /**
         * Returns null when question.choices is null; in that case the nested list's adapter is
         * not replaced. onBindViewHolder ignores the result.
         */
        fun bind(question: Question): Unit? {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            if (layoutPosition % 2 == 0) {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.white))
            } else {
                itemView.setBackgroundColor(itemView.resources.getColor(R.color.grey6))
            }

            itemView.multi_choice_name_text.text = question.name

            val verticalLayoutManager = LinearLayoutManager(itemView.context,
                    LinearLayoutManager.VERTICAL,
                    false)
            itemView.choices_recyclerview.layoutManager = verticalLayoutManager
            // A choice is marked selected when the answer equals its text, so answer "B" with
            // choices A, B, C gives false, true, false. map is used only for its side effect of
            // adding to choices.
            return question.choices?.let {
                choices.clear()
                it.map {
                    choices.add(MultiChoice(it, question.answer == it))
                }
                // A new nested adapter is created on every bind. Its callback selects only the
                // tapped index, so tapping index 2 of three gives false, false, true. It then
                // saves that choice's text as the answer and redraws the nested list.
                itemView.choices_recyclerview.adapter = MultiChoiceAdapter(choices,
                        { position ->
                            choices.forEachIndexed { index, choice -> choice.isSelected = index == position }
                            question.answer = choices[position].choice
                            itemView.choices_recyclerview.adapter?.notifyDataSetChanged()
                        })
            }
        }
    }

    /**
     * Lists MultiChoice entries with one view type, the row_intake_choice layout id, which
     * onCreateViewHolder inflates directly; clicks report the tapped index through listener.
     */
    class MultiChoiceAdapter(private val choices: List<MultiChoice>, var listener: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

            return ChoiceHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            return (holder as ChoiceHolder).bind(choices[position])
        }

        override fun getItemCount(): Int {
            return choices.size
        }

        override fun getItemViewType(position: Int): Int {
            return R.layout.row_intake_choice
        }

        /**
         * This is an inner class so that its click handler can call the enclosing adapter's
         * listener.
         */
        inner class ChoiceHolder(v: View) : RecyclerView.ViewHolder(v) {
            fun bind(choice: MultiChoice) {
                TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

                // Only isSelected decides the look; the holder keeps no state of its own, so a
                // redraw after the callback updates the flags shows the new selection.
                if (choice.isSelected) {
                    itemView.choice_text.setBackgroundResource(R.drawable.intake_choice_sel_back)
                    itemView.choice_text.setTextColor(itemView.resources.getColor(R.color.white))
                } else {
                    itemView.choice_text.setBackgroundResource(R.drawable.intake_choice_unsel_back)
                    itemView.choice_text.setTextColor(itemView.resources.getColor(R.color.black_50))
                }
                itemView.choice_text.setOnClickListener {
                    // adapterPosition is read when the click happens, so the callback receives the
                    // row's current index in choices rather than the one it was bound with.
                    listener(adapterPosition)
                }
                itemView.choice_text.text = choice.choice
            }
        }
    }

    /**
     * isSelected is a var because MultiChoiceHolder's click callback flips it in place, and the
     * shared list is then redrawn.
     */
    data class MultiChoice(val choice: String, var isSelected: Boolean)

    /**
     * Handles a signature field and an optional second field. signatureWatcher and answer2Watcher
     * are stored so that a later bind can remove them before restoring text.
     */
    class SignatureHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var signatureWatcher: TextWatcher? = null
        private var answer2Watcher: TextWatcher? = null

        fun bind(question: Question) {
            TypefaceHelper.getInstance().setTypeface(itemView as LinearLayout, "fonts/HelveticaNeue.ttf")

            // Only a non-null name2 makes the second label and answer field visible; nothing here
            // hides them.
            question.name2?.let {
                itemView.answer2_edit_text.visibility = View.VISIBLE
                itemView.question_name_text2.visibility = View.VISIBLE
                itemView.question_name_text2.text = it
            }

            val bolded = question.bolded
            if (bolded != null && bolded.isNotEmpty()) {
                val name2 = question.name2
                if (name2 != null && name2.contains(bolded)) {
                    val startIndex: Int = name2.indexOf(bolded)

                    // In this branch name is shown without styling, and only the second label gets
                    // the bold span.
                    itemView.question_name_text.text = question.name

                    val spannable = SpannableStringBuilder(name2)
                    spannable.setSpan(StyleSpan(Typeface.BOLD),
                            startIndex,
                            startIndex + bolded.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    itemView.question_name_text2.text = spannable
                } else {
                    // This is null when name is null or lacks the bolded string, in which case no
                    // span is applied.
                    val startIndex = question.name?.indexOf(bolded)?.takeIf { it >= 0 }

                    val spannable = SpannableStringBuilder(question.name ?: "")
                    startIndex?.let {
                        spannable.setSpan(StyleSpan(Typeface.BOLD),
                                it,
                                it + bolded.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    itemView.question_name_text.text = spannable
                }
            } else {
                // With no bolded text, the name is shown plain and the second label's text is left
                // as set above.
                itemView.question_name_text.text = question.name
            }

            question.placeholder?.let {
                itemView.signature_edit_text.hint = it
            }

            // The stored answers are restored once an earlier bind's watchers are removed.
            itemView.signature_edit_text.removeTextChangedListener(signatureWatcher)
            itemView.answer2_edit_text.removeTextChangedListener(answer2Watcher)
            itemView.signature_edit_text.setText(question.answer as? String)
            itemView.answer2_edit_text.setText(question.answer2)

            // Each edit stores the same text in both answer and signature.
            itemView.signature_edit_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    question.answer = editable.toString()
                    question.signature = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { signatureWatcher = it })
            // The second field is kept separately in answer2, so the signature's answer is not
            // affected.
            itemView.answer2_edit_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    question.answer2 = editable.toString()
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { answer2Watcher = it })
        }
    }
}
