/*
 * Tests that locks are keyed by task id across Task objects, and that setService and setInstance
 * copy the ids, which passing null then leaves unchanged. Every lock taken is released at the end,
 * because a lock that stayed held would fail the next run of lockTask for that id.
 */
package kd.ai.aicc.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskTest {

    private static Task task(long id) {
        Task task = new Task();
        task.setId(id);
        return task;
    }

    @Test
    public void aTaskIdIsLockedUntilReleased() {
        Task first = task(42);
        Task second = task(42);

        assertTrue(first.lockTask());
        assertFalse(second.lockTask());
        assertTrue(task(43).lockTask());
        first.releaseLock();
        assertTrue(second.lockTask());
        second.releaseLock();
        // A fresh Task with id 43 frees the lock taken by another object with that id.
        task(43).releaseLock();
    }

    @Test
    public void setServiceAndSetInstanceKeepTheirIdsInStep() {
        Service service = new Service();
        service.setId(7);
        Instance instance = new Instance();
        instance.setId(9);
        Task task = new Task();

        task.setService(service);
        task.setInstance(instance);
        // Null leaves the ids at 7 and 9 instead of clearing them.
        task.setService(null);
        task.setInstance(null);

        assertEquals(7, task.getServiceId());
        assertEquals(9, task.getInstanceId());
    }
}
