/*
 * Stand-in for the framework's tag matching, only for building and trying the route library;
 * an application brings the real framework. IN and NOT_IN take a comma-separated list. An API
 * template prepared by buildApiTrieTree matches a path whose segments match its own, where a
 * segment "{name}" matches any one segment.
 */
package org.springframework.tsf.tagengine.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.springframework.tsf.tagengine.entity.TagCondition;

public final class TagConditionUtil {

    private static final String API_FIELD = "destination.interface";

    private static final Map<String, Pattern> API_TEMPLATES = new ConcurrentHashMap<>();

    private TagConditionUtil() {
    }

    public static boolean checkTagMatch(TagCondition tag, String value) {
        switch (tag.getTagOperator()) {
            case "EQUAL":
                return matches(tag, tag.getTagValue(), value);
            case "NOT_EQUAL":
                return !matches(tag, tag.getTagValue(), value);
            case "IN":
                return matchesAny(tag, value);
            case "NOT_IN":
                return !matchesAny(tag, value);
            case "REGEX":
                return value != null && Pattern.matches(tag.getTagValue(), value);
            default:
                return false;
        }
    }

    public static void buildApiTrieTree(List<? extends TagCondition> tags) {
        if (tags == null) {
            return;
        }
        for (TagCondition tag : tags) {
            if (API_FIELD.equals(tag.getTagField()) && tag.getTagValue() != null) {
                for (String template : tag.getTagValue().split(",")) {
                    API_TEMPLATES.computeIfAbsent(template.trim(), TagConditionUtil::compileTemplate);
                }
            }
        }
    }

    private static boolean matchesAny(TagCondition tag, String value) {
        for (String expected : tag.getTagValue().split(",")) {
            if (matches(tag, expected.trim(), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(TagCondition tag, String expected, String value) {
        Pattern template = API_FIELD.equals(tag.getTagField()) ? API_TEMPLATES.get(expected) : null;
        if (template != null) {
            return value != null && template.matcher(value).matches();
        }
        return Objects.equals(expected, value);
    }

    private static Pattern compileTemplate(String template) {
        StringJoiner regex = new StringJoiner("/");
        for (String segment : template.split("/", -1)) {
            regex.add(segment.matches("\\{[^/]*}") ? "[^/]+" : Pattern.quote(segment));
        }
        return Pattern.compile(regex.toString());
    }
}
