package expo.modules.dostackcalendarwidget

// Lock held while writing the home widget snapshot.
internal object WidgetRefreshCommit {
  /**
   * Any code that must not overlap a snapshot write synchronizes on this same object.
   */
  val lock = Object()
}
