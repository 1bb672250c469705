/*
 * Pairs widget JSON with a status and derives isReady plus a prompt string, which is empty only
 * for READY.
 */
package expo.modules.dostackcalendarwidget

import org.json.JSONObject

data class HomeWidgetSnapshot(
    val value: JSONObject,
    val status: HomeWidgetSnapshotStatus,
) {
    val isReady = status == HomeWidgetSnapshotStatus.READY
    val message = when (status) {
        HomeWidgetSnapshotStatus.READY -> ""
        HomeWidgetSnapshotStatus.UNINITIALIZED -> "打开 DoStack 初始化"
        HomeWidgetSnapshotStatus.STALE -> "数据待刷新，点按打开 DoStack"
    }
}
