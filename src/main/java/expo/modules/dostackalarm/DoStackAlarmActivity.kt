/*
 * Shows a full-screen alarm page over the lock screen for one alarm, identified by the string pair
 * that AlarmStore.token reads from a DISPLAY intent. render checks that pair with
 * AlarmStore.matches and closes the page if the alarm is not active. Otherwise it builds the ring
 * time, title, optional body and stop and snooze buttons. The pair is kept in token and checked
 * again on every resume and whenever refreshRunning is called, so the page closes once its alarm
 * has ended elsewhere. The companion holds a weak reference to the shown instance so it can be
 * reached without keeping it alive.
 */
package expo.modules.dostackalarm

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DoStackAlarmActivity : Activity() {
  /**
   * Alarm this page shows. It is set only after render has matched an active alarm, so it stays
   * null while nothing valid has been shown.
   */
  private var token: Pair<String, String>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    visible = WeakReference(this)
    // From O_MR1 on, the activity methods replace the deprecated window flags. Both paths let the
    // page appear over the lock screen and wake the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    render(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The new intent is stored so later getIntent calls see it, and render re-validates it and
    // rebuilds the whole layout.
    setIntent(intent)
    render(intent)
  }

  override fun onResume() {
    super.onResume()
    val current = token
    // The alarm may have been stopped or snoozed while the page was hidden, so returning to it
    // closes the page unless the stored pair still matches.
    if (current != null && AlarmStore.matches(this, current.first, current.second) != null) return
    finish()
  }

  private fun render(intent: Intent) {
    // finish() returns Unit, so an unreadable intent or an inactive alarm closes the page and ends
    // render at once.
    val current = AlarmStore.token(intent, setOf("expo.modules.dostackalarm.DISPLAY")) ?: return finish()
    val active = AlarmStore.matches(this, current.first, current.second) ?: return finish()
    token = current
    val density = resources.displayMetrics.density

    val content =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(density, 24), dp(density, 24), dp(density, 24), dp(density, 32))
        setBackgroundColor(Color.rgb(246, 247, 252))
      }

    content.addView(
      TextView(this).apply {
        text = "DoStack 闹钟"
        textSize = 16f
        setTextColor(Color.rgb(103, 110, 130))
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(density, 28) },
    )

    content.addView(
      TextView(this).apply {
        // ringAt is used as epoch milliseconds and shown in 24-hour form. For example, a ring at
        // 7:05 in the evening shows as 19:05.
        text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(active.ringAt))
        textSize = 46f
        setTextColor(Color.rgb(35, 43, 66))
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(density, 16) },
    )

    content.addView(
      TextView(this).apply {
        text = active.plan.title
        textSize = 23f
        setTextColor(Color.rgb(35, 43, 66))
        gravity = Gravity.CENTER
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(density, 10) },
    )

    // The body line is left out entirely when it is empty or only whitespace, so the buttons move
    // up.
    if (active.plan.body.isNotBlank()) {
      content.addView(
        TextView(this).apply {
          text = active.plan.body
          textSize = 16f
          setTextColor(Color.rgb(103, 110, 130))
          gravity = Gravity.CENTER
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(density, 24) },
      )
    }

    val stop =
      Button(this).apply {
        text = "停止闹钟"
        textSize = 18f
        isAllCaps = false
        // The listener captures the pair from this render. If a later intent has replaced token,
        // end ignores the click.
        setOnClickListener { end(current, false, this) }
      }
    content.addView(
      stop,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply {
        topMargin = dp(density, 24)
        bottomMargin = dp(density, 8)
        height = dp(density, 58)
      },
    )

    content.addView(
      Button(this).apply {
        text = "稍后 5 分钟"
        textSize = 17f
        isAllCaps = false
        setOnClickListener { end(current, true, this) }
      },
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { height = dp(density, 58) },
    )

    val scroll =
      ScrollView(this).apply {
        isFillViewport = true
        addView(content)
        // The padding follows the system window insets so the content stays clear of the status
        // and navigation bars. The insets are returned unconsumed.
        setOnApplyWindowInsetsListener { view, insets ->
          @Suppress("DEPRECATION")
          view.setPadding(
            insets.systemWindowInsetLeft,
            insets.systemWindowInsetTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom,
          )
          insets
        }
      }
    setContentView(scroll)
    // This asks for the insets to be dispatched again so the listener runs for the newly set view.
    scroll.requestApplyInsets()
  }

  /**
   * Stops or snoozes the alarm in AlarmStore, then closes the page. If the store call throws, the
   * page stays open and shows a retry message.
   */
  private fun end(current: Pair<String, String>, snooze: Boolean, button: View) {
    if (token != current) return
    try {
      AlarmStore.finish(this, current.first, current.second, snooze)
      // The page closes only if it still shows the same alarm after the store call.
      if (token == current) finish()
    } catch (e: Exception) {
      // The message is also set as the button's content description so screen readers announce the
      // failure.
      button.contentDescription = "未能保存闹钟操作，请重试"
      Toast.makeText(this, "未能保存闹钟操作，请重试", Toast.LENGTH_SHORT).show()
    }
  }

  override fun onDestroy() {
    // The reference is cleared only when it still points here, because a newer instance may
    // already have replaced it.
    if (visible?.get() === this) visible = null
    super.onDestroy()
  }

  /**
   * Converts dp to pixels, truncating the result. For example, 24 dp at density 2.5 gives 60 px.
   */
  private fun dp(density: Float, value: Int) = (value * density).toInt()

  companion object {
    // The alarm screen currently shown, so refreshRunning() can close it once its alarm is no longer active.
    @Volatile
    private var visible: WeakReference<DoStackAlarmActivity>? = null

    // The check is posted to the main looper because the activity's token and finish() belong to
    // the UI thread. The page closes if nothing was matched or the alarm is no longer active.
    fun refreshRunning() {
      visible?.get()?.let { activity ->
        Handler(Looper.getMainLooper()).post {
          val current = activity.token
          if (current == null || AlarmStore.matches(activity, current.first, current.second) == null) {
            activity.finish()
          }
        }
      }
    }
  }
}
