/*
 * Tests how Service places a task and ranks instances. The helpers build instances whose running
 * count is set by claiming slots through requestResource. The asserts check both which instance
 * findIdleInstance returns and that only the chosen instance gains a slot. Priority 10 must leave
 * reserved slots alone. loadBalance must sort by idle count without touching its input.
 */
package kd.ai.aicc.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ServiceTest {

    private static Instance instance(long id, int maxParallel, int running) {
        Instance instance = new Instance();
        instance.setId(id);
        instance.setMaxParallel(maxParallel);
        for (int i = 0; i < running; i++) {
            instance.requestResource();
        }
        return instance;
    }

    private static Service service(Instance... instances) {
        Service service = new Service();
        service.setName("llm");
        // Wrapped in an ArrayList so the service gets a list it may change.
        service.setInstances(new ArrayList<>(Arrays.asList(instances)));
        return service;
    }

    private static Task task(int priority) {
        Task task = new Task();
        task.setPriority(priority);
        return task;
    }

    @Test
    public void findIdleInstanceTakesTheMostIdleAndKeepsItsSlot() {
        Instance busier = instance(1, 4, 3);
        Instance idler = instance(2, 4, 1);

        // 1 idle against 3, so the idler wins; its count goes from 1 to 2 and the busier one stays
        // at 3.
        assertSame(idler, service(busier, idler).findIdleInstance(task(1)));
        assertEquals(2, idler.taskCount());
        assertEquals(3, busier.taskCount());
    }

    @Test
    public void priorityTenKeepsTwentyPercentOfSlotsIdle() {
        // maxParallel 8 reserves ceil(1.6) = 2 slots: 2 idle is not enough, 1 idle of 1 is
        Instance reserved = instance(1, 8, 6);
        Instance single = instance(2, 1, 0);

        assertSame(single, service(reserved, single).findIdleInstance(task(10)));
        // The skipped instance gains no slot.
        assertEquals(6, reserved.taskCount());
        assertSame(reserved, service(reserved).findIdleInstance(task(1)));
    }

    @Test
    public void findIdleInstanceGivesNullWhenAllBusyOrNone() {
        Instance full = instance(1, 2, 2);
        Instance busy = instance(2, 1, 1);

        // Nothing qualifies, so neither count moves. An empty list, and a service whose instances
        // were never set, both give null as well.
        assertNull(service(full, busy).findIdleInstance(task(1)));
        assertEquals(2, full.taskCount());
        assertEquals(1, busy.taskCount());
        assertNull(service().findIdleInstance(task(1)));
        assertNull(new Service().findIdleInstance(task(1)));
    }

    @Test
    public void loadBalanceRanksMostIdleFirstAndTiesInReverseOrder() {
        Instance a = instance(1, 4, 3);
        Instance b = instance(2, 4, 1);
        Instance c = instance(3, 4, 2);
        Instance d = instance(4, 4, 1);
        List<Instance> input = Arrays.asList(a, b, c, d);

        // Idle counts are a 1, b 3, c 2 and d 3. The b–d tie puts d, the later one, first, giving
        // d, b, c, a.
        assertEquals(Arrays.asList(d, b, c, a), new Service().loadBalance(input));
        assertEquals(Arrays.asList(a, b, c, d), input);
        List<Instance> one = Arrays.asList(a);
        // A one-element list comes back as the same object.
        assertSame(one, new Service().loadBalance(one));
    }
}
