package com.galneno.controls.objects;

import android.os.Handler;
import android.os.Looper;

import com.galneno.controls.statics.ErrorHandler;

/**
 * Watches the main thread from a thread of its own. Every round it posts a tick to the main
 * looper and sleeps for the timeout; if the tick has not run by then, the main thread is taken as
 * not responding and the listener is called, on the watchdog thread. A hang is reported once: the
 * next round starts only after the main thread has run the tick.
 *
 * It owns its thread instead of being one, because stop() must end it and Thread.stop() cannot
 * be overridden.
 */
public class ANRWatchDog {

    public interface ANRListener {
        void onAppNotResponding();
    }

    private final int timeout;
    private final Handler handler_main = new Handler(Looper.getMainLooper());
    private ANRListener listener;
    private volatile Thread thread;
    private volatile boolean ticked;

    private final Runnable run_tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    public ANRWatchDog(int timeout) {
        this.timeout = timeout;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Starts watching. Does nothing while already started.
     */
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(run_watch, "ANRWatchDog");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the watchdog thread. No listener call is made after stop returns, except one already
     * under way. The watchdog can be started again.
     */
    public synchronized void stop() {
        Thread running = thread;
        thread = null;
        handler_main.removeCallbacks(run_tick);
        if (running != null) running.interrupt();
    }

    private final Runnable run_watch = new Runnable() {
        @Override
        public void run() {
            Thread self = Thread.currentThread();
            try {
                while (thread == self) {
                    ticked = false;
                    handler_main.post(run_tick);
                    Thread.sleep(timeout);

                    if (thread != self) return;
                    if (ticked) continue;

                    try {
                        if (listener != null) listener.onAppNotResponding();
                    } catch (Exception e) {
                        ErrorHandler.PrintError(e);
                    }

                    // Wait for the main thread to get through the tick before timing it again.
                    while (!ticked && thread == self) {
                        Thread.sleep(timeout);
                    }
                }
            } catch (InterruptedException ignored) {
                // stop() interrupts the sleep
            }
        }
    };
}
