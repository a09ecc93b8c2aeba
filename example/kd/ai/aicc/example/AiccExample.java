/*
 * Shows a caller's part: it fills the request context and the settings, starts the Lingee
 * stand-in on a free local port, and then runs every job of the library through its real classes.
 */
package kd.ai.aicc.example;

import java.util.Arrays;

import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.util.LingeeUtil;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import lingee.LingeeUserInfoServer;

/**
 * Fills the context and settings before the first LingeeUtil call, then claims every instance slot
 * it can, so later runs of findIdleInstance see the slots that earlier ones left busy.
 */
public class AiccExample {

    /**
     * The server is started before lingee_sso_url is set, because its port is known only once it
     * has started. The try block starts only after that, so the finally can stop a server that is
     * sure to exist.
     */
    public static void main(String[] args) throws Exception {
        RequestContext context = RequestContext.get();
        context.setTenantId("t1");
        context.setAccountId("a1");
        context.setUserId("u1");
        // LingeeUtilTest shows that the token's tenantCode comes from host_instance_id and that
        // the token is signed with lingeeSecret.
        System.setProperty("mcp_hostprop", "{\"host_instance_id\":\"h1\",\"lingeeSecret\":\"example-secret\"}");
        System.setProperty("aicc.product.galaxy", "true");
        // Port 0 asks for a free port. The secret must equal lingeeSecret above, or the server
        // rejects the signed token and the conversion check prints false.
        LingeeUserInfoServer lingee = new LingeeUserInfoServer(0, "example-secret");
        System.setProperty("lingee_sso_url", "http://localhost:" + lingee.getPort());
        try {
            Service service = new Service();
            service.setId(1);
            service.setName("llm");
            // All three instances start with no running task, so their idle counts are 1, 2 and 5.
            service.setInstances(Arrays.asList(instance(11, 1), instance(12, 2), instance(13, 5)));
            // Most idle comes first, as ServiceTest asserts, so this prints 13 (5 idle), then 12
            // (2), then 11 (1). The returned list is a new one, and the service's own list keeps
            // its order.
            for (Instance instance : service.loadBalance(service.getInstances())) {
                System.out.println("loadBalance: instance " + instance.getId() + " idle " + instance.idleCount());
            }
            // Priority 10 runs first and leaves some slots idle, as ServiceTest shows. Priority 1
            // may then take what is left.
            for (int priority : new int[] {10, 1}) {
                Task task = new Task();
                task.setPriority(priority);
                Instance instance;
                // Each successful find keeps the slot it claimed and nothing releases it, so the
                // loop ends once no instance qualifies for this priority.
                while ((instance = service.findIdleInstance(task)) != null) {
                    System.out.println("priority " + priority + " task placed on instance " + instance.getId());
                }
                System.out.println("priority " + priority + " task: no idle instance left");
            }

            Task task = new Task();
            task.setId(42);
            Task sameId = new Task();
            sameId.setId(42);
            // Locks go by task id, not by Task object, so this prints true and then false.
            System.out.println("lock task 42: " + task.lockTask() + ", again by another task: " + sameId.lockTask());
            // Release also goes by id, so the other Task with id 42 can lock afterwards.
            task.releaseLock();
            System.out.println("after releaseLock the other task locks: " + sameId.lockTask());
            sameId.releaseLock();

            task.setService(service);
            // Index 2 is instance 13, so this prints RUNNING, serviceId 1 and instanceId 13.
            task.setInstance(service.getInstances().get(2));
            task.setStatusEnum(TaskStatusEnum.RUNNING);
            System.out.println("task 42: " + task.getStatusEnum() + ", serviceId " + task.getServiceId()
                    + ", instanceId " + task.getInstanceId());

            // A "tua2_" prefix, then header.payload.signature, HMAC-SHA256 signed with
            // lingeeSecret, carrying tenantCode h1, accountId a1 and sub u1.
            String token = LingeeUtil.getLingeeToken(context);
            System.out.println("token: " + token);
            System.out.println("signed again, same from the cache: " + token.equals(LingeeUtil.getLingeeToken(context)));
            System.out.println("domain: " + LingeeUtil.getLingdeeDomain());
            System.out.println("LLM: " + LingeeUtil.getLingeeLLMUrl() + " | " + LingeeUtil.getLingeeLLMUrl(false, "http://model"));
            System.out.println("embedding: " + LingeeUtil.getLingeeEmbeddingUrl() + " | " + LingeeUtil.getLingeeEmbeddingUrl(false, "http://model"));
            System.out.println("rerank: " + LingeeUtil.getLingeeRerankUrl() + " | " + LingeeUtil.getLingeeRerankUrl(false, "http://model"));
            // True here: the galaxy setting is true and the server's secret matches.
            System.out.println("galaxy and Lingee user conversion finished: " + LingeeUtil.isGalaxyAndLingeeUserConvertFinish());
            // Without this, the next call would return the cached token and never read the empty
            // secret, so no exception would show.
            LingeeUtil.removeCache();
            System.out.println("cache removed");

            // LingeeUtilTest asserts a KDBizException for an empty lingeeSecret.
            System.setProperty("mcp_hostprop", "{\"host_instance_id\":\"h1\",\"lingeeSecret\":\"\"}");
            try {
                LingeeUtil.getLingeeToken(context);
            } catch (KDBizException e) {
                System.out.println("empty lingeeSecret: " + e.getMessage());
            }
        } finally {
            // Runs even when a step above throws, so the port is given back.
            lingee.stop();
        }
    }

    /**
     * The new instance has no running task, so its idle count equals maxParallel.
     */
    private static Instance instance(long id, int maxParallel) {
        Instance instance = new Instance();
        instance.setId(id);
        instance.setMaxParallel(maxParallel);
        return instance;
    }
}
