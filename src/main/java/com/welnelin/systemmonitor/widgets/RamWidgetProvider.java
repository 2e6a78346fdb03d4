package com.welnelin.systemmonitor.widgets;

/** The Ram live graph widget; RamWidgetService draws it. */
public class RamWidgetProvider extends AbstractMonitorWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return RamWidgetService.class;
    }
}
