/*
 * A model that a service offers; Service only holds a list of them.
 */
package kd.ai.aicc.core.domain;

public class BaseModelInfo {
}
