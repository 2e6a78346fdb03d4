/*
 * Runs the cycle for every monitor: sample(), a sleep of 100 ms on the first cycle when fastStart
 * is set and interval otherwise, process(), a listener call while holding the lock on running,
 * then a fixed 100 ms pause. Every subclass calls start() at the end of its own constructor, so
 * its arrays and fields exist before run() first calls sample(). halt() clears running, and the
 * loop exits at the next check.
 */
package com.welnelin.systemmonitor.scheduler;

public abstract class MonitorThread extends Thread {

    public long interval;
    public Boolean running;
    public boolean firstTick, fastStart;
    private UpdateListener listener;

    public MonitorThread(long interval, UpdateListener listener) {
        this.interval = interval;
        this.running = true;
        this.firstTick = true;
        this.fastStart = true;

        this.listener = listener;
    }

    @Override
    public void run() {
        while (running) {
            sample();
            try {
                sleep(firstTick && fastStart ? 100 : interval); // the first cycle only waits 100 ms
                // Skipped if the sleep is interrupted, so firstTick stays true and the next cycle
                // again waits only 100 ms.
                firstTick = false;
            } catch (InterruptedException ignored) {
            }
            process();

            synchronized (running) {
                // The loop re-checks running here, so an update after halt() is not delivered.
                if (running && listener != null)
                    try {
                        listener.onUpdate();
                    } catch (NullPointerException ignored) {
                    }
            }

            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void halt() {
        synchronized (running) {
            running = false;
        }
    }

    /**
     * Takes the first reading, before waiting {@link #interval}.
     */
    protected abstract void sample();

    /** Any calculations should happen here, this is calculated after {@link #sample()} */
    protected abstract void process();

    public interface UpdateListener {
        public void onUpdate();
    }

}
