/*
 * Array-backed spinner adapter that lets ArrayAdapter inflate or recycle and fill each row, then
 * applies the HelveticaNeue font asset to it, both for the closed spinner and for every drop-down
 * row.
 */
package com.cysalin.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.cysalin.R

import com.drivemode.android.typeface.TypefaceHelper

class BaseSpinnerAdapter(context: Context, resource: Int, items: Array<String>) : ArrayAdapter<String>(context, resource, items) {

    /**
     * Closed-spinner view: the text is bound by ArrayAdapter first, and only the font is changed
     * here.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast needs the resource layout's root to be a TextView, and the font lookup through
        // R.id.text means that root must also carry that id.
        val view = super.getView(position, convertView, parent) as TextView
        TypefaceHelper.getInstance().setTypeface(view.findViewById<TextView>(R.id.text), "fonts/HelveticaNeue.ttf")
        return view
    }

    /**
     * Drop-down rows get the same font treatment, so open and closed spinners match.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        TypefaceHelper.getInstance().setTypeface(view.findViewById<TextView>(R.id.text), "fonts/HelveticaNeue.ttf")
        return view
    }
}
