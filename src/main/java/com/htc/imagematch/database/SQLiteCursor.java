/*
 * Adapts a JDBC ResultSet to the FeatureCursor interface. Each method catches SQLException, prints
 * it to standard error and returns a fallback value instead.
 */
package com.htc.imagematch.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLiteCursor implements FeatureCursor {
    private ResultSet mResultSet;
    
    public SQLiteCursor(ResultSet result) {
        mResultSet = result;
    }

    @Override
    public boolean moveToFirst() {
        boolean ret = false;
        try {
            // This is the same call moveToNext makes. It reaches the first row only when the
            // result set has not been advanced yet; calling it again moves forward instead of
            // rewinding.
            ret = mResultSet.next();
        } catch (SQLException e) {
            System.err.println("exception: movetofirst"+e.getMessage());
        }
        return ret;
    }

    @Override
    public boolean moveToNext() {
        boolean ret = false;
        try {
            ret = mResultSet.next();
        } catch (SQLException e) {
            System.err.println("exception: movetonext"+e.getMessage());
        }
        return ret;
    }

    @Override
    public void close() {
        try {
            mResultSet.close();
        } catch (SQLException e) {
            System.err.println("exception: close"+e.getMessage());
        }
        
    }

    @Override
    public String getString(int columnIndex) {
        // The empty string is returned only on error; a SQL NULL column comes back as null. Column
        // indexes are 1-based, as in JDBC.
        String ret = "";
        try {
            ret = mResultSet.getString(columnIndex);
        } catch (SQLException e) {
            System.err.println("exception: getstring"+e.getMessage());
        }
        return ret;
    }
    @Override
    public long getLong(int columnIndex) {
        // -1 marks an error, while a SQL NULL value reads as 0.
        long ret = -1;
        try {
            ret = mResultSet.getLong(columnIndex);
        } catch (SQLException e) {
            System.err.println("exception: getlong"+e.getMessage());
        }
        return ret;
    }

    @Override
    public int getCount() {
        // Always 0, whatever the result set holds.
        return 0;
    }

}
