package com.welnelin.systemmonitor.widgets;

/** The Network live graph widget; NetworkWidgetService draws it. */
public class NetworkWidgetProvider extends AbstractMonitorWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return NetworkWidgetService.class;
    }
}
