/*
 * Checks Aruco4x4Detector.detectGrayscale on frames drawn by Frame: the letter read for each
 * quarter turn, the order of several cards, detection in a large noisy frame, the empty result for
 * a blank, tiny or truncated input, and the Hamming-distance limit. found joins card number,
 * letter and distance into one string per marker, so "7A0" means card 7, letter A, distance 0.
 */
package vn.obvovex.lumibook_mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectorTest {
    private fun found(frame: Frame, maxHammingDistance: Int = 1) =
        Aruco4x4Detector.detectGrayscale(frame.gray, frame.width, frame.height, maxHammingDistance)
            .map { "${it.cardNo}${it.letter}${it.hammingDistance}" }

    @Test
    fun eachTurnGivesItsLetter() {
        val letters = (0..3).map { found(Frame(120, 120).draw(7, 20, 20, 12, turns = it)) }
        // Turns 0 to 3 give A, D, C, B, so each clockwise quarter turn steps the letter one back
        // from A.
        assertEquals(listOf(listOf("7A0"), listOf("7D0"), listOf("7C0"), listOf("7B0")), letters)
    }

    @Test
    fun severalCardsInOneFrameComeOrderedByCard() {
        val frame = Frame(400, 140).draw(60, 10, 20, 15).draw(1, 140, 20, 15).draw(33, 270, 20, 15, turns = 3)
        // Cards are drawn 60, 1, 33 from left to right but come back as 1, 33, 60, so the result
        // is ordered by card number, not position.
        assertEquals(listOf("1A0", "33B0", "60A0"), found(frame))
    }

    @Test
    fun largeFrameFindsCardThroughHalfSizePass() {
        // A one-pixel checkerboard over the frame joins every dark pixel into one blob too large
        // for the full-size pass; averaged 2x2 blocks turn it into an even gray around the card.
        val frame = Frame(960, 540).draw(12, 300, 150, 40)
        // The card spans x 300..540 and y 150..390 (six 40-px cells), so the corner bounds below
        // leave 10 px of slack on each side.
        for (y in 0 until 540) for (x in 0 until 960) if ((x + y) % 2 == 1) frame.gray[y * 960 + x] = 0
        val markers = Aruco4x4Detector.detectGrayscale(frame.gray, 960, 540)
        assertEquals(listOf(12), markers.map { it.cardNo })
        assertTrue(markers[0].corners.all { it.x in 290f..550f && it.y in 140f..400f })
    }

    @Test
    fun noCardTooSmallOrShortBufferGivesNothing() {
        assertEquals(emptyList<String>(), found(Frame(120, 120)))
        // Cells of 5 px make a 30-px card inside a frame only 39 px wide, and no marker is
        // expected.
        val small = Frame(39, 120).draw(3, 2, 20, 5)
        assertEquals(emptyList<String>(), found(small))
        val frame = Frame(120, 120).draw(3, 20, 20, 12)
        // copyOf(100) keeps 100 of the 14400 bytes that a 120x120 frame needs.
        assertEquals(emptyList<Any>(), Aruco4x4Detector.detectGrayscale(frame.gray.copyOf(100), 120, 120))
    }

    @Test
    fun oneFlippedBitMatchesOnlyWithinHammingDistance() {
        // flip = 5 inverts inner bit 5, one bit from card 20's code, so it matches at distance 1
        // and fails at maxHammingDistance 0.
        val frame = Frame(120, 120).draw(20, 20, 20, 12, flip = 5)
        assertEquals(listOf("20A1"), found(frame))
        assertEquals(emptyList<String>(), found(frame, maxHammingDistance = 0))
    }
}
