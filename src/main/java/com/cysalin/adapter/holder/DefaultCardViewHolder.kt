/*
 * Binds a card row: the holder registers itself as the row's click listener, whose handler does
 * nothing, and gives the textDefault text view the HelveticaNeue font.
 */
package com.cysalin.adapter.holder

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drivemode.android.typeface.TypefaceHelper
import com.cysalin.R

class DefaultCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

    override fun onClick(v: View) {
    }

    fun populate(context: Context?) {
        itemView.setOnClickListener(this)
        TypefaceHelper.getInstance().setTypeface(itemView.findViewById<TextView>(R.id.textDefault),
                "fonts/HelveticaNeue.ttf")
    }
}
