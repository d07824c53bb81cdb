/*
 * Finds square 4x4-bit markers in an 8-bit row-major grayscale buffer and reports each card number
 * with its corners, an orientation letter, its Hamming distance and its contrast. detectGrayscale
 * runs detectPass on the full frame and, for large frames, again on a 2x2-averaged half-size copy.
 * Each pass marks locally dark pixels, labels 8-connected blobs, traces each blob's outer
 * boundary, reduces it to a convex quadrilateral, and reads a 6x6 cell grid through a perspective
 * mapping. The 16 inner bits are matched against all four rotations of every dictionary code.
 * VoteFuser separately accumulates letters per card across calls and reports the highest-scoring
 * letter.
 */
package vn.obvovex.lumibook_mobile

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object Aruco4x4Detector {
    /**
     * One dictionary code after rotCW clockwise quarter turns; cardNo is the 1-based position of
     * the base code in DICT_4X4_60.
     */
    data class DictEntry(val cardNo: Int, val rotCW: Int, val bits: Int)
    data class Point(val x: Float, val y: Float)
    /**
     * Corners are in full-resolution pixel coordinates, reordered by the matched rotation;
     * contrast is the mean bright cell value minus the mean dark cell value, rounded.
     */
    data class DetectedMarker(
        val cardNo: Int,
        val letter: String,
        val corners: List<Point>,
        val hammingDistance: Int,
        val contrast: Int
    )

    /**
     * startX/startY is the component's first pixel in raster order, so it lies on the top row
     * (startY == minY) and is the leftmost pixel of that row.
     */
    data class ComponentSeed(
        val compId: Int,
        val startX: Int,
        val startY: Int,
        val minX: Int,
        val minY: Int,
        val maxX: Int,
        val maxY: Int
    )

    /**
     * confidence is "high" once a card has at least two hits, otherwise "medium".
     */
    data class FusedVote(
        val cardNo: Int,
        val letter: String,
        val votesCount: Int,
        val confidence: String,
        val corners: List<Point>
    )

    /**
     * Each value is a 16-bit code whose bit r*4+c holds inner cell row r, column c, with 1 meaning
     * bright; index i is card i+1.
     */
    val DICT_4X4_60 = intArrayOf(
        798, 813, 839, 857, 874, 907, 917, 934, 978, 993,
        1295, 1333, 1338, 1363, 1372, 1382, 1385, 1430, 1433, 1443,
        1452, 1477, 1482, 1520, 1559, 1579, 1596, 1613, 1650, 1713,
        1752, 2331, 2343, 2364, 2381, 2390, 2417, 2473, 2482, 2499,
        2520, 2532, 2589, 2618, 2659, 2707, 2757, 2800, 3102, 3117,
        3147, 3157, 3192, 3252, 3297, 3721, 3751, 3843, 3886, 3897
    )

    /**
     * Cell (r, c) moves to (c, 3-r), a clockwise quarter turn. Example: bit 0 (top-left) becomes
     * bit 3 (top-right). Four calls give back the input.
     */
    private fun rotateBits90CW(bits: Int): Int {
        var out = 0
        for (r in 0 until 4) {
            for (c in 0 until 4) {
                val v = (bits ushr (r * 4 + c)) and 1
                if (v != 0) {
                    out = out or (1 shl (c * 4 + (3 - r)))
                }
            }
        }
        return out
    }

    /**
     * Holds 240 entries, four per card in rotation order 0..3. Because decodeQuad keeps the first
     * of equal distances, earlier cards and lower rotations win ties.
     */
    private val dictRotations: Array<DictEntry> = run {
        val out = ArrayList<DictEntry>(DICT_4X4_60.size * 4)
        for (i in DICT_4X4_60.indices) {
            val cardNo = i + 1
            var bits = DICT_4X4_60[i]
            for (rot in 0 until 4) {
                out += DictEntry(cardNo, rot, bits)
                bits = rotateBits90CW(bits)
            }
        }
        out.toTypedArray()
    }

    /**
     * Clamping to dim-1.001 keeps x0 and x1 inside the image. Example: x=2.25 between pixels
     * valued 100 and 200 gives 125.
     */
    private fun sampleGrayBilinear(gray: ByteArray, width: Int, height: Int, x: Double, y: Double): Double {
        val xf = x.coerceIn(0.0, width - 1.001)
        val yf = y.coerceIn(0.0, height - 1.001)
        val x0 = xf.toInt()
        val y0 = yf.toInt()
        val x1 = min(x0 + 1, width - 1)
        val y1 = min(y0 + 1, height - 1)
        val dx = xf - x0
        val dy = yf - y0
        val i00 = gray[y0 * width + x0].toInt() and 0xFF
        val i10 = gray[y0 * width + x1].toInt() and 0xFF
        val i01 = gray[y1 * width + x0].toInt() and 0xFF
        val i11 = gray[y1 * width + x1].toInt() and 0xFF
        val top = i00 + (i10 - i00) * dx
        val bot = i01 + (i11 - i01) * dx
        return top + (bot - top) * dy
    }

    /**
     * Marks a pixel 1 when it is more than offset below the mean of its (2*radius+1)-square
     * window, clipped at the image edges. A summed-area table makes each window sum cost four
     * lookups.
     */
    private fun adaptiveThresholdDark(gray: ByteArray, width: Int, height: Int, radius: Int, offset: Int): ByteArray {
        val integral = IntArray((width + 1) * (height + 1))
        for (y in 1..height) {
            var rowSum = 0
            val bi = y * (width + 1)
            val bi0 = (y - 1) * (width + 1)
            for (x in 1..width) {
                rowSum += gray[(y - 1) * width + (x - 1)].toInt() and 0xFF
                // Entry (y, x) holds the sum of every pixel above and to the left, inclusive; row
                // 0 and column 0 stay zero so the window lookups need no edge cases.
                integral[bi + x] = integral[bi0 + x] + rowSum
            }
        }
        val out = ByteArray(width * height)
        for (y in 0 until height) {
            val y1 = max(0, y - radius)
            val y2 = min(height - 1, y + radius)
            val area = y2 - y1 + 1
            val row = y * width
            for (x in 0 until width) {
                val x1 = max(0, x - radius)
                val x2 = min(width - 1, x + radius)
                val count = (x2 - x1 + 1) * area
                // Standard four-corner inclusion-exclusion on the table gives the window sum S
                // over exactly count pixels.
                val S = integral[(y2 + 1) * (width + 1) + (x2 + 1)] -
                    integral[y1 * (width + 1) + (x2 + 1)] -
                    integral[(y2 + 1) * (width + 1) + x1] +
                    integral[y1 * (width + 1) + x1]
                val v = gray[row + x].toInt() and 0xFF
                // Integer form of v < S/count - offset, avoiding division. Example: count 9, S 900
                // (mean 100), offset 7: v=92 is marked (828 < 837), v=93 is not.
                if (v * count < S - count * offset) out[row + x] = 1
            }
        }
        return out
    }

    // Moore-neighbour tracing of the component's outer boundary, starting at its seed pixel.
    private fun traceOuterContour(labels: IntArray, width: Int, height: Int, seed: ComponentSeed): List<Point> {
        // Directions 0..7 are W, NW, N, NE, E, SE, S, SW; with y growing downward this is a
        // clockwise sweep on screen.
        val dx = intArrayOf(-1, -1, 0, 1, 1, 1, 0, -1)
        val dy = intArrayOf(0, -1, -1, -1, 0, 1, 1, 1)
        var cx = seed.startX
        var cy = seed.startY
        // Starting with west as the backtrack direction is valid because the seed's west neighbour
        // precedes it in raster order and so is not in the component.
        var backDir = 0
        val contour = ArrayList<Point>()
        contour += Point(cx.toFloat(), cy.toFloat())
        // Caps the walk at six times the bounding box half-perimeter plus slack, but no fewer than
        // 400 steps. Example: a 30x20 box gives (29+19+4)*6 = 312, so 400 is used.
        val maxIters = max(400, (seed.maxX - seed.minX + seed.maxY - seed.minY + 4) * 6)

        for (step in 0 until maxIters) {
            var bx = cx + dx[backDir]
            var by = cy + dy[backDir]
            var found = false
            // Sweeps the neighbours clockwise starting just after the backtrack pixel; the first
            // same-label pixel becomes the next boundary pixel, and bx/by is left on the neighbour
            // checked just before it.
            for (k in 1..8) {
                val d = (backDir + k) and 7
                val nx = cx + dx[d]
                val ny = cy + dy[d]
                // Checking the bounding box first keeps every index inside the label array and
                // skips pixels that cannot belong to the component.
                if (nx in seed.minX..seed.maxX && ny in seed.minY..seed.maxY &&
                    labels[ny * width + nx] == seed.compId
                ) {
                    cx = nx
                    cy = ny
                    found = true
                    break
                }
                bx = nx
                by = ny
            }
            if (!found) break
            // direction from the new boundary pixel back to the last background neighbour
            val rx = bx - cx
            val ry = by - cy
            backDir = 0
            for (d in 0 until 8) {
                if (dx[d] == rx && dy[d] == ry) {
                    backDir = d
                    break
                }
            }
            // Stops on returning to the start with the same backtrack direction it began with; the
            // size check keeps the walk from ending at its first steps.
            if (cx == seed.startX && cy == seed.startY && backDir == 0 && contour.size > 2) break
            contour += Point(cx.toFloat(), cy.toFloat())
        }

        return contour
    }

    /**
     * Labels 8-connected regions of marked pixels with an iterative flood fill. It returns the
     * full label array, including rejected regions, and seeds only for regions that pass the size
     * filter.
     */
    private fun findForegroundComponents(bin: ByteArray, width: Int, height: Int): Pair<IntArray, List<ComponentSeed>> {
        val labels = IntArray(width * height)
        val out = ArrayList<ComponentSeed>()
        var nextComp = 1
        val maxW = (width * 0.8f).toInt()
        val maxH = (height * 0.8f).toInt()
        // A pixel is labelled when pushed, so each is pushed at most once and the stack cannot
        // exceed width*height entries.
        val stack = IntArray(width * height)

        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                val idx = row + x
                if (bin[idx].toInt() != 1 || labels[idx] != 0) continue

                val compId = nextComp++
                var sp = 0
                stack[sp++] = idx
                labels[idx] = compId

                var count = 0
                var minX = x
                var maxX = x
                var minY = y
                var maxY = y

                while (sp > 0) {
                    val p = stack[--sp]
                    count++
                    val py = p / width
                    val px = p - py * width
                    if (px < minX) minX = px
                    if (px > maxX) maxX = px
                    if (py < minY) minY = py
                    if (py > maxY) maxY = py

                    val y1 = if (py > 0) py - 1 else 0
                    val y2 = min(py + 1, height - 1)
                    val x1 = if (px > 0) px - 1 else 0
                    val x2 = min(px + 1, width - 1)
                    // The 3x3 window includes the pixel itself, which is skipped because it is
                    // already labelled.
                    for (yy in y1..y2) {
                        val rr = yy * width
                        for (xx in x1..x2) {
                            val ii = rr + xx
                            if (bin[ii].toInt() != 1 || labels[ii] != 0) continue
                            labels[ii] = compId
                            stack[sp++] = ii
                        }
                    }
                }

                val bw = maxX - minX + 1
                val bh = maxY - minY + 1
                // Drops blobs with fewer than 40 pixels, a side under 12 px, or a side over 80% of
                // the frame. Rejected blobs keep their labels, so later seeds never re-flood them.
                if (count < 40 || bw < 12 || bh < 12 || bw > maxW || bh > maxH) continue
                out += ComponentSeed(compId, x, y, minX, minY, maxX, maxY)
            }
        }

        return Pair(labels, out)
    }

    /**
     * Projects p onto the segment, clamps t to [0, 1], and returns the squared distance to that
     * point; a near-zero-length segment falls back to the distance to a. Example: p(1,1), a(0,0),
     * b(2,0) gives t=0.5 and 1.
     */
    private fun pointSegDistSq(p: Point, a: Point, b: Point): Float {
        val vx = b.x - a.x
        val vy = b.y - a.y
        val l2 = vx * vx + vy * vy
        if (l2 < 1e-6f) {
            val dx = p.x - a.x
            val dy = p.y - a.y
            return dx * dx + dy * dy
        }
        var t = ((p.x - a.x) * vx + (p.y - a.y) * vy) / l2
        t = t.coerceIn(0f, 1f)
        val qx = a.x + vx * t
        val qy = a.y + vy * t
        val dx = p.x - qx
        val dy = p.y - qy
        return dx * dx + dy * dy
    }

    /**
     * Iterative Ramer–Douglas–Peucker over index pairs. Endpoints are always kept, and a point
     * survives if it lies farther than sqrt(epsSq) from its current chord; the output keeps input
     * order.
     */
    private fun rdpOpenChain(pts: List<Point>, epsSq: Float): List<Point> {
        val n = pts.size
        if (n <= 2) return pts
        val keep = BooleanArray(n)
        keep[0] = true
        keep[n - 1] = true
        val st = ArrayDeque<Int>()
        st.addLast(0)
        st.addLast(n - 1)
        while (st.isNotEmpty()) {
            // Pairs are pushed as (i, j), so j comes off the stack first.
            val j = st.removeLast()
            val i = st.removeLast()
            val a = pts[i]
            val b = pts[j]
            var maxD = 0f
            var idx = -1
            for (k in i + 1 until j) {
                val d = pointSegDistSq(pts[k], a, b)
                if (d > maxD) {
                    maxD = d
                    idx = k
                }
            }
            if (idx != -1 && maxD > epsSq) {
                keep[idx] = true
                st.addLast(i)
                st.addLast(idx)
                st.addLast(idx)
                st.addLast(j)
            }
        }
        val out = ArrayList<Point>()
        for (i in 0 until n) if (keep[i]) out += pts[i]
        return out
    }

    /**
     * Splits the closed contour at the point farthest from contour[0], simplifies both halves,
     * joins them, then prunes near-collinear vertices. It returns four convex, clockwise corners
     * or null.
     */
    private fun approxClosedQuad(contour: List<Point>): List<Point>? {
        if (contour.size < 12) return null
        var perimeter = 0f
        var start = 0
        var bestDiag2 = -1f
        val c0 = contour[0]
        // The modulo adds the closing edge from the last point back to the first to the perimeter.
        for (i in contour.indices) {
            val a = contour[i]
            val b = contour[(i + 1) % contour.size]
            perimeter += hypot(b.x - a.x, b.y - a.y)
            val dx = a.x - c0.x
            val dy = a.y - c0.y
            val d2 = dx * dx + dy * dy
            if (d2 > bestDiag2) {
                bestDiag2 = d2
                start = i
            }
        }
        // The split point must leave at least two points in each half.
        if (start <= 1 || start >= contour.size - 1) return null
        if (perimeter < 40f) return null

        // Tolerance is 3.6% of the perimeter, at least 1.2 px. Example: perimeter 200 gives 7.2 px
        // and epsSq 51.84.
        val epsilon = max(1.2f, perimeter * 0.036f)
        val epsSq = epsilon * epsilon

        val seg1 = contour.subList(0, start + 1)
        val seg2 = ArrayList<Point>(contour.size - start + 1)
        for (i in start until contour.size) seg2 += contour[i]
        seg2 += contour[0]

        val s1 = rdpOpenChain(seg1, epsSq)
        val s2 = rdpOpenChain(seg2, epsSq)

        val merged = ArrayList<Point>()
        // Each chain's last point equals the next chain's first point, so it is dropped to avoid
        // duplicate vertices.
        for (i in 0 until max(1, s1.size - 1)) merged += s1[i]
        for (i in 0 until max(1, s2.size - 1)) merged += s2[i]

        val collinearEpsSq = (perimeter * 0.048f).let { it * it }

        // Only 5 to 10 vertices are pruned, removing the one nearest the line through its
        // neighbours until that distance exceeds 4.8% of the perimeter. Other counts go straight
        // to the four-vertex test.
        while (merged.size in 5..10) {
            var bestIdx = -1
            var bestErr = Float.POSITIVE_INFINITY
            val n = merged.size
            for (i in 0 until n) {
                val prev = merged[(i - 1 + n) % n]
                val cur = merged[i]
                val next = merged[(i + 1) % n]
                val err = pointSegDistSq(cur, prev, next)
                if (err < bestErr) {
                    bestErr = err
                    bestIdx = i
                }
            }
            if (bestIdx == -1 || bestErr > collinearEpsSq) break
            merged.removeAt(bestIdx)
        }

        if (merged.size != 4) return null

        // The cross product of the first two edges fixes the winding; swapping corners 1 and 3
        // makes the order clockwise on screen, as y grows downward.
        val area2 = (merged[1].x - merged[0].x) * (merged[2].y - merged[1].y) -
            (merged[1].y - merged[0].y) * (merged[2].x - merged[1].x)
        if (area2 < 0f) {
            val t = merged[1]
            merged[1] = merged[3]
            merged[3] = t
        }

        var minSide = Float.POSITIVE_INFINITY
        var maxSide = 0f
        // Every turn must be strictly positive, which rejects concave or self-crossing shapes.
        // Sides must be at least 10 px, and the longest at most four times the shortest.
        for (i in 0 until 4) {
            val a = merged[i]
            val b = merged[(i + 1) % 4]
            val c = merged[(i + 2) % 4]
            val convex = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            if (convex <= 0f) return null
            val s = hypot(b.x - a.x, b.y - a.y)
            minSide = min(minSide, s)
            maxSide = max(maxSide, s)
        }

        if (minSide < 10f) return null
        if (maxSide / minSide > 4.0f) return null
        return merged
    }

    /**
     * Classifies the screen direction of the edge from the first corner to the second, with y
     * downward. Rightward gives A, upward B, downward D, leftward C. Example: (0,0) to (10,-10) is
     * -45 degrees, so B.
     */
    private fun computeChoice(tl: Point, tr: Point): String {
        val angle = Math.toDegrees(atan2((tr.y - tl.y).toDouble(), (tr.x - tl.x).toDouble()))
        return when {
            angle >= -45.0 && angle < 45.0 -> "A"
            angle >= -135.0 && angle < -45.0 -> "B"
            angle >= 45.0 && angle < 135.0 -> "D"
            else -> "C"
        }
    }

    /**
     * Otsu threshold over exactly 36 values, returned with their min and max. A range under 22
     * returns the midpoint without searching.
     */
    private fun computeOtsu36(vals: DoubleArray): Triple<Double, Double, Double> {
        var mn = 255.0
        var mx = 0.0
        for (v in vals) {
            if (v < mn) mn = v
            if (v > mx) mx = v
        }
        if (mx - mn < 22.0) return Triple((mn + mx) * 0.5, mn, mx)

        val sorted = vals.sortedArray()
        val total = sorted.sum()
        var sum1 = 0.0
        var n1 = 0
        var bestSigma = -1.0
        var thr = (mn + mx) * 0.5

        // Each split between sorted positions i and i+1 is scored by n1*n2*(m1-m2)^2. The
        // threshold is the midpoint of the two values at the best split; the first maximum wins
        // ties.
        for (i in 0 until 35) {
            n1++
            sum1 += sorted[i]
            // Splits between equal values are skipped, since no threshold can separate them.
            if (sorted[i + 1] - sorted[i] < 0.001) continue
            val n2 = 36 - n1
            val m1 = sum1 / n1
            val m2 = (total - sum1) / n2
            val sigma = n1.toDouble() * n2.toDouble() * (m1 - m2) * (m1 - m2)
            if (sigma > bestSigma) {
                bestSigma = sigma
                thr = (sorted[i] + sorted[i + 1]) * 0.5
            }
        }

        return Triple(thr, mn, mx)
    }

    /**
     * Reads the 6x6 cell grid inside quad, checks that it looks like a dark-bordered marker, and
     * matches the inner 16 bits to the nearest dictionary rotation.
     */
    private fun decodeQuad(
        gray: ByteArray,
        width: Int,
        height: Int,
        quad: List<Point>,
        scaleToOrig: Float,
        maxHammingDistance: Int
    ): DetectedMarker? {
        val p0 = quad[0]
        val p1 = quad[1]
        val p2 = quad[2]
        val p3 = quad[3]

        // Coefficients of the unit-square-to-quad projective map: (0,0), (1,0), (1,1) and (0,1) go
        // to p0, p1, p2 and p3. Example: u=1, v=0 gives x = p1.x*(1+g)/(1+g) = p1.x.
        val dx1 = (p1.x - p2.x).toDouble()
        val dy1 = (p1.y - p2.y).toDouble()
        val dx2 = (p3.x - p2.x).toDouble()
        val dy2 = (p3.y - p2.y).toDouble()
        val dx3 = (p2.x + (p0.x - p1.x) - p3.x).toDouble()
        val dy3 = (p2.y + (p0.y - p1.y) - p3.y).toDouble()

        val den = dx1 * dy2 - dy1 * dx2
        // A near-zero determinant means a degenerate quad with no usable mapping.
        if (abs(den) < 1e-6) return null

        val g = (dx3 * dy2 - dy3 * dx2) / den
        val h = (dx1 * dy3 - dy1 * dx3) / den

        val a = p1.x - p0.x + g * p1.x
        val b = p3.x - p0.x + h * p3.x
        val c = p0.x
        val d = p1.y - p0.y + g * p1.y
        val e = p3.y - p0.y + h * p3.y
        val f = p0.y

        // Each cell value is the mean of 9 samples at 30/50/70% across the cell, keeping clear of
        // cell edges where neighbouring cells blur in.
        val offsets = doubleArrayOf(0.30, 0.50, 0.70)
        val v36 = DoubleArray(36)

        for (gy in 0 until 6) {
            for (gx in 0 until 6) {
                var sum = 0.0
                for (oy in offsets) {
                    val v = (gy + oy) / 6.0
                    for (ox in offsets) {
                        val u = (gx + ox) / 6.0
                        val den2 = 1.0 + g * u + h * v
                        val x = (a * u + b * v + c) / den2
                        val y = (d * u + e * v + f) / den2
                        sum += sampleGrayBilinear(gray, width, height, x, y)
                    }
                }
                v36[gy * 6 + gx] = sum / 9.0
            }
        }

        val (thr, minV, maxV) = computeOtsu36(v36)
        // Rejects quads whose cells are all about equally bright, mirroring the early return in
        // computeOtsu36.
        if (maxV - minV < 22.0) return null

        var bits = 0
        var borderDark = 0
        var insideBright = 0
        var insideDark = 0
        var insideBrightSum = 0.0
        var insideDarkSum = 0.0

        for (by in 0 until 6) {
            for (bx in 0 until 6) {
                val v = v36[by * 6 + bx]
                val bright = v >= thr
                // Border cells are the 20 cells on the outer ring. The bright/dark tallies run
                // over all 36 cells.
                if ((by == 0 || by == 5 || bx == 0 || bx == 5) && !bright) borderDark++
                if (bright) {
                    insideBrightSum += v
                    insideBright++
                } else {
                    insideDarkSum += v
                    insideDark++
                }
            }
        }

        // Needs at least 19 of 20 border cells dark, at least 5 bright cells, and at least 22 dark
        // cells overall.
        if (borderDark < 19 || insideBright < 5 || insideDark < 22) return null

        val contrast = (insideBrightSum / insideBright) - (insideDarkSum / insideDark)
        if (contrast < 20.0) return null

        for (iy in 0 until 4) {
            for (ix in 0 until 4) {
                // Inner cell (iy, ix) sets bit iy*4+ix, the same layout as DICT_4X4_60.
                if (v36[(iy + 1) * 6 + (ix + 1)] >= thr) {
                    bits = bits or (1 shl (iy * 4 + ix))
                }
            }
        }

        var best: DictEntry? = null
        var bestHd = 99
        // Counts differing bits over the low 16 and stops at the first exact match; equal
        // distances keep the earlier entry.
        for (entry in dictRotations) {
            val hd = Integer.bitCount((entry.bits xor bits) and 0xFFFF)
            if (hd < bestHd) {
                bestHd = hd
                best = entry
                if (hd == 0) break
            }
        }

        if (best == null || bestHd > maxHammingDistance) return null

        // Rotates the corner order by the matched rotation and scales to full resolution. Example:
        // rot 1 yields quad[1], quad[2], quad[3], quad[0].
        val rot = best.rotCW
        val oriented = arrayOf(
            Point(quad[(0 + rot) and 3].x * scaleToOrig, quad[(0 + rot) and 3].y * scaleToOrig),
            Point(quad[(1 + rot) and 3].x * scaleToOrig, quad[(1 + rot) and 3].y * scaleToOrig),
            Point(quad[(2 + rot) and 3].x * scaleToOrig, quad[(2 + rot) and 3].y * scaleToOrig),
            Point(quad[(3 + rot) and 3].x * scaleToOrig, quad[(3 + rot) and 3].y * scaleToOrig)
        )

        val corners = oriented.asList()
        val letter = computeChoice(corners[0], corners[1])

        return DetectedMarker(
            cardNo = best.cardNo,
            letter = letter,
            corners = corners,
            hammingDistance = bestHd,
            contrast = contrast.roundToInt()
        )
    }

    private fun detectPass(
        gray: ByteArray,
        width: Int,
        height: Int,
        scaleToOrig: Float,
        maxHammingDistance: Int,
        maxCards: Int
    ): List<DetectedMarker> {
        // Window radius is 1.2% of the shorter side, clamped to 8..18. Example: 1920x1080 gives
        // 12.96, rounded to 13; 640x480 gives 8.
        val block = max(8, min(18, (min(width, height) * 0.012f).roundToInt()))
        val bin = adaptiveThresholdDark(gray, width, height, block, 7)
        val (labels, comps) = findForegroundComponents(bin, width, height)
        val out = ArrayList<DetectedMarker>()

        for (seed in comps) {
            val contour = traceOuterContour(labels, width, height, seed)
            val quad = approxClosedQuad(contour) ?: continue
            val marker = decodeQuad(gray, width, height, quad, scaleToOrig, maxHammingDistance) ?: continue
            // Decodes for cards above maxCards are discarded.
            if (marker.cardNo !in 1..maxCards) continue
            out += marker
        }
        return out
    }

    /**
     * gray must hold at least width*height row-major bytes; smaller buffers and frames under 40 px
     * on either side return an empty list.
     */
    fun detectGrayscale(
        gray: ByteArray,
        width: Int,
        height: Int,
        maxHammingDistance: Int = 1,
        maxCards: Int = DICT_4X4_60.size
    ): List<DetectedMarker> {
        if (width < 40 || height < 40 || gray.size < width * height) return emptyList()

        val raw = ArrayList<DetectedMarker>()
        raw += detectPass(gray, width, height, 1f, maxHammingDistance, maxCards)

        // Frames of at least 900x540 get a second pass at half size, where each pixel is the
        // floored mean of a 2x2 block and any odd last row or column is dropped. scaleToOrig 2
        // maps corners back.
        if (width >= 900 && height >= 540) {
            val nw = width shr 1
            val nh = height shr 1
            val g2 = ByteArray(nw * nh)
            for (y in 0 until nh) {
                val s0 = y * 2 * width
                val s1 = s0 + width
                val d = y * nw
                for (x in 0 until nw) {
                    val sx = x * 2
                    val v = ((gray[s0 + sx].toInt() and 0xFF) +
                        (gray[s0 + sx + 1].toInt() and 0xFF) +
                        (gray[s1 + sx].toInt() and 0xFF) +
                        (gray[s1 + sx + 1].toInt() and 0xFF)) shr 2
                    g2[d + x] = v.toByte()
                }
            }
            raw += detectPass(g2, nw, nh, 2f, maxHammingDistance, maxCards)
        }

        // A card can be found by both passes or more than once in one pass. Sorting by Hamming
        // distance, then by descending contrast, lets the first entry per card win; output is
        // ordered by card number.
        val best = LinkedHashMap<Int, DetectedMarker>()
        for (m in raw.sortedWith(compareBy<DetectedMarker> { it.hammingDistance }.thenByDescending { it.contrast })) {
            if (!best.containsKey(m.cardNo)) best[m.cardNo] = m
        }

        return best.values.sortedBy { it.cardNo }
    }

    /**
     * Accumulates letter votes per card across ingest calls until reset. Every method is
     * synchronized on the instance, so calls from several threads are serialized.
     */
    class VoteFuser {
        class Acc {
            var hits = 0
            /**
             * Score slots follow A, B, C, D; ingest files any letter other than A, B or C under D.
             */
            val scores = floatArrayOf(0f, 0f, 0f, 0f) // A, B, C, D
            var lastCorners: List<Point> = emptyList()
        }

        private val byCard = HashMap<Int, Acc>()

        @Synchronized
        fun ingest(markers: List<DetectedMarker>) {
            for (m in markers) {
                val acc = byCard.getOrPut(m.cardNo) { Acc() }
                val idx = when (m.letter) {
                    "A" -> 0
                    "B" -> 1
                    "C" -> 2
                    else -> 3
                }
                // Exact matches weigh 1.2 and others 1. Example: one exact A (1.2) outscores one
                // distance-1 B (1.0).
                val w = if (m.hammingDistance == 0) 1.2f else 1f
                acc.scores[idx] += w
                // Corners always come from the most recently ingested marker for the card.
                acc.lastCorners = m.corners
                acc.hits += 1
            }
        }

        @Synchronized
        fun reset() {
            byCard.clear()
        }

        @Synchronized
        fun snapshot(): List<FusedVote> {
            val labels = arrayOf("A", "B", "C", "D")
            val out = ArrayList<FusedVote>()
            for ((cardNo, acc) in byCard.entries.sortedBy { it.key }) {
                var best = 0
                // Strict comparison means ties go to the earlier letter, so equal scores report A.
                for (i in 1..3) if (acc.scores[i] > acc.scores[best]) best = i
                out += FusedVote(
                    cardNo = cardNo,
                    letter = labels[best],
                    votesCount = acc.hits,
                    confidence = if (acc.hits >= 2) "high" else "medium",
                    corners = acc.lastCorners
                )
            }
            return out
        }
    }
}
