/*
 * Repairs flag columns of rows in the media manager's cloud files table so that grouped captures
 * are marked as groups. go runs up to four passes chosen by bits of type. Each pass queries rows
 * whose flag is still missing, then looks up related rows by a name pattern derived from the found
 * name, and gathers the new values as HtcInfo entries. batchUpdate then writes each pass's entries
 * by _id in batches of up to 100 operations.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;

/**
 * Recover data of Images content of cloud
 */
public class CloudContentRecovery {

    /**
     * Every query and update in this class goes to this one cloud files URI.
     */
    private static final Uri CPURI = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();

    /**
     * Code reads columns by index, so this order must stay: 0 id, 1 display name, 2 favorite, 3
     * htc_type.
     */
    private static final String PROJ[] = new String[] { "_id", "_display_name",
            "favorite", "htc_type", };

    /**
     * Each bit of type selects one pass, run in this fixed order: 1 burst, 2 zoeV1, 4 zoeV2, 8
     * selfie; type 9, for example, runs the burst and selfie passes.
     */
    public void go(Context context, final long type) {

        final ContentResolver cr = context.getContentResolver();

        if(1L == (type&1L))
            burst_selfie(cr, true);

        if(2L == (type&2L))
            zoeV1(cr);

        if(4L == (type&4L))
            zoeV2(cr);

        if(8L == (type&8L))
            burst_selfie(cr, false);
    }

    /**
     * Finds .mp4 files named like ZOE_0001.mp4 whose htc_type lacks bit 1 and sets bit 1 on each.
     * It also sets bit 2 on every row whose title matches the video name with a jpg extension.
     * favorite stays 0, so batchUpdate writes only htc_type.
     */
    private void zoeV2(ContentResolver cr) {

        ArrayList<HtcInfo> htcInfoList = new ArrayList<HtcInfo>();
        Cursor cursorImage = null;
        Cursor cursorVideo = null;
        String where = "";
        where = "(htc_type IS null OR htc_type & 1 IS 0)";
        where += " AND _display_name GLOB 'ZOE_[0-9][0-9][0-9][0-9]*.[Mm][Pp]4'";
        try {
            cursorVideo = cr.query(
                    CPURI, PROJ, where, null, null);

            if (null != cursorVideo && cursorVideo.getCount() > 0) {
                while (cursorVideo.moveToNext()) {
                    HtcInfo aHtcInfo = new HtcInfo();
                    aHtcInfo._id = cursorVideo.getLong(0);
                    aHtcInfo.display_name = cursorVideo.getString(1);
                    aHtcInfo.htc_type = cursorVideo.getLong(3) | 1L;
                    aHtcInfo.favorite = 0;
                    htcInfoList.add(aHtcInfo);

                    //*** find the image paired with this video

                    where = "title GLOB ?";
                    // The base name ends at the first dot, so ZOE_0001.mp4 gives the pattern
                    // ZOE_0001.[Jj][Pp][Gg].
                    String[] imageArgs = new String[] {
                            aHtcInfo.display_name.substring(0, aHtcInfo.display_name.indexOf(".")) + ".[Jj][Pp][Gg]" };

                    cursorImage = cr.query(
                            CPURI, PROJ, where, imageArgs, null);

                    if (null != cursorImage && cursorImage.getCount() > 0) {

                        while (cursorImage.moveToNext()) {

                            HtcInfo bHtcInfo = new HtcInfo();
                            bHtcInfo._id = cursorImage.getLong(0);
                            bHtcInfo.display_name = cursorImage.getString(1);
                            bHtcInfo.htc_type = cursorImage.getLong(3) | 2L;
                            bHtcInfo.favorite = 0;
                            htcInfoList.add(bHtcInfo);
                        }
                    }
                    // Closing and clearing the image cursor for each video keeps the finally block
                    // from closing it a second time.
                    if (null != cursorImage) {
                        cursorImage.close();
                        cursorImage = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != cursorImage) {
                cursorImage.close();
            }
            if (null != cursorVideo) {
                cursorVideo.close();
            }
        }
        // Runs even after a caught exception, writing whatever was gathered before it.
        batchUpdate(cr, htcInfoList);
    }

    /**
     * With burst true it looks for burst covers lacking favorite bit 32; with false, for selfie
     * covers lacking htc_type bit 4096 (0x1000). Every frame of each found cover is then marked.
     */
    private void burst_selfie(ContentResolver cr, boolean burst) {

        String strType;
        String where;
        ArrayList<HtcInfo> htcInfoList = new ArrayList<HtcInfo>();
        Cursor cursorCover = null;
        Cursor cursorBurst = null;

        if (burst) {
            strType = "BURST";
            where = "(favorite IS null OR favorite & 32 IS 0)";
        } else {
            strType = "SELFIE";
            where = "(htc_type IS null OR htc_type & 4096 IS 0)";
        }

        where += " AND _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_"+strType+"[0-9][0-9][0-9]_COVER.[Jj][Pp][Gg]'";

        try {
            cursorCover = cr.query(
                    CPURI, PROJ, where, null, null);

            if (null != cursorCover && cursorCover.getCount() > 0) {

                while (cursorCover.moveToNext()) {

                    String displayCover = cursorCover.getString(1);

                    //*** Find all the snapshots under the cover

                    where = "title GLOB ? OR title IS ?";
                    // Cutting four characters before COVER drops the digits and underscores:
                    // IMAG0001_BURST002_COVER.jpg gives IMAG0001_BURST, so numbered frames like
                    // IMAG0001_BURST001.jpg match, and the cover itself matches by exact name.
                    String[] burstArgs = new String[] {
                            displayCover.substring(0, displayCover.indexOf("COVER")-4) + "[0-9][0-9][0-9].[Jj][Pp][Gg]",
                            displayCover };

                    cursorBurst = cr.query(
                            CPURI, PROJ, where, burstArgs, null);

                    if (null != cursorBurst && cursorBurst.getCount() > 0) {

                        while (cursorBurst.moveToNext()) {

                            HtcInfo aHtcInfo = new HtcInfo();
                            aHtcInfo._id = cursorBurst.getLong(0);
                            aHtcInfo.display_name = cursorBurst.getString(1);

                            // Burst frames get favorite 0x10 and the cover also 0x20; selfie
                            // frames get htc_type 0x800 and the cover also 0x1000. The other
                            // column stays 0, so batchUpdate writes only the one set here.
                            if (burst) {
                                aHtcInfo.favorite = cursorBurst.getLong(2) | 0x10L;
                                if (aHtcInfo.display_name.equals(displayCover))
                                    aHtcInfo.favorite |= 0x20L;
                                aHtcInfo.htc_type = 0;
                            }
                            else {
                                aHtcInfo.htc_type = cursorBurst.getLong(3) | 0x800L;
                                if(aHtcInfo.display_name.equals(displayCover))
                                    aHtcInfo.htc_type |= 0x1000L;
                                aHtcInfo.favorite = 0;
                            }
                            htcInfoList.add(aHtcInfo);
                        }
                    }
                    if (null != cursorBurst) {
                        cursorBurst.close();
                        cursorBurst = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != cursorCover) {
                cursorCover.close();
            }
            if (null != cursorBurst) {
                cursorBurst.close();
            }
        }
        batchUpdate(cr, htcInfoList);
    }

    /**
     * Finds shots named like IMAG0001_ZOE003_SHOT.jpg lacking favorite bit 128. It marks the shot,
     * its numbered frames and its video, but only when a video row exists.
     */
    private void zoeV1(ContentResolver cr) {

        ArrayList<HtcInfo> htcInfoList = new ArrayList<HtcInfo>();
        Cursor cursorCover = null;
        Cursor cursorZoe = null;

        String where = "";
        where += "(favorite IS null OR favorite & 128 IS 0)";
        where += " AND _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.[Jj][Pp][Gg]'";

        try {
            cursorCover = cr.query(
                CPURI, PROJ, where, null, null);

            if (null != cursorCover && cursorCover.getCount() > 0) {

                while (cursorCover.moveToNext()) {

                    final String displayShot = cursorCover.getString(1);

                    where = "";
                    where = "_display_name GLOB ? OR ";
                    where += "_display_name GLOB ? OR " ;
                    where += "_display_name IS ?";
                    // For IMAG0001_ZOE003_SHOT.jpg the prefix is IMAG0001_ZOE, giving
                    // IMAG0001_ZOE[0-9][0-9][0-9].[Jj][Pp][Gg], IMAG0001_ZOEVIDEO.[Mm][Pp]4 and
                    // the shot's own name.
                    String[] zoeArgs = new String[] {
                            displayShot.substring(0, displayShot.indexOf("SHOT")-4) + "[0-9][0-9][0-9].[Jj][Pp][Gg]",
                            displayShot.substring(0, displayShot.indexOf("SHOT")-4) + "VIDEO.[Mm][Pp]4",
                            displayShot };

                    // *** Find all the shots/video under this zoe
                    cursorZoe = cr.query(
                            CPURI, PROJ, where, zoeArgs, null);

                    if (null != cursorZoe && cursorZoe.getCount() > 0) {

                        //*** Make sure there is VIDEO file for this zoe entry
                        //    Skip the zoe without an existent video
                        boolean zoeVideoExist = false;

                        while (cursorZoe.moveToNext()) {

                            // Any row whose display name contains VIDEO counts as the video.
                            if (cursorZoe.getString(1).contains("VIDEO")) {
                                zoeVideoExist = true;
                                break;
                            }
                        }

                        if (zoeVideoExist) {

                            // Rewinds to before the first row, because the search above stopped
                            // part-way through the cursor.
                            cursorZoe.moveToPosition(-1);

                            while (cursorZoe.moveToNext()) {

                                HtcInfo aHtcInfo = new HtcInfo();
                                aHtcInfo._id = cursorZoe.getLong(0);
                                aHtcInfo.display_name = cursorZoe.getString(1);
                                // Every row gets 0x40 and the shot also 0x80, the bit the first
                                // query tests for.
                                aHtcInfo.favorite = cursorZoe.getLong(2) | 0x40L;
                                if(aHtcInfo.display_name.equals(displayShot))
                                    aHtcInfo.favorite |= 0x80L;
                                aHtcInfo.htc_type = 0;
                                htcInfoList.add(aHtcInfo);
                            }
                        }
                    }
                    if (null != cursorZoe) {
                        cursorZoe.close();
                        cursorZoe = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            if (null != cursorCover) {
                cursorCover.close();
            }
            if (null != cursorZoe) {
                cursorZoe.close();
            }
        }

        batchUpdate(cr, htcInfoList);
    }

    /**
     * Writes each entry as one update selected by its _id; nothing is done for a null or empty
     * list.
     */
    private void batchUpdate(ContentResolver cr, ArrayList<HtcInfo> htcInfoList) {

        if(null == htcInfoList || htcInfoList.size() <=0)
            return;

        ContentValues contentValues = null;
        String where="";
        final int BATCH_MAX_OPERATION = 100;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        //*** sync htc_type to cloud
        for(int i=0; i<htcInfoList.size(); i++) {

            where = "_id IS " + htcInfoList.get(i)._id;
            contentValues = new ContentValues();

            // htc_type takes precedence, so an entry with a nonzero htc_type never has favorite
            // written; each pass sets only one of the two.
            if(0 != htcInfoList.get(i).htc_type)
                contentValues.put("htc_type", htcInfoList.get(i).htc_type);
            else if (0 != htcInfoList.get(i).favorite)
                contentValues.put("favorite", htcInfoList.get(i).favorite);

            operations.add(ContentProviderOperation
                    .newUpdate(CPURI)
                    .withSelection(where, null)
                    .withValues(contentValues)
                    .build());

            // Every 100 operations are applied as one batch on authority mediamanager. The list is
            // replaced in finally, so a failed batch is dropped rather than carried into the next.
            if (operations.size() >= BATCH_MAX_OPERATION) {

                try {
                    cr.applyBatch("mediamanager", operations);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    operations = new ArrayList<ContentProviderOperation>();
                }
            }
        }

        // Applies the remainder, e.g. 250 entries give batches of 100, 100 and 50.
        if(operations.size() >0) {
            try {
                cr.applyBatch("mediamanager", operations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One pending row change; a zero htc_type or favorite means that column is not written.
     */
    private class HtcInfo {
        public long _id;
        public String display_name;
        public long htc_type;
        public long favorite;
    }

}
