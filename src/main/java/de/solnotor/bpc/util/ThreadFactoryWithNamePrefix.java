/*
 * A ThreadFactory that numbers each new thread under a fixed prefix.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads {@code <prefix>-1}, {@code <prefix>-2}, ...; they are daemon threads.
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final String prefix;
    /**
     * The counter is shared by all callers. incrementAndGet makes the first number 1 and keeps
     * numbers distinct when threads are created at the same time.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public ThreadFactoryWithNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
        // Daemon threads do not keep the JVM alive, so their tasks can be cut off when the program
        // exits.
        thread.setDaemon(true);
        return thread;
    }
}
