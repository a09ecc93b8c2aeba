/*
 * The tenant a task runs for; Task only holds it.
 */
package kd.ai.aicc.core.domain;

public class Tenant {
}
