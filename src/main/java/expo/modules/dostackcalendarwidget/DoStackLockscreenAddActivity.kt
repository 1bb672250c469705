package expo.modules.dostackcalendarwidget

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

class DoStackLockscreenAddActivity : Activity() {
  private val keyguardManager by lazy {
    getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
  }
  /**
   * Set only after startActivity succeeds, so a failed launch still ends in stopWithMessage.
   */
  private var launched = false
  /**
   * onPostResume can run again, for example after the keyguard is dismissed; this flag makes the
   * unlock request happen once per instance.
   */
  private var requestedUnlock = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Read by isActive and cleared in onDestroy only while it still points at this instance.
    activeInstance = this
    launches += 1
    // setShowWhenLocked exists from API 27; older releases use the window flag instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
    setContentView(TextView(this).apply {
      text = "解锁后新增待办"
      textSize = 18f
      gravity = Gravity.CENTER
      setTextColor(0xFFFFFFFF.toInt())
      setBackgroundColor(0xFF191E28.toInt())
    })
  }

  override fun onPostResume() {
    super.onPostResume()
    if (requestedUnlock || launched || isFinishing) return
    requestedUnlock = true
    // The posted block runs later, when the activity may already be finishing, hence the recheck.
    window.decorView.post {
      if (isFinishing || isDestroyed) return@post
      val locked = keyguardManager.isKeyguardLocked || keyguardManager.isDeviceLocked
      if (!locked) {
        openEditor()
        return@post
      }
      // requestDismissKeyguard needs API 26, so older locked devices only get a message.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        stopWithMessage("请先解锁手机，再打开 DoStack 新增待办。")
        return@post
      }
      try {
        keyguardManager.requestDismissKeyguard(
          this,
          object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
              openEditor()
            }

            override fun onDismissCancelled() {
              finish()
            }

            override fun onDismissError() {
              stopWithMessage("暂时无法请求解锁，请解锁手机后重试。")
            }
          }
        )
      } catch (_: Exception) {
        stopWithMessage("暂时无法请求解锁，请解锁手机后重试。")
      }
    }
  }

  private fun openEditor() {
    if (launched || isFinishing || isDestroyed) return
    // Checked again here because openEditor is also reached from onDismissSucceeded.
    if (keyguardManager.isKeyguardLocked || keyguardManager.isDeviceLocked) {
      stopWithMessage("请完成系统解锁后再新增待办。")
      return
    }
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
      ?: return stopWithMessage("无法打开 DoStack，请从桌面进入应用。")
    launchIntent.apply {
      action = Intent.ACTION_VIEW
      data = Uri.parse("dostack://quick-add?type=todo")
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
    }
    try {
      startActivity(launchIntent)
      launched = true
      finish()
    } catch (_: Exception) {
      stopWithMessage("无法打开新增，请解锁后从桌面进入 DoStack。")
    }
  }

  private fun stopWithMessage(message: String) {
    if (isFinishing || isDestroyed) return
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    finish()
  }

  override fun onDestroy() {
    if (activeInstance === this) {
      activeInstance = null
    }
    // Every destruction, whatever the outcome, stores the current time in milliseconds as
    // pendingRefreshAt; apply writes asynchronously.
    getSharedPreferences("dostack_lockscreen_panel", Context.MODE_PRIVATE)
      .edit()
      .putLong("pendingRefreshAt", System.currentTimeMillis())
      .apply()
    super.onDestroy()
  }

  companion object {
    /**
     * Volatile so reads from other threads see the latest value.
     */
    @Volatile private var activeInstance: DoStackLockscreenAddActivity? = null
    @Volatile private var launches = 0L
    fun isActive(): Boolean = activeInstance != null
    fun launchCount(): Long = launches
  }
}
