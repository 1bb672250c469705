package expo.modules.dostackcalendarwidget

/**
 * Three snapshot states, of which only READY counts as ready.
 */
enum class HomeWidgetSnapshotStatus {
    READY,
    UNINITIALIZED,
    STALE,
}
