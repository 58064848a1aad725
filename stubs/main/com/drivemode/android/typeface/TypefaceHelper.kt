// Stand-in for drivemode's TypefaceHelper (com.drivemode.android.typeface), which no registry here
// serves: loads a font from the app's assets once per path and applies it to a TextView, or to
// every TextView beneath a view, an activity's window or a dialog's window. Nothing initialises
// it; the assets come from the context of whatever is passed in.
package com.drivemode.android.typeface

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TypefaceHelper private constructor() {

    private val cache = HashMap<String, Typeface>()

    fun setTypeface(view: View, assetPath: String) {
        applyTo(view, load(view.context, assetPath))
    }

    fun setTypeface(activity: Activity, assetPath: String) {
        applyTo(activity.window.decorView, load(activity, assetPath))
    }

    fun setTypeface(dialog: Dialog, assetPath: String) {
        val decorView = dialog.window?.decorView ?: return
        applyTo(decorView, load(dialog.context, assetPath))
    }

    private fun load(context: Context, assetPath: String): Typeface = synchronized(cache) {
        cache.getOrPut(assetPath) { Typeface.createFromAsset(context.assets, assetPath) }
    }

    // Keeps each TextView's own style (bold, italic), so a textStyle from the layout survives.
    private fun applyTo(view: View, typeface: Typeface) {
        when (view) {
            is TextView -> view.setTypeface(typeface, view.typeface?.style ?: Typeface.NORMAL)
            is ViewGroup -> for (i in 0 until view.childCount) applyTo(view.getChildAt(i), typeface)
        }
    }

    companion object {
        private val shared = TypefaceHelper()

        @JvmStatic
        fun getInstance(): TypefaceHelper = shared
    }
}
