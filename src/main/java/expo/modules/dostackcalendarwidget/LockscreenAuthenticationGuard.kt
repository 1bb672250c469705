/*
 * Keeps a reason string for suppressing lockscreen behaviour, where an empty string means not
 * suppressed. Screen-off clears it, while unlocking and waiting for a screen cycle set it
 * directly. Systemui window events can clear a system-interaction suspension or mark
 * authentication.
 */
package expo.modules.dostackcalendarwidget

import java.util.Locale

internal class LockscreenAuthenticationGuard {
  var reason = ""
    private set

  val suppressed: Boolean
    get() = reason.isNotEmpty()

  fun resetForScreenOff() {
    reason = ""
  }

  fun suspendForSystemInteraction() {
    // A reason that is already set is not overwritten.
    if (reason.isEmpty()) {
      reason = "system_interaction"
    }
  }

  fun suspendUntilNextScreen() {
    reason = "waiting_screen_cycle"
  }

  fun onUnlocked() {
    reason = "unlocked"
  }

  fun onSystemWindow(
    packageName: String?,
    className: String?,
    password: Boolean,
    focused: Boolean
  ): Boolean {
    if (packageName != "com.android.systemui") return false

    val normalizedClass = className.orEmpty().lowercase(Locale.ROOT)
    val keyguardViewsLoaded = listOf(
      "keyguardstatusview",
      "keyguardclockframe"
    ).any(normalizedClass::endsWith)
    if (!focused && !password && keyguardViewsLoaded &&
      reason == "system_interaction"
    ) {
      reason = ""
    }

    // Example: KeyguardPINView becomes keyguardpinview, which contains both keyguard and pin, so
    // it counts as an authentication host.
    val authenticationHost = normalizedClass.contains("keyguard") && listOf(
      "pin",
      "pattern",
      "password",
      "security",
      "sim"
    ).any(normalizedClass::contains)
    val bouncerOrCredential = normalizedClass.contains("bouncer") ||
      normalizedClass.contains("credential") || authenticationHost
    if (!password && !bouncerOrCredential && (!focused || !normalizedClass.endsWith("edittext"))) {
      return false
    }

    reason = "authentication"
    return true
  }
}
