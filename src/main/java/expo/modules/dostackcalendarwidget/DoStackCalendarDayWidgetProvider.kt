/*
 * Day calendar widget: all behaviour comes from the preset provider with mode "day".
 */
package expo.modules.dostackcalendarwidget

class DoStackCalendarDayWidgetProvider : DoStackCalendarPresetWidgetProvider("day")
