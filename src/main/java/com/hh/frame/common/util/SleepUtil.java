package com.hh.frame.common.util;

public class SleepUtil {

    /**
     * Sleeps one second. An interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep1000() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
