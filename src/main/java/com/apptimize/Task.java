/*
 * Base of runnable work units; describe() gives the runtime class name, and four public static
 * flags start false.
 */
package com.apptimize;

public abstract class Task implements Runnable {
    public static boolean enabled = false;
    public static boolean flag = false;
    public static boolean flipped = false;
    public static boolean checkFlag = false;

    protected Task() {
    }

    @Override
    public abstract void run();

    public String describe() {
        return getClass().getName();
    }
}
