/*
 * Groups dialog fragments that each build their dialog in onCreateDialog from fields set earlier
 * through constructors or setters, so setter calls made after the dialog exists do not change it.
 * Button clicks call the matching listener method, if one is set, and then pass the dialog to the
 * inherited dismiss(dialog). The onDismiss overrides call super before forwarding to the listener.
 * The connection, no-connection and custom-view dialogs also dismiss themselves in onPause, and
 * the loading dialog routes the back key through IDialogListener2. Nothing here saves these fields
 * into a Bundle, so an instance made through a no-argument constructor has no listener and uses
 * its defaults.
 */
package com.htc.album.helper;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class HtcDialogManager {
	/**
	 * One tag is shared by the debug and warning logs of every nested class.
	 */
	private final static String TAG = "HtcDialogManager";
	
	/*
	 * Dialog listener for all - for general usage
	 */
	public interface IDialogListener {
		/**
		 * onConfirm comes from the settings button of DLG_NO_CONNECTION, the OK button of
		 * DLG_NO_AUTHORIZATION and the positive button of DLG_CUSTOM_VIEW; onCancel comes from the
		 * cancel buttons, and onDismiss comes from the onDismiss overrides.
		 */
		void onConfirm();
		void onCancel();
		void onDismiss();
	}

	/*
	 * Dialog listener for loading - onBackPress is extended
	 */
	public interface IDialogListener2 {
		/**
		 * DLG_PROGRESS_LOAD forwards this from its onCancel override, after the fragment's own
		 * cancel handling.
		 */
		void onCancel();
		/**
		 * DLG_PROGRESS_LOAD asks this only when the back key is released; the key press itself is
		 * swallowed.
		 */
		boolean onBackPressed();	/* return true if handled, otherwise the dialog is dismissed */
		void onDismiss();
	}

	/*
	 * Connection error dialog with a single cancel button.
	 *   NOTE:: it is dismissed when the fragment is paused.
	 */
	public static class DLG_CONNECTION_ERROR extends HtcDialogFragment {
		/**
		 * This may stay null; every use is null-checked, so a dialog without a listener still
		 * closes on its button.
		 */
		private IDialogListener mCallback = null;
		private String mErrorTitle = null;
		private String mErrorMessage = null;

		public DLG_CONNECTION_ERROR() { }
		public DLG_CONNECTION_ERROR(IDialogListener cb) { mCallback = cb; }
		
		public void setTitle(String szText) { mErrorTitle = szText; }
		public void setMessage(String szText) { mErrorMessage = szText; }
		
		public void setCallback(IDialogListener cb) { mCallback = cb; }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A null title or message falls back to a string resource at creation time, so passing
			// null to a setter restores the default.
			String szTitle = mErrorTitle ;
			if ( szTitle == null ) szTitle = getString(R.string.communications_problem);

			String szMessage = mErrorMessage ;
			if ( szMessage == null ) szMessage = getString(R.string.try_again_later);
			
			return new HtcAlertDialog.Builder(getActivity())
				.setTitle(szTitle)
				.setMessage(szMessage)
				.setNeutralButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// The listener's onCancel runs before the dialog is handed to dismiss,
			            	// so its onDismiss callback comes later.
			            	if ( mCallback != null ) mCallback.onCancel();
			            	dismiss(dialog);
			            }
			        })
				.create();
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			// The tag is logged only when Constants.DEBUG is set; showing is otherwise unchanged.
			if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][HtcDialogManager][show]: " + tag);
			super.show(manager, tag);
		}
		
		/* 
		 * Dismiss the dialog when the fragment is paused.
		 */ 
		@Override
		public void onPause() {
			super.onPause();
			dismiss();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]"+": DLG_CONNECTION_ERROR...");
			super.onDismiss(dialog);
			// The listener is told after super has run, so the fragment's own dismissal handling
			// is done by the time onDismiss arrives.
			if ( mCallback != null ) mCallback.onDismiss();
		}
	}	
	
	/**
	 * A two-button variant of DLG_CONNECTION_ERROR. The positive button, labelled from the
	 * menu_settings resource, reports onConfirm and the negative one reports onCancel. Title and
	 * message fall back to resources when null, and this dialog also dismisses itself on pause.
	 */
	public static class DLG_NO_CONNECTION extends HtcDialogFragment {
		private IDialogListener mCallback = null;
		private String mErrorTitle = null;
		private String mErrorMessage = null;

		public DLG_NO_CONNECTION() { }
		public DLG_NO_CONNECTION(IDialogListener cb) { mCallback = cb; }
		
		public void setTitle(String szText) { mErrorTitle = szText; }
		public void setMessage(String szText) { mErrorMessage = szText; }

		public void setCallback(IDialogListener cb) { mCallback = cb; }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (Constants.DEBUG) {
				Log.d(TAG, "[HTCAlbum][HtcDialogManager][onCreateDialog]"+": DLG_NO_CONNECTION");
			}
			
			String szTitle = mErrorTitle ;
			if ( szTitle == null ) szTitle = getString(R.string.gallery_comm_connection_error);

			String szMessage = mErrorMessage ;
			if ( szMessage == null ) szMessage = getString(R.string.gallery_comm_connection_disabled);
			
			return new HtcAlertDialog.Builder(getActivity())
				.setTitle(szTitle)
				.setMessage(szMessage)
				.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// onConfirm only reports the choice; this dialog opens nothing itself,
			            	// so any follow-up action is up to the listener.
			            	if ( mCallback != null ) mCallback.onConfirm();
			            	dismiss(dialog);
			            	} }
			        )
				.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	if ( mCallback != null ) mCallback.onCancel();
			            	dismiss(dialog);
			            	} }
			        )
				.create();
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][HtcDialogManager][show]: " + tag);
			super.show(manager, tag);
		}

		/* 
		 * Dismiss the dialog when the fragment is paused.
		 */ 
		@Override
		public void onPause() {
			super.onPause();
			dismiss();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]"+": DLG_NO_CONNECTION...");
			super.onDismiss(dialog);
			if ( mCallback != null ) mCallback.onDismiss();
		}
	}
	
	/*
	 * No authorization dialog with a single OK button.
	 */
	public static class DLG_NO_AUTHORIZATION extends HtcDialogFragment {
		private IDialogListener mCallback = null;
		/**
		 * These default to empty strings and have no resource fallback, unlike the other error
		 * dialogs, so the dialog shows blank text unless both setters are called.
		 */
		private String mErrorTitle = "";
		private String mErrorMessage = "";
		
		public DLG_NO_AUTHORIZATION() { }
		public DLG_NO_AUTHORIZATION(IDialogListener cb) { 
			this.mCallback = cb;
		}
		
		public void setTitle(String szText) { this.mErrorTitle = szText; }
		public void setMessage(String szText) { this.mErrorMessage = szText; }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// This class adds no onDismiss or onPause override, so the listener only ever receives
			// onConfirm from it.
			return new HtcAlertDialog.Builder(getActivity())
				.setTitle(mErrorTitle)
				.setMessage(mErrorMessage)
				.setNeutralButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	if ( mCallback != null ) mCallback.onConfirm();
			            	dismiss(dialog);
			            }
			        })
				.create();
		}
	}
	
	/*
	 * This DialogFragment class intends to use with 
	 *   > Information Message Dialog.
	 */
	public static class DLG_MESSAGE extends HtcDialogFragment {
		private String mDialogTitle = null;
		private String mDialogMessage = null;
		private int mLinkifyMask = 0;
		private boolean mEnableConfirmButton = true;
		
		public DLG_MESSAGE() { }
		public DLG_MESSAGE(String szTitle, String szMessage) { 
			this.mDialogTitle = szTitle;
			this.mDialogMessage = szMessage;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder(getActivity());
	        dialog.setTitle(mDialogTitle);

	        // A zero mask selects the plain setMessage overload; any other value is passed as the
	        // link mask to the two-argument overload.
	        if ( mLinkifyMask == 0 )
	        	dialog.setMessage(mDialogMessage);
	        else
	        	dialog.setMessage(mDialogMessage,mLinkifyMask);
	        // When this is enabled (the default), the button closes the dialog directly, because
	        // this class holds no listener; any exception from dismiss is caught and ignored.
	        if ( mEnableConfirmButton ) {
		        dialog.setPositiveButton(	R.string.va_ok,
						        			new DialogInterface.OnClickListener() {						        				
											@Override
											public void onClick(DialogInterface dialog, int arg1) {
												try{
												  dialog.dismiss();
												}catch(Exception e){}											
											}
						        			}
									   );
	        }
			HtcAlertDialog dialogInstance = dialog.create();
			return dialogInstance;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]"+": DLG_MESSAGE...");
			super.onDismiss(dialog);
		}
	}
	
	/*
	 * This DialogFragment class intends to use with 
	 *   > Loading Progress Dialog.
	 */
	public static class DLG_PROGRESS_LOAD extends HtcDialogFragment {
		private IDialogListener2 mCallback = null;
		/**
		 * This starts empty and is never set to null, because the constructor and setText both
		 * ignore null and keep the previous text.
		 */
		private String mLoadingText = "";
		
		public DLG_PROGRESS_LOAD() { }
		public DLG_PROGRESS_LOAD(IDialogListener2 cb, String szText) { 
			this.mCallback = cb;
			if ( szText != null ) mLoadingText = szText;
		}
		
		/**
		 * This only updates the field; the text is read once in onCreateDialog, so a call after
		 * the dialog exists leaves the shown message unchanged.
		 */
		public void setText(String szText) { 	
			if ( szText != null ) mLoadingText = szText;
		}
		public void setCallback(IDialogListener2 cb) { this.mCallback = cb; }
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			HtcProgressDialog dialog = new HtcProgressDialog(getActivity());
			dialog.setMessage(mLoadingText);
			// Touches outside the dialog do not close it, which leaves the back key handler below
			// to decide.
			dialog.setCanceledOnTouchOutside(false);

	        /* handle the back key while loading */
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog,
			            int keyCode, KeyEvent event) {
			        switch (keyCode) {
			            case KeyEvent.KEYCODE_BACK:
			        		// The press and any repeats are consumed without action, so the
			        		// listener is asked once, on release; returning true here also keeps
			        		// the dialog's default back handling from running.
			        		if ( event.getAction() != KeyEvent.ACTION_UP ) return true;
			        		if ( mCallback != null ) {
			        			// A listener that returns true keeps the dialog open; false, or no
			        			// listener at all, dismisses it. For example, a listener that
			        			// stops its task and returns false gets the dialog closed here.
			        			if ( !mCallback.onBackPressed () ) {
			        				dismiss(dialog);
			        			}
			        		}
			        		else
			        			dismiss(dialog);
			                return true;
			            default:
			                // All other keys fall through to the dialog's default key handling.
			                return false;
			        }
			    }
			});
			return dialog;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if ( mCallback != null ) mCallback.onCancel();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]"+": DLG_PROGRESS_LOAD...");
			super.onDismiss(dialog);
			// This fires on every dismissal, including the back key path above, so the listener
			// sees onDismiss even when it did not ask for the dialog to close.
			if ( mCallback != null ) mCallback.onDismiss();
		}
	}
	
	/*
	 * This DialogFragment class intends to use with 
	 *   > Custom View / Message Dialog with optional buttons and checkbox.
	 */
    public static class DLG_CUSTOM_VIEW extends HtcDialogFragment {
    	private IDialogListener mCallback = null;
    	private String mDlgTitle = null;
    	/**
    	 * Zero means no message; a non-zero value is a string resource id, not text.
    	 */
    	private int mDlgMessage = 0;
    	private View mDlgCustomView = null;
    	/**
    	 * Buttons and the checkbox are off unless enabled, so a default instance shows no buttons
    	 * at all.
    	 */
    	private boolean mEnableConfirmButton = false;
    	private boolean mEnableCancelButton = false;
    	private boolean mEnableCheckBox = false;
    	private boolean mPreCheck = false;
    	private String mCheckBoxDesc = "";
    	private HtcCompoundButton.OnCheckedChangeListener mCheckListener = null;
    	
		public void setCallback(IDialogListener cb) { this.mCallback = cb; }
		public void setTitle(String szTitle)		{ this.mDlgTitle = szTitle;	}
		public void setMessageBody(int nResId) 	{ this.mDlgMessage = nResId; }
		public void enableConfirmButton(boolean b) { this.mEnableConfirmButton = b; }
		public void enableCancelButton(boolean b)	{ this.mEnableCancelButton = b; }
    	/**
    	 * This only stores the settings; onCreateDialog adds the checkbox when enableCheckBox is
    	 * true.
    	 */
    	public void setCheckbox(boolean enableCheckBox, boolean preChecked, String szCheckBoxDesc, HtcCompoundButton.OnCheckedChangeListener mCheckListener) {  
    		this.mEnableCheckBox = enableCheckBox;
    		this.mPreCheck = preChecked;
    		this.mCheckBoxDesc = szCheckBoxDesc;
    		this.mCheckListener = mCheckListener;
    	}
    	
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][HtcDialogManager][onDismiss]"+": DLG_CUSTOM_VIEW...");
			super.onDismiss(dialog);
			if ( mCallback != null ) mCallback.onDismiss();
		}

    	/* 
    	 * Dismiss the dialog when the fragment is paused.
    	 */ 
    	@Override
    	public void onPause(){
    		super.onPause();
    		dismiss();
    	}
    	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String szTitle = mDlgTitle ;
			int nMesageBody = mDlgMessage;
			View szCustomView = mDlgCustomView;
			
			HtcAlertDialog.Builder draftDialog = null;

			// A custom view takes precedence over the message id, and with neither the dialog
			// shows just the title; for example, setMessageBody(0) with no view gives a title-only
			// dialog.
			if (szCustomView != null) {
				draftDialog = new HtcAlertDialog.Builder(getActivity())
				.setTitle(szTitle)
				.setView(szCustomView)
				;
			} 
			else {
				if (nMesageBody != 0) {
					draftDialog = new HtcAlertDialog.Builder(getActivity())
					.setTitle(szTitle)
					.setMessage(nMesageBody)
					;
				} else {
					draftDialog = new HtcAlertDialog.Builder(getActivity())
					.setTitle(szTitle);
				}
			}
			
	        // Each enabled button reports to the listener before dismissing. With neither button
	        // enabled, the dialog has no button, and onPause is what closes it here.
	        if ( mEnableConfirmButton )
	        	draftDialog.setPositiveButton(R.string.gallery_comm_dl_ok, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog , int whichButton) {
                              if ( mCallback != null ) mCallback.onConfirm();
                              dismiss(dialog);
                        }
                    });
	        
	        if ( mEnableCancelButton)
	        	draftDialog.setNegativeButton(R.string.gallery_comm_btn_cancel, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog , int whichButton) {
                              if ( mCallback != null ) mCallback.onCancel();
                              dismiss(dialog);                      
                        }
                    });
	        
	        // The last argument is mEnableCheckBox again, which is always true inside this branch.
	        if ( mEnableCheckBox)
	        	draftDialog.setCheckBox(mCheckBoxDesc, mPreCheck, mCheckListener,mEnableCheckBox);
			
			return draftDialog.create();
		}
	}
}
