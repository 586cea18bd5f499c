package com.garmetec.garmetec.aq_widget;

/**
 * Holds a widget's id, settings, key and label.
 */
public class WidgetEntry {
    /**
     * All fields are public and mutable, and stay null or 0 until assigned.
     */
    public WidgetConfigStore.WidgetSettings settings;
    public int widgetId;
    public String key;
    public String label;


}
