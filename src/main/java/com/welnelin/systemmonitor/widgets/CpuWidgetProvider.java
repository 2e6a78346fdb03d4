/*
 * Ties the Cpu widget to CpuWidgetService, which the base provider starts and stops.
 */
package com.welnelin.systemmonitor.widgets;

/** The Cpu live graph widget; CpuWidgetService draws it. */
public class CpuWidgetProvider extends AbstractMonitorWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return CpuWidgetService.class;
    }
}
