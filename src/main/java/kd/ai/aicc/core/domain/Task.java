/*
 * Carries one request to a service through its life: who asked for it, which service and instance
 * handle it, its priority and status, and its request body, result or error. setService and
 * setInstance keep the stored serviceId and instanceId in step with the objects they are given,
 * while the id fields can also be set on their own. lockTask and releaseLock take and free a
 * distributed lock keyed on the task id, so the id must be set before locking and stay unchanged
 * until release.
 */
package kd.ai.aicc.core.domain;

import java.util.Date;

import kd.ai.aicc.core.DistributeLocker;
import kd.ai.aicc.core.TaskStatusEnum;

public class Task {

    private long Id;
    private Tenant tenant;
    /**
     * Kept apart from tenant: setTenant does not update it, so the two can disagree unless both
     * are set.
     */
    private long tenantId;
    private Service service;
    private long serviceId;
    private Instance instance;

    private long instanceId;
    /**
     * Service.findIdleInstance treats priority 10 specially and requires more idle slots on an
     * instance before placing such a task.
     */
    private int priority;
    private boolean isAsyncTask;
    /**
     * volatile, so a status written by one thread is seen by other threads reading getStatusEnum;
     * it does not make a read-then-write sequence atomic.
     */
    private volatile TaskStatusEnum statusEnum;
    private Date createTime;
    private Date lastUpdateTime;
    private String RequestBody;
    private String result;
    private String errCode;
    private String errMsg;
    private boolean isStream;

    private String accountId;

    /**
     * 请求源
     */
    private String sourceCode;

    private String sourceApp;
    private String sourceType;
    private String bizNumber;
    private String gaiTraceId;
    private String scene;
    private String sceneSessionId;

    private boolean isKdDataPackage;

    /**
     * 是否灵基数据包
     */
    private boolean isLingeeDataPackage;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSceneSessionId() {
        return sceneSessionId;
    }

    public void setSceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
    }

    public boolean isKdDataPackage() {
        return isKdDataPackage;
    }

    public void setKdDataPackage(boolean kdDataPackage) {
        isKdDataPackage = kdDataPackage;
    }

    public boolean isLingeeDataPackage() {
        return isLingeeDataPackage;
    }

    public void setLingeeDataPackage(boolean lingeeDataPackage) {
        isLingeeDataPackage = lingeeDataPackage;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getGaiTraceId() {
        return gaiTraceId;
    }

    public void setGaiTraceId(String gaiTraceId) {
        this.gaiTraceId = gaiTraceId;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Service getService() {
        return service;
    }

    /**
     * A null service clears the reference but leaves serviceId at its previous value.
     */
    public void setService(Service service) {
        this.service = service;
        if(this.service != null)
            this.serviceId = this.service.getId();
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * Same rule as setService: a null instance keeps the previous instanceId, and setInstanceId on
     * its own leaves the instance reference unchanged.
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
        if(this.instance != null)
            this.instanceId = this.instance.getId();
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isAsyncTask() {
        return isAsyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        isAsyncTask = asyncTask;
    }

    public TaskStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(TaskStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getRequestBody() {
        return RequestBody;
    }

    public void setRequestBody(String requestBody) {
        RequestBody = requestBody;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns what DistributeLocker.lock reports for this task's key. The key depends only on the
     * id, so two Task objects with the same id contend for the same lock.
     */
    public boolean lockTask(){
        return DistributeLocker.lock(this.buildLockKey());
    }

    /**
     * Frees the key rebuilt from the current id; if the id changed after lockTask, the lock taken
     * earlier is not the one released.
     */
    public void releaseLock(){
        DistributeLocker.releaseLock(this.buildLockKey());
    }

    /**
     * Example: id 42 gives the key T_L_F_42.
     */
    private String buildLockKey(){
        return "T_L_F_" + this.getId();
    }
}
