// Stand-in for couchbase-lite-android's native SQLite collators (that Android part of Couchbase Lite is not served here):
// JSON, JSON_ASCII and JSON_RAW collate JSON texts as CouchDB views do; REVID orders "N-digest" revision ids.
package com.couchbase.lite.android;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.sqlite.Collation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;

class JsonCollation extends Collation {

    private static final JsonFactory JSON = new JsonFactory();
    // Rank of a token: end of array/object, null, false, true, number, string, array, object.
    private static final int END = 0, NULL = 1, FALSE = 2, TRUE = 3, NUMBER = 4, STRING = 5, ARRAY = 6, OBJECT = 7;
    // CouchDB raw order: number < false < null < true < object < array < string.
    private static final int[] RAW_RANK = {0, 3, 2, 4, 1, 7, 6, 5};

    private final Collator unicode;
    private final boolean raw;

    private JsonCollation(Collator unicode, boolean raw) {
        this.unicode = unicode;
        this.raw = raw;
    }

    static void registerAll(Connection connection) throws SQLException {
        Collation.create(connection, "JSON", new JsonCollation(Collator.getInstance(), false));
        Collation.create(connection, "JSON_ASCII", new JsonCollation(null, false));
        Collation.create(connection, "JSON_RAW", new JsonCollation(null, true));
        Collation.create(connection, "REVID", new Collation() {
            @Override
            protected int xCompare(String rev1, String rev2) {
                return compareRevIds(rev1, rev2);
            }
        });
    }

    @Override
    protected int xCompare(String json1, String json2) {
        try (JsonParser p1 = JSON.createParser(json1); JsonParser p2 = JSON.createParser(json2)) {
            while (true) {
                JsonToken t1 = p1.nextToken(), t2 = p2.nextToken();
                if (t1 == null || t2 == null) {
                    return (t1 == null ? 0 : 1) - (t2 == null ? 0 : 1);
                }
                int rank1 = rank(t1), rank2 = rank(t2);
                if (rank1 != rank2) {
                    return raw ? Integer.compare(RAW_RANK[rank1], RAW_RANK[rank2]) : Integer.compare(rank1, rank2);
                }
                int result = 0;
                if (rank1 == NUMBER) {
                    result = Double.compare(p1.getDoubleValue(), p2.getDoubleValue());
                } else if (rank1 == STRING) {
                    result = unicode != null ? unicode.compare(p1.getText(), p2.getText())
                            : p1.getText().compareTo(p2.getText());
                }
                if (result != 0) {
                    return result;
                }
            }
        } catch (IOException e) {
            return json1.compareTo(json2);
        }
    }

    private static int rank(JsonToken token) {
        switch (token) {
            case VALUE_NULL: return NULL;
            case VALUE_FALSE: return FALSE;
            case VALUE_TRUE: return TRUE;
            case VALUE_NUMBER_INT: case VALUE_NUMBER_FLOAT: return NUMBER;
            case VALUE_STRING: case FIELD_NAME: return STRING;
            case START_ARRAY: return ARRAY;
            case START_OBJECT: return OBJECT;
            default: return END;
        }
    }

    private static int compareRevIds(String rev1, String rev2) {
        int dash1 = rev1.indexOf('-'), dash2 = rev2.indexOf('-');
        try {
            int result = Long.compare(Long.parseLong(rev1.substring(0, dash1)), Long.parseLong(rev2.substring(0, dash2)));
            return result != 0 ? result : rev1.substring(dash1 + 1).compareTo(rev2.substring(dash2 + 1));
        } catch (RuntimeException e) {
            return rev1.compareTo(rev2);
        }
    }
}
