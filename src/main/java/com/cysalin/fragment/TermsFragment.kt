/*
 * Shows the terms and conditions screen. It logs a screen-view event when its view is inflated.
 * Once the view exists, it sets the toolbar title and loads a bundled HTML page from the app's
 * assets into the layout's WebView.
 */
package com.cysalin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.cysalin.R
import com.cysalin.manager.MixpanelManager

class TermsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MixpanelManager.mixpanel?.trackMap("Screen View", mapOf("Screen Name" to "Terms"))
        return inflater.inflate(R.layout.fragment_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle("Terms")

        val webview = requireView().findViewById<WebView>(R.id.terms_web_view)
        val termsUrl = "file:///android_asset/terms_conditions.html"

        webview.loadUrl(termsUrl)
    }

}
