/*
 * Stand-in for the framework's tag condition, only for building and trying the route library;
 * an application brings the real framework.
 */
package org.springframework.tsf.tagengine.entity;

public interface TagCondition {

    String getTagField();

    String getTagOperator();

    String getTagValue();
}
