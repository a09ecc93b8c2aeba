/*
 * One running copy of a deployed model service. It runs at most maxParallel tasks at once and
 * counts its running tasks in an AtomicInteger, so slots can be claimed and freed from many threads.
 */
package kd.ai.aicc.core.domain;

import java.util.concurrent.atomic.AtomicInteger;

public class Instance {
    private long id;
    private int maxParallel;
    private final AtomicInteger runningTaskCount = new AtomicInteger();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public int taskCount() {
        return runningTaskCount.get();
    }

    public int idleCount() {
        return maxParallel - taskCount();
    }

    /**
     * Claims one running slot and returns the running count after the claim.
     */
    public int requestResource() {
        return runningTaskCount.incrementAndGet();
    }

    public void releaseResource() {
        runningTaskCount.decrementAndGet();
    }
}
