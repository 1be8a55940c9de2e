/*
 * Stand-in for the framework's per-request context, only for building and trying the route library;
 * an application brings the real framework. Each value belongs to the thread serving the request.
 */
package org.springframework.tsf.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.tsf.core.entity.Tag;

public final class TsfContextCore {

    private static final ThreadLocal<String> DOWNSTREAM_SERVICE_NAME = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_HTTP_METHOD = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_API = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Tag>> TAGS = ThreadLocal.withInitial(LinkedHashMap::new);

    private TsfContextCore() {
    }

    public static void putDownstreamServiceName(String serviceName) {
        DOWNSTREAM_SERVICE_NAME.set(serviceName);
    }

    public static String getDownstreamServiceName() {
        return DOWNSTREAM_SERVICE_NAME.get();
    }

    public static void putRequestHttpMethod(String httpMethod) {
        REQUEST_HTTP_METHOD.set(httpMethod);
    }

    public static String getRequestHttpMethod() {
        return REQUEST_HTTP_METHOD.get();
    }

    public static void putDownstreamApi(String api) {
        DOWNSTREAM_API.set(api);
    }

    public static String getDownstreamApi() {
        return DOWNSTREAM_API.get();
    }

    /**
     * Puts a tag on the current request; a tag of the same key is replaced.
     */
    public static void putTag(String key, String value, Tag.Scene... scenes) {
        TAGS.get().put(key, new Tag(key, value, scenes));
    }

    public static List<Tag> getCurrentTags(Tag.Scene scene) {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : TAGS.get().values()) {
            if (tag.getScenes().contains(scene)) {
                tags.add(tag);
            }
        }
        return tags;
    }
}
