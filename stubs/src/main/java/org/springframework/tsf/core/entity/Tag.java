/*
 * Stand-in for the framework's request tag, only for building and trying the route library;
 * an application brings the real framework.
 */
package org.springframework.tsf.core.entity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class Tag {

    public enum Scene {
        ROUTE
    }

    private final String key;
    private final String value;
    private final Set<Scene> scenes = EnumSet.noneOf(Scene.class);

    public Tag(String key, String value, Scene... scenes) {
        this.key = key;
        this.value = value;
        this.scenes.addAll(Arrays.asList(scenes));
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Set<Scene> getScenes() {
        return scenes;
    }
}
