/*
 * Drives MainActivity through Robolectric on the simulated ARCore phone: each test sets fields of
 * SimulatedDevice, launches the activity, draws frames by hand and taps the centre of the GL view,
 * then reads the on-screen text, toasts and the activity's segments and chain start. Views are
 * found by child position in the root layout (GL view, overlay, top bar, button row), so a change
 * to that order breaks every getter. SimulatedDevice is a shared object, so phone() resets the
 * fields the tests change before each test. Frames come only from frame(), and GL-thread work is
 * awaited with glSync().
 */
package com.ixbevia.measure

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.ar.core.Pose
import com.google.ar.core.SimulatedDevice
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Each job of the app, run through MainActivity as its launcher starts it, on the simulated phone. */
@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var act: MainActivity
    private lateinit var renderer: Renderer

    /**
     * SimulatedDevice keeps its values between tests in the same JVM, so each test starts from a
     * tracking phone 1.4 m above the origin, in good light, with every ARCore check passing.
     */
    @Before fun phone() {
        SimulatedDevice.apply {
            cameraPose = down(0f, 0f); trackingState = TrackingState.TRACKING
            failureReason = TrackingFailureReason.NONE; lightIntensity = 0.8f
            installed = true; supported = true; apkTooOld = false; sdkTooOld = false
            cameraAvailable = true; instantPlacementSupported = true
        }
    }

    /** Camera 1.4 m above floor point (x, 0, z), looking straight down. */
    private fun down(x: Float, z: Float, h: Float = 1.4f) =
        Pose(floatArrayOf(x, h, z), floatArrayOf(-0.70710677f, 0f, 0f, 0.70710677f))

    /**
     * Permission is granted before create so the activity finds it already held on its first
     * start; launch(grant = false) leaves it to ask.
     */
    private fun launch(grant: Boolean = true, visible: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ctl = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        ctl.create().start().resume()
        if (visible) ctl.visible()
        idle()
        // act must be set before the gl getter is used on the next lines, since root reads it.
        act = ctl.get()
        // The renderer is a private field, read by reflection; the surface callbacks are then
        // called directly with the GL view's size, because the tests draw every frame themselves.
        renderer = MainActivity::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(act) as Renderer
        renderer.onSurfaceCreated(null, null); renderer.onSurfaceChanged(null, gl.width, gl.height)
        return act
    }

    /**
     * Runs every task waiting on the main looper, such as posts from the renderer and toasts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Children of the root layout by index: 0 the GLSurfaceView, 1 the OverlayView, 2 the top bar,
     * 3 the button row.
     */
    private val root get() = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val gl get() = root.getChildAt(0) as GLSurfaceView
    private val top get() = root.getChildAt(2) as ViewGroup
    private val pill get() = (top.getChildAt(0) as TextView).text.toString()
    private val quality get() = ((top.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString()
    private val list get() = top.getChildAt(2) as TextView
    /**
     * Scans the five buttons of the row; first throws if no button has that label.
     */
    private fun button(label: String) = (0 until 5).map { (root.getChildAt(3) as ViewGroup).getChildAt(it) as Button }.first { it.text == label }
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** One frame as the GL thread draws it, then the UI thread runs what it posted. */
    private fun frame() { renderer.onDrawFrame(null); idle() }

    /** Waits until the GL thread has run the events queued so far. */
    private fun glSync() {
        // GLSurfaceView runs queued events in order, so once this one has run, all events queued
        // before it have too; idle then runs what they posted back.
        val done = CountDownLatch(1); gl.queueEvent { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS)); idle()
    }

    private fun tap() {
        // Down and up at the view's centre, 80 ms apart; with a downward camera the centre ray
        // meets the floor straight below, at (x, 0, z).
        val t = SystemClock.uptimeMillis(); val x = gl.width / 2f; val y = gl.height / 2f
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Aims at each floor point in turn and taps it. */
    private fun measure(vararg xz: Pair<Float, Float>) {
        // A frame before the tap shows the app the new aim; the frame after lets the tap take
        // effect before the next point or the asserts.
        for ((x, z) in xz) { SimulatedDevice.cameraPose = down(x, z); frame(); tap(); frame() }
    }

    @Test fun startAsksForCameraAndStartsWhenGranted() {
        launch(grant = false)
        // With the permission not granted, launch asks for CAMERA under request code 1, and the
        // same code is passed back.
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertEquals("Allow camera to measure", pill)
        act.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission needed to measure", pill)
        assertNull(act.session)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant must be recorded in the shadow before the result arrives, or the activity
        // would still find the permission missing.
        act.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(act.session)
        frame()
        assertEquals("Tap to place start point", pill)
    }

    @Test fun arStartHandlesInstallAndUnavailableArCore() {
        SimulatedDevice.installed = false
        // With ARCore missing, the stub's requestInstall marks it installed and returns
        // INSTALL_REQUESTED, so no session yet.
        launch()
        assertEquals("Installing Google Play Services for AR…", pill)
        assertNull(act.session)
        val cases = listOf<Pair<() -> Unit, String>>(
            { SimulatedDevice.installed = false } to "Install Google Play Services for AR",
            { SimulatedDevice.installed = true; SimulatedDevice.apkTooOld = true } to "Update Google Play Services for AR",
            { SimulatedDevice.apkTooOld = false; SimulatedDevice.sdkTooOld = true } to "Update this app",
            { SimulatedDevice.sdkTooOld = false; SimulatedDevice.supported = false } to "This phone does not support ARCore",
        )
        // Each case changes the flags left by the one before, so the order matters; pause then
        // resume makes the activity try ARCore again.
        for ((set, message) in cases) {
            set(); ctl.pause().resume(); idle()
            assertEquals(message, pill); assertNull(act.session)
        }
        SimulatedDevice.supported = true
        ctl.pause().resume(); idle()
        // The stub accepts instant placement while instantPlacementSupported is true, so it stays
        // on.
        assertNotNull(act.session); assertTrue(act.instantOn)
        assertEquals("Move slowly — aim at a floor or table", pill)
        ctl.pause(); assertFalse(act.session!!.resumed)
        ctl.resume(); assertTrue(act.session!!.resumed)
    }

    @Test fun arStartFallsBackWhenInstantPlacementIsRejected() {
        SimulatedDevice.instantPlacementSupported = false
        launch()
        // The stub's configure throws when instant placement is asked for but unsupported; the
        // session must still come up, with instant placement off.
        assertNotNull(act.session); assertFalse(act.instantOn)
        assertTrue(act.session!!.resumed)
    }

    @Test fun frameGuidanceFollowsThePhone() {
        launch(); frame()
        assertEquals("Tap to place start point", pill); assertEquals("● High · Surface", quality)
        // A 0.5 m move in roughly 5 ms is about 100 m/s, far above any hand speed.
        SimulatedDevice.cameraPose = down(0.5f, 0f); Thread.sleep(5); frame()
        assertEquals("Too fast — slow down", pill)
        // The steps build on each other: the PAUSED state of the fourth step stays for the three
        // failure reasons after it. Heights of 0.2 m (7.9 in) and 0.35 m (13.8 in) are both below
        // 18 in (0.457 m).
        val steps = listOf<Pair<() -> Unit, String>>(
            { SimulatedDevice.cameraPose = down(0f, 0f, 0.2f) } to "Too close — back up to 18in+",
            { SimulatedDevice.cameraPose = down(0f, 0f, 0.35f) } to "Close range — aim at base on table",
            { SimulatedDevice.lightIntensity = 0.1f } to "Low light — accuracy reduced",
            { SimulatedDevice.lightIntensity = 0.8f; SimulatedDevice.trackingState = TrackingState.PAUSED } to "Tracking lost — move slowly",
            { SimulatedDevice.failureReason = TrackingFailureReason.EXCESSIVE_MOTION } to "Too fast — slow down",
            { SimulatedDevice.failureReason = TrackingFailureReason.INSUFFICIENT_FEATURES } to "Aim at a textured surface",
            { SimulatedDevice.failureReason = TrackingFailureReason.INSUFFICIENT_LIGHT } to "Too dark — add light",
        )
        for ((set, message) in steps) {
            set(); frame(); frame()
            assertEquals(message, pill); assertTrue(quality.startsWith("● Low"))
        }
    }

    @Test fun tapsMeasureBetweenFloorPoints() {
        launch()
        // Points (0, 0) and (0.3, 0.4) are sqrt(0.09 + 0.16) = 0.5 m apart; the third tap chains
        // on from (0.3, 0.4), so the next segment is 1.0 m.
        measure(0f to 0f, 0.3f to 0.4f)
        assertEquals(1, act.segments.size)
        assertEquals(0.5f, act.segments[0].dist, 1e-4f); assertFalse(act.segments[0].approx)
        measure(0.3f to 1.4f)
        assertEquals(2, act.segments.size)
        assertEquals(1.0f, act.segments[1].dist, 1e-4f)
        assertEquals("Tap to place end point", pill)
    }

    @Test fun tapsAreRefusedWithTheirReason() {
        // With instant placement off, a tap with no floor under it cannot fall back to an
        // approximate point and must be refused.
        SimulatedDevice.instantPlacementSupported = false
        launch(grant = false)
        tap(); assertEquals("Camera starting — one moment", toast)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        act.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val refusals = listOf<Pair<() -> Unit, String>>(
            { SimulatedDevice.trackingState = TrackingState.PAUSED; SimulatedDevice.failureReason = TrackingFailureReason.INSUFFICIENT_LIGHT } to "Too dark — add light",
            { SimulatedDevice.trackingState = TrackingState.TRACKING; SimulatedDevice.cameraPose = down(0f, 0f, 0.2f) } to "Too close — back up to at least 18 inches, aim at the base on the table",
            { SimulatedDevice.cameraPose = down(5f, 0f) } to "No surface under reticle yet — aim at a floor or table, move slowly",
        )
        for ((set, message) in refusals) {
            set(); frame(); tap(); frame()
            assertEquals(message, toast); assertNull(act.chainStart)
        }
    }

    @Test fun instantPlacementTapsGiveApproximateSegments() {
        launch()
        // With the identity rotation the camera looks level along -Z, so the centre ray never
        // meets the floor and only instant placement can give a point.
        SimulatedDevice.cameraPose = Pose(floatArrayOf(0f, 1.4f, 0f), floatArrayOf(0f, 0f, 0f, 1f))
        frame(); assertEquals("Approx only — aim at floor/table, or tap", pill)
        tap(); frame()
        assertEquals("Approx start — aim at a real surface for exact", toast)
        measure(0.3f to 0.4f)
        assertTrue(act.segments.single().approx)
        assertTrue(list.text.startsWith("1. ~"))
    }

    @Test fun listAndLabelsShowEverySegmentAndTheTotal() {
        launch()
        measure(0f to 0f, 0.3f to 0.4f, 0.3f to 1.4f)
        assertEquals(View.VISIBLE, list.visibility)
        // Inches are rounded to sixteenths: 0.5 m = 19.685 in = 1' 7 11/16", 1.0 m = 39.37 in = 3'
        // 3 3/8", and the 1.5 m total = 59.055 in = 4' 11 1/16".
        assertEquals("1. 1' 7 11/16\"\n2. 3' 3 3/8\"\nTotal: 4' 11 1/16\"", list.text.toString())

        // The live third label runs from the chain end at z = 1.4 to the aim at z = 1.2: 0.2 m =
        // 7.874 in, shown as 0' 7 7/8".
        SimulatedDevice.cameraPose = down(0.3f, 1.2f); frame()
        val labels = act.overlayState.labels
        assertEquals(listOf("1' 7 11/16\"", "3' 3 3/8\"", "0' 7 7/8\""), labels.map { it.text })
        assertEquals(listOf(false, false, true), labels.map { it.live })
        val overlay = root.getChildAt(1) as OverlayView
        // With down's rotation the screen's up is world -Z, so a label towards z = 1.4 lands below
        // centre, on the centre column x = 0.3.
        val onScreen = overlay.project(act.overlayState.viewProj, labels[2].pos)!!
        assertEquals(overlay.width / 2f, onScreen[0], 0.5f)
        assertTrue(onScreen[1] > overlay.height / 2f && onScreen[1] < overlay.height)
    }

    @Test fun unitButtonSwitchesEveryLength() {
        launch()
        measure(0f to 0f, 0.3f to 0.4f)
        // The button shows the unit now in use; each click switches it and redraws the list.
        val unit = button("ft/in")
        unit.performClick()
        assertEquals("cm/mm", unit.text)
        assertEquals("1. 50.0 cm\nTotal: 50.0 cm", list.text.toString())
        unit.performClick()
        assertEquals("1. 1' 7 11/16\"\nTotal: 1' 7 11/16\"", list.text.toString())
    }

    @Test fun undoNewAndClearEditTheChain() {
        launch()
        measure(0f to 0f, 0.3f to 0.4f, 0.3f to 1.4f)
        val first = act.segments[0]; val second = act.segments[1]
        // Undo detaches the removed anchor through the GL thread, so glSync is needed before
        // reading tracking states.
        button("Undo").performClick(); glSync()
        assertEquals(listOf(first), act.segments.toList())
        assertEquals(TrackingState.STOPPED, second.b.trackingState)
        // The chain goes back to the removed segment's start, the very anchor object, not a copy.
        assertTrue(act.chainStart === second.a)
        button("Undo").performClick(); button("Undo").performClick(); glSync()
        assertTrue(act.segments.isEmpty()); assertNull(act.chainStart)
        assertEquals(TrackingState.STOPPED, first.a.trackingState)

        measure(0f to 0f, 0.3f to 0.4f)
        // New ends the chain but keeps the segments; the next tap starts a lone point with no
        // segment.
        button("New").performClick()
        assertEquals("New line — tap start point", toast)
        assertNull(act.chainStart); assertEquals(1, act.segments.size)
        measure(1f to 1f)
        assertEquals(1, act.segments.size); assertNotNull(act.chainStart)
        val lone = act.chainStart!!
        button("Undo").performClick(); glSync()
        assertEquals(1, act.segments.size); assertNull(act.chainStart)
        assertEquals(TrackingState.STOPPED, lone.trackingState)
        measure(1f to 1f)

        val anchors = act.segments.flatMap { listOf(it.a, it.b) } + act.chainStart!!
        button("Clear").performClick(); glSync()
        assertTrue(act.segments.isEmpty()); assertNull(act.chainStart)
        assertTrue(anchors.all { it.trackingState == TrackingState.STOPPED })
        assertEquals(View.GONE, list.visibility)
    }

    @Test fun captureSavesThePhotoToTheGallery() {
        // Not made visible, the views have no size yet, and Capture refuses.
        launch(visible = false)
        button("Capture").performClick()
        assertEquals("Camera not ready yet", toast); assertFalse(act.captureRequested)
        ctl.visible(); idle()
        // Once laid out, the GL view has a real size, which the renderer is given again before
        // capturing.
        renderer.onSurfaceChanged(null, gl.width, gl.height)
        button("Capture").performClick(); frame()
        val deadline = System.currentTimeMillis() + 10_000
        // The save finishes off the UI thread, so the test polls the toast for up to 10 s,
        // draining the looper between checks.
        while (toast != "Saved to gallery Pictures/NextGen Measure" && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals("Saved to gallery Pictures/NextGen Measure", toast)
        // single() also proves that exactly one image was inserted.
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        val values = saved.contentValues
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("NextGenMeasure_\\d+\\.jpg")))
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/NextGen Measure", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test fun formatRules() {
        // The activity is built but never created; format needs no lifecycle.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        assertEquals("3' 3 3/8\"", a.format(1f))
        // 0.3047 m = 11.996 in, which rounds to 12 in and carries into a whole foot.
        assertEquals("1' 0\"", a.format(0.3047f))
        assertEquals("0' 1 1/2\"", a.format(0.0381f))
        // 0.0016 m = 0.063 in, about 1.01 sixteenths, so it shows as 1/16.
        assertEquals("0' 0 1/16\"", a.format(0.0016f))
        a.imperial = false
        assertEquals("50.0 cm", a.format(0.5f))
        // At 0.5 m the length is shown in cm with one decimal; at 1.234 m it is shown in metres
        // with two decimals and whole mm.
        assertEquals("1.23 m  (1234 mm)", a.format(1.234f))
    }
}
