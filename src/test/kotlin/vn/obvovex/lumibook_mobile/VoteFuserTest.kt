/*
 * Checks VoteFuser across three frames. Card 4 is seen once as B and twice as D, so D wins, while
 * card 9, seen only once, stays medium.
 */
package vn.obvovex.lumibook_mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class VoteFuserTest {
    private fun marker(cardNo: Int, letter: String, hammingDistance: Int = 0) =
        Aruco4x4Detector.DetectedMarker(cardNo, letter, emptyList(), hammingDistance, 100)

    private fun Aruco4x4Detector.VoteFuser.shown() =
        snapshot().map { "${it.cardNo}${it.letter}${it.votesCount}${it.confidence}" }

    @Test
    fun majorityOverFramesWinsAndTwoHitsAreHigh() {
        val fuser = Aruco4x4Detector.VoteFuser()
        fuser.ingest(listOf(marker(4, "B"), marker(9, "C")))
        assertEquals(listOf("4B1medium", "9C1medium"), fuser.shown())
        fuser.ingest(listOf(marker(4, "D", 1)))
        fuser.ingest(listOf(marker(4, "D", 1)))
        // The count of 3 counts every sighting of card 4, not just the winning letter's 2.
        assertEquals(listOf("4D3high", "9C1medium"), fuser.shown())
    }
}
