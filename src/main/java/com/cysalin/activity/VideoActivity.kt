/*
 * Opens a video player screen and starts playback. start packs three nullable strings into the
 * intent. onCreate loads the thumbnail with Coil when one is given, picks the video source and
 * attaches a MediaController. Playback is tied to the VideoView's prepared callback, which also
 * removes the thumbnail overlay.
 */
package com.cysalin.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.LoadRequestBuilder
import com.cysalin.R

/**
 * Plays one chat video: the local file when the message has a filePath (a video this device just
 * recorded), otherwise the remote videoUrl. The thumbnail covers the player until it is ready.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        val videoView = findViewById<VideoView>(R.id.video_view)
        val thumbnailView = findViewById<ImageView>(R.id.video_thumbnail)

        val thumbnailUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL)
        if (!thumbnailUrl.isNullOrEmpty()) {
            val loader = Coil.loader()
            val builder = LoadRequestBuilder(this, loader.defaults).data(thumbnailUrl)
            builder.target(thumbnailView)
            loader.load(builder.build())
        }

        // Message.filePath and videoUrl default to "", so an empty string counts as not set.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        // The local path wins over the URL. When both are empty no source is set, so the prepared
        // listener never runs and the thumbnail stays on screen.
        if (!filePath.isNullOrEmpty()) {
            videoView.setVideoPath(filePath)
        } else if (!videoUrl.isNullOrEmpty()) {
            videoView.setVideoURI(Uri.parse(videoUrl))
        }

        val mediaController = MediaController(this)
        // The controller's play and pause bar is positioned against the video view.
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        // Calling start inside the listener ties playback to the moment the source is ready, the
        // same moment the thumbnail is hidden.
        videoView.setOnPreparedListener {
            thumbnailView.visibility = View.GONE
            videoView.start()
        }
    }

    companion object {
        private const val EXTRA_VIDEO_URL = "video_url"
        private const val EXTRA_THUMBNAIL_URL = "thumbnail_url"
        private const val EXTRA_FILE_PATH = "file_path"

        fun start(context: Context, videoUrl: String?, thumbnailUrl: String?, filePath: String?) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_URL, videoUrl)
            intent.putExtra(EXTRA_THUMBNAIL_URL, thumbnailUrl)
            intent.putExtra(EXTRA_FILE_PATH, filePath)
            context.startActivity(intent)
        }
    }
}
