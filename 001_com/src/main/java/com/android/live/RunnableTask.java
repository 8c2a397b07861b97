package com.android.live;

/**
 * Adds nothing to Runnable; subclasses supply run().
 */
abstract class RunnableTask implements Runnable {
}
