package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs waiting for the SDK install, run in the order they were added.
 */
public class JobQueue extends ConcurrentLinkedQueue<JobQueue.Job> {

    /** A piece of work to run once the SDK is installed */
    public interface Job {
        /**
         * Jobs can be added from any thread without locking and are taken out first in, first out.
         */
        void run();
    }
}
