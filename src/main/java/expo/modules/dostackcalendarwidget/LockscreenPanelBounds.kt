/*
 * Clamps a lockscreen panel's requested position and size so the panel stays inside the given
 * screen ranges.
 */
package expo.modules.dostackcalendarwidget

internal object LockscreenPanelBounds {
  fun top(requested: Int, height: Int, start: Int, end: Int): Int {
    val maximumTop = (end - height).coerceAtLeast(start)
    return requested.coerceIn(start, maximumTop)
  }

  fun height(
    requested: Int,
    top: Int,
    end: Int,
    minimum: Int,
    maximum: Int
  ): Int {
    val availableHeight = (end - top).coerceAtLeast(1)
    val floor = minimum.coerceAtMost(availableHeight)
    val ceiling = maximum.coerceAtMost(availableHeight)
    // Example: top 600, end 900, minimum 200 and maximum 500 give floor 200 and ceiling 300, so a
    // request of 400 becomes 300.
    return requested.coerceIn(floor, ceiling)
  }

  fun left(requested: Int, width: Int, screenWidth: Int, margin: Int): Int {
    val maximumLeft = (screenWidth - width - margin).coerceAtLeast(margin)
    return requested.coerceIn(margin, maximumLeft)
  }
}
