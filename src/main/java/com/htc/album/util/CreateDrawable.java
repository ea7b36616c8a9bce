package com.htc.album.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Create the special StateListDrawable for customized button drawable.
 */ 
public class CreateDrawable {
	
	/** Create the customized button drawable
	 * @param btnRest The button drawable for normal 
	 * @param btnPress The button drawable be pressed 
	 * @param btnSelected The button drawable if need to show focus/selected effect
	 * @return The generated StateListDrawable object 
	 */
	public static StateListDrawable CreateNormalBtnDrawable (Drawable btnRest,Drawable btnPress,Drawable btnSelected)  {
		
    	// StateListDrawable uses the first state set that matches, in the order added, so the
    	// order of addState calls decides the result.
    	StateListDrawable slDrawable = new StateListDrawable();

        //Press effect
    	int[] btnstate3 = { android.R.attr.state_pressed };
	    
	    //Normal state effect
        int[] btnstate5 = { android.R.attr.state_enabled };
        
	    // Focus state effect
	    int[] btnstate6 = {  android.R.attr.state_focused };
	    
	    //Default state effect
        int[] btnstate7 = { 0 };

        // Pressed is added first, so it wins over focus and enabled.
        slDrawable.addState(btnstate3, btnPress);
        // Any unfocused button shows the rest image, whether or not it is enabled.
        slDrawable.addState(new int[] { -android.R.attr.state_focused,   android.R.attr.state_enabled},btnRest);
        slDrawable.addState(new int[] { -android.R.attr.state_focused,  -android.R.attr.state_enabled},btnRest);
        slDrawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled},btnSelected);
        slDrawable.addState(btnstate5, btnRest);
        // Focused but disabled still shows the selected image.
        slDrawable.addState(btnstate6, btnSelected);
        // A state set of {0} matches any state. It is the fallback and must stay last.
        slDrawable.addState(btnstate7, btnRest);


        return slDrawable;
	}
	
	/** Create the customized button drawable
	 * @param Rest The path to the button drawable for normal 
	 * @param Press The path to the button drawable be pressed 
	 * @param Selected The path to the button drawable if need to show focus/selected effect
	 * @return The generated StateListDrawable object 
	 */
	public static StateListDrawable CreateNormalBtnDrawable (String Rest,String Press ,String Selected)throws NullPointerException {
		
		Drawable btnRest = null;
    	Drawable btnPress = null;
    	Drawable btnSelected = null;
    	
		try {
			btnRest = SetTheme.drawableFromPath(Rest);
	    	btnPress = SetTheme.drawableFromPath(Press);
	    	btnSelected = SetTheme.drawableFromPath(Selected);
		} catch (NullPointerException e) {
			throw e;
		}
                     		
		return CreateNormalBtnDrawable (btnRest,btnPress,btnSelected);
	}
	
	/** Create the customized button drawable if only need process the press effect
	 * @param btnRest The button drawable for normal 
	 * @param btnPress The button drawable be pressed 
	 * @return The generated StateListDrawable object 
	 */
	public static StateListDrawable CreateSingleBtnDrawable (Drawable btnRest,Drawable btnPress)  {
		
    	StateListDrawable slDrawable = new StateListDrawable();

        //Press effect
    	int[] btnstate1 = { android.R.attr.state_pressed };
    	
    	//Default state effect
        int[] btnstate2 = { 0 };
        
        

        // Pressed first, then the {0} set, which matches every other state.
        slDrawable.addState(btnstate1, btnPress);
        slDrawable.addState(btnstate2, btnRest);
       
        return slDrawable;
	}
	
	/** Create the customized button drawable  if only need process the press effect
	 * @param Rest The path to the button drawable for normal 
	 * @param Press The path to the button drawable be pressed 
	 * @return The generated StateListDrawable object 
	 */
	public static StateListDrawable CreateSingleBtnDrawable (String Rest,String Press)throws NullPointerException {
		
		Drawable btnRest = null;
    	Drawable btnPress = null;
    	
    	try {
			btnRest = SetTheme.drawableFromPath(Rest);
	    	btnPress = SetTheme.drawableFromPath(Press);
		} catch (NullPointerException e) {
			throw e;
		}
    	
		return CreateSingleBtnDrawable (btnRest,btnPress);
	}

	/**
	 * Selection/pressed color control on list view
	 */
	public static StateListDrawable CreateListViewDrawable (Drawable Press,Drawable Selected)  {
		
    	    StateListDrawable slDrawable = new StateListDrawable();
            
            ColorDrawable RestColor = new ColorDrawable();
            // Alpha 0 makes the rest color fully transparent.
            RestColor.setAlpha(0);
            
            
            //window not focused
            int[] btnstate1 = {-android.R.attr.state_window_focused};
            //Default state effect
            int[] btnstate7 = { 0 };//for default case
            
            // Added first, so an unfocused window shows no highlight even while pressed.
            slDrawable.addState(btnstate1, RestColor);
            // Focused and disabled stays transparent, even while pressed.
            slDrawable.addState(new int[] { android.R.attr.state_focused,  -android.R.attr.state_enabled,android.R.attr.state_pressed},RestColor);
            slDrawable.addState(new int[] { android.R.attr.state_focused,  -android.R.attr.state_enabled},RestColor);
            
            // Pressed shows Press whether focused or not; Selected only when focused and not
            // pressed.
            slDrawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed},Press);
	    slDrawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed},Press);
            
            slDrawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed},Selected);
	    slDrawable.addState(btnstate7, RestColor); // default

            return slDrawable;
	}

	public static StateListDrawable CreateListViewDrawable (String Press,String Selected) throws NullPointerException {
		Drawable btnPress = null;
    	Drawable btnSelected = null;
    	
		try {
	    	btnPress = SetTheme.drawableFromPath(Press);
	    	btnSelected = SetTheme.drawableFromPath(Selected);
		} catch (NullPointerException e) {
			throw e;
		}
                     		
		return CreateListViewDrawable (btnPress, btnSelected);
	}
}
