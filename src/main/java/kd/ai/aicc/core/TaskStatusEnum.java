/*
 * The status a Task carries through its life.
 */
package kd.ai.aicc.core;

public enum TaskStatusEnum {
    WAITING,
    RUNNING,
    SUCCESS,
    FAILED
}
