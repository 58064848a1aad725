/*
 * Opens a full-screen view of one image. start puts the URL into the launching intent under a
 * private key, and onCreate reads it back and hands it to Coil's shared loader, with the layout's
 * ImageView as the target.
 */
package com.cysalin.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.LoadRequestBuilder
import com.cysalin.R

/**
 * Shows one chat image full screen, loaded with Coil from its URL.
 */
class ImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        // A null url leaves the screen empty.
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        val loader = Coil.loader()
        // The request starts from the loader's default options, so only the data and the target
        // are set here.
        val builder = LoadRequestBuilder(this, loader.defaults).data(url)
        builder.target(findViewById<ImageView>(R.id.full_image))
        loader.load(builder.build())
    }

    companion object {
        private const val EXTRA_URL = "url"

        fun start(context: Context, url: String?) {
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }
}
