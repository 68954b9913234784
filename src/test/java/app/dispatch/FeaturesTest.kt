/*
 * Robolectric tests of feature resolution and use-case checks reached through MultiplexedHandler.
 * Kind 27 resolves candidate features against a camera's supported groups, and checkFeatureSupport
 * names the use cases a feature lacks. Kind 8 collects lens-facing filters, and kind 30 clears a
 * still-capture case's pending value.
 */
package app.dispatch

import core.CameraCase
import core.PreviewCase
import core.SessionSpec
import core.StillCaptureCase
import features.CameraFeature
import featuretypes.FeatureKind
import featuretypes.StabilizationFeature
import groups.UseCaseType
import hardware.CameraDetails
import hardware.LensFacingFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolution.Resolved
import resolution.Unresolved
import stabilization.StabilizationMode

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    /**
     * These two features share a kind but differ in value, so CameraFeature.equals tells them
     * apart.
     */
    private val fps30 = CameraFeature(FeatureKind.FPS_RANGE, 30)
    private val fps60 = CameraFeature(FeatureKind.FPS_RANGE, 60)
    private val hdr = CameraFeature(FeatureKind.DYNAMIC_RANGE, "HDR")
    private val jpegR = CameraFeature(FeatureKind.IMAGE_FORMAT, "JPEG_R")

    private fun resolve(groups: List<Set<CameraFeature>>, vararg candidates: CameraFeature): Any {
        // The session has only a preview case, so features needing still capture or video cannot
        // be kept.
        val spec = SessionSpec(emptySet(), listOf(PreviewCase()))
        return MultiplexedHandler(CameraDetails(groups), 27).resolveCameraFeatures(spec, arrayListOf(*candidates), 0, emptyList())
    }

    @Test
    fun resolutionTakesTheFirstCombinationTheCameraAccepts() {
        // fps30 and hdr sit in separate groups, so only the first candidate's group comes back.
        assertEquals(setOf(fps30), (resolve(listOf(setOf(fps30), setOf(hdr)), fps30, hdr) as Resolved).group.features)
        assertEquals(setOf(fps30, hdr), (resolve(listOf(setOf(fps30, hdr)), fps30, hdr) as Resolved).group.features)
        // Two of one kind are never combined, even where the camera lists them together.
        assertEquals(setOf(fps30), (resolve(listOf(setOf(fps30, fps60)), fps30, fps60) as Resolved).group.features)
        // An image format needs a still-capture case, which the session lacks.
        assertEquals(emptySet<CameraFeature>(), (resolve(listOf(setOf(jpegR)), jpegR) as Resolved).group.features)
        // With no supported groups nothing resolves, and the shared Unresolved.INSTANCE is checked
        // by identity.
        assertSame(Unresolved.INSTANCE, resolve(emptyList(), fps30))
    }

    @Test
    fun featureSupportNamesTheMissingUseCases() {
        val mismatch = MultiplexedHandler.checkFeatureSupport(fps30, listOf(StillCaptureCase(0)))
        // A session with only still capture lacks every use case an FPS range accepts, and they
        // are listed joined by " or ".
        assertEquals("PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS", mismatch!!.requiredUseCases)
        assertNull(MultiplexedHandler.checkFeatureSupport(fps30, listOf(PreviewCase())))
        val stabilized = StabilizationFeature(StabilizationMode.ON)
        assertEquals("VIDEO_CAPTURE", MultiplexedHandler.checkFeatureSupport(stabilized, listOf(PreviewCase()))!!.requiredUseCases)
        assertNull(MultiplexedHandler.checkFeatureSupport(stabilized, listOf(CameraCase(UseCaseType.VIDEO_CAPTURE))))
        // Stabilization OFF is accepted even with no use cases at all.
        assertNull(MultiplexedHandler.checkFeatureSupport(StabilizationFeature(StabilizationMode.OFF), emptyList()))
    }

    @Test
    fun lensFacingRejectsMinusOneAndKeepsOrder() {
        val handler = MultiplexedHandler(8)
        // -1 is rejected with IllegalArgumentException. Other values keep insertion order, so
        // target is an ordered set of LensFacingFilter.
        assertThrows(IllegalArgumentException::class.java) { handler.addLensFacing(-1) }
        handler.addLensFacing(1)
        handler.addLensFacing(0)
        assertEquals(listOf(1, 0), (handler.target as Set<*>).map { (it as LensFacingFilter).lensFacing })
    }

    @Test
    fun clearPendingTakesTheValueOnceAndAppliesOnlyADifference() {
        val differing = StillCaptureCase(2)
        differing.pendingValue.set(1)
        // Pending 1 differs from the setting 2, so the value is taken and the setting applied.
        MultiplexedHandler(differing, 30).clearPending()
        assertNull(differing.pendingValue.get())
        assertEquals(2, differing.appliedSetting)
        val equal = StillCaptureCase(2)
        equal.pendingValue.set(2)
        // Pending equals the setting, so it is taken but applySetting is never called and
        // appliedSetting stays null.
        MultiplexedHandler(equal, 30).clearPending()
        assertNull(equal.pendingValue.get())
        assertNull(equal.appliedSetting)
    }
}
