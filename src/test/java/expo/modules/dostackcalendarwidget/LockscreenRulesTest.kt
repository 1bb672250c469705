/*
 * Exercises LockscreenAuthenticationGuard, which takes system windows as package, class name and
 * two flags, reports when they show authentication and holds a reason for its current suspension,
 * and LockscreenPanelBounds, which clamps panel positions and sizes into a range. Each kind of
 * suspension ends on its own event, and resetForScreenOff clears them all.
 */
package expo.modules.dostackcalendarwidget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LockscreenRulesTest {
  private val ui = "com.android.systemui"

  @Test fun authenticationGuardDetectsAuthenticationAndClearsOnlySystemInteraction() {
    val guard = LockscreenAuthenticationGuard()
    // A window from a package other than system UI is never taken as authentication, even with
    // both flags set.
    assertFalse(guard.onSystemWindow("com.other", "com.android.systemui.bouncer.BouncerView", true, true))
    assertFalse(guard.suppressed)
    for (window in listOf("x.bouncer.ui.BouncerView", "x.biometrics.CredentialView", "x.KeyguardPINView",
        "x.KeyguardSecurityContainer", "x.KeyguardSimPukView")) {
      // Resetting before each window means every class name must trigger detection on its own.
      guard.resetForScreenOff()
      assertTrue(window, guard.onSystemWindow(ui, window, false, false))
      assertEquals("authentication", guard.reason)
    }
    guard.resetForScreenOff()
    assertFalse(guard.onSystemWindow(ui, "android.widget.EditText", false, false))
    assertFalse(guard.onSystemWindow(ui, "x.KeyguardStatusView", false, false))
    assertFalse(guard.onSystemWindow(ui, null, false, false))
    assertFalse(guard.suppressed)
    // Either flag alone marks a system UI window as authentication, even when its class name does
    // not.
    assertTrue(guard.onSystemWindow(ui, "android.widget.EditText", false, true))
    guard.resetForScreenOff()
    assertTrue(guard.onSystemWindow(ui, "android.widget.FrameLayout", true, false))
    // An authentication already detected keeps its reason after a system-interaction suspension.
    guard.suspendForSystemInteraction()
    assertEquals("authentication", guard.reason)
    guard.resetForScreenOff()
    guard.suspendForSystemInteraction()
    // While suspended, even a flagged window is not reported.
    assertFalse(guard.onSystemWindow(ui, "x.KeyguardClockFrame", false, true))
    assertFalse(guard.onSystemWindow("com.other", "x.KeyguardStatusView", false, false))
    assertEquals("system_interaction", guard.reason)
    // A keyguard window from system UI ends the system-interaction suspension, though the same
    // kind of window from another package did not.
    assertFalse(guard.onSystemWindow(ui, "x.keyguard.KeyguardStatusView", false, false))
    assertFalse(guard.suppressed)
    // The screen-cycle and unlocked suspensions outlast keyguard windows and end only with
    // resetForScreenOff.
    guard.suspendUntilNextScreen()
    guard.onSystemWindow(ui, "x.KeyguardStatusView", false, false)
    assertEquals("waiting_screen_cycle", guard.reason)
    guard.onUnlocked()
    guard.onSystemWindow(ui, "x.KeyguardClockFrame", false, false)
    assertEquals("unlocked", guard.reason)
    guard.resetForScreenOff()
    assertFalse(guard.suppressed)
  }

  @Test fun panelBoundsClampIntoRangeEvenWhenTooSmall() {
    with(LockscreenPanelBounds) {
      // Clamps the top so the panel fits, but the minimum wins when the range is empty: top(450,
      // 100, 10, 500) gives 500 - 100 = 400, while top(30, 150, 0, 100) gives 0, not -50.
      assertEquals(listOf(50, 10, 400, 0), listOf(top(50, 100, 10, 500), top(5, 100, 10, 500),
        top(450, 100, 10, 500), top(30, 150, 0, 100)))
      // Clamps height between a minimum and a maximum, capped by the space below the top and never
      // under 1: height(300, 20, 100, 100, 440) gives 100 - 20 = 80, and height(10, 200, 100, 5,
      // 50) gives 1.
      assertEquals(listOf(100, 440, 300, 80, 1), listOf(height(50, 0, 1000, 100, 440), height(600, 0, 1000, 100, 440),
        height(300, 0, 1000, 100, 440), height(300, 20, 100, 100, 440), height(10, 200, 100, 5, 50)))
      // left(950, 100, 1000, 24) gives 1000 - 100 - 24 = 876, and a panel as wide as the screen
      // falls back to the margin, 24.
      assertEquals(listOf(24, 876, 300, 24), listOf(left(0, 100, 1000, 24), left(950, 100, 1000, 24),
        left(300, 100, 1000, 24), left(50, 1000, 1000, 24)))
    }
  }
}
