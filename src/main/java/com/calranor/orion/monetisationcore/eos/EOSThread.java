/*
 * Worker thread that repeatedly runs every queued task in post order, calls the native Tick once
 * StartTick has been called, then sleeps delayMs. It stops when a posted shutdown task clears
 * running.
 */
package com.calranor.orion.monetisationcore.eos;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EOSThread extends Thread {
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile int delayMs = 100;
    private volatile boolean tick = false;

    public EOSThread() {
        super("EOS-Thread");
    }

    public void StartTick(int InDelayMs){
        tick = true;
        delayMs = InDelayMs;
    }

    public void post(Runnable task) {
        taskQueue.offer(task);
    }

    @Override
    public void run() {
        while (running) {
            try {
                Runnable task;
                while ((task = taskQueue.poll()) != null) {
                    task.run();
                }

                if(tick){
                    Tick();
                }

                // The sleep also sets the latency: a task posted now may wait up to delayMs, 100
                // ms by default, before it runs.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the loop goes on unless running is
                // already false.
                if (!running) break;
            }
        }
    }

    public void shutdown() {
        // Stops once the tasks posted before, such as the native Shutdown, have run
        post(() -> {
            running = false;
            tick = false;
        });
    }

    //Native
    private native void Tick();
}
