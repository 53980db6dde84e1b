/*
 * Joins underscore-separated parts into one capitalized string, for example "MAX_value" becomes
 * "MaxValue", by upper-casing each part's first character and lower-casing the rest.
 */
package com.alsavex.common.library.utils;

public class CaseConverter {
    static public String toCamelCase(String name) {
        if (name.isEmpty())
            return name;

        // Consecutive underscores give empty parts, which capitalize returns unchanged, so they
        // add nothing.
        String[] parts = name.split("_");
        String camelCaseString = "";
        for (String part : parts) {
            camelCaseString = camelCaseString + capitalize(part);
        }
        return camelCaseString;
    }

    static public String capitalize(String str) {
        if (str.isEmpty())
            return str;

        return str.substring(0,1).toUpperCase() + str.substring(1).toLowerCase();
    }
}
