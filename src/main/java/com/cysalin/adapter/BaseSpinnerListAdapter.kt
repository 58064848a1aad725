/*
 * List-backed spinner adapter that behaves the same as its array-backed counterpart: ArrayAdapter
 * builds and fills each row, then the HelveticaNeue font asset is applied to the closed view and
 * to every drop-down row.
 */
package com.cysalin.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.cysalin.R

import com.drivemode.android.typeface.TypefaceHelper

class BaseSpinnerListAdapter(context: Context, resource: Int, items: List<String>) : ArrayAdapter<String>(context, resource, items) {

    /**
     * The text comes from ArrayAdapter's own binding, and only the typeface is overridden
     * afterwards.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout given as resource must have a TextView root whose id is R.id.text, because
        // the cast and the font lookup both expect exactly that view.
        val view = super.getView(position, convertView, parent) as TextView
        TypefaceHelper.getInstance().setTypeface(view.findViewById<TextView>(R.id.text), "fonts/HelveticaNeue.ttf")
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        TypefaceHelper.getInstance().setTypeface(view.findViewById<TextView>(R.id.text), "fonts/HelveticaNeue.ttf")
        return view
    }
}
