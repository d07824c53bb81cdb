/*
 * Starts MainActivity under Robolectric, which stands in for the Android device and its camera,
 * feeds each image named in -Dframes (comma-separated; binary PGM, PNG or any format ImageIO reads)
 * to the camera as one preview frame and prints what the screen shows after it. Run it with
 * mvn -q test -Dtest=StartApp -Dframes=a.pgm,b.png
 */
package vn.obvovex.lumibook_mobile

import android.widget.FrameLayout
import android.widget.TextView
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (path in System.getProperty("frames").split(",")) {
            val data = File(path).readBytes()
            // A binary PGM (P5, 8-bit) is its header fields, one white-space byte, then the pixels.
            val pgm = Regex("""^P5(?:\s|#.*\n)+(\d+)(?:\s|#.*\n)+(\d+)(?:\s|#.*\n)+\d+\s""")
                .find(String(data, Charsets.ISO_8859_1))
            val image = if (pgm == null) ImageIO.read(File(path)) else null
            val width = image?.width ?: pgm!!.groupValues[1].toInt()
            val height = image?.height ?: pgm!!.groupValues[2].toInt()
            val bytes = if (image == null) data.copyOfRange(pgm!!.range.last + 1, data.size) else {
                val gray = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
                gray.graphics.drawImage(image, 0, 0, null)
                (gray.raster.dataBuffer as DataBufferByte).data
            }
            println("$path:\n" + showFrame(activity, bytes, width, height))
        }
    }

    companion object {
        /** Hands gray to the camera as an NV21 preview frame and returns the text on screen. */
        fun showFrame(activity: MainActivity, gray: ByteArray, width: Int, height: Int): String {
            val parameters = activity.camera.parameters
            parameters.setPreviewSize(width, height)
            activity.camera.parameters = parameters
            shadowOf(activity.camera).invokePreviewCallback(gray.copyOf(width * height * 3 / 2))
            return screen(activity)
        }

        fun screen(activity: MainActivity): String =
            (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as TextView).text.toString()
    }
}
