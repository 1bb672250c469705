/*
 * Bar-layout variant of the quick-record widget.
 */
package expo.modules.dostackcalendarwidget

class DoStackQuickRecordBarWidgetProvider : DoStackQuickRecordWidgetProvider(grid = false)
