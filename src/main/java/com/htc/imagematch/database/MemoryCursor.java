/*
 * Walks a list of in-memory rows with a position index, in the manner of a database cursor. Rows
 * are appended with insert, moveToFirst and moveToNext move the index, and the row getters read
 * whatever row the index points at. The rows are the same objects the helper holds, so state
 * changes made through the helper show through an open cursor.
 */
package com.htc.imagematch.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MemoryCursor implements FeatureCursor
{   
    List<MemoryRow> mMemoryRows;
    /**
     * Starts at -1, so the row getters throw IndexOutOfBoundsException until moveToFirst succeeds.
     * It also keeps growing past the last row after moveToNext returns false.
     */
    int index;

    public MemoryCursor()
    {
        index = -1;
        mMemoryRows = new ArrayList<MemoryRow>();
    }

    @Override
    public boolean moveToFirst()
    {
        if (!mMemoryRows.isEmpty())
        {
            index = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext()
    {
        if (!mMemoryRows.isEmpty())
        {
            ++index;
            if (index < mMemoryRows.size())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void close()
    {

    }
    
    /**
     * Column lookups do not read the rows: getString always returns an empty string and getLong
     * always returns 0.
     */
    @Override
    public String getString(int columnIndex)
    {
        return "";
    }    

    @Override
    public long getLong(int columnIndex)
    {
        return 0;
    }
    
    @Override
    public int getCount()
    {
        return mMemoryRows.size();
    }

    public void insert(MemoryRow memoryRow)
    {
        mMemoryRows.add(memoryRow); 
    }

    public byte[][] getFeature() {
        return mMemoryRows.get(index).getFeature();
    }

    public long getId() {
        return mMemoryRows.get(index).getId();
    }

    public String getPath() {
        return mMemoryRows.get(index).getPath();
    }

    public Set<String> getGroundTruth() {
        return mMemoryRows.get(index).getGroundTruth();
    }

    public FeatureHelper.State getState() {
        return mMemoryRows.get(index).getState();
    }
}
