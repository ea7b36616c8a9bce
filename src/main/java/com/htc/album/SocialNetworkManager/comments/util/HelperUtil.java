/*
 * Builds styled text for comment and photo rows, and opens a profile screen in another app. Both
 * formatters share one static SpannableStringBuilder and two color spans that are created on first
 * use. Each formatter clears the builder, appends the parts in a fixed order, puts spans on them,
 * and returns a subSequence of the result, so the builder is reused on the next call. Because of
 * this, calls must not overlap. The other helpers handle plain text cleanup, decoding bitmaps and
 * starting an explicit Intent.
 */
package com.htc.album.SocialNetworkManager.comments.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

public class HelperUtil {
	private static String LOG_TAG = HelperUtil.class.toString();
    
	/**
	 * Scratch buffer shared by every formatter call; its contents are only valid until the next
	 * clear().
	 */
	private static final SpannableStringBuilder builder = new SpannableStringBuilder();
	/**
	 * Created lazily on the first format call, because building it needs a Context to look up the
	 * color resource.
	 */
	private static ForegroundColorSpan COLORSPAN_1 =  null;
    private static ForegroundColorSpan COLORSPAN_2 =  null;
    private static final StyleSpan STYLESPAN_BOLD = new StyleSpan(android.graphics.Typeface.BOLD);
    
    /**
     * Extra keys that the receiving activity must read under exactly these names.
     */
    public static final String FB_USER_ID_CONFIG="com.facebook.theuserid";
    public static final String FB_USER_NAME_CONFIG="com.facebook.theusername";
    public static final String FB_USER_ICON_CONFIG="com.facebook.theusericon";
    
    private static final CharSequence CHAR_BLANK=" ";
    private static final CharSequence CHAR_BREAK="\n";	
 
    
    
    /**
     * Remove meta characters;
     * replace linebreaks/carriage returns/backspaces with whitespace;
     * 
     * @param szSource - the specified text
     * @return the cleaned text
     */
    public static String removeMetaCharacters(String szSource) {
        // A null input is returned as null. Each character is replaced one for one, so the length
        // is kept; for example "a\nb" becomes "a b".
        String szText = szSource;
        if (szText != null) {
        	szText = szText.replace('\n', ' ').
        			replace('\r', ' ').
        			replace('\b', ' ');
        }
        return szText;
    }     

    public static Bitmap getResourceBitmap(Context context, int nResourceID)
    {
    	return BitmapFactory.decodeResource(context.getResources(), nResourceID);
    }
   
    public static CharSequence getFormatedComment(Context context, 
    		String szName, 
    		String szComment)
    {
    	if(COLORSPAN_1 == null)
    	{
    		COLORSPAN_1 =  new ForegroundColorSpan(context.getResources().getColor(34209814));    		
    	}
    	if(COLORSPAN_2 == null)
    	{
    		COLORSPAN_2 =  new ForegroundColorSpan(Color.LTGRAY);    		
    	}
    	
    	// Removes the text and the spans left over from the previous call, including the cached
    	// color and bold spans.
    	builder.clear();
    	
    	if(szName!=null && szName.length()>0)
    	{
    		builder.append(szName);
    		// The name covers range 0 to the name's length because it is always the first thing
    		// appended. The same cached span objects are attached again on each call.
    		builder.setSpan(COLORSPAN_1, 0, szName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
    		builder.setSpan(STYLESPAN_BOLD, 0, szName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		builder.append(CHAR_BLANK);
    	}
    	
    	if(szComment!=null && szComment.length()>0)
    	{
    		builder.append(szComment).append(CHAR_BLANK);    		
    	}
        
        // Returns a copy of the builder, so the result survives the builder being cleared later.
        return builder.subSequence(0, builder.length());
    }
    
    

    public static CharSequence getFormatedPhotoContent(Context context, 
    		Bitmap bitmap,
    		String szText1,
    		String szText2,
    		String szText3)
    {
    	if(COLORSPAN_1 == null)
    	{
    		COLORSPAN_1 =  new ForegroundColorSpan(context.getResources().getColor(34209814));    		
    	}
    	if(COLORSPAN_2 == null)
    	{
    		COLORSPAN_2 =  new ForegroundColorSpan(Color.LTGRAY);    		
    	}
    	
    	builder.clear();
    	
    	if(szText1!=null && szText1.length()>0)
    	{
    		builder.append(szText1);

    		// The range start is computed from the current length rather than 0. Here it still
    		// equals 0, because szText1 is the first text appended.
    		builder.setSpan(new StyleSpan(Typeface.BOLD), 
    				builder.length()-szText1.length(),
					builder.length(),
    				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
    		builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(34209814)),
    				builder.length()-szText1.length(),
					builder.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
    		builder.append(CHAR_BLANK);
    	}
    	
    	if(szText2!=null && szText2.length()>0)
    	{
    		builder.append(szText2).append(CHAR_BLANK);    		
    	}
    	
    	if(bitmap != null)
    	{
    		builder.append(CHAR_BREAK);
    		// The image replaces a single blank character. For example, with "Ann " and "hi "
    		// before it, the builder is "Ann hi \n", the index is 8, and the span covers 8 to 9.
    		int nIndexBeginNext = builder.length();
    		builder.append(CHAR_BLANK);
	        ImageSpan imgSpan = getImageSpan(context, bitmap, 0);
	        if(imgSpan != null)
	        {
	        	builder.setSpan(imgSpan, nIndexBeginNext, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
    	}


    	if(szText3!=null && szText3.length()>0)
    	{
    		// The footer text always starts on its own line and is colored from its start to the
    		// end of the buffer.
    		builder.append(CHAR_BREAK);
    		builder.append(szText3);
    		builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(34209814)),
    				builder.length()-szText3.length(),
					builder.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    		
    	}    	
        
        return builder.subSequence(0, builder.length());
    }    

    public static CharSequence getFormatedPhotoSubContent(Context context, 
    		String szText1, 
    		String szText2)
    {

    	return null;
    }    
    
    private static ImageSpan getImageSpan(Context context,
            Bitmap bitmap,
            int VerticalAlignment) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // An ImageSpan draws its drawable within the drawable's bounds, so these are set to the
        // bitmap's natural size. Without them the image would have zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imgSpan  = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        return imgSpan;
    }

    private static ImageSpan getImageSpan(Context context,
            Drawable drawable,
            int VerticalAlignment) {
        ImageSpan imgSpan  = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        return imgSpan;
    }
    
    public static void gotoFacebookProfileTab(Context context, final String userId,  final String userName,
			final String userIcon){
		    // Uses an explicit component in another package. If that package is not installed,
		    // startActivity throws ActivityNotFoundException.
		    Intent intent=new Intent();
		    intent.setComponent(new ComponentName("com.htc.socialnetwork.facebook",
					"com.htc.socialnetwork.facebook.FacebookProfileTab"));
		    intent.putExtra(FB_USER_ID_CONFIG, userId);
		    intent.putExtra(FB_USER_NAME_CONFIG, userName);
		    intent.putExtra(FB_USER_ICON_CONFIG, userIcon);
		    context.startActivity(intent);
    }
    
}
