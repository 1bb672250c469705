/*
 * Month calendar widget: all behaviour comes from the preset provider with mode "month".
 */
package expo.modules.dostackcalendarwidget

class DoStackCalendarMonthWidgetProvider : DoStackCalendarPresetWidgetProvider("month")
