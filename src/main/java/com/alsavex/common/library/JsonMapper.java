/*
 * Shares one Jackson ObjectMapper, configured in a static initializer, that serializes objects by
 * their fields of any visibility and ignores getters and setters. When reading, it skips JSON
 * properties that have no matching field. toJson turns any object into a string; if serialization
 * fails, it logs the error and returns an empty string.
 */
package com.alsavex.common.library;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

public class JsonMapper {
    private static final String tag = JsonMapper.class.getSimpleName();

    private static ObjectMapper mapper;
    private static ObjectWriter writer;
    private static ObjectReader reader;

    static {
        mapper = new ObjectMapper();

        // The order matters: all accessors are turned off first and fields are then re-enabled.
        // Done the other way round, the ALL setting would also turn fields off.
        mapper.setVisibility(
                PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(
                PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Unknown JSON keys are ignored, so extra properties in input do not make reading fail.
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        writer = mapper.writer();
        reader = mapper.reader();
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            Logger.logError(tag, "Error serializing object " + e);
        }

        return "";
    }
}
