/*
 * An Android foreground service that rings for every alarm record the store reports as ringing. It
 * loops the default alarm sound, vibrates, holds audio focus and a partial wake lock, and shows
 * one ongoing notification per ringing record. onStartCommand checks the intent's token against
 * the store. refresh then rereads the store, makes the oldest ringing record the foreground
 * notification, posts the others under their own tags, and arms one timeout per generation. When
 * nothing is left ringing, refresh releases playback, leaves the foreground and stops the service.
 * refresh runs on the main thread, from onStartCommand, the handler timeouts and refreshRunning.
 */
package expo.modules.dostackalarm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ServiceCompat

class DoStackAlarmService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var audioManager: AudioManager? = null
  private var focusRequest: AudioFocusRequest? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Generations shown by the previous refresh; a generation missing from it counts as new, so its
   * notification alerts and the wake lock is taken again.
   */
  private var visibleGenerations = emptySet<String>()
  /**
   * One pending timeout per ringing generation, so a refresh never arms a second timeout for the
   * same generation.
   */
  private val timeouts = mutableMapOf<String, Runnable>()
  /**
   * Generations whose timeout fired; refresh skips them even while the store still says ringing,
   * for example when finish threw. Only onDestroy clears it.
   */
  private val timedOutGenerations = mutableSetOf<String>()
  private var foreground = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Lets refreshRunning reach this instance.
    running = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val token = intent?.let { AlarmStore.token(it, setOf("expo.modules.dostackalarm.RING")) }
    // Only a start whose token still matches a stored record triggers a refresh; otherwise an idle
    // service stops, while a foreground one keeps ringing for the records it already has.
    if (token != null && AlarmStore.matches(this, token.first, token.second) != null) {
      try {
        refresh()
      } catch (_: RuntimeException) {
        // The record that caused this start is finished, and the error is recorded before playback
        // is torn down.
        AlarmStore.finish(this, token.first, token.second, false)
        AlarmStore.recordError(this, "playback_start_failed")
        releasePlayback()
        stopSelf(startId)
      }
    } else if (!foreground) {
      stopSelf(startId)
    }
    // After killing the service, the system does not restart it with a null intent.
    return START_NOT_STICKY
  }

  internal fun refresh() {
    // Sorting by ringingSince makes the earliest ringing record the primary one.
    val active = AlarmStore.read(this).records
      .filter { it.state == "ringing" && it.generation !in timedOutGenerations }
      .sortedBy { it.ringingSince }
    if (active.isEmpty()) {
      // Pending timeouts are cancelled first, so none fires after the service has stopped.
      timeouts.values.forEach(handler::removeCallbacks)
      timeouts.clear()
      releasePlayback()
      if (foreground) stopForeground(STOP_FOREGROUND_REMOVE)
      foreground = false
      stopSelf()
      return
    }
    val status = AlarmStore.status(this)
    // When scheduling is blocked, every ringing record is finished. A service started with
    // startForegroundService must still enter the foreground before it stops, so it shows a plain
    // notification, which the refresh that finish posts removes as it stops the service.
    if (status["canSchedule"] != true) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AlarmStore.ensureChannel(this)
        ServiceCompat.startForeground(this, NOTIFICATION_ID, Notification.Builder(this, "dostack_alarm_v1")
          .setSmallIcon(R.drawable.dostack_alarm_notification).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        foreground = true
      }
      active.forEach { AlarmStore.finish(this, it.plan.key, it.generation, false) }
      AlarmStore.recordError(this, status["blockedReason"] as String)
      return
    }
    AlarmStore.ensureChannel(this)
    val primary = active.first()
    // Once a generation has been shown, reposting its notification does not alert again.
    val notification = notification(primary, primary.generation in visibleGenerations)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
    foreground = true
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The foreground notification now stands for the primary record, so its separately tagged copy
    // is cancelled.
    manager.cancel(AlarmStore.notificationTag(primary), 1)
    for (record in active.drop(1)) {
      // Records already shown keep their notification; only newly ringing ones are posted.
      if (record.generation !in visibleGenerations) {
        manager.notify(AlarmStore.notificationTag(record), 1, notification(record, false))
      }
    }
    val generations = active.map { it.generation }.toSet()
    // Timeouts for generations that stopped ringing are cancelled and dropped.
    timeouts.keys.filterNot(generations::contains).forEach {
      timeouts.remove(it)?.let(handler::removeCallbacks)
    }
    active.forEach { record ->
      if (record.generation !in timeouts) {
        val timeout = Runnable {
          // The generation is marked first, so the refresh in finally drops it even if finish
          // throws.
          timedOutGenerations.add(record.generation)
          try {
            AlarmStore.finish(this, record.plan.key, record.generation, false)
          } catch (_: Exception) {
          } finally {
            refresh()
          }
        }
        timeouts[record.generation] = timeout
        /**
         * The delay is the ring time left. A record that started ringing 30 000 ms ago fires after
         * MAX_RING_MS minus 30 000; an older record than the cap fires at once, and a clock set
         * back yields at most MAX_RING_MS.
         */
        val delay = (AlarmState.MAX_RING_MS - (System.currentTimeMillis() - record.ringingSince))
          .coerceIn(0L, AlarmState.MAX_RING_MS)
        handler.postDelayed(timeout, delay)
      }
    }
    val appearedGeneration = generations.any { it !in visibleGenerations }
    visibleGenerations = generations
    // player stays null when no sound could be found or the player was released after an error, so
    // a later refresh tries playback again.
    if (player == null) startPlayback()
    // The wake lock is taken again only when a generation appears or the lock has lapsed.
    if (!appearedGeneration && wakeLock?.isHeld == true) return
    if (wakeLock == null) {
      val power = getSystemService(POWER_SERVICE) as PowerManager
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:alarm-ring")
        .apply { setReferenceCounted(false) }
    }
    // The lock is not reference counted, so acquiring again only restarts its 605 000 ms timeout,
    // after which it lapses by itself.
    wakeLock?.acquire(605_000L)
  }

  /**
   * Both the tap and the full-screen intent open the same display target, and the two actions send
   * STOP and SNOOZE for this record.
   */
  private fun notification(record: AlarmRecord, existing: Boolean) =
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, "dostack_alarm_v1")
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    })
      .setSmallIcon(R.drawable.dostack_alarm_notification)
      .setContentTitle(record.plan.title)
      .setContentText(record.plan.body.ifBlank { "闹钟正在响铃" })
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(existing)
      .setContentIntent(AlarmStore.display(this, record))
      .setFullScreenIntent(AlarmStore.display(this, record), true)
      .addAction(
        Notification.Action.Builder(
          null,
          "停止",
          AlarmStore.action(this, record, "expo.modules.dostackalarm.STOP"),
        ).build(),
      )
      .addAction(
        Notification.Action.Builder(
          null,
          "稍后 5 分钟",
          AlarmStore.action(this, record, "expo.modules.dostackalarm.SNOOZE"),
        ).build(),
      )
      .build()

  /**
   * The listener is kept as one instance because the pre-O abandonAudioFocus call has to pass the
   * same listener that requested focus.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener {
    // Focus changes are ignored; playback is left as it is.
  }

  private fun startPlayback() {
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val manager = getSystemService(AUDIO_SERVICE) as AudioManager
    audioManager = manager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(focusListener, handler)
        .build()
      focusRequest = request
      manager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      manager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_ALARM,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
      )
    }
    vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    // The pattern waits 0 ms, vibrates for 700 ms and pauses 500 ms; repeat index 0 loops the
    // whole pattern.
    val pattern = longArrayOf(0, 700, 500)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0), attributes)
    } else {
      @Suppress("DEPRECATION")
      vibrator?.vibrate(pattern, 0, attributes)
    }
    // If no alarm sound is set, the default notification sound is used instead.
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    if (uri == null) {
      AlarmStore.recordError(this, "alarm_sound_unavailable")
      return
    }
    val mediaPlayer = MediaPlayer()
    // player is set before setup, so the failure paths below can clear it through releasePlayer.
    player = mediaPlayer
    try {
      mediaPlayer.setAudioAttributes(attributes)
      mediaPlayer.setDataSource(this, uri)
      mediaPlayer.isLooping = true
      mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
      mediaPlayer.setOnPreparedListener {
        // Callbacks from a player that was released or replaced are ignored.
        if (player === mediaPlayer) {
          // If every record stopped ringing while the player was preparing, it is not started.
          if (AlarmStore.read(this).records.none { it.state == "ringing" }) return@setOnPreparedListener
          try {
            mediaPlayer.start()
          } catch (_: RuntimeException) {
            releasePlayer(mediaPlayer)
            AlarmStore.recordError(this, "alarm_sound_unavailable")
          }
        }
      }
      mediaPlayer.setOnErrorListener { _, _, _ ->
        releasePlayer(mediaPlayer)
        AlarmStore.recordError(this, "alarm_sound_unavailable")
        // Returning true marks the error as handled.
        true
      }
      mediaPlayer.prepareAsync()
    } catch (_: Exception) {
      releasePlayer(mediaPlayer)
      AlarmStore.recordError(this, "alarm_sound_unavailable")
    }
  }

  private fun releasePlayer(current: MediaPlayer) {
    // The field is cleared only when it still holds this player.
    if (player === current) player = null
    try {
      current.setOnPreparedListener(null)
      current.setOnErrorListener(null)
      current.release()
    } catch (_: RuntimeException) {
      // Failures while releasing are ignored.
    }
  }

  private fun releasePlayback() {
    player?.let(::releasePlayer)
    vibrator?.cancel(); vibrator = null
    // The lock is released only if it is held, because it may already have lapsed after its
    // timeout.
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      audioManager?.abandonAudioFocus(focusListener)
    }
    focusRequest = null
    audioManager = null
    // Clearing this makes the next refresh treat every ringing generation as new.
    visibleGenerations = emptySet()
  }

  override fun onDestroy() {
    // A newer instance may already have replaced running, so it is cleared only when it still
    // points here.
    if (running === this) running = null
    // This drops pending timeouts and any queued refreshRunning posts from this handler.
    handler.removeCallbacksAndMessages(null)
    timeouts.clear()
    timedOutGenerations.clear()
    releasePlayback()
    super.onDestroy()
  }

  companion object {
    private const val NOTIFICATION_ID = 483_021
    /**
     * Volatile because refreshRunning may read it from any thread.
     */
    @Volatile private var running: DoStackAlarmService? = null

    // Refreshes the running service, if any, on its main-thread handler.
    fun refreshRunning(context: Context) {
      val runner = running ?: return
      runner.handler.post {
        // The post is skipped if the service was destroyed or replaced after it was queued.
        if (running !== runner) return@post
        try {
          runner.refresh()
        } catch (_: RuntimeException) {
          runner.releasePlayback()
          runner.stopSelf()
        }
      }
    }
  }
}
