/*
 * Holds one static Properties set, and each load replaces it whole with a set parsed from the
 * given text; before any load, getProperties returns an empty set.
 */
package com.alsavex.common.library.widgets;

import com.alsavex.common.library.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

//
// App-wide configuration properties, parsed once from the .properties text the application hands in.
//
public class ResourceProperties {
    private static Properties properties = new Properties();

    public static void load(String text) {
        Properties loaded = new Properties();
        try {
            loaded.load(new StringReader(text));
        } catch (IOException e) {
            // The failure is only logged; keys parsed before it still replace the old set.
            Logger.logException("ResourceProperties", e);
        }
        properties = loaded;
    }

    public static Properties getProperties() {
        return properties;
    }
}
