package com.welnelin.systemmonitor.backend;

public abstract class CpuMonitor {

    private static CpuMonitor instance;

    private static final Class<? extends CpuMonitor>[] implementations = (Class<? extends CpuMonitor>[]) new Class[] {
            AdrenoGpuMonitor.class, MaliGpuMonitor.class
    };

    /**
     * Tries implementations in order and keeps the first supported one. If none is supported,
     * instance holds the last one created and later calls return it without retrying.
     */
    public static CpuMonitor getInstance() {
        if (instance == null) {
            for (Class<? extends CpuMonitor> implementation : implementations) {
                try {
                    instance = implementation.newInstance();
                    if (instance.isSupported()) {
                        return instance;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return instance;
    }

    protected CpuMonitor() {
    }

    /**
     * Returns whether this monitor can be used on the running environment.
     * <p>
     * The default implementation returns <code>false</code>.
     * 
     * @return <code>true</code> if this monitor is supported, or
     *         <code>false</code> if not
     */
    public boolean isSupported() {
        return false;
    }

    public abstract float getUsage();

    public abstract int getFrequency();

    public abstract int getMinFrequency();

    public abstract int getMaxFrequency();

}
