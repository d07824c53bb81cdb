package vn.obvovex.lumibook_mobile

/** A white gray frame onto which test markers are drawn. */
class Frame(val width: Int, val height: Int) {
    val gray = ByteArray(width * height) { 255.toByte() }

    /**
     * Draws card cardNo of DICT_4X4_60 as a black-bordered 6x6 grid of cell-px cells with its
     * top-left at (x0, y0), turned clockwise by quarter turns; flip inverts one inner bit.
     */
    fun draw(cardNo: Int, x0: Int, y0: Int, cell: Int, turns: Int = 0, flip: Int = -1): Frame {
        val bits = Aruco4x4Detector.DICT_4X4_60[cardNo - 1] xor (if (flip < 0) 0 else 1 shl flip)
        for (gy in 0 until 6) for (gx in 0 until 6) {
            var r = gy - 1
            var c = gx - 1
            // After a clockwise turn, cell (r, c) shows what stood at (3-c, r).
            repeat(turns) { val t = r; r = 3 - c; c = t }
            val bright = gy in 1..4 && gx in 1..4 && (bits shr (r * 4 + c)) and 1 == 1
            for (y in 0 until cell) for (x in 0 until cell) {
                gray[(y0 + gy * cell + y) * width + x0 + gx * cell + x] = (if (bright) 255 else 0).toByte()
            }
        }
        return this
    }
}
