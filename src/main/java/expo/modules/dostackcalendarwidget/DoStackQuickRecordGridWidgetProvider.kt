/*
 * Grid-layout variant of the quick-record widget.
 */
package expo.modules.dostackcalendarwidget

class DoStackQuickRecordGridWidgetProvider : DoStackQuickRecordWidgetProvider(grid = true)
