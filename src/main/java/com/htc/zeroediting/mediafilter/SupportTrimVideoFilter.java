/*
 * Accepts non-video items and only those videos whose lower-cased MIME type is in a fixed list.
 * Anything whose type cannot be read is reported as UNKNOWN_MIME_TYPE.
 */
package com.htc.zeroediting.mediafilter;

import com.htc.media.aggregator.feed.Item;
import com.htc.zeroediting.util.MediaItemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SupportTrimVideoFilter  extends BaseFilter{
    final private static String TAG = SupportTrimVideoFilter.class.getSimpleName();    
    final private static ArrayList<String> SUPPORT_VIDEO_MIME_TYPE = new ArrayList<String>(
            Arrays.asList("video/mp4", "video/3gp", "video/m4v", "video/3gpp")); 

    @Override
    public SupportCode getSupportCode(Item item) {
        if(item == null) {
            return SupportCode.UNKNOWN_MIME_TYPE;
        }        
        String type;
        try {
             // Only the first content entry's type is checked; any failure while reaching it
             // counts as an unknown type.
             type =  item.getMedia().getContents().get(0).getType();
        } catch(Exception e) {
            return SupportCode.UNKNOWN_MIME_TYPE;
        }
        return  isSupport(type, item.getLink()); 
    }
    
    private SupportCode isSupport(String mimeType, String path){
        if(null == mimeType) {
           return SupportCode.UNKNOWN_MIME_TYPE;
        }        
        // Lower-casing with a fixed locale lets "VIDEO/MP4" match the list whatever the device
        // language is.
        String type = mimeType.toLowerCase(Locale.ENGLISH);
        if(!MediaItemUtils.isVideoMimeType(type)) {
            return SupportCode.IS_SUPPORT;    
        }   
        if(SUPPORT_VIDEO_MIME_TYPE.contains(type)) { 
            return SupportCode.IS_SUPPORT;                                       
        }         
        // A video type outside the list gets the same code as an unreadable one.
        return SupportCode.UNKNOWN_MIME_TYPE;                   
    }
}
