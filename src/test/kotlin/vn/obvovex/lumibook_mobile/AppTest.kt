/*
 * Drives MainActivity under Robolectric by feeding it the same two-card frame twice through
 * StartApp.showFrame. The screen text shows the votes adding up across frames. A click on the
 * content view's only child then empties the screen.
 */
package vn.obvovex.lumibook_mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun cameraFramesShowFusedCardsAndTapResets() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Card 42 is drawn with two quarter turns, which DetectorTest reads as letter C.
        val frame = Frame(320, 240).draw(5, 20, 40, 16).draw(42, 180, 60, 16, turns = 2)
        assertEquals(
            "Card 5: A (1 votes, medium)\nCard 42: C (1 votes, medium)",
            StartApp.showFrame(activity, frame.gray, 320, 240)
        )
        assertEquals(
            "Card 5: A (2 votes, high)\nCard 42: C (2 votes, high)",
            StartApp.showFrame(activity, frame.gray, 320, 240)
        )
        activity.findViewById<android.view.View>(android.R.id.content).let {
            (it as android.view.ViewGroup).getChildAt(0).performClick()
        }
        // After the click, show joins an empty snapshot, and joining an empty list gives an empty
        // string.
        assertEquals("", StartApp.screen(activity))
    }
}
