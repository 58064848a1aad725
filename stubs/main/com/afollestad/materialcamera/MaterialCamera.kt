// Stand-in for afollestad's MaterialCamera (com.afollestad.materialcamera), which no registry here
// serves: start() records through the system's video capture (MediaStore.ACTION_VIDEO_CAPTURE),
// started for result from the given fragment, so the fragment's onActivityResult gets the
// recording's Uri as data.data. The countdown becomes the capture's duration limit. The system
// capture has no setting for the other builder options, so they are accepted and not used; the
// capture app saves into the shared media store, since it cannot write to the app's private
// saveDir.
package com.afollestad.materialcamera

import android.content.Intent
import android.provider.MediaStore
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import java.io.File

class MaterialCamera(private val fragment: Fragment) {

    private var countdownSeconds = 0f

    fun countdownSeconds(seconds: Float): MaterialCamera = apply { countdownSeconds = seconds }

    fun saveDir(dir: File): MaterialCamera = this

    fun showPortraitWarning(show: Boolean): MaterialCamera = this

    fun labelConfirm(@StringRes label: Int): MaterialCamera = this

    fun videoPreferredHeight(height: Int): MaterialCamera = this

    fun videoEncodingBitRate(bitRate: Int): MaterialCamera = this

    fun audioEncodingBitRate(bitRate: Int): MaterialCamera = this

    fun start(requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (countdownSeconds > 0f) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, countdownSeconds.toInt())
        }
        fragment.startActivityForResult(intent, requestCode)
    }
}
