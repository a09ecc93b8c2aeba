/*
 * Holds the configuration of one deployed model service and picks an instance to run a task on.
 * findIdleInstance has loadBalance rank the service's instances so the one with the most idle
 * slots is tried first. It then claims a slot on the first instance that passes a free-slot check
 * and whose claimed running count stays within its maximum parallelism. The rest of the class is
 * plain state read and written through getters and setters.
 */
package kd.ai.aicc.core.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Service {
    private static final Log log = LogFactory.getLog(Service.class);
    public static final String ACCESS_TYPE_PRESET = "PRESET";
    private long id;
    private String number;
    private String name;
    private boolean supportStream;
    private String requestSample;
    private String responseSample;
    private List<Instance> instances;

    private String modelType;

    private String llmType;

    private List<BaseModelInfo> llmModelInfo;

    private int queueLength;
    private int waitTime;

    private String modelConfig;

    /**
     * LLM max token
     */
    private int maxTokens;

    private String promptIdsTag;

    private String processIdsTag;

    private String agentIdsTag;

    private long embeddingId;

    /**
     * 服务标签
     */
    private String servicetag;

    /**
     * Boxed, so unlike isLingeePackage it is null until set; getKdPackage then returns null, and
     * unboxing that into a boolean throws NullPointerException.
     */
    private Boolean isKdPackage;

    public Boolean getKdPackage() {
        return isKdPackage;
    }

    public void setKdPackage(Boolean kdPackage) {
        isKdPackage = kdPackage;
    }

    public long getEmbeddingId() {
        return embeddingId;
    }

    public void setEmbeddingId(long embeddingId) {
        this.embeddingId = embeddingId;
    }

    public String getPromptIdsTag() {
        return promptIdsTag;
    }

    public void setPromptIdsTag(String promptIdsTag) {
        this.promptIdsTag = promptIdsTag;
    }

    public String getProcessIdsTag() {
        return processIdsTag;
    }

    public void setProcessIdsTag(String processIdsTag) {
        this.processIdsTag = processIdsTag;
    }

    public String getAgentIdsTag() {
        return agentIdsTag;
    }

    public void setAgentIdsTag(String agentIdsTag) {
        this.agentIdsTag = agentIdsTag;
    }

    public String getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(String modelConfig) {
        this.modelConfig = modelConfig;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }

    public String getRequestSample() {
        return requestSample;
    }

    public void setRequestSample(String requestSample) {
        this.requestSample = requestSample;
    }

    public String getResponseSample() {
        return responseSample;
    }

    public void setResponseSample(String responseSample) {
        this.responseSample = responseSample;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getLlmType() {
        return llmType;
    }

    public void setLlmType(String llmType) {
        this.llmType = llmType;
    }

    private boolean isLingeePackage;

    public boolean getLingeePackage() {
        return isLingeePackage;
    }

    public void setLingeePackage(boolean lingeePackage) {
        isLingeePackage = lingeePackage;
    }

    /**
     * Returns an instance on which one running slot has already been claimed through
     * requestResource, and that slot stays claimed after return. Returns null when the service has
     * no instances or every instance is busy. An instance whose checks throw KDBizException is
     * logged and skipped, so one failing instance does not end the search.
     */
    public Instance findIdleInstance(Task task){
        if(instances == null || instances.isEmpty()){
            log.warn("service " + name + " 没有部署实例");
            return null;
        }

        // 按空闲数从多到少排序
        List<Instance> rankInstance = this.loadBalance(instances);

        for(Instance instance: rankInstance){

            try{

                // Number of slots that must stay idle for the instance to qualify; it is zero for
                // tasks whose priority is not 10, so such a task needs at least one idle slot.
                int idleCount = 0;
                // Applies only when maxParallel exceeds 1. Example: maxParallel 8 gives 1.6,
                // rounded up to 2, so a priority-10 task uses the instance only while more than 2
                // slots are idle; maxParallel 3 gives 0.6, rounded up to 1.
                if(task.getPriority() == 10 && instance.getMaxParallel() > 1){
                    // 高优先级预留20%资源
                    idleCount = (int) Math.ceil(instance.getMaxParallel() * 0.2);
                }

                if(instance.idleCount() <= idleCount){
                    log.info("实例{}繁忙2，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(), instance.taskCount());
                    continue;
                }

                // The earlier idleCount check reserves nothing, so the running count returned
                // after claiming is checked again. When it exceeds maxParallel the claim is undone
                // with releaseResource before moving on, so the instance's count does not stay
                // above its limit.
                int runningTaskCount = instance.requestResource();

                if(runningTaskCount > instance.getMaxParallel()){
                    instance.releaseResource();
                    log.info("实例{}繁忙1，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(), instance.taskCount());
                    continue;
                }

                log.info("实例{}可用，最大并行数：{}， 当前运行任务数{}", instance.getId(), instance.getMaxParallel(), runningTaskCount);

                return instance;
            }catch (KDBizException ex){
                log.error(ex);
                continue;
            }
        }

        log.warn("服务{}所有实例繁忙", this.getName());
        return null;
    }

    /**
     * Orders instances by idleCount from most to fewest idle. Lists of size 0 or 1 come back as
     * the same object. Otherwise the result is a new fixed-size list backed by an array, so add or
     * remove on it throws UnsupportedOperationException, and the input list keeps its order. A
     * null list throws NullPointerException.
     */
    public List<Instance> loadBalance(List<Instance> instanceList){
        if(instanceList.isEmpty() || instanceList.size() == 1){return instanceList;}

        Instance[] instanceArray = instanceList.toArray(new Instance[0]);

        // Sorts ascending and then reverses; because the sort is stable, instances with equal idle
        // counts end up in the reverse of their input order. Example: idle counts 1, 3, 2 sort to
        // 1, 2, 3 and reverse to 3, 2, 1.
        Arrays.sort(instanceArray, Comparator.comparingInt(Instance::idleCount));

        List<Instance> orderList = Arrays.asList(instanceArray);
        Collections.reverse(orderList);

        return orderList;
    }


    public List<BaseModelInfo> getLlmModelInfo() {
        return llmModelInfo;
    }

    public void setLlmModelInfo(List<BaseModelInfo> llmModelInfo) {
        this.llmModelInfo = llmModelInfo;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public String getServicetag() {
        return servicetag;
    }

    public void setServicetag(String servicetag) {
        this.servicetag = servicetag;
    }
}
