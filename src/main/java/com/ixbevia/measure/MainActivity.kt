/*
 * Runs an ARCore tape-measure screen: taps on the camera view become anchors in a chain, and the
 * straight-line distance between each pair of consecutive anchors is listed, summed and labelled
 * in 3D. onCreate builds a GLSurfaceView with a HUD and a button bar over it. Each frame passed to
 * onFrame updates the centre reticle hit, the tracking and close-range warnings, and the list of
 * labels. A tap only stores the current reticle hit in pendingPin, and processPendingPin turns it
 * into an anchor and a segment. Undo and Clear run on the GL thread through queueEvent, while HUD
 * updates are posted to the UI thread.
 */
package com.ixbevia.measure

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sqrt

/** ARCore-native measurement: taps become real anchors, measured in live 3D space. */
class MainActivity : Activity() {

    private lateinit var gl: GLSurfaceView
    private lateinit var renderer: Renderer
    private lateinit var overlay: OverlayView
    private lateinit var pill: TextView
    private lateinit var quality: TextView
    private lateinit var sessionList: TextView
    /**
     * Selects the units used by format: true gives feet with sixteenth inches, false gives cm, or
     * m with mm.
     */
    @Volatile var imperial = true

    @Volatile var session: Session? = null
    /**
     * Remembers that requestInstall already asked for an install, so later resumes pass false and
     * do not prompt again.
     */
    private var installRequested = false

    @Volatile var captureRequested = false

    /**
     * Completed measurements in order. Copy-on-write lets refreshHud iterate on the UI thread
     * while undo and clearAll change the list inside GL queue events.
     */
    val segments = CopyOnWriteArrayList<Seg>()
    /**
     * Anchor the next tap measures from. When it is null, the next anchored tap starts a chain
     * instead of closing a segment.
     */
    @Volatile var chainStart: Anchor? = null
    /**
     * Whether chainStart came from an approximate hit. A segment is approximate if either of its
     * ends was.
     */
    private var chainApprox = false

    @Volatile var overlayState = OverlayState(FloatArray(16), emptyList())
    var pendingLabels: List<Label3D> = emptyList()

    /**
     * warnText holds onFrame's speed, light or tracking message. closeWarn holds its close-range
     * message.
     */
    @Volatile var warnText: String? = null
    @Volatile var closeWarn: String? = null
    @Volatile var trackingOk = false
    @Volatile var planeTracked = false
    /**
     * Previous camera sample and flags that onFrame uses to estimate speed and to skip HUD
     * refreshes that would change nothing.
     */
    private var lastCamTime = 0L
    private var lastPlaneTracked = false
    private var lastCamPos: FloatArray? = null
    private var lastOverlayMs = 0L
    /**
     * Starts empty so the first frame's state string always differs and triggers a HUD refresh.
     */
    private var lastHitState = ""

    /**
     * Highest-priority HUD message, for setup problems. resumeAr sets it to null once the session
     * resumes.
     */
    @Volatile var arStatus: String? = "Starting camera…"
    /**
     * Latest reticle hit from onFrame. It is null while tracking is lost or no usable surface lies
     * under the screen centre.
     */
    @Volatile var liveHit: LiveHit? = null
    /**
     * Reticle hit captured at tap time. processPendingPin consumes it once.
     */
    @Volatile var pendingPin: LiveHit? = null

    @Volatile var depthOn = false
    @Volatile var instantOn = false

    val livePose: Pose? get() = liveHit?.pose
    val liveKind: String? get() = liveHit?.kind
    val liveApprox: Boolean get() = liveHit?.approx ?: false

    companion object {
        /**
         * Euclidean distance in metres between the two translations; rotation is ignored. For
         * example, (0,0,0) and (0.3,0,0.4) give 0.5.
         */
        fun distance(a: Pose, b: Pose): Float {
            val dx = a.tx() - b.tx(); val dy = a.ty() - b.ty(); val dz = a.tz() - b.tz()
            return sqrt(dx * dx + dy * dy + dz * dz)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this)

        gl = GLSurfaceView(this)
        gl.setEGLContextClientVersion(2)
        // 8-bit RGBA colour, a 16-bit depth buffer and no stencil buffer.
        gl.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        // Keeps the EGL context across pause, so GL resources need not be rebuilt on resume.
        gl.setPreserveEGLContextOnPause(true)
        renderer = Renderer(this)
        gl.setRenderer(renderer)
        gl.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        root.addView(gl, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        overlay = OverlayView(this)
        // Not clickable, so touches fall through to the GL view's tap listener underneath.
        overlay.isClickable = false
        overlay.isFocusable = false
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Top HUD: guidance + quality + list + total (centered, capped to screen)
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
        }
        pill = hudText("Move slowly — find a surface", 14f)
        pill.gravity = Gravity.CENTER
        // Caps the pill at 94% of the screen width: on a 1080 px screen that is 1015 px, and
        // longer text is ellipsized.
        pill.maxWidth = (resources.displayMetrics.widthPixels * 0.94f).toInt()
        top.addView(pill, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })

        val subRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(6), 0, 0)
        }
        quality = hudText("● Low", 11f)
        subRow.addView(quality, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        val spacer = View(this)
        // A zero-width view with weight 1 takes the spare width, pushing the brand text to the
        // right edge.
        subRow.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
        val brand = hudText("NextGen Measure · We Get It Done", 10f)
        subRow.addView(brand, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        top.addView(subRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Session measurement list + running total (small, quiet — no map)
        sessionList = hudText("", 12f, singleLine = false)
        sessionList.gravity = Gravity.START
        // Hidden until a segment exists; refreshHud toggles it.
        sessionList.visibility = View.GONE
        top.addView(
            sessionList,
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dp(6)
                gravity = Gravity.START
            }
        )

        val topLp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP; topMargin = dp(36)
        }
        root.addView(top, topLp)

        // Bottom bar
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(8), dp(6), dp(14))
            background = glass()
        }
        val barLp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
        root.addView(bar, barLp)

        makeButton(bar, "Undo") { undo() }
        makeButton(bar, "New") {
            // Drops the chain start so the next tap begins a separate line. Earlier segments stay
            // in the list and in the total.
            chainStart = null; toast("New line — tap start point"); refreshHud()
        }
        makeButton(bar, "Capture") { capture() }.setTextColor(Color.parseColor("#EF4444"))
        makeButton(bar, "Clear") { clearAll() }
        val unitBtn = makeButton(bar, "ft/in") {
            imperial = !imperial
            toast(if (imperial) "Imperial ft/in" else "Metric cm/mm")
            refreshHud()
        }
        // Replaces the listener makeButton installed, so a tap flips units and relabels the button
        // to the active unit without a toast.
        unitBtn.setOnClickListener {
            imperial = !imperial
            unitBtn.text = if (imperial) "ft/in" else "cm/mm"
            refreshHud()
        }

        // Moves the top HUD 8dp below the status bar and pads the bar above the navigation bar.
        // The insets are returned unchanged.
        root.setOnApplyWindowInsetsListener { _, ins ->
            topLp.topMargin = ins.systemWindowInsetTop + dp(8)
            bar.setPadding(dp(6), dp(8), dp(6), ins.systemWindowInsetBottom + dp(10))
            root.requestLayout()
            ins
        }

        // A touch counts as a tap only if the finger moves less than 24dp and lifts within 600 ms.
        // A 10dp drift over 200 ms places a pin; a 40dp drag does not. Returning true consumes
        // every event.
        var downX = 0f; var downY = 0f; var downT = 0L
        gl.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downT = e.eventTime }
                MotionEvent.ACTION_UP -> {
                    val moved = hypot(e.x - downX, e.y - downY)
                    val quick = (e.eventTime - downT) < 600
                    if (moved < dp(24) && quick) placePin()
                }
            }
            true
        }

        setContentView(root)
        // Request code 1. Once permission is granted, onRequestPermissionsResult calls resumeAr;
        // if it was already granted, onResume starts AR.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    /**
     * Buttons get equal weight and share the bar width at 52dp high. Minimum sizes are zeroed so
     * five labels fit on narrow screens.
     */
    private fun makeButton(bar: LinearLayout, label: String, action: () -> Unit): Button {
        val b = Button(this).apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            isAllCaps = false
            isSingleLine = true
            setEllipsize(TextUtils.TruncateAt.END)
            setIncludeFontPadding(false)
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(dp(2), 0, dp(2), 0)
            setTextColor(Color.WHITE)
            background = glass()
            setOnClickListener { action() }
        }
        bar.addView(
            b, LinearLayout.LayoutParams(0, dp(52), 1f).apply { leftMargin = dp(3); rightMargin = dp(3) }
        )
        return b
    }

    /**
     * Converts dp to pixels, truncating. At density 2.75, dp(24) gives 66.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Returns a new drawable on each call, so every view owns its own background.
     */
    fun glass() = GradientDrawable().apply {
        setColor(Color.argb(200, 11, 13, 16))
        cornerRadius = dp(18).toFloat()
        setStroke(1, Color.argb(90, 255, 255, 255))
    }

    fun hudText(t: String, size: Float, singleLine: Boolean = true) = TextView(this).apply {
        text = t; setTextSize(TypedValue.COMPLEX_UNIT_DIP, size); setTextColor(Color.WHITE); background = glass()
        setIncludeFontPadding(false)
        if (singleLine) {
            isSingleLine = true
            setEllipsize(TextUtils.TruncateAt.END)
        }
        setPadding(dp(12), dp(7), dp(12), dp(7))
    }

    /**
     * Posts to the UI thread, so GL-thread and background code can call it.
     */
    fun toast(m: String) = runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

    // ---------- Tap / anchors ----------
    fun placePin() {
        val s = session
        if (s == null) { toast("Camera starting — one moment"); return }
        if (!trackingOk) { toast(warnText ?: "Tracking not ready — move slowly"); return }

        // Block pins placed too close to the camera
        val live = liveHit
        // With no hit, camDist is 0, so this range check passes and the null case is reported
        // below. A hit 0.2 m away is rejected; one 0.3 m away is accepted.
        val camDist = live?.camDist ?: 0f
        if (camDist in 0.01f..0.25f) {
            toast("Too close — back up to at least 18 inches, aim at the base on the table")
            return
        }

        // Snap to the reticle; the anchor is created later from the pending pin
        if (live == null) {
            toast("No surface under reticle yet — aim at a floor or table, move slowly")
            return
        }
        pendingPin = live
    }

    /** Prefer hits inside tracked planes, then hits within plane extents. */
    fun realHit(frame: Frame, x: Float, y: Float): Pair<HitResult, String>? {
        val hits = try { frame.hitTest(x, y) } catch (e: Exception) { return null }
            .filter { it.distance in 0.1f..15f }
        hits.firstOrNull {
            val t = it.trackable
            t is Plane && t.trackingState == TrackingState.TRACKING && t.isPoseInPolygon(it.hitPose)
        }?.let { return it to "Surface" }

        hits.firstOrNull {
            val t = it.trackable
            t is Plane && t.trackingState == TrackingState.TRACKING && t.isPoseInExtents(it.hitPose)
        }?.let { return it to "Surface" }

        return null
    }

    /** Instant placement fallback: ghost pose with one distance guess. */
    fun instantHit(frame: Frame, x: Float, y: Float): Pair<HitResult, String>? {
        if (!instantOn) return null
        val approxDist = chainStart?.let { distance(frame.camera.pose, it.pose).coerceIn(0.3f, 5f) } ?: 1f
        val hits = try {
            frame.hitTestInstantPlacement(x, y, approxDist)
        } catch (e: Exception) { return null }
        return hits.firstOrNull()?.let { it to "Instant" }
    }

    /**
     * Approximate means an instant-placement point that ARCore has not yet upgraded to full
     * tracking. Plane hits are never InstantPlacementPoints, so they return false.
     */
    fun isApprox(hit: HitResult): Boolean {
        val t = hit.trackable
        return t is InstantPlacementPoint &&
            t.trackingMethod != InstantPlacementPoint.TrackingMethod.FULL_TRACKING
    }

    /** Anchors a pending tap where the reticle was when tapped. */
    fun processPendingPin() {
        // pendingPin is cleared before the session check, so a tap is dropped rather than retried
        // if the session is missing.
        val live = pendingPin ?: return
        pendingPin = null
        val s = session ?: return
        try {
            val a = s.createAnchor(live.pose)
            val st = chainStart
            // The first anchor only opens the chain. Each later anchor closes a segment from the
            // previous one and becomes the new start.
            if (st == null) {
                chainStart = a; chainApprox = live.approx
                if (live.approx) toast("Approx start — aim at a real surface for exact")
            } else {
                // Distance is fixed at creation from the anchor poses at this moment; later anchor
                // drift does not update the stored value.
                val d = distance(st.pose, a.pose)
                segments.add(Seg(st, a, d, chainApprox || live.approx))
                chainStart = a; chainApprox = live.approx
            }
            runOnUiThread { refreshHud() }
        } catch (e: Exception) { toast("Could not place pin: ${e.message}") }
    }

    /**
     * Inside a GL queue event, removes the last segment and detaches its end anchor. Its start
     * anchor becomes chainStart again, so the next tap continues from there. A lone start anchor,
     * one that no segment ends at (as after New and one tap), is dropped instead.
     */
    fun undo() {
        gl.queueEvent {
            val st = chainStart
            if (segments.isNotEmpty() && (st == null || st === segments.last().b)) {
                val s = segments.removeAt(segments.size - 1)
                s.b.detach(); chainStart = s.a
            } else { chainStart?.detach(); chainStart = null }
            runOnUiThread { refreshHud() }
        }
    }

    fun clearAll() {
        gl.queueEvent {
            // Detaches every anchor, then empties the list and the chain start.
            for (s in segments) { s.a.detach(); s.b.detach() }
            segments.clear(); chainStart?.detach(); chainStart = null
            runOnUiThread { refreshHud() }
        }
    }

    /**
     * Must run on the UI thread because it sets view text. The pill shows arStatus, else warnText,
     * else closeWarn, else aiming guidance.
     */
    fun refreshHud() {
        val msg = arStatus
            ?: warnText
            ?: closeWarn
            ?: when {
                livePose == null -> "Move slowly — aim at a floor or table"
                liveApprox && chainStart == null -> "Approx only — aim at floor/table, or tap"
                liveApprox -> "Approx only — aim at a surface, or tap end"
                chainStart == null -> "Tap to place start point"
                else -> "Tap to place end point"
            }
        pill.text = msg
        // Quality reads High only while tracking with no warning, for example "● High · Surface".
        val good = trackingOk && warnText == null && closeWarn == null
        val kind = liveKind?.let { " · $it" } ?: ""
        quality.text = (if (good) "● High" else "● Low") + kind
        quality.setTextColor(Color.parseColor(if (good) "#4ADE80" else "#FACC15"))

        val sb = StringBuilder()
        var total = 0f
        // Builds lines like "1. ~3' 3 3/8\"", with "~" for approximate segments, followed by the
        // summed total of all segments.
        segments.forEachIndexed { i, s ->
            total += s.dist
            val tilde = if (s.approx) "~" else ""
            sb.append("${i + 1}. $tilde${format(s.dist)}\n")
        }
        if (segments.isNotEmpty()) sb.append("Total: ${format(total)}")
        sessionList.text = sb.toString()
        sessionList.visibility = if (segments.isEmpty()) View.GONE else View.VISIBLE
        overlay.invalidate()
    }

    fun capture() {
        if (gl.width == 0 || gl.height == 0) { toast("Camera not ready yet"); return }
        // Only sets a flag; captureFromGl does the frame read.
        captureRequested = true
    }

    // ---------- GL thread ----------

    fun captureFromGl(w: Int, h: Int) {
        try {
            // Four bytes per pixel: 1080×2400 needs 10,368,000 bytes.
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
            buf.rewind()
            val raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            raw.copyPixelsFromBuffer(buf)
            // glReadPixels returns rows bottom-up, so a vertical flip makes the image upright.
            val flip = Matrix().apply { postScale(1f, -1f) }
            val bmp = Bitmap.createBitmap(raw, 0, 0, w, h, flip, true)
            raw.recycle()
            val c = Canvas(bmp)
            // Draws the overlay onto the bitmap, so the saved photo includes what the overlay
            // draws.
            overlay.draw(c)
            val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = dp(13).toFloat()
                typeface = Typeface.DEFAULT_BOLD
                setShadowLayer(4f, 0f, 2f, Color.BLACK)
            }
            c.drawText(
                "NextGen Measure · We Get It Done",
                dp(14).toFloat(),
                h - dp(16).toFloat(),
                brandPaint
            )
            // JPEG encoding and writing happen off the calling thread.
            Thread { saveBitmap(bmp) }.start()
        } catch (e: Exception) {
            Log.e("NextGenMeasure", "capture", e); toast("Capture failed: ${e.message}")
        }
    }

    /**
     * Inserts a MediaStore entry, writes the JPEG at quality 92, and publishes it. Any failure
     * deletes the entry it inserted and shows a toast.
     */
    fun saveBitmap(bmp: Bitmap) {
        var uri: Uri? = null
        try {
            val name = "NextGenMeasure_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/NextGen Measure"
                    )
                    // On Q and later the entry stays pending (hidden) until the write finishes and
                    // IS_PENDING is set back to 0 below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw Exception("gallery refused the photo")
            contentResolver.openOutputStream(uri)?.use { o ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, o))
                    throw Exception("photo encoding failed")
            } ?: throw Exception("could not open gallery file")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentResolver.update(
                    uri,
                    ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    },
                    null, null
                )
            }
            toast("Saved to gallery Pictures/NextGen Measure")
        } catch (e: Exception) {
            Log.e("NextGenMeasure", "save", e)
            uri?.let { try { contentResolver.delete(it, null, null) } catch (_: Exception) {} }
            toast("Save failed: ${e.message}")
        }
    }

    // ---------- Lifecycle ----------
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // Only the camera was requested, so only the first result is checked; an empty or denied
        // result shows a status message.
        if (results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED) resumeAr()
        else { arStatus = "Camera permission needed to measure"; refreshHud() }
    }

    override fun onResume() {
        // The GL view resumes before the session is created or resumed.
        super.onResume(); gl.onResume(); resumeAr()
    }

    fun resumeAr() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            arStatus = "Allow camera to measure"; refreshHud(); return
        }
        try {
            if (session == null) {
                // On the first call this may start the ARCore install flow and return
                // INSTALL_REQUESTED. The activity then waits for the next resume, and later calls
                // pass false so the user is not prompted again.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        installRequested = true
                        arStatus = "Installing Google Play Services for AR…"; refreshHud(); return
                    }
                    ArCoreApk.InstallStatus.INSTALLED -> {}
                }
                val s = Session(this)
                val cfg = Config(s)
                cfg.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                cfg.lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                cfg.focusMode = Config.FocusMode.AUTO
                // Depth stays off on both paths; instant placement is tried first.
                depthOn = false
                cfg.depthMode = Config.DepthMode.DISABLED
                cfg.instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
                instantOn = true
                cfg.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                // If configure rejects the config, it retries with instant placement off. A second
                // failure reaches the generic catch, leaving session null.
                try {
                    s.configure(cfg)
                } catch (e: Exception) {
                    Log.e("NextGenMeasure", "configure fallback", e)
                    cfg.depthMode = Config.DepthMode.DISABLED
                    depthOn = false
                    cfg.instantPlacementMode = Config.InstantPlacementMode.DISABLED
                    instantOn = false
                    s.configure(cfg)
                }
                session = s
            }
            // Resumes either the newly created session or the one kept from before the pause.
            // Clearing arStatus lets the guidance messages show.
            session?.resume()
            arStatus = null
            refreshHud()
        } catch (e: UnavailableArcoreNotInstalledException) {
            arStatus = "Install Google Play Services for AR"; refreshHud()
        } catch (e: UnavailableApkTooOldException) {
            arStatus = "Update Google Play Services for AR"; refreshHud()
        } catch (e: UnavailableSdkTooOldException) {
            arStatus = "Update this app"; refreshHud()
        } catch (e: UnavailableDeviceNotCompatibleException) {
            arStatus = "This phone does not support ARCore"; refreshHud()
        } catch (e: Exception) {
            Log.e("NextGenMeasure", "resumeAr", e)
            arStatus = "AR error: ${e.message}"; refreshHud()
        }
    }

    override fun onPause() {
        // The session pauses before the GL view does.
        super.onPause(); session?.pause(); gl.onPause()
    }

    override fun onDestroy() {
        // Closing the session releases the camera and ARCore's tracking resources.
        session?.close(); session = null
        super.onDestroy()
    }

    // ---------- Per-frame guidance & label recompute ----------
    fun onFrame(frame: Frame) {
        val cam = frame.camera
        trackingOk = cam.trackingState == TrackingState.TRACKING
        // Subsumed planes are skipped, because a larger plane has absorbed them.
        val planes = session?.getAllTrackables(Plane::class.java)
            ?.filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null }
            ?: emptyList()
        planeTracked = planes.isNotEmpty()

        // Live reticle: real tracking first, instant placement as backup
        val hit = if (trackingOk && gl.width > 0) {
            val cx = gl.width / 2f
            val cy = gl.height / 2f
            realHit(frame, cx, cy)?.let {
                LiveHit(it.first.hitPose, it.second, false, it.first.distance)
            } ?: instantHit(frame, cx, cy)?.let {
                LiveHit(it.first.hitPose, it.second, isApprox(it.first), it.first.distance)
            }
        } else null
        liveHit = hit
        // Close-range warnings based on camera-to-hit distance
        val camDist = hit?.camDist
        // Ranges are checked in order, so 0.25 m reads "Too close". 0.3 m gives the close-range
        // hint, and 0.5 m gives none.
        closeWarn = when {
            camDist == null -> null
            camDist in 0.01f..0.25f -> "Too close — back up to 18in+"
            camDist in 0.25f..0.45f -> "Close range — aim at base on table"
            else -> null
        }

        // Refresh the HUD only when the hit state changes
        val hitState = "${hit?.kind}/${hit?.approx ?: false}/${chainStart != null}/$closeWarn"
        if (hitState != lastHitState) {
            lastHitState = hitState
            runOnUiThread { refreshHud() }
        }

        // Camera-speed guidance
        val p = cam.pose
        val now = System.currentTimeMillis()
        var speedWarn: String? = null
        // Speed is the camera displacement over wall-clock time: moving 0.05 m in 33 ms is about
        // 1.5 m/s, which exceeds 1.2 and warns.
        lastCamPos?.let { lp ->
            if (now > lastCamTime) {
                val dx = p.tx() - lp[0]; val dy = p.ty() - lp[1]; val dz = p.tz() - lp[2]
                val dt = (now - lastCamTime) / 1000f
                val speed = sqrt(dx * dx + dy * dy + dz * dz) / dt
                if (speed > 1.2f) speedWarn = "Too fast — slow down"
            }
        }
        lastCamPos = floatArrayOf(p.tx(), p.ty(), p.tz())
        lastCamTime = now

        // Low light overrides the speed warning, and a tracking failure below overrides both.
        if (frame.lightEstimate.state == LightEstimate.State.VALID &&
            frame.lightEstimate.pixelIntensity < 0.25f
        ) speedWarn = "Low light — accuracy reduced"

        if (!trackingOk) {
            speedWarn = when (cam.trackingFailureReason) {
                TrackingFailureReason.EXCESSIVE_MOTION -> "Too fast — slow down"
                TrackingFailureReason.INSUFFICIENT_FEATURES -> "Aim at a textured surface"
                TrackingFailureReason.INSUFFICIENT_LIGHT -> "Too dark — add light"
                else -> "Tracking lost — move slowly"
            }
        }

        // Compared before warnText is overwritten, so a refresh happens only when the warning or
        // plane presence changes.
        val changed = speedWarn != warnText || planeTracked != lastPlaneTracked
        warnText = speedWarn
        lastPlaneTracked = planeTracked
        if (changed) runOnUiThread { refreshHud() }

        // One label per segment at its midpoint, plus a live label from the chain start to the
        // reticle flagged true. The list is replaced whole each frame.
        val newLabels = ArrayList<Label3D>()
        for (s in segments) {
            val mid = mid(s.a.pose, s.b.pose)
            val tilde = if (s.approx) "~" else ""
            newLabels.add(Label3D(mid, tilde + format(s.dist), false))
        }
        val st = chainStart
        val lp = livePose
        if (st != null && lp != null) {
            val mid = mid(st.pose, lp)
            val live = liveApprox || chainApprox
            val tilde = if (live) "~" else ""
            newLabels.add(Label3D(mid, tilde + format(distance(st.pose, lp)), true))
        }
        pendingLabels = newLabels

        // Limits overlay redraws to one per 33 ms, about 30 per second.
        if (now - lastOverlayMs >= 33) {
            lastOverlayMs = now
            overlay.postInvalidate()
        }
    }

    /**
     * Midpoint raised 0.03 m on y, so the label sits a little above the line.
     */
    fun mid(a: Pose, b: Pose) = floatArrayOf(
        (a.tx() + b.tx()) / 2f, (a.ty() + b.ty()) / 2f + 0.03f, (a.tz() + b.tz()) / 2f
    )

    /**
     * Metric: 0.5 m gives "50.0 cm" and 1.234 m gives "1.23 m  (1234 mm)". Imperial: 1 m gives
     * 39.37 in, which is 3 ft plus 3.37 in. That rounds to 54 sixteenths, or 3 and 6/16, printed
     * as "3' 3 3/8\"".
     */
    fun format(meters: Float): String {
        if (!imperial) {
            val cm = meters * 100f
            return if (cm < 100) String.format("%.1f cm", cm)
            else String.format("%.2f m  (%.0f mm)", meters, meters * 1000f)
        }
        val totalInches = meters * 39.3700787
        var ft = floor(totalInches / 12).toInt()
        val inch = totalInches - ft * 12
        var num = round(inch * 16).toInt()                  // sixteenths
        // For example, 0.3047 m is 11.996 in: 0 ft, and 191.9 rounds to 192 sixteenths, so the
        // result becomes "1' 0\"".
        if (num == 192) { ft += 1; num = 0 }                 // 12" rounds up to the next foot
        val whole = num / 16
        var frac = num % 16
        if (frac == 0) return "$ft' $whole\""
        var denom = 16
        // Halves the numerator and denominator while the numerator is even. A nonzero remainder
        // below 16 ends on an odd numerator, so the loop stops.
        while (frac % 2 == 0) { frac /= 2; denom /= 2 }      // reduce 8/16 -> 1/2
        return "$ft' $whole $frac/$denom\""
    }
}
