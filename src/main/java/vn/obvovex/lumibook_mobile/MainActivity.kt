/*
 * The launcher activity: opens the camera, runs every preview frame's luminance plane through
 * Aruco4x4Detector, fuses the markers over frames in one VoteFuser and shows the fused votes. A tap
 * on the screen starts the count again.
 */
package vn.obvovex.lumibook_mobile

import android.app.Activity
import android.hardware.Camera
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    private val fuser = Aruco4x4Detector.VoteFuser()
    lateinit var camera: Camera

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity on LaunchTheme; the normal theme replaces it here.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        val votes = TextView(this)
        setContentView(votes)
        votes.setOnClickListener {
            fuser.reset()
            show(votes)
        }
        camera = Camera.open()
        // An NV21 frame starts with its width*height luminance bytes, all that detectGrayscale reads.
        camera.setPreviewCallback { data, cam ->
            val size = cam.parameters.previewSize
            fuser.ingest(Aruco4x4Detector.detectGrayscale(data, size.width, size.height))
            show(votes)
        }
        camera.startPreview()
    }

    private fun show(votes: TextView) {
        votes.text = fuser.snapshot().joinToString("\n") {
            "Card ${it.cardNo}: ${it.letter} (${it.votesCount} votes, ${it.confidence})"
        }
    }
}
