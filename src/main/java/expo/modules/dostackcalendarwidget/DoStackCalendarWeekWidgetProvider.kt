/*
 * Week calendar widget: all behaviour comes from the preset provider with mode "week".
 */
package expo.modules.dostackcalendarwidget

class DoStackCalendarWeekWidgetProvider : DoStackCalendarPresetWidgetProvider("week")
