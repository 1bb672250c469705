/*
 * Tests for the home widget action path. A tap reaches DoStackHomeWidgetActionReceiver, which
 * checks it against the stored home snapshot and enqueues it in DoStackHomeWidgetActionStore as
 * JSON under pending_actions. A queued tap redraws the widget with a pending label and hides the
 * row button. It also schedules an elapsed-realtime alarm 30 s ahead and starts
 * DoStackHomeWidgetActionService. That service runs a headless JS task carrying the action id and
 * stops itself when the task finishes. The store tests cover id reuse for identical taps,
 * acknowledging by a JSON list of ids, and pruning on every read.
 */
package expo.modules.dostackcalendarwidget

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWidgetActionTest {
  private val app get() = TestHost.app
  private val store = DoStackHomeWidgetActionStore

  /**
   * Builds a widget row; by default it is an actionable complete-task item.
   */
  private fun item(id: String, action: String = "complete-task", actionable: Boolean = true) =
    JSONObject().put("id", id).put("title", "买牛奶").put("actionable", actionable).put("action", action)

  /**
   * Ids of the queued actions in stored order, as returned by the store after its own pruning.
   */
  private fun ids() = JSONArray(store.readJson(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

  /**
   * Calls onReceive on a new receiver directly instead of broadcasting, so the queue can be
   * checked right after each tap.
   */
  private fun tap(type: String, item: String, scope: String = "account:test", date: String = TestHost.today()) =
    DoStackHomeWidgetActionReceiver().onReceive(
      app,
      Intent(DoStackHomeWidgetActionReceiver.ACTION_EXECUTE).putExtra("type", type).putExtra("scopeId", scope)
        .putExtra("itemId", item).putExtra("date", date),
    )

  /**
   * Writes queue entries straight into preferences, bypassing the store's checks. A time of 0
   * becomes the unparseable createdAt value "bad".
   */
  private fun raw(vararg entries: Pair<String, Long>) =
    app.getSharedPreferences("dostack_home_widget_actions", Context.MODE_PRIVATE).edit().putString(
      "pending_actions",
      JSONArray(entries.map { (id, at) ->
        JSONObject().put("id", id).put("type", "complete-task").put("scopeId", "account:test").put("itemId", id)
          .put("date", TestHost.today()).put("createdAt", if (at == 0L) "bad" else TestHost.generatedAt(at))
      }).toString(),
    ).commit()

  @Test
  fun buttonTapQueuesRedrawsAndRunsHeadlessTask() {
    TestHost.storeHome(TestHost.home("todo" to TestHost.items(item("t1"))))
    val id = TestHost.place(DoStackTodoWidgetProvider::class.java)
    TestHost.find<View>(id, R.id.dostack_todo_row_action_1).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val action = JSONArray(store.readJson(app)).getJSONObject(0)
    assertEquals(
      listOf("complete-task", "account:test", "t1", TestHost.today()),
      listOf("type", "scopeId", "itemId", "date").map(action::getString),
    )
    assertTrue("处理中…" in TestHost.texts(id))
    assertEquals(View.GONE, TestHost.find<View>(id, R.id.dostack_todo_row_action_1).visibility)
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
      .single { it.getType() == AlarmManager.ELAPSED_REALTIME }
    // The trigger time must equal the current elapsed clock plus 30 000 ms, since the test clock
    // has not moved between scheduling and this check.
    assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtMs)
    val started = shadowOf(app).nextStartedService
    assertEquals(action.getString("id"), started.getStringExtra("actionId"))
    val service = Robolectric.buildService(DoStackHomeWidgetActionService::class.java, started).create().startCommand(0, 1)
    // The headless task is looked up in the current React context of the test application, which
    // is expected to hold exactly one running task.
    val tasks = HeadlessJsTaskContext.getInstance((app as ReactApplication).reactHost!!.currentReactContext!!)
    val (taskId, config) = tasks.runningTasks().entries.single()
    assertEquals("DoStackHomeWidgetAction", config.taskKey)
    assertEquals(action.getString("id"), config.data.toHashMap()["actionId"])
    // The service must keep running while the JS task is active and stop itself only once
    // finishTask is called.
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    tasks.finishTask(taskId)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun receiverQueuesOnlyTapsThatPassEveryCheck() {
    val long = "x".repeat(513)
    val lock = JSONObject().put("groups", JSONArray().put(JSONObject().put("rows", JSONArray().put(item("l1", "complete-lockscreen-task")))))
    val todo = TestHost.items(item("t1"), item("t2", actionable = false), item("t3", "increment-habit"), item(" "), item(long), item("t4"))
    TestHost.storeHome(TestHost.home("todo" to todo, "lockscreen" to lock))
    val c = "complete-task"
    listOf(
      listOf("delete-task", "t1"), listOf(c, "t1", "account:"), listOf(c, " "), listOf(c, long),
      listOf(c, "t1", "account:test", TestHost.today().replace("-", "/")), listOf(c, "t1", "guest"),
      listOf(c, "t1", "account:test", TestHost.today(1)), listOf(c, "t2"), listOf(c, "t3"), listOf(c, "t9"),
      listOf("increment-habit", "t1"), listOf("complete-lockscreen-task", "t1"), listOf("reopen-lockscreen-task", "l1"),
    ).forEach {
      // Missing scope and date entries default to the test account and today.
      tap(it[0], it[1], it.getOrElse(2) { "account:test" }, it.getOrElse(3) { TestHost.today() })
      assertEquals(it.toString(), emptyList<String>(), ids())
    }
    lock.put("today", TestHost.today(-1))
    TestHost.storeHome(TestHost.home("todo" to todo, "lockscreen" to lock))
    tap("complete-lockscreen-task", "l1")
    tap("complete-lockscreen-task", "l1", date = TestHost.today(-1))
    assertEquals(emptyList<String>(), ids())
    tap(c, "t1")
    assertEquals(1, ids().size)
    lock.remove("today")
    TestHost.storeHome(TestHost.home("todo" to todo, "lockscreen" to lock))
    tap("complete-lockscreen-task", "l1")
    assertEquals(2, ids().size)
    // With the whole snapshot dated yesterday, taps are refused for both today and yesterday, so
    // the count stays at two.
    TestHost.storeHome(TestHost.home("todo" to todo, today = TestHost.today(-1)))
    tap(c, "t4")
    tap(c, "t4", date = TestHost.today(-1))
    assertEquals(2, ids().size)
  }

  @Test
  fun repeatedTapsReuseTheIdAndAcknowledgeRemovesListedIds() {
    // The same type, scope, item and date reuse the pending id, while changing the date or the
    // type yields a new one.
    val a = store.enqueue(app, "complete-task", "account:test", "t1", TestHost.today())!!
    assertEquals(a, store.enqueue(app, "complete-task", "account:test", "t1", TestHost.today()))
    val b = store.enqueue(app, "complete-task", "account:test", "t1", TestHost.today(1))!!
    val c = store.enqueue(app, "increment-habit", "account:test", "t1", TestHost.today())!!
    assertEquals(3, setOf(a, b, c).size)
    // Malformed JSON leaves the queue untouched and returns false. In a valid list, unknown or
    // empty ids are ignored. Once acknowledged, the same tap gets a fresh id.
    assertFalse(store.acknowledge(app, "[\"$a\""))
    assertEquals(listOf(a, b, c), ids())
    assertTrue(store.acknowledge(app, JSONArray(listOf(a, "unknown", "", c)).toString()))
    assertEquals(listOf(b), ids())
    assertNotEquals(a, store.enqueue(app, "complete-task", "account:test", "t1", TestHost.today()))
  }

  @Test
  fun readPrunesOldAndFutureEntriesBeforeKeepingTheNewest100() {
    val now = System.currentTimeMillis()
    val day = 86_400_000L
    // Worked cases against now: 8 days old is dropped and 6 days old kept; a bad createdAt is
    // dropped; 4 minutes ahead is kept and 10 minutes ahead dropped. The pruned list is also
    // written back to preferences.
    raw("old" to now - 8 * day, "week" to now - 6 * day, "bad" to 0L, "ahead" to now + 4 * 60_000, "far" to now + 10 * 60_000)
    assertEquals(listOf("week", "ahead"), ids())
    assertEquals(
      listOf("week", "ahead"),
      JSONArray(app.getSharedPreferences("dostack_home_widget_actions", Context.MODE_PRIVATE).getString("pending_actions", ""))
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } },
    )
    // Of 110 entries, the ten 8-day-old ones are pruned, leaving a0 to a99. Enqueueing one more
    // evicts a0, so the newest 100 remain.
    raw(*Array(110) { if (it < 100) "a$it" to now - 60_000 else "x$it" to now - 8 * day })
    assertEquals((0 until 100).map { "a$it" }, ids())
    val added = store.enqueue(app, "complete-task", "account:test", "new", TestHost.today())!!
    assertEquals((1 until 100).map { "a$it" } + added, ids())
  }
}
