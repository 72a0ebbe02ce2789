/*
 * Renders ARCore camera frames and a measurement overlay into one GL surface, frame by frame on
 * the GL thread. onSurfaceCreated builds the external camera texture and two shader programs.
 * onSurfaceChanged stores the viewport size that onDrawFrame hands to the session. Each frame
 * updates the session, draws the background quad with depth testing off, then draws segments, the
 * chain start and the live point with depth testing on. The overlay reads shared state from act:
 * segments, chainStart, livePose, pendingLabels and the capture flag.
 */
package com.ixbevia.measure

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.exceptions.CameraNotAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * One GLSurfaceView: draws the camera background, then the 3D measurement overlay on top.
 * Overlay: completed measurements, chain start & live points (red), live line (white).
 */
class Renderer(val act: MainActivity) : GLSurfaceView.Renderer {

    /**
     * Full-screen quad in normalized device coordinates, four 2D vertices (8 floats) for a
     * triangle strip; it doubles as input to transformCoordinates2d.
     */
    private val quad = floatBuf(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Gets the 8 texture coordinates that the frame writes each draw, one pair per quad vertex.
     */
    private val texCoords = floatBuf(FloatArray(8))
    private var bgProg = 0
    private var lineProg = 0
    private var bgTex = 0
    /**
     * Starts at -1 so the first frame always passes the texture name to the session, and again
     * whenever onSurfaceCreated yields a different id.
     */
    private var texNameSetFor = -1
    /**
     * Kept for setDisplayGeometry and the capture readback, which both need the current surface
     * size.
     */
    private var viewW = 0
    private var viewH = 0

    /**
     * Runs on each new GL context. Texture and program ids from an older context are replaced
     * here.
     */
    override fun onSurfaceCreated(gl: GL10?, cfg: EGLConfig?) {
        GLES20.glClearColor(0.04f, 0.05f, 0.06f, 1f)
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        bgTex = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bgTex)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        // Passes the camera texture straight through; sampling needs samplerExternalOES because
        // the session writes into a GL_TEXTURE_EXTERNAL_OES texture.
        bgProg = program(
            "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex; void main(){gl_Position=aPos; vTex=aTex;}",
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vTex; " +
                "uniform samplerExternalOES uTex; void main(){gl_FragColor=texture2D(uTex,vTex);}"
        )
        // Points are drawn as round sprites (gl_PointSize); colored center with a white ring.
        lineProg = program(
            "attribute vec3 aPos; uniform mat4 uMvp; void main(){gl_Position=uMvp*vec4(aPos,1.0); gl_PointSize=30.0;}",
            "precision mediump float; uniform vec4 uColor; uniform float uPoint;" +
                "void main(){ if(uPoint>0.5){ vec2 d=gl_PointCoord-vec2(0.5); float r=length(d); " +
                "if(r>0.5) discard; gl_FragColor = r>0.38 ? vec4(1.0) : uColor; } else gl_FragColor=uColor; }"
        )
    }

    /**
     * Sets the viewport only; the session learns the new size on the next onDrawFrame.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        viewW = w; viewH = h
        GLES20.glViewport(0, 0, w, h)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Clearing depth each frame keeps last frame's overlay depths from hiding this frame's
        // lines.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // With no session the frame stays the clear color.
        val s = act.session ?: return
        try {
            // The texture name must be set before update(), which fills that texture with the
            // camera image.
            if (texNameSetFor != bgTex) { s.setCameraTextureName(bgTex); texNameSetFor = bgTex }
            // Rotation and size go in before update() so the coordinate transform and projection
            // match the current screen.
            @Suppress("DEPRECATION")
            s.setDisplayGeometry(act.windowManager.defaultDisplay.rotation, viewW, viewH)
            // May throw CameraNotAvailableException, handled below.
            val frame: Frame = s.update()
            // Both calls come before drawing, so the overlay reads act's state after they run.
            act.onFrame(frame)
            act.processPendingPin()

            // ---- Camera background ----
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            // clear() resets position and limit so the frame can write all 8 floats; rewind() lets
            // it read the quad from the start.
            quad.rewind(); texCoords.clear()
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad,
                Coordinates2d.TEXTURE_NORMALIZED, texCoords
            )
            GLES20.glUseProgram(bgProg)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, bgTex)
            val aPos = GLES20.glGetAttribLocation(bgProg, "aPos")
            val aTex = GLES20.glGetAttribLocation(bgProg, "aTex")
            GLES20.glEnableVertexAttribArray(aPos)
            // Positions are reset because GL reads client-side arrays from the buffer's current
            // position.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glEnableVertexAttribArray(aTex)
            texCoords.position(0)
            GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, texCoords)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(bgProg, "uTex"), 0)
            // Depth testing is off here, so the background writes no depth and cannot hide the
            // overlay.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
            GLES20.glDisableVertexAttribArray(aTex)

            // ---- 3D overlay (depth-tested) ----
            val view = FloatArray(16); val proj = FloatArray(16); val vp = FloatArray(16)
            frame.camera.getViewMatrix(view, 0)
            // Near and far planes at 0.05 and 100 in ARCore world units (meters); points closer or
            // farther are clipped.
            frame.camera.getProjectionMatrix(proj, 0, 0.05f, 100f)
            // vp = proj × view, mapping world positions straight to clip space, so points are
            // passed in world coordinates.
            Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
            // Publish the view-projection matrix and pending labels for the overlay.
            act.overlayState = OverlayState(vp, act.pendingLabels)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glUseProgram(lineProg)
            // vp is a new array each frame, so the published OverlayState and this uniform never
            // share a buffer a later frame overwrites.
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(lineProg, "uMvp"), 1, false, vp, 0)
            val uColor = GLES20.glGetUniformLocation(lineProg, "uColor")
            val uPoint = GLES20.glGetUniformLocation(lineProg, "uPoint")
            val aP = GLES20.glGetAttribLocation(lineProg, "aPos")
            GLES20.glEnableVertexAttribArray(aP)

            val red = floatArrayOf(0.937f, 0.267f, 0.267f)
            val white = floatArrayOf(1f, 1f, 1f)
            // Takes xyz triples; vertex count is pts.size / 3, so 6 floats give one line and 3
            // floats one point.
            fun draw(pts: FloatArray, mode: Int, c: FloatArray) {
                // Skips empty input, which would otherwise issue a zero-vertex draw.
                if (pts.isEmpty()) return
                val b = floatBuf(pts)
                GLES20.glUniform4f(uColor, c[0], c[1], c[2], 1f)
                // mode GL_POINTS(0) draws a round sprite; anything else draws a plain line in the given color.
                GLES20.glUniform1f(uPoint, if (mode == GLES20.GL_POINTS) 1f else 0f)
                GLES20.glVertexAttribPointer(aP, 3, GLES20.GL_FLOAT, false, 0, b)
                GLES20.glDrawArrays(mode, 0, pts.size / 3)
            }

            // Completed segments: a red line, then white endpoint sprites.
            for (seg in act.segments) {
                // Line from anchor a to anchor b, using their current poses so the segment follows
                // anchor updates.
                draw(floatArrayOf(
                    seg.a.pose.tx(), seg.a.pose.ty(), seg.a.pose.tz(),
                    seg.b.pose.tx(), seg.b.pose.ty(), seg.b.pose.tz()
                ), GLES20.GL_LINES, red)
                // With white as uColor the sprite center and its white ring match, so endpoints
                // show as solid white dots.
                draw(floatArrayOf(
                    seg.a.pose.tx(), seg.a.pose.ty(), seg.a.pose.tz(),
                    seg.b.pose.tx(), seg.b.pose.ty(), seg.b.pose.tz()
                ), GLES20.GL_POINTS, white)
            }

            // Active chain: start + live point, plus the live line in between.
            val chainStart: Anchor? = act.chainStart
            val live = act.livePose
            // Draws the start point; the live line and live point appear only when livePose is
            // also set, else the lone live point is drawn.
            if (chainStart != null) {
                draw(floatArrayOf(chainStart.pose.tx(), chainStart.pose.ty(), chainStart.pose.tz()), GLES20.GL_POINTS, red)
                if (live != null) {
                    draw(floatArrayOf(chainStart.pose.tx(), chainStart.pose.ty(), chainStart.pose.tz(),
                        live.tx(), live.ty(), live.tz()), GLES20.GL_LINES, white)
                    draw(floatArrayOf(live.tx(), live.ty(), live.tz()), GLES20.GL_POINTS, red)
                }
            } else if (live != null) {
                draw(floatArrayOf(live.tx(), live.ty(), live.tz()), GLES20.GL_POINTS, red)
            }
            // Points have 30 px size (radius 15); fragments past 0.5 of the sprite are discarded
            // and those past 0.38 (about 11.4 px) are white, giving a ring about 3.6 px wide.
            GLES20.glDisableVertexAttribArray(aP)

            // Tap-to-capture still: we're in the GL thread with the current frame, so read
            // the just-drawn display back now.
            if (act.captureRequested) {
                // The flag is cleared before capturing, so one request gives at most one capture
                // even if captureFromGl throws.
                act.captureRequested = false
                act.captureFromGl(viewW, viewH)
            }

        } catch (e: CameraNotAvailableException) {
            // Shown once per frame that throws, so it can repeat while the camera stays
            // unavailable.
            act.toast("Camera not available")
        } catch (e: Exception) {
            // Other per-frame errors are logged and the frame is skipped.
            Log.e("NextGenMeasure", "onDrawFrame", e)
        }
    }

    fun floatBuf(a: FloatArray): FloatBuffer {
        // Direct buffer in native byte order, 4 bytes per float, as GL client arrays need.
        val b = ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Position reset to 0 after put so GL reads from the first float.
        b.put(a); b.position(0); return b
    }

    /**
     * Returns the shader id, or 0 after logging and deleting it when compilation fails.
     */
    fun shader(type: Int, src: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, src)
        GLES20.glCompileShader(id)
        val status = IntArray(1)
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("NextGenMeasure", "shader: " + GLES20.glGetShaderInfoLog(id))
            GLES20.glDeleteShader(id); return 0
        }
        return id
    }

    fun program(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // A link failure is only logged; the program id is returned either way.
        if (status[0] == 0) Log.e("NextGenMeasure", "program: " + GLES20.glGetProgramInfoLog(p))
        return p
    }
}
