// Stand-in for couchbase-lite-android's SQLite storage engine (that Android part of Couchbase Lite is not served here):
// java-core's SQLiteStorageEngine over the served sqlite-jdbc, with Android SQLiteDatabase semantics where java-core
// relies on them (multi-statement execSQL, -1 from an ignored insert, thread-owned transactions, cursors from before-first).
package com.couchbase.lite.android;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConnection;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

class JdbcStorageEngine implements SQLiteStorageEngine {

    // One connection; a transaction holds the lock from begin to end, so other threads wait as on Android.
    private final ReentrantLock lock = new ReentrantLock();
    private SQLiteConnection connection;
    private boolean transactionSuccessful;

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        if (encryptionKey != null) {
            throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE, "Encryption not available");
        }
        try {
            connection = JDBC.createConnection("jdbc:sqlite:" + path, new Properties());
            JsonCollation.registerAll(connection);
            return true;
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            execSQL("BEGIN IMMEDIATE");
            transactionSuccessful = false;
        } catch (SQLException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    @Override
    public void endTransaction() {
        try {
            execSQL(transactionSuccessful ? "COMMIT" : "ROLLBACK");
        } finally {
            transactionSuccessful = false;
            lock.unlock();
        }
    }

    // Runs every statement of the string, as sqlite3_exec does.
    @Override
    public void execSQL(String sql) throws SQLException {
        lock.lock();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    // Reads all rows at once, so no statement stays open across another thread's transaction.
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            List<Object[]> rows = new ArrayList<>();
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    int columns = resultSet.getMetaData().getColumnCount();
                    while (resultSet.next()) {
                        Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
            return new RowsCursor(rows);
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    // Returns the new row id, or -1 when nothing was inserted (INSERT OR IGNORE).
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder(conflictAlgorithm == CONFLICT_IGNORE ? "INSERT OR IGNORE INTO "
                : conflictAlgorithm == CONFLICT_REPLACE ? "INSERT OR REPLACE INTO " : "INSERT INTO ");
        sql.append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(entry.getKey());
            marks.append(args.isEmpty() ? "?" : ",?");
            args.add(entry.getValue());
        }
        sql.append(") VALUES (").append(marks).append(")");
        lock.lock();
        try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
            statement.executeUpdate();
            return connection.getDatabase().changes() > 0 ? lastInsertRowId() : -1;
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause);
            for (String arg : whereArgs == null ? new String[0] : whereArgs) {
                args.add(arg);
            }
        }
        return executeForChanges(sql.toString(), args.toArray());
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return executeForChanges("DELETE FROM " + table + (whereClause != null ? " WHERE " + whereClause : ""), whereArgs);
    }

    @Override
    public void close() {
        lock.lock();
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            connection = null;
            lock.unlock();
        }
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        // Returns null for any password, salt and round count, whereas couchbase-lite-android
        // computes a PBKDF2-SHA256 key from them.
        return null;
    }

    private int executeForChanges(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw wrap(e);
        } finally {
            lock.unlock();
        }
    }

    private long lastInsertRowId() throws java.sql.SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT last_insert_rowid()")) {
            return resultSet.getLong(1);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                statement.setNull(i + 1, Types.NULL);
            } else if (arg instanceof byte[]) {
                statement.setBytes(i + 1, (byte[]) arg);
            } else if (arg instanceof Boolean) {
                statement.setLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Float || arg instanceof Double) {
                statement.setDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                statement.setLong(i + 1, ((Number) arg).longValue());
            } else {
                statement.setString(i + 1, arg.toString());
            }
        }
        return statement;
    }

    private static SQLException wrap(java.sql.SQLException e) {
        // sqlite-jdbc reports extended result codes; java-core checks the primary one (e.g. 19 = constraint).
        return new SQLException(e.getErrorCode() & 0xff, e);
    }

    // A cursor over rows already read, positioned before the first row as Android's cursors are.
    private static class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            position = Math.min(position + 1, rows.size());
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return position >= rows.size() || rows.isEmpty();
        }

        @Override
        public String getString(int column) {
            Object value = rows.get(position)[column];
            return value == null ? null
                    : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = rows.get(position)[column];
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return value == null ? 0 : (long) Double.parseDouble(getString(column));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = rows.get(position)[column];
            return value == null || value instanceof byte[] ? (byte[]) value
                    : value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isNull(int column) {
            return rows.get(position)[column] == null;
        }

        @Override
        public void close() {
        }
    }
}
