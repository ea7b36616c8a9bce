/*
 * Holds image feature rows in a list, serves them through MemoryCursor, and reads and writes them
 * as a whitespace-separated text file. Queries copy matching rows into a new cursor by state or by
 * id. The per-cursor getters cast the cursor back to MemoryCursor and read its current row. For
 * evaluation, initGroundTruth indexes each row's label set by id, then initActualPositives uses
 * isMatch to count, for each distinct label set, the rows that share it exactly or contain it, and
 * getActualPositives looks up those counts. These calls must run in that order, after loading.
 */
package com.htc.imagematch.database;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongOpenHashSet;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class MemoryFeatureHelper implements FeatureHelper
{
    private List<MemoryRow> mMemoryRows;

    /**
     * Maps each id to its ground-truth set; filled by initGroundTruth and read by isMatch. A later
     * row with the same id replaces the earlier entry.
     */
    private Map<Long, Set<String>> mId2GtMap;
    /**
     * Keyed by a whole ground-truth set, compared with Set equality. Each value is the number of
     * stored rows with exactly that set, the row itself included.
     */
    private Map<Set<String>, Integer> mGt2ApMapExact;
    /**
     * Uses the same keys, but counts the rows whose set contains the key set, so each value is at
     * least the exact count.
     */
    private Map<Set<String>, Integer> mGt2ApMapContained;
    
    /**
     * Leaves the three maps null, so the ground-truth and actual-positive methods need the
     * filename constructor.
     */
    public MemoryFeatureHelper()
    {
        mMemoryRows = new ArrayList<MemoryRow>();
    }

    public MemoryFeatureHelper(String filename)
    {
        mMemoryRows = new ArrayList<MemoryRow>();

        mId2GtMap = new HashMap<Long, Set<String>>();
        mGt2ApMapExact = new HashMap<Set<String>, Integer>();
        mGt2ApMapContained = new HashMap<Set<String>, Integer>();
    
        // A read failure is only printed; the helper keeps whatever rows were read before it.
        readFromFile(filename);
    }

    @Override
    public FeatureCursor getCursorWithStates(Column[] projection, State[] selectionArgs)
    {
        // Rows come out in stored order and projection is unused. A state listed twice in
        // selectionArgs adds each matching row twice.
        MemoryCursor memoryCursor = new MemoryCursor();
        //return all rows under specified states
        for (MemoryRow memoryRow : mMemoryRows)
        {
            for (State arg : selectionArgs)
            {
                if (memoryRow.getState() == arg)
                {
                    memoryCursor.insert(memoryRow);
                }
            }
        }
        return memoryCursor;
    }

    @Override
    public FeatureCursor getCursorWithIds(Column[] projection, Collection<Long> ids)
    {
        MemoryCursor memoryCursor = new MemoryCursor();

        // The HashSet gives constant-time lookups. Duplicate ids collapse, and the result follows
        // stored order rather than the order of ids.
        Set<Long> idSet = new HashSet<Long>(ids);
        for (MemoryRow memoryRow : mMemoryRows)
        {
            if (idSet.contains(memoryRow.getId()))
            {
                memoryCursor.insert(memoryRow);
            }
        }
        return memoryCursor;
    }

    @Override
    public byte[][] getIxdadexFeaturesByte(FeatureCursor cursor, boolean trim) {
        // The cursor must be a MemoryCursor positioned on a row. trim is ignored, so the full
        // blocks are returned.
        return ((MemoryCursor) cursor).getFeature();
    }

    @Override
    public long getID(FeatureCursor cursor) {
        return ((MemoryCursor) cursor).getId();
    }

    @Override
    public long getImageID(FeatureCursor cursor) {
        // A row has a single id, so the image id is the same value.
        return getID(cursor);
    }

    @Override
    public String getDocID(FeatureCursor cursor) {
        return null;
    }

    @Override
    public String getPath(FeatureCursor cursor) {
        return ((MemoryCursor) cursor).getPath();
    }

    public Set<String> getGroundTruth(FeatureCursor cursor)
    {
        return ((MemoryCursor) cursor).getGroundTruth();
    }

    @Override
    public State getState(FeatureCursor cursor) {
        return ((MemoryCursor) cursor).getState();
    }

    // mode 0: exactly the same ground truth, otherwise: ground truth contained
    public int getActualPositives(FeatureCursor query, int mode)
    {
        // Needs initActualPositives to have counted a set equal to the query's ground truth. A
        // missing key gives null, which throws NullPointerException when unboxed to int.
        if (mode == 0)
        {
            return mGt2ApMapExact.get(getGroundTruth(query));
        }
        else
        {
            return mGt2ApMapContained.get(getGroundTruth(query));
        }
    }

    @Override
    public boolean updateIdsState(LongArrayList testedIds, State newState) {
        // Ids that match no row are ignored, and the result is true however many rows changed. The
        // new state shows through any cursor holding these rows.
        LongOpenHashSet idSet = new LongOpenHashSet(testedIds);
        for (MemoryRow memoryRow : mMemoryRows)
        {
            if (idSet.contains(memoryRow.getId()))
            {
                memoryRow.setState(newState);
            }
        }
        return true;
    }

    @Override
    public boolean updateStateToNewState(State selectionArgsState, State newState) {
        // These two return false and 0 without reading the rows.
        return false;
    }

    @Override
    public int getCountWithState(State selectionArgsState) {
        return 0;
    }

    //***********************************Self defined functions*********************************// 
    public void insert(long id, byte[][] feature, State state)
    {
        // Rows added this way have a null path and null ground truth.
        mMemoryRows.add(new MemoryRow(id, feature, state));
    }

    public void insert(long id, String path, Set<String> groundTruth, byte[][] feature, State state)
    {
        mMemoryRows.add(new MemoryRow(id, path, groundTruth, feature, state));
    }
    
    public void clear()
    {
        mMemoryRows.clear();
    }
    
    public int size()
    {
        return mMemoryRows.size();
    }
    
    public long getID(int index)
    {
        return mMemoryRows.get(index).getId();
    }
   
    public Set<String> getGroundTruth(int index)
    {
        return mMemoryRows.get(index).getGroundTruth();
    }

    public byte[][] getFeature(int index)
    {
        return mMemoryRows.get(index).getFeature();
    }

    public String getPath(int index)
    {
        return mMemoryRows.get(index).getPath();
    }

    // keeps the 144 bytes starting at offset 20 of each block
    public byte[][] getFeatureTrim(int index)
    {
        // Each block must be at least 164 bytes long. For the 176-byte blocks readFromFile builds,
        // bytes 20 through 163 are kept and the last 12 are dropped.
        byte[][] feature = getFeature(index);
        byte[][] subFeature = new byte[feature.length][144];
        for (int i = 0; i < feature.length; ++i)
        {
            System.arraycopy(feature[i], 20, subFeature[i], 0, 144);
        }
        return subFeature;
    }

    public boolean readFromFile(String filename)
    {
        Scanner in = null;
        try
        {
            // Each record is a run of whitespace-separated tokens: id, path, labels joined by ';',
            // block count, then block × 176 integers. The path therefore cannot contain
            // whitespace.
            final int SLICE = 176;

            File file = new File(filename);
            in = new Scanner(file);

            while(in.hasNext())
            {
                long id = in.nextLong();
                String path = in.next();
                // A token of just ';' splits to an empty array, which gives an empty set;
                // writeToFile uses this to mark a row with no labels.
                String[] gts = in.next().split(";");
                Set<String> groundTruth = new HashSet<String>(Arrays.asList(gts));
                int block = in.nextInt();

                byte[][] feature = new byte[block][SLICE];
                for (int i = 0; i < block; ++i)
                {
                    for (int j = 0; j < SLICE; ++j)
                    {
                        // The int is narrowed to a byte, so 200 becomes -56 while -56 stays -56.
                        // Values written by writeToFile are already in the signed range.
                        feature[i][j] = (byte) in.nextInt(); 
                    }
                }
                
                // Every loaded row starts as NEW, whatever state it had when it was written.
                insert(id, path, groundTruth, feature, State.NEW);
            }
            return true;
        }
        catch (Exception e)
        {
            // Any parse or I/O error, including a truncated record, ends the read with false; rows
            // inserted before the error remain.
            e.printStackTrace();
        }
        finally
        {
            if (in != null) in.close();
        }
        return false;
    }
    
    public boolean writeToFile(String filename)
    {
        PrintWriter pw = null;

        try
        {
            File file = new File(filename);
            pw = new PrintWriter(file);
            FeatureCursor cursor = 
                    getCursorWithStates(null, new State[] {State.PROCESSED, State.NEW});
            if (cursor == null || !cursor.moveToFirst())
            {
                // With no rows, the file is still created empty and the call returns true.
                return true;
            }

            do 
            {
                long id = getID(cursor);
                byte[][] feature = getIxdadexFeaturesByte(cursor, false);
                int block = feature.length;
                List<String> gtList = new ArrayList<String>(getGroundTruth(cursor));
                // Sorting makes the output independent of HashSet iteration order; for example,
                // {b, a} is written as a;b.
                Collections.sort(gtList);
                String gtInfo = "";
                for (int i = 0; i < gtList.size(); ++i)
                {
                    if (i == 0)
                    {
                        gtInfo += gtList.get(i);
                    }
                    else
                    {
                        gtInfo += ";" + gtList.get(i);
                    }
                }
                pw.println(id + " " + getPath(cursor));
                // An empty set is written as ';' so the line still holds a token, which
                // readFromFile splits back into an empty set.
                pw.println(gtInfo.isEmpty() ? ";" : gtInfo); // groundtruth
                pw.println(block);
                for (byte[] row : feature)
                {
                    for (byte data : row)
                    {
                        // Bytes print as signed decimals, each followed by a space, one block per
                        // line, in the order readFromFile reads them back.
                        pw.print(data + " ");
                    }
                    pw.println();
                }
            } while (cursor.moveToNext());
            return true;
        }
        catch (Exception e)
        {
            // Failures are printed and reported as false, and the file may already hold some
            // records.
            e.printStackTrace();
        }
        finally
        {

            if (pw != null)
            {
                pw.close();
            }
        }
        return false;
    }

    public void initGroundTruth()
    {
        for (MemoryRow memoryRow : mMemoryRows)
        {
            // Must run before initActualPositives, because isMatch reads this map.
            mId2GtMap.put(memoryRow.getId(), memoryRow.getGroundTruth());
        }
    }

    public void initActualPositives()
    {
        for (MemoryRow memoryRow : mMemoryRows)
        {
            // The exact map doubles as a visited set, so each distinct ground truth gets one full
            // pass over all rows.
            if (mGt2ApMapExact.get(memoryRow.getGroundTruth()) == null)
            {
                int c1 = 0;
                int c2 = 0;
                for (MemoryRow anotherRow : mMemoryRows)
                {
                    // Example: for rows with sets {a}, {a} and {a,b}, the exact count for {a} is 2
                    // and its contained count is 3, while both counts for {a,b} are 1. The row
                    // itself is always counted.
                    if (isMatch(memoryRow.getId(), anotherRow.getId(), 0))
                    {
                        ++c1;
                    }

                    if (isMatch(memoryRow.getId(), anotherRow.getId(), 1))
                    {
                        ++c2;
                    }
                }
                mGt2ApMapExact.put(memoryRow.getGroundTruth(), c1);
                mGt2ApMapContained.put(memoryRow.getGroundTruth(), c2);
            }
        }
    }

    // mode 0: same ground truth, mode 1: ground truth of id2 contains that of id1
    public boolean isMatch(long id1, long id2, int mode)
    {
        // Both ids must be in mId2GtMap; an unknown id gives a null set, and equals or containsAll
        // then throws NullPointerException.
        Set<String> gt1 = mId2GtMap.get(id1);
        Set<String> gt2 = mId2GtMap.get(id2);

        if(mode == 0)
        {
            return gt1.equals(gt2);
        }
        else if(mode == 1)
        {
            return gt2.containsAll(gt1);
        }
        // Any mode other than 0 or 1 never matches.
        return false;        
    }

}
