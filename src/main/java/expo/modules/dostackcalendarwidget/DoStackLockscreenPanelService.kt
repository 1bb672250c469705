package expo.modules.dostackcalendarwidget

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.facebook.react.HeadlessJsTaskService
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one instance listens on three preference files, so a single onSharedPreferenceChanged
 * handles edits to settings, widget data and pending widget actions alike.
 */
class DoStackLockscreenPanelService : AccessibilityService(),
  SharedPreferences.OnSharedPreferenceChangeListener {
  companion object {
    const val PREFERENCES = "dostack_lockscreen_panel"

    /**
     * Set in onServiceConnected and cleared in disconnect only if it still points at that
     * instance; the volatile write makes the change visible to readers on other threads.
     */
    @Volatile
    private var activeService: DoStackLockscreenPanelService? = null

    fun isConnected() = activeService != null

    /**
     * True only while the connected instance has an overlay window attached.
     */
    fun isVisible() = activeService?.panel != null
  }

  /**
   * Every render is posted here, so view building and WindowManager calls run on the main thread
   * whatever callback asked for them.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Decides when the panel must stay hidden around system and authentication windows; render reads
   * its suppressed flag and reason.
   */
  private val authenticationGuard = LockscreenAuthenticationGuard()
  private val prefs by lazy {
    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
  }

  private val windows by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
  /**
   * Root of the attached overlay, or null when nothing is shown; callbacks compare against it with
   * === so those from a replaced root do nothing.
   */
  private var panel: View? = null
  private var scrollView: ScrollView? = null
  /**
   * Scroll offset kept across removals and collapses so a rebuilt expanded list can return to the
   * same place.
   */
  private var savedScroll = 0
  /**
   * True while a refresh runnable is queued; it makes repeated delayed requests collapse into a
   * single render.
   */
  private var refreshScheduled = false
  /**
   * Stops a second onServiceConnected from registering the receiver and listeners twice, and lets
   * disconnect unregister the receiver only once.
   */
  private var registered = false
  /**
   * Set for the length of a touch gesture; render skips rebuilding while it is set, unless the
   * data scope changed or the snapshot is not ready.
   */
  private var dragging = false
  /**
   * Fingerprint of the last successful render; clearing it forces the next render to rebuild.
   */
  private var renderedContent = ""
  /**
   * Scope-and-date key of the last render; when it differs, render drops the window and starts
   * scrolling from the top.
   */
  private var renderedScope = ""

  /**
   * Clears the queued flag before rendering so scheduleRender can queue a new pass; an instance
   * that is no longer active does not render.
   */
  private val refresh = Runnable {
    refreshScheduled = false
    if (activeService === this) render()
  }

  /**
   * Screen-off and user-present both update the guard and remove the panel. Screen-on, date change
   * and time change request fresh data and a delayed redraw.
   */
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        Intent.ACTION_SCREEN_OFF -> {
          authenticationGuard.resetForScreenOff()
          removePanel("screen_off")
        }
        Intent.ACTION_USER_PRESENT -> {
          authenticationGuard.onUnlocked()
          removePanel("unlocked")
        }
        else -> {
          requestRefresh()
          scheduleRender()
        }
      }
    }
  }

  /**
   * Marks this instance active first, because scheduleRender returns early for any other instance.
   * If the device is already locked, the guard waits for the next screen. A repeated connect only
   * refreshes.
   */
  override fun onServiceConnected() {
    activeService = this
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    if (keyguard.isKeyguardLocked) authenticationGuard.suspendUntilNextScreen()
    prefs.edit().putBoolean("connected", true).apply()
    if (registered) {
      requestRefresh()
      scheduleRender()
      return
    }
    // Listening to the widget data and widget action files makes a new snapshot or a newly queued
    // action trigger a redraw.
    prefs.registerOnSharedPreferenceChangeListener(this)
    getSharedPreferences("dostack_home_widgets", Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(this)
    getSharedPreferences("dostack_home_widget_actions", Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener(this)
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_USER_PRESENT)
      addAction(Intent.ACTION_DATE_CHANGED)
      addAction(Intent.ACTION_TIME_CHANGED)
    }
    // From API 33 a receiver must state whether it is exported; this one is not, and it still gets
    // the system screen and time broadcasts listed above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else registerReceiver(receiver, filter)
    registered = true
    requestRefresh()
    scheduleRender()
  }

  /**
   * Any event while the keyguard is unlocked hides the panel. Window-state and focus events go to
   * the guard with package, class, password flag and whether it was a focus event. If the guard
   * reports a change, the panel is removed and no render is queued. Otherwise a delayed render is
   * queued.
   */
  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    if (!keyguard.isKeyguardLocked) {
      authenticationGuard.onUnlocked()
      removePanel("unlocked")
      return
    }
    if (event != null && (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
      event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED)) {
      val guardChanged = authenticationGuard.onSystemWindow(
        event.packageName?.toString(),
        event.className?.toString(),
        event.isPassword,
        event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED,
      )
      if (guardChanged) {
        removePanel("authentication")
        return
      }
    }
    scheduleRender()
  }

  override fun onInterrupt() = scheduleRender()

  /**
   * Display size or density may have changed, so any drag in progress is abandoned and the
   * fingerprint is cleared to force an immediate full rebuild.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    dragging = false
    renderedContent = ""
    scheduleRender(immediate = true)
  }

  /**
   * Turning "enabled" on or off also asks for fresh data. The listed keys are ones this service
   * writes itself (status, position, height, timestamp). Skipping them keeps render's own writes
   * and saved drag positions from starting another render. A null key is not in the set, so it
   * triggers a render.
   */
  override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    if (key == "enabled") requestRefresh()
    if (key !in setOf("connected", "visible", "hiddenReason", "error", "position", "miniPosition",
        "miniLeft", "panelHeight", "lastShownAt")) {
      scheduleRender(immediate = true)
    }
  }

  /**
   * A delayed request returns when one is already queued, so a burst of events in 100 ms gives one
   * render. An immediate request removes any queued run and posts a new one without delay, even if
   * one was pending.
   */
  private fun scheduleRender(immediate: Boolean = false) {
    if (activeService !== this || (refreshScheduled && !immediate)) return
    refreshScheduled = true
    if (immediate) {
      handler.removeCallbacks(refresh)
      handler.post(refresh)
    } else {
      handler.postDelayed(refresh, 100)
    }
  }

  /**
   * Does nothing unless the panel is enabled. Any exception from starting the action service or
   * taking the wake lock is ignored, and the caller carries on.
   */
  private fun requestRefresh() {
    if (prefs.getBoolean("enabled", false)) try {
      startService(Intent(this, DoStackHomeWidgetActionService::class.java)
        .putExtra("refreshPanel", true))
      HeadlessJsTaskService.acquireWakeLockNow(this)
    } catch (_: Exception) {}
  }

  /**
   * Converts dp to pixels and truncates, e.g. 12.dp() at density 2.75 gives 33.
   */
  private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
  /**
   * Each label follows the textColor setting: "dark" gives dark text with a light shadow, and any
   * other value gives white text with a dark shadow.
   */
  private fun text(value: String, size: Float = 16f) = TextView(this).apply {
    text = value; textSize = size
    setTextColor(if (prefs.getString("textColor", "light") == "dark") Color.rgb(25, 30, 40) else Color.WHITE)
    setShadowLayer(1f, 0f, 1f, if (prefs.getString("textColor", "light") == "dark") Color.argb(100, 255, 255, 255) else Color.argb(150, 0, 0, 0))
    setPadding(4.dp(), 6.dp(), 4.dp(), 6.dp())
  }

  private fun render() {
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val power = getSystemService(Context.POWER_SERVICE) as PowerManager
    // If more than one check fails, the recorded reason follows the when order: disabled, then
    // screen_off, unlocked, adding, and last the guard's own reason.
    if (!prefs.getBoolean("enabled", false) || !keyguard.isKeyguardLocked ||
      !power.isInteractive || authenticationGuard.suppressed ||
      DoStackLockscreenAddActivity.isActive()) {
      removePanel(
        when {
          !prefs.getBoolean("enabled", false) -> "disabled"
          !power.isInteractive -> "screen_off"
          !keyguard.isKeyguardLocked -> "unlocked"
          DoStackLockscreenAddActivity.isActive() -> "adding"
          else -> authenticationGuard.reason
        }
      )
      return
    }

    val snapshot = HomeWidgetStore.readLockscreen(this)
    val metrics = resources.displayMetrics
    val mini = prefs.getBoolean("collapsed", false)
    // Position is stored as a fraction of screen height, with separate keys for collapsed and
    // expanded; defaults are 0.7 and 0.49.
    val fraction = prefs.getFloat(if (mini) "miniPosition" else "position", if (mini) 0.7f else 0.49f)
    // Stored height is in dp and clamped to 160..440 before conversion, e.g. 360 dp at density 2
    // is 720 px.
    val preferredHeight = prefs.getInt("panelHeight", 360).coerceIn(160, 440).dp()
    // On a 2400 px tall screen, margin is 432 and maxHeight is 2016, so no panel can be taller
    // than 1584 px.
    val margin = (metrics.heightPixels * 0.18f).toInt()
    val maxHeight = (metrics.heightPixels * 0.84f).toInt()
    val data = snapshot.value
    val groups = data.optJSONObject("lockscreen")?.optJSONArray("groups")
    val category = prefs.getString("category", "").orEmpty()
    // A blank category shows every group; otherwise only groups whose title matches.
    val displayGroups = groups.objects().filter { category.isBlank() || it.optString("title") == category }
    val schedules = data.optJSONObject("lockscreen")?.optJSONArray("schedules").objects()
      .filter { category.isBlank() || it.optString("category", "今天") == category }
    // Counts only top-level rows, and leaves out overdue ones when showOverdue is off (see
    // countedRows).
    val rows = displayGroups.flatMap { group -> group.countedRows() }
    val completedRows = rows.count { it.optBoolean("completed") }
    val activeRows = rows.size - completedRows
    // Only collapsed mode builds this label. Without a ready snapshot it shows a refresh hint
    // instead of counts.
    val collapsedText = if (mini) {
      text(
        if (snapshot.isReady) "待办 ${activeRows} · 日程 ${schedules.size}  ›" else "待办 · 待刷新  ›",
        14f,
      ).also { it.gravity = Gravity.CENTER }
    } else null
    // Collapsed width is the measured text width plus 32 dp, held between 230 dp and screen width
    // minus 24 dp. Expanded width is 88% of the screen, e.g. 950 px on a 1080 px screen.
    val width = collapsedText?.let { label ->
      val textWidth = Math.ceil(label.paint.measureText(label.text.toString()).toDouble()).toInt() + 32.dp()
      textWidth.coerceAtLeast(230.dp())
        .coerceAtMost(metrics.widthPixels - 24.dp())
    } ?: (metrics.widthPixels * 0.88f).toInt()
    // Measures at the content width, which is width minus the root's 24 dp of side padding, so
    // measuredHeight counts any line wrapping.
    collapsedText?.measure(
      View.MeasureSpec.makeMeasureSpec((width - 24.dp()).coerceAtLeast(1), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(maxHeight - margin, View.MeasureSpec.AT_MOST),
    )
    // Collapsed height is the measured text height, at least 48 dp; expanded uses preferredHeight.
    // Both are capped at maxHeight minus margin.
    val height = (collapsedText?.measuredHeight?.coerceAtLeast(48.dp()) ?: preferredHeight)
      .coerceAtMost(maxHeight - margin)
    // E.g. 0.49 × 2400 gives 1176; LockscreenPanelBounds.top then adjusts it using height, margin
    // and maxHeight.
    val requestedTop = (metrics.heightPixels * fraction).toInt()
    val top = LockscreenPanelBounds.top(requestedTop, height, margin, maxHeight)
    val today = data.optString("today")
    val scope = data.optString("storageScopeId")
    // Merges pending complete and reopen actions for this scope and date into one map keyed by row
    // id; on a duplicate key the reopen entry wins.
    val pendingLabels = DoStackHomeWidgetActionStore.pendingLabels(
      this, "complete-lockscreen-task", scope, today,
    ) + DoStackHomeWidgetActionStore.pendingLabels(
      this, "reopen-lockscreen-task", scope, today,
    )
    // A NUL separator keeps scope and date from running together when they are compared.
    val scopeKey = "$scope\u0000$today"
    val dataChanged = renderedScope != scopeKey

    // Joins every input that affects the drawn panel. The labels are sorted so map order cannot
    // change the string, and the JSON arrays join in as their JSON text.
    val content = listOf(
      snapshot.isReady,
      scope,
      today,
      data.optJSONObject("lockscreen")?.optJSONArray("groups"),
      data.optJSONObject("lockscreen")?.optInt("omittedRows"),
      schedules,
      data.optJSONObject("lockscreen")?.optInt("omittedSchedules"),
      pendingLabels.toSortedMap(),
      prefs.getString("category", ""),
      prefs.getBoolean("showCompleted", true),
      prefs.getBoolean("showOverdue", true),
      prefs.getString("style", "glass"),
      prefs.getString("textColor", "light"),
      prefs.getInt("fontSize", 16),
      fraction,
      mini,
      height,
      prefs.getFloat("miniLeft", 0.08f),
      metrics.widthPixels,
      metrics.heightPixels,
      metrics.density,
      metrics.scaledDensity,
    ).joinToString("\u0000")
    // Keeps the current window when nothing changed, or while a drag is running on the same data
    // with a ready snapshot.
    if (panel != null && (renderedContent == content || (dragging && !dataChanged && snapshot.isReady))) return
    // Scroll is kept only for the same scope and date, taken from the live view or else
    // savedScroll; new data starts at the top.
    val preservedScroll = if (renderedScope == scopeKey) scrollView?.scrollY ?: savedScroll else 0
    // Dropping the window on a data change makes current null below, so a fresh window is added
    // instead of updated.
    if (dataChanged) {
      removePanel()
      savedScroll = 0
    }
    val current = panel as? LinearLayout
    // The overlay does not take focus, lets touches outside it pass through, and still gets
    // ACTION_OUTSIDE for them through the root's touch listener.
    val params = WindowManager.LayoutParams(
      width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.LEFT
      // Collapsed x comes from the stored fraction and is clamped with a 12 dp edge. Expanded is
      // centred, e.g. (1080 − 950) / 2 = 65.
      x = if (mini) LockscreenPanelBounds.left(
        (prefs.getFloat("miniLeft", 0.08f) * metrics.widthPixels).toInt(),
        width,
        metrics.widthPixels,
        12.dp(),
      )
      else (metrics.widthPixels - width) / 2
      y = top
    }

    // Reusing the attached root lets a rebuild swap the child views in place through
    // updateViewLayout instead of adding a new window.
    val root = current ?: LinearLayout(this)

    // Drags move the panel, or resize it when attached to the resize handle.
    fun attachDrag(target: View, resize: Boolean) {
      // Start values are captured on ACTION_DOWN for each gesture. params is the object handed to
      // the window, so changing it and calling updateViewLayout moves the live overlay.
      var startX = 0f
      var startY = 0f
      var startLeft = 0
      var startTop = 0
      var startHeight = 0
      var moved = false
      fun dragDelta(rawX: Float, rawY: Float) = rawX - startX to rawY - startY
      target.setOnTouchListener { _, event ->
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            startX = event.rawX; startY = event.rawY
            startLeft = params.x; startTop = params.y
            startHeight = params.height; moved = false; dragging = true
          }
          MotionEvent.ACTION_MOVE -> {
            val (deltaX, deltaY) = dragDelta(event.rawX, event.rawY)
            // Movement counts only once either axis passes the touch slop. After that the gesture
            // stays a drag even if the finger comes back.
            if (abs(deltaX) > ViewConfiguration.get(this).scaledTouchSlop ||
              abs(deltaY) > ViewConfiguration.get(this).scaledTouchSlop) moved = true
            if (moved) {
              // Resizing keeps the top fixed and clamps height to 160..440 dp and maxHeight.
              // Moving clamps the top, and in collapsed mode also x.
              if (resize) params.height = LockscreenPanelBounds.height(
                (startHeight + deltaY).toInt(), params.y, maxHeight, 160.dp(), 440.dp())
              else {
                params.y = LockscreenPanelBounds.top(
                  (startTop + deltaY).toInt(), params.height, margin, maxHeight)
                if (mini) params.x = LockscreenPanelBounds.left(
                  (startLeft + deltaX).toInt(), params.width, metrics.widthPixels, 12.dp())
              }
              try {
                // Updates only while this root is still the attached panel; if the window manager
                // throws, the panel is removed with display_error.
                if (panel === root) windows.updateViewLayout(root, params)
              } catch (_: Exception) {
                removePanel("display_error")
              }
            }
          }
          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            dragging = false
            // A moved ACTION_UP saves height back in dp (720 px at density 2 gives 360) or
            // position as screen fractions, which the next render reads. A tap without movement
            // becomes performClick, so the collapsed label still expands. ACTION_CANCEL saves
            // nothing.
            if (event.actionMasked == MotionEvent.ACTION_UP && moved && panel === root) {
              prefs.edit().apply {
                if (resize) putInt("panelHeight", (params.height / metrics.density).toInt())
                else {
                  putFloat(if (mini) "miniPosition" else "position", params.y.toFloat() / metrics.heightPixels)
                  if (mini) putFloat("miniLeft", params.x.toFloat() / metrics.widthPixels)
                }
              }.apply()
            } else if (event.actionMasked == MotionEvent.ACTION_UP && !moved) target.performClick()
            // Every gesture end forces an immediate rebuild from the saved preferences.
            renderedContent = ""
            scheduleRender(immediate = true)
          }
        }
        // Consuming every event keeps the whole gesture on this view.
        true
      }
    }

    // Children are rebuilt on every pass; only the root and its window carry over.
    root.removeAllViews()
    root.orientation = LinearLayout.VERTICAL
    root.setPadding(12.dp(), 0, 12.dp(), 0)
    // The fill is transparent only for the expanded "transparent" style; otherwise it is a
    // near-opaque light or dark fill matching the text colour. The border is drawn only in
    // collapsed mode or with the "glass" style.
    root.background = GradientDrawable().apply {
      setColor(
        if (!mini && prefs.getString("style", "glass") == "transparent") Color.TRANSPARENT
        else if (prefs.getString("textColor", "light") == "dark")
          Color.argb(240, 248, 247, 250) else Color.argb(240, 52, 43, 59)
      )
      cornerRadius = 24.dp().toFloat()
      if (mini || prefs.getString("style", "glass") == "glass")
        setStroke(1.dp(), Color.argb(55, 255, 255, 255))
    }
    root.elevation = 4.dp().toFloat(); root.clipToOutline = true
    root.setOnLongClickListener(null)
    // A touch outside the window makes the guard suspend and removes the panel with the guard's
    // reason. Returning false leaves normal touches to the children.
    root.setOnTouchListener { _, event ->
      if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
        authenticationGuard.suspendForSystemInteraction()
        removePanel(authenticationGuard.reason)
      }
      false
    }

    var expandedScroll: ScrollView? = null
    if (collapsedText != null) {
      collapsedText.contentDescription =
        "待办${activeRows}项未完成，日程${schedules.size}项。点击展开，拖动调整标签位置"
      // Writing collapsed=false fires the preference listener, which renders again right away in
      // expanded form.
      collapsedText.setOnClickListener {
        prefs.edit().putBoolean("collapsed", false).apply()
      }
      attachDrag(collapsedText, resize = false)
      root.addView(collapsedText, LinearLayout.LayoutParams(-1, height))
    } else {
      val expandedHeader = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
      }
      // With exactly one displayed group, the per-group header below is not added.
      val summary = displayGroups.singleOrNull()
      val titleColumn = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        minimumHeight = 48.dp()
        contentDescription = "拖动调整锁屏待办位置"
        addView(text("今天", 19f).also {
          it.setTypeface(null, Typeface.BOLD)
          it.setPadding(4.dp(), 6.dp(), 4.dp(), 0)
        })
        addView(
          text("待办已完成 $completedRows/${rows.size} · 日程 ${schedules.size}", 11f).also {
            it.alpha = 0.75f; it.setPadding(4.dp(), 0, 4.dp(), 6.dp())
          }
        )
      }
      attachDrag(titleColumn, resize = false)
      expandedHeader.addView(titleColumn, LinearLayout.LayoutParams(0, -2, 1f))
      val miniButton = text("−", 24f).also {
        it.gravity = Gravity.CENTER
        it.contentDescription = "缩小锁屏待办"
        it.setOnClickListener {
          // Saves the scroll before collapsing; the collapsed pass sets scrollView to null, so
          // re-expanding restores from savedScroll.
          savedScroll = scrollView?.scrollY ?: savedScroll
          prefs.edit().putBoolean("collapsed", true).apply()
        }
      }
      expandedHeader.addView(miniButton, LinearLayout.LayoutParams(44.dp(), 48.dp()))
      val addButton = text("+", 24f).also {
        it.gravity = Gravity.CENTER
        it.contentDescription = "新增待办"
        it.setOnClickListener {
          // While the add activity is active, render removes the panel with the reason "adding".
          startActivity(Intent(this, DoStackLockscreenAddActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
      expandedHeader.addView(addButton, LinearLayout.LayoutParams(44.dp(), 48.dp()))
      root.addView(expandedHeader)
      val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Without a ready snapshot the body shows only a refresh hint and no lists.
        if (!snapshot.isReady) {
          addView(text("数据待刷新，请解锁并打开 DoStack"))
          return@apply
        }
        addView(text("今日待办", 12f).also { it.alpha = .75f })
        var shownRows = 0
        displayGroups.forEach { group ->
          if (category.isNotBlank() && group.optString("title") != category) return@forEach
          // Counts rows drawn in this group; a group with none is not attached.
          var rendered = 0
          val groupLayout = LinearLayout(this@DoStackLockscreenPanelService).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, 4.dp())
            val groupRows = group.countedRows()
            val groupDone = groupRows.count { it.optBoolean("completed") }
            LinearLayout(this@DoStackLockscreenPanelService).apply {
              gravity = Gravity.CENTER_VERTICAL; minimumHeight = 44.dp()
              contentDescription = group.optString("title")
              addView(text(group.optString("title"), 19f).also { it.setTypeface(null, Typeface.BOLD) },
                LinearLayout.LayoutParams(0, -2, 1f))
              addView(text("$groupDone/${groupRows.size}", 12f).also { it.alpha = .75f })
            }.also { header -> if (summary == null) addView(header) }
            // omitTaskSubtree is recomputed at each top-level row and applies to the deeper rows
            // after it, so a hidden completed or overdue parent also hides its children. A missing
            // overdue flag falls back to comparing meta with a marker string.
            group.optJSONArray("rows")?.let { lockscreenRows ->
              var omitTaskSubtree = false
              for (index in 0 until lockscreenRows.length()) {
                val row = lockscreenRows.optJSONObject(index) ?: continue
                val rowId = row.optString("id")
                val completed = row.optBoolean("completed")
                if (row.optInt("depth") == 0) {
                  omitTaskSubtree = (completed && !prefs.getBoolean("showCompleted", true)) ||
                    ((row.optBoolean("overdue", row.optString("meta") == "逾期") &&
                      !prefs.getBoolean("showOverdue", true)))
                }
                if (omitTaskSubtree || (completed && !prefs.getBoolean("showCompleted", true))) continue
                rendered += 1
                shownRows += 1
                addView(LinearLayout(this@DoStackLockscreenPanelService).apply {
                  gravity = Gravity.CENTER_VERTICAL
                  setPadding(if (row.optInt("depth") > 0) 24.dp() else 0, 0, 0, 0)
                  addView(text(if (completed) "✓" else "", 16f).also {
                    val dark = prefs.getString("textColor", "light") == "dark"
                    it.background = GradientDrawable().apply {
                      shape = GradientDrawable.OVAL
                      setColor(if (completed) Color.rgb(184, 201, 252) else Color.TRANSPARENT)
                      setStroke(1.dp(), if (dark) Color.argb(180, 25, 30, 40) else Color.argb(180, 255, 255, 255))
                    }.let { drawable -> InsetDrawable(drawable, 11.dp(), 13.dp(), 11.dp(), 13.dp()) }
                    if (completed) it.setTextColor(Color.rgb(48, 59, 98))
                    it.gravity = Gravity.CENTER
                    it.contentDescription = "${if (completed) "撤销完成" else "完成"}：${row.optString("title")}"
                    // The check button works only for actionable rows that have no pending action.
                    it.isEnabled = row.optBoolean("actionable") && rowId !in pendingLabels
                    it.alpha = if (it.isEnabled || completed) 1f else .5f
                    // A tap disables the button and shows an ellipsis at once, then broadcasts the
                    // row's action type with scope, date and item id. After 1.5 s, if this panel
                    // is still shown and the button still disabled, the fingerprint is cleared to
                    // force a rebuild from the current pending state.
                    it.setOnClickListener { _ ->
                      it.isEnabled = false
                      it.text = "…"
                      it.alpha = .5f
                      it.contentDescription = "正在处理：${row.optString("title")}"
                      sendBroadcast(Intent(this@DoStackLockscreenPanelService, DoStackHomeWidgetActionReceiver::class.java)
                        .setAction("expo.modules.dostackcalendarwidget.EXECUTE_HOME_WIDGET_ACTION")
                        .putExtra("type", row.optString("action"))
                        .putExtra("scopeId", scope).putExtra("date", today).putExtra("itemId", rowId))
                      scheduleRender(); it.handler.postDelayed({ if (panel === root && !it.isEnabled) {
                        renderedContent = ""
                        scheduleRender()
                      } }, 1500)
                    }
                  }, LinearLayout.LayoutParams(44.dp(), 48.dp()))
                  addView(text(row.optString("title"),
                    prefs.getInt("fontSize", 16).coerceIn(14, 22).toFloat()).also {
                    it.maxLines = 3; it.ellipsize = TextUtils.TruncateAt.END
                    it.alpha = if (completed) .6f else 1f
                    if (completed) it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                  }, LinearLayout.LayoutParams(0, -2, 1f))
                  (pendingLabels[rowId] ?: row.optString("meta")).takeIf { it.isNotBlank() }?.let {
                    addView(text(it, 11f).also { status ->
                      status.gravity = Gravity.RIGHT
                      status.alpha = .75f
                      status.maxLines = 2
                      status.ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(64.dp(), -2))
                  }
                })
              }
            }
          }
          if (rendered > 0) addView(groupLayout, LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = 12.dp()
          })
        }
        // The empty message tells "no rows at all" apart from "all rows filtered out".
        if (shownRows == 0) addView(text(if (groups == null || groups.length() == 0) "今天没有待办" else "当前筛选下没有待办"))
        if ((data.optJSONObject("lockscreen")?.optInt("omittedRows") ?: 0) > 0) {
          addView(text("还有内容未显示，请解锁并打开 DoStack", 12f))
        }
        addView(View(this@DoStackLockscreenPanelService).apply {
          setBackgroundColor(Color.argb(35, 160, 160, 170))
        }, LinearLayout.LayoutParams(-1, 1.dp()).apply {
          topMargin = 8.dp(); bottomMargin = 8.dp()
        })
        addView(text("今日日程 · ${schedules.size}项", 12f).also { it.alpha = .75f })
        schedules.forEach { s -> addView(LinearLayout(this@DoStackLockscreenPanelService).apply {
          gravity = Gravity.CENTER_VERTICAL
          minimumHeight = 52.dp()
          // All-day events show a single label; others show start and end time on two lines.
          val timeText = if (s.optBoolean("allDay")) "全天"
            else "${s.optString("startTime")}\n${s.optString("endTime")}"
          val timeLabel = text(timeText, 12f).also { it.alpha = .85f }
          // Width is the wider of the time lines plus 8 dp, at least 58 dp, so short times still
          // line up in one column.
          val maxTextWidth = timeText.split('\n').maxOf { timeLabel.paint.measureText(it) }
          val timeWidth = (Math.ceil(maxTextWidth.toDouble()).toInt() + 8.dp()).coerceAtLeast(58.dp())
          addView(timeLabel, LinearLayout.LayoutParams(timeWidth, -2))
          addView(View(this@DoStackLockscreenPanelService).apply {
            setBackgroundColor(Color.rgb(172, 189, 236))
          }, LinearLayout.LayoutParams(2.dp(), 28.dp()))
          addView(LinearLayout(this@DoStackLockscreenPanelService).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(10.dp(), 4.dp(), 0, 4.dp())
            addView(text(s.optString("title"),
              prefs.getInt("fontSize", 16).coerceIn(14, 22).toFloat()).also {
              it.maxLines = 3; it.ellipsize = TextUtils.TruncateAt.END
              it.setPadding(0, 0, 0, 2.dp())
            })
            // Joins category and kind, dropping blanks; crossDay is checked before allDay.
            addView(text(listOf(
              s.optString("category"),
              when {
                s.optBoolean("crossDay") -> "跨日安排"
                s.optBoolean("allDay") -> "全天日程"
                else -> "日程"
              },
            ).filter { it.isNotBlank() }.joinToString(" · "), 11f).also {
              it.alpha = .65f; it.setPadding(0, 0, 0, 0)
            })
          }, LinearLayout.LayoutParams(0, -2, 1f))
          contentDescription = "日程，${s.optString("title")}，${s.optString("time")}"
        }) }
        if (schedules.isEmpty()) addView(text(if (category.isBlank()) "今天没有日程" else "当前筛选下没有日程", 13f).also { it.alpha = .75f })
        if ((data.optJSONObject("lockscreen")?.optInt("omittedSchedules") ?: 0) > 0) {
          addView(text("还有日程未显示，请解锁并打开 DoStack", 12f))
        }
      }
      val bodyScroll = ScrollView(this).apply {
        addView(body)
        isFillViewport = false
      }
      expandedScroll = bodyScroll
      // Height 0 with weight 1 makes the scroll view fill whatever height the header and resize
      // handle leave.
      root.addView(bodyScroll, LinearLayout.LayoutParams(-1, 0, 1f))
      val resizeHandle = text("━━", 12f).also {
        it.gravity = Gravity.CENTER; it.alpha = .55f
        it.contentDescription = "上下拖动调整待办面板高度"
      }
      attachDrag(resizeHandle, resize = true)
      root.addView(resizeHandle, LinearLayout.LayoutParams(-1, 28.dp()))
    }
    try {
      // The first pass adds a window and later passes update it. The status keys written below are
      // in the listener's ignore set, so these writes do not start another render.
      if (current == null) windows.addView(root, params) else windows.updateViewLayout(root, params)
      panel = root
      scrollView = expandedScroll
      renderedContent = content
      renderedScope = scopeKey
      // Restoring scroll after layout, and only if this root is still current, keeps an old post
      // from scrolling a replaced view.
      expandedScroll?.let { scroll -> scroll.post { if (panel === root) scroll.scrollTo(0, preservedScroll) } }
      prefs.edit().putBoolean("visible", true).putString("hiddenReason", "")
        .putString("error", "").apply()
      // lastShownAt changes only when a new window was added, not on in-place updates.
      if (current == null) prefs.edit().putLong("lastShownAt", System.currentTimeMillis()).apply()
    } catch (_: Exception) {
      removePanel("display_error")
      prefs.edit().putString("error", "overlay_unavailable").apply()
    }
  }

  /**
   * A null array gives an empty list, and entries that are not objects are skipped.
   */
  private fun JSONArray?.objects() = buildList<JSONObject> {
    for (index in 0 until (this@objects?.length() ?: 0)) {
      this@objects?.optJSONObject(index)?.let(::add)
    }
  }

  private fun JSONObject.countedRows(): List<JSONObject> =
    optJSONArray("rows").objects()
      .filter { it.optInt("depth") == 0 && (!it.optBoolean("overdue", it.optString("meta") == "逾期") ||
        prefs.getBoolean("showOverdue", true)) }

  /**
   * Saves scroll before dropping the view reference and ignores errors from removeView. It writes
   * visible and hiddenReason only when they change, so fewer writes reach the listeners. A null
   * reason keeps the previous hiddenReason.
   */
  private fun removePanel(reason: String? = null) {
    savedScroll = scrollView?.scrollY ?: savedScroll
    panel?.let { runCatching { windows.removeView(it) } }
    panel = null; scrollView = null; renderedContent = ""; dragging = false
    if (prefs.getBoolean("visible", false)) prefs.edit().putBoolean("visible", false).apply()
    if (reason != null && prefs.getString("hiddenReason", "") != reason) {
      prefs.edit().putString("hiddenReason", reason).apply()
    }
  }

  /**
   * Clears activeService only if it still points here, then drops every queued callback so no
   * render runs after teardown.
   */
  private fun disconnect() {
    if (activeService === this) activeService = null
    handler.removeCallbacksAndMessages(null); refreshScheduled = false
    removePanel("disconnected")
    prefs.unregisterOnSharedPreferenceChangeListener(this)
    getSharedPreferences("dostack_home_widgets", Context.MODE_PRIVATE)
      .unregisterOnSharedPreferenceChangeListener(this)
    getSharedPreferences("dostack_home_widget_actions", Context.MODE_PRIVATE)
      .unregisterOnSharedPreferenceChangeListener(this)
    // The registered flag keeps a second call, from onUnbind and then onDestroy, from
    // unregistering the receiver twice.
    if (registered) {
      unregisterReceiver(receiver)
      registered = false
    }
    prefs.edit().putBoolean("connected", false).apply()
  }

  override fun onUnbind(intent: Intent?): Boolean {
    disconnect()
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    disconnect()
    super.onDestroy()
  }
}
