/*
 * Represents a local or online album as a Collection and builds the SQL selections used to fetch
 * its items. The constructor derives a supported media-type mask from the collection type. The
 * static getWhereParams combines MVPHelper and MPSQLDescriptions fragments into image, video and
 * files where clauses packed in a Bundle, while getOnlineSearchPattern returns the cloud-table
 * query as an Object array. The instance update methods each fold one scanned item into running
 * state: they keep the latest time, OR media-type bits together and keep the newest cover.
 * searchByString matches keywords against the collection name only.
 */
package com.htc.mediamanager.retriever.album;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManager;

public class AlbumCollection extends Collection {
    private static final String LOG_TAG = AlbumCollection.class.getSimpleName();

    /**
     * Source type is fixed to 0 and level to 7 for every album; updateSupportMediaType reads the
     * type through getCollectionType(), so it runs after the super constructor.
     */
    public AlbumCollection(String type, String id, String key) {
        super(type, id, key);
        mSourceType = 0;
        updateSupportMediaType();
        setLevel(7);
    }

    /**
     * Branch order matters: the all-photos and all-videos types are virtual albums and online
     * albums also satisfy supportOnlineContent, so the specific checks must come before the
     * broader ones or they would never be reached. A null type leaves mMediaType untouched.
     */
    private void updateSupportMediaType(){
        String collectionType = getCollectionType();

        if (null == collectionType) {
            return;
        }

        if(collectionType.equals("collection_all_photos")){
            mMediaType = 271;
        }else if(collectionType.equals("collection_all_videos")){
            mMediaType = 752;
        }else if(AlbumUtils.isOnlineAlbum(collectionType)){
            mMediaType = 768;
        }else if(AlbumUtils.supportOnlineContent(collectionType)) {
            mMediaType = 1023;
        }

        else{
            mMediaType = 255;
        }
    }

    /**
     * Convenience overload that takes the type and id from an existing Collection and delegates to
     * the string version.
     */
    public static Bundle getWhereParams(Context context, Collection c, int filter, Bundle extras){
        String type = c.getCollectionType();
        String id = c.getId();
        return getWhereParams(context, type, id, filter, extras);
    }

    /**
     * Returns a Bundle holding a content URI, where clause and argument array for each of the
     * images, video and files tables. A where clause is null when its media filter is null or
     * empty, so callers must handle a missing selection per table.
     */
    public static Bundle getWhereParams(Context context, String type, String id,int filter, Bundle extras){
        Uri imageUri = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
        Uri videoUri = MediaManagerStore.Video.EXTERNAL_CONTENT_URI;
        Uri filesUri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
        String imageWhere = null;
        String videoWhere = null;
        String filesWhere = null;
        Bundle returnBundle = null;

        /* ---------- Collection SQL filter ---------- */
        String collectionSQLWhereFilter = null;
        String userHidedSQLWhere_noAS = null;

        String imgMediaFilter = null;
        String vidMediaFilter = null;

        String imgCustomWhere = null;
        String vidCustomWhere = null;

        // online albums get an empty bundle
        if (AlbumUtils.isOnlineAlbum(type)) {
            returnBundle = new Bundle();
            return returnBundle;
        }

        // filter out albums hidden by the user
        if (AlbumUtils.shouldFilterOutHidedAlbum(type)) {
            userHidedSQLWhere_noAS = MVPHelper.getUserHideAlbumFilter(context, 0, null);
        }

        // The three MVPHelper filter builders run between setting and releasing the cached
        // external roots.
        DeviceStorageManager.setCacheExternalRoots(context);
        collectionSQLWhereFilter = MVPHelper.getCollectionWhereFilter(context, type);
        imgMediaFilter = MVPHelper.getImageQueryWhere(context, type, filter);
        vidMediaFilter = MVPHelper.getVideoQueryWhere(context, type, filter);
        DeviceStorageManager.releaseCacheExternalRoots();

        if(extras != null){
            imgCustomWhere = extras.getString("key_custom_image_where");
        }
        // The image clause ANDs the media filter, collection filter, hidden-album filter, optional
        // caller clause and default local show filter; it is only built when the image media
        // filter is non-empty.
        if(imgMediaFilter != null && imgMediaFilter.length() >0)
        {
            imageWhere = MPSQLDescriptions.AND(new String[]{imgMediaFilter,
                    collectionSQLWhereFilter, userHidedSQLWhere_noAS, imgCustomWhere,
                    MPSQLDescriptions.getDefaultShowFilter_Local(context)});
        }
        if(extras != null){
            vidCustomWhere = extras.getString("key_custom_video_where");
        }
        if(vidMediaFilter != null && vidMediaFilter.length() >0)
        {
            videoWhere = MPSQLDescriptions.AND(new String[]{vidMediaFilter,
                    collectionSQLWhereFilter, userHidedSQLWhere_noAS, vidCustomWhere,
                    MPSQLDescriptions.getDefaultShowFilter_Local(context)});
        }

        String imgCondition = null,vidCondition = null;
        String filesCustomWhere = null;
        // For the files table each side is tagged with its MediaStore media_type (1 for images, 3
        // for videos) so the OR below can select both kinds in one query.
        if(imgMediaFilter != null && imgMediaFilter.length() >0)
        {
            imgCondition = MPSQLDescriptions.AND(new String[]{
                    "(media_type=1)"
                    ,imgMediaFilter, imgCustomWhere});
        }

        if(vidMediaFilter != null && vidMediaFilter.length() >0)
        {
            vidCondition = MPSQLDescriptions.AND(new String[]{
                    "(media_type=3)"
                    ,vidMediaFilter, vidCustomWhere});
        }

        if (extras != null) {
            filesCustomWhere = extras.getString ("key_custom_files_where");
        }
        // Image and video conditions are ORed first, then the shared collection, hidden-album,
        // caller and show filters are ANDed around that group.
        filesWhere = MPSQLDescriptions.OR(imgCondition, vidCondition);
        filesWhere = MPSQLDescriptions.AND(new String[] {filesWhere, filesCustomWhere,
        		collectionSQLWhereFilter, userHidedSQLWhere_noAS,
        		MPSQLDescriptions.getDefaultShowFilter_Local(context)});

        // Only a regular bucket album yields an argument, which fills the "(bucket_id = ?)"
        // placeholder from getCollectionWhereFilter; the same array is stored for all three
        // tables.
        String[] whereArgs = MVPHelper.getQueryArgs(type, id, filter);

        returnBundle = new Bundle();
        returnBundle.putParcelable("key_image_uri", imageUri);
        returnBundle.putString("key_image_where", imageWhere);
        returnBundle.putStringArray("key_image_args", whereArgs);
        returnBundle.putParcelable("key_video_uri", videoUri);
        returnBundle.putString("key_video_where", videoWhere);
        returnBundle.putStringArray("key_video_args", whereArgs);
        returnBundle.putParcelable("key_files_uri", filesUri);
        returnBundle.putString("key_files_where", filesWhere);
        returnBundle.putStringArray("key_files_args", whereArgs);
        return returnBundle;
    }

    /**
     * False only for the all-photos and all-videos types; every other album type is visible by
     * default.
     */
    public static boolean getDefaultVisibility(String album_type){
        return (!album_type.equals("collection_all_photos") &&
                        !album_type.equals("collection_all_videos"));
    }

    /**
     * Keeps the largest time seen: calls with 500 then 300 leave the time at 500.
     */
    public void updateTimeInfo(long time){
        if (time > mTime)
            setTime(time);
    }

    /**
     * Bits accumulate across calls and are never cleared; when isZoe holds for the item, bits 0x11
     * are added as well.
     */
    public void updateContainMediaType(int mediaType, int favorite, int htcType){
    	mContainsMediaType |= mediaType;
    	if(MPSQLDescriptions.isZoe(favorite, htcType))
    		mContainsMediaType |= 0x11;
    }

    /**
     * The first call creates the cover; later calls replace it only with a newer dateTime, or on
     * an equal dateTime with a path that sorts later ignoring case. Example: existing cover at
     * 1000 with "a.jpg", new item at 1000 with "B.jpg" replaces it, while one at 999 does not.
     */
    public void updateCoverInfo(int mediaType, String path, long dateTime,
            String mimeType, int orientation, long size, long id,
            int favorite, int htcType) {
        if (mCoverImage == null) {
            mCoverImage = new CoverImage(id, favorite, htcType, mediaType, orientation, dateTime, size, path, mimeType);
        } else {
            if (dateTime > mCoverImage.getDateTime() ||
                    (dateTime == mCoverImage.getDateTime() &&
                     path.compareToIgnoreCase(mCoverImage.getDataPath()) > 0)) {
                mCoverImage.update(id, favorite, htcType, mediaType, orientation, dateTime, size, path, mimeType);
            }
        }
    }

    /**
     * Null input is ignored; otherwise the stored cover media is rebuilt from the item when it
     * orders after the current one by COMPARATOR_BY_TIME_ASC.
     */
    public void updateCoverMedia(MediaObject media) {
        if (media == null) {
            return;
        }
        if (mCoverMedia == null) {
            mCoverMedia = new MediaObject(media);
        } else {
            if (MediaObject.COMPARATOR_BY_TIME_ASC.compare(media, mCoverMedia) > 0) {
                mCoverMedia = new MediaObject(media);
            }
        }
    }

    public static Object[] getOnlineSearchPattern(Context context, String albumType, int mediaType ,int serviceType ){
        Object[] searchParam ;
        searchParam = getOnlineSearchPattern_db(context, albumType, mediaType, serviceType);
        return searchParam;
    }

    /**
     * Returns {cloud files URI, where, null arguments}, or null when either the service filter or
     * the media filter comes out empty, so callers must null-check.
     */
    private static Object[] getOnlineSearchPattern_db(Context context, String albumType, int mediaType ,int serviceType ){
        Object[] searchParam = null ;
        String serviceFilter = null ;
        String mediaFilter = null;

        int newServType = 0 ;
        int newMediaType = 0 ;

        boolean isShowFacebook = false ;
        boolean isShowDropbox = false ;
        boolean isShowFlickr = false ;
        boolean isShowGoogleDrive = false ;
        boolean isShowPhoto = false ;
        boolean isShowVideo = false ;

        // Service bits 0x2, 0x4, 0x8 and 0x10 each enable one service flag; media bits 0x100 and
        // 0x200 enable photos and videos.
        if( ( serviceType & 4 ) > 0 ){
            isShowFacebook = true ;
        }

        if( ( serviceType & 2 ) > 0 ){
            isShowDropbox = true ;
        }

        if( ( serviceType & 8 ) > 0 ){
            isShowFlickr = true ;
        }

        if( ( serviceType & 0x10 ) > 0 ){
            isShowGoogleDrive = true ;
        }

        if( ( mediaType & 0x100 ) > 0 ){
            isShowPhoto = true ;
        }

        if( ( mediaType & 0x200 ) > 0 ){
            isShowVideo = true ;
        }

        // The album type then narrows the requested flags: all-photos drops videos, all-videos
        // drops photos, and each single-service online album clears the other three services.
        // Example: serviceType 6 with the dropbox album keeps only bit 2.
        if( albumType.equals( "collection_all_photos" ) ){

            //photo album , cancel out online videos
            isShowVideo = false ;

        }else if( albumType.equals( "collection_all_videos" ) ){

            //video album , cancel out online photos
            isShowPhoto = false ;

        }else if( albumType.equals( "collection_online_dropbox" ) ){
            isShowFacebook = false ;
            isShowFlickr = false ;
            isShowGoogleDrive = false ;
        }else if( albumType.equals( "collection_online_facebook" ) ){
            isShowDropbox = false ;
            isShowFlickr = false ;
            isShowGoogleDrive = false ;
        }else if( albumType.equals( "collection_online_flickr" ) ){
            isShowFacebook = false ;
            isShowDropbox = false ;
            isShowGoogleDrive = false ;
        }else if( albumType.equals( "collection_online_googledrive" ) ){
            isShowFacebook = false ;
            isShowDropbox = false ;
            isShowFlickr = false ;
        }
        // Only single-service online albums request de-duplication from the cloud show filter.
        boolean shouldDeDuplicated = AlbumUtils.isOnlineAlbum( albumType ) ;

        if( isShowDropbox )
            newServType |= 2 ;
        if( isShowFacebook )
            newServType |= 4 ;
        if( isShowFlickr )
            newServType |= 8 ;
        if( isShowGoogleDrive )
            newServType |= 0x10 ;
        // Flags are packed back into masks using the same bit values they were read from.
        serviceFilter = MPSQLDescriptions.getServiceTypeFilter( context , newServType , true ) ;
        if( isShowPhoto )
            newMediaType |= 0x100 ;
        if( isShowVideo )
            newMediaType |= 0x200 ;

        LOG.D(LOG_TAG, "[getOnlineSearchPattern_db]  new MediaType " + CollectionUtils.getMediatypePrintString( newMediaType ));
        LOG.D(LOG_TAG, "[getOnlineSearchPattern_db]  new ServiceType " + CollectionUtils.getServiceTypePrintString( newServType ));

        mediaFilter = MPSQLDescriptions.getMediaFilter_online( newMediaType );

        if( !TextUtils.isEmpty( mediaFilter )  && !TextUtils.isEmpty( serviceFilter ) ){

            String collectionFilter = null;

            // A collection filter is only added for virtual or online album types.
            if(AlbumUtils.supportOnlineContent(albumType)) {
            	collectionFilter = MVPHelper.getCollectionWhereFilter(context, albumType);
            }

            final Uri uri = MediaManagerStore.MediaManagerCloudContract.Files.getContentUri();

            final String where = MPSQLDescriptions.AND(new String[]{
            		serviceFilter, mediaFilter, collectionFilter,
            		MPSQLDescriptions.getDefaultShowFilter_Cloud(context, shouldDeDuplicated)
            });

            final String[] whereArgs = null;

            searchParam = new Object[]{ uri , where , whereArgs };
        }

        return searchParam ;
    }

    /**
     * @param inputArray the keywords to look for.
     * @return true if the collection name contains one of the keywords, ignoring case.
     */
    public boolean searchByString( String[] inputArray ) {

        boolean returnBoolean = false;

        // A null or empty keyword array logs a warning and returns false.
        if( inputArray != null && inputArray.length > 0 ){

            final String name = super.getName() ;
            final String dateName = super.getDateName() ;

            LOG.D(LOG_TAG, "[search_String] name: " + name + ", dateName: " + dateName );

            for(String str : inputArray ){

                LOG.D(LOG_TAG, "[search_String] input string: " + str  );

                // Case-insensitive substring match; empty keywords are skipped and the first hit
                // ends the loop. dateName is read only for logging.
                if( !TextUtils.isEmpty(str)  && name != null && name.toLowerCase().contains( str.toLowerCase() ) ){
                    returnBoolean =  true ;
                    break ;
                }
            }
        }else{
            LOG.W(LOG_TAG, "[search_String] inputArray = null"  );
        }

        LOG.D(LOG_TAG, "[search_String] hit = " +  returnBoolean );

        return returnBoolean;
    }
}
