/*
 * Today overview widget in its full form: the shared provider gets detailed = true.
 */
package expo.modules.dostackcalendarwidget

class DoStackTodayDetailWidgetProvider : DoStackTodayOverviewWidgetProvider(detailed = true)
