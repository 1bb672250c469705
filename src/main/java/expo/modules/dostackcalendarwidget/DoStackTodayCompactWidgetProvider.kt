/*
 * Today overview widget in its short form: the shared provider gets detailed = false.
 */
package expo.modules.dostackcalendarwidget

class DoStackTodayCompactWidgetProvider : DoStackTodayOverviewWidgetProvider(detailed = false)
