/*
 * Draws a crosshair and floating measurement labels over the camera view on every frame. onDraw
 * reads the activity's livePose, liveApprox and overlayState, colours the crosshair, then runs
 * each label's world point through project. Each label is painted as a rounded capsule, shifted
 * upward to avoid overlapping earlier capsules and nudged inside the screen edges.
 */
package com.ixbevia.measure

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.opengl.Matrix
import android.view.View

class OverlayView(val act: MainActivity) : View(act) {

    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#EF4444"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val yellow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FACC15"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 44f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(210, 11, 13, 16); style = Paint.Style.FILL }
    private val pillStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#EF4444"); style = Paint.Style.STROKE; strokeWidth = 3f }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val cx = width / 2f; val cy = height / 2f
        // Crosshair: white = no hit, red = confident, yellow = approximate.
        val col = if (act.livePose == null) white else if (act.liveApprox) yellow else red
        c.drawCircle(cx, cy, 34f, col)
        c.drawCircle(cx, cy, 5f, col)
        c.drawLine(cx - 52f, cy, cx - 18f, cy, col); c.drawLine(cx + 18f, cy, cx + 52f, cy, col)
        c.drawLine(cx, cy - 52f, cx, cy - 18f, col); c.drawLine(cx, cy + 18f, cx, cy + 52f, col)

        val st = act.overlayState
        val placed = mutableListOf<RectF>()
        // Live labels are sorted first, so they take their projected spot before fixed labels are
        // placed around them.
        for (l in st.labels.sortedByDescending { it.live }) {
            val s = project(st.viewProj, l.pos) ?: continue
            val tw = text.measureText(l.text)
            var cy2 = s[1]
            var r = RectF(s[0] - tw / 2 - 22, cy2 - 58, s[0] + tw / 2 + 22, cy2 + 16)
            // Moves the capsule up in 84-pixel steps, at most six times. After that it is drawn
            // even if it still overlaps.
            var guard = 0; while (placed.any { RectF.intersects(it, r) } && guard++ < 6) { cy2 -= 84f; r = RectF(s[0] - tw / 2 - 22, cy2 - 58, s[0] + tw / 2 + 22, cy2 + 16) }
            // keep the capsule on-screen (clamp horizontally; nudge vertically
            // into view).
            var dx = 0f; var dy = 0f
            if (r.left < 8f) dx = 8f - r.left else if (r.right > width - 8f) dx = (width - 8f) - r.right
            if (r.top < 8f) dy = 8f - r.top else if (r.bottom > height - 8f) dy = (height - 8f) - r.bottom
            // Only dy has to be added to the text baseline, because the text is centred on
            // r.centerX(), which already includes dx.
            r.offset(dx, dy); cy2 += dy
            placed.add(RectF(r))
            c.drawRoundRect(r, 36f, 36f, pillPaint); c.drawRoundRect(r, 36f, 36f, pillStroke)
            c.drawText(l.text, r.centerX(), cy2, text)
        }
    }

    fun project(viewProj: FloatArray, p: FloatArray): FloatArray? {
        val v = FloatArray(4); Matrix.multiplyMV(v, 0, viewProj, 0, floatArrayOf(p[0], p[1], p[2], 1f), 0)
        // A point with w at or below zero is behind the camera, so it returns null and the caller
        // skips that label.
        if (v[3] <= 0f) return null
        val x = (v[0] / v[3] * 0.5f + 0.5f) * width
        // Y is flipped because normalized device y points up but canvas y points down. For
        // example, device (0, 0) maps to the view centre.
        val y = (1f - (v[1] / v[3] * 0.5f + 0.5f)) * height
        return floatArrayOf(x, y)
    }
}
