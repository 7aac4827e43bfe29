/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase (sqlcipher-android is
 * served, but its native libraries are Android builds). It keeps only the members the app calls
 * and hands every statement on to org.xerial:sqlite-jdbc, which has FTS5 and bm25.
 * It does NOT encrypt: the passphrase is accepted and ignored, and the file is plain SQLite.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.MatrixCursor;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import org.sqlite.SQLiteDataSource;

public final class SQLiteDatabase {
    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** Opens the database file, creating it when absent. The password is not used (no encryption here). */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password) {
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
        try {
            return new SQLiteDatabase(source.getConnection());
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open " + file + ": " + e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public synchronized void execSQL(String sql, Object[] args) {
        try (PreparedStatement st = prepare(sql, args)) {
            st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a query and returns all its rows as a cursor. */
    public synchronized Cursor rawQuery(String sql, Object[] args) {
        try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) columns[i] = meta.getColumnLabel(i + 1);
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = rs.getObject(i + 1);
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement st = connection.prepareStatement(sql);
        if (args != null) for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
        return st;
    }
}
