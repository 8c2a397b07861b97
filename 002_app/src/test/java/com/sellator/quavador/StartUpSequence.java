package com.sellator.quavador;

import java.util.Arrays;

/**
 * The hub runs GeneralManagerTask on its own thread, and it outlives a test (it sleeps between its
 * steps, then loops). Interrupting it until it loops ends its steps, so it starts nothing in the
 * tests after.
 */
public final class StartUpSequence {
    private StartUpSequence() {
    }

    public static void stop() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("general_manager".equals(t.getName())) {
                for (int i = 0; i < 200 && t.isAlive() && !Arrays.toString(t.getStackTrace()).contains("Looper.loop"); i++) {
                    t.interrupt();
                    Thread.sleep(10);
                }
            }
        }
    }
}
