package com.welnelin.systemmonitor.widgets;

/** The Io live graph widget; IoWidgetService draws it. */
public class IoWidgetProvider extends AbstractMonitorWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return IoWidgetService.class;
    }
}
