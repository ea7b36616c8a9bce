/*
 * Drives the save-preset flow and the end-of-editing action list for the photo enhancer screen. A
 * save dialog prefills a generated custom name from the preset group with id 0. A text watcher
 * enables or greys out the dialog's OK button as the name changes. OK either reports the name to
 * the registered OnAddCustomPresetDialogClickListener or, when the group already holds that name,
 * opens an overwrite dialog: its OK reports the name, and its cancel returns to the save dialog.
 * The complete-action dialog lists save, save-and-share and discard, leaving out share when it is
 * disabled, and posts messages to the handler passed in. Each dialog is built on its first show
 * and reused after that.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.Effect.PresetGroup;
import com.htc.photoenhancer.utility.PresetStore;

public class MyDialog {
    private static final String TAG = MyDialog.class.getName();

    /**
     * The owning PhotoEnhancer, used as the Context for inflating, building dialogs and toasts,
     * and as the argument to preset name lookups.
     */
    private PhotoEnhancer mContext = null;
    private LayoutInflater mInflater;
    
    private HtcAlertDialog mAskDialog = null; // a dialog ask if users would like to save preset
    private HtcAlertDialog mSavePresetDialog = null; // dialog to save preset
    private HtcAlertDialog mOverwriteDialog = null; // dialog shows overwrite or not while saving custom preset
    
    private View mAskView = null;
    private TextView mAskText = null;
    
    private View mOverWriteView = null;
    private TextView mOverWriteText = null;
    
    private View mSaveView = null;
    private HtcAutoCompleteTextView mDialogNewName = null;
    /**
     * The original text colours of the save dialog's OK button, captured the first time the
     * watcher touches the button so they can be restored when the name becomes valid again.
     */
    private ColorStateList mColors = null;
    
    private PresetStore mPresetStore;
    
    /**
     * Read only when the complete-action adapter and click listener are first built, so changing
     * it after the first showCompleteActionDlg does not affect the dialog already created.
     */
    private boolean mShareEnabled;
    /**
     * Receives the complete-action messages; the codes it is sent are interpreted by whoever owns
     * this handler.
     */
    private Handler mHandler;
    
    /**
     * Item codes for the complete-action list; the adapter and the click listener both index the
     * same chosen array by list position, so what is drawn and what is run stay aligned. Without
     * share, position 1 maps to code 2, which is discard.
     */
    private static final int[] DIALOG_ITEMS = new int[] {
            0, // save 
            1, // save and share
            2, // discard
        };
    
    private static final int[] DIALOG_ITEMS_NO_SHARE = new int [] {
            0, // save
            2, // discard
        };
    
    private HtcAlertDialog mShareDialog = null;
    private HtcAlertDialog mCompeteActionDialog = null;
    ListViewAdapter mListViewAdapter;
    ListViewOnClickListener mListViewOnClickListener;
    
    public MyDialog(PhotoEnhancer context, PresetStore presetStore, Handler handler) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mPresetStore = presetStore;
        mHandler = handler;
        
        mAskView = mInflater.inflate( R.layout.specific_enhancer_dialog_savepreset_ask, null);
        mAskText = ((TextView) mAskView.findViewById( R.id.dialogText));
        
        // Inflated separately from the same layout as mAskView because a view can sit in only one
        // parent, so the overwrite dialog needs its own instance.
        mOverWriteView = mInflater.inflate( R.layout.specific_enhancer_dialog_savepreset_ask, null);
        mOverWriteText = ((TextView) mOverWriteView.findViewById( R.id.dialogText));
        
        mSaveView = mInflater.inflate( R.layout.common_enhancer_dialog_savepreset, null);
        mDialogNewName = (HtcAutoCompleteTextView) mSaveView.findViewById( R.id.presetName);
        // The watcher is attached before showDlgName sets text, so the prefilled name also passes
        // through it; at that point mSavePresetDialog is still null, so the button state is left
        // alone.
        mDialogNewName.addTextChangedListener( mTextWatcher);
        
        showDlgName();
        
        mShareEnabled = true;// default enable share behavior
    }

    /**
     * Asks the preset group with id 0 for a fresh custom name and places the cursor at its end; if
     * that group is missing, the field keeps whatever text it had.
     */
    private void showDlgName() {
        // get a default name for dialog
        PresetGroup customGroup = (PresetGroup)mPresetStore.getPresetById( 0L);
        if ( customGroup != null) {
            String name = customGroup.getNewCustomName( mContext);
            mDialogNewName.setText( name);
            if ( name != null) mDialogNewName.setSelection( name.length(), name.length());
        }
    }    
    
    /**
     * Builds the save dialog on the first call, then shows it and refreshes the suggested name on
     * every call. Because showDlgName runs after show(), the watcher now finds a live dialog and
     * sets the OK button state for the new name.
     */
    public void showSavePresetDlg() {
        if (mSavePresetDialog == null) {
            mSavePresetDialog = new HtcAlertDialog.Builder( mContext)
                    .setTitle( R.string.photo_enhancer_filter_menu_text)
                    .setIcon( null)
                    .setView( mSaveView)
                    .setPositiveButton( R.string.enhancer_comm_dl_ok, mOnSaveClickListener)
                    .setNegativeButton(R.string.enhancer_comm_btn_cancel, mOnCancelClickListener)
                    .setOnCancelListener( mOnCancelListener)
                    .create();            
        }
        
        if ( mSavePresetDialog != null) {
            PEUtils.setFullScreenFlag( mSavePresetDialog);
            // Outside taps do not close the dialog; a back-key cancel still reaches
            // mOnCancelListener.
            mSavePresetDialog.setCanceledOnTouchOutside( false);
            mSavePresetDialog.show();
            
            showDlgName();
        }
    }
    
    public void setShareEnabled(boolean shareable){ //To indicate enable share flow or not
    	mShareEnabled = shareable;
    }
    
    /**
     * Confirms reuse of a name that already exists. Both its cancel button and back key return the
     * user to the save dialog instead of notifying the listener.
     */
    private void showOverwriteDlg() {
        if (mOverwriteDialog == null) {
            mOverwriteDialog = new HtcAlertDialog.Builder( mContext)
                    .setTitle( R.string.photo_enhancer_filter_menu_save_preset)
                    .setIcon( null)
                    .setView( mOverWriteView)
                    .setPositiveButton( R.string.enhancer_comm_dl_ok, mOnOverwriteSaveClickListener)
                    .setNegativeButton( R.string.enhancer_comm_btn_cancel, mOnOverwriteCancelClickListener)
                    .setOnCancelListener( mOnOverwriteCancelListener)
                    .create();            
        }
        
        if ( mOverwriteDialog != null) {
            PEUtils.setFullScreenFlag( mOverwriteDialog);
            mOverwriteDialog.setCanceledOnTouchOutside( false);
            mOverWriteText.setText( R.string.photo_enhancer_filter_menu_overwrite); 
            mOverwriteDialog.show();
        }
    }
    
    DialogInterface.OnClickListener mOnAskSaveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            showSavePresetDlg();
        }
    };

    /**
     * Reads the name from the save dialog's field, which still holds the text typed before the
     * overwrite prompt, and passes it on trimmed, the same as a non-duplicate save.
     */
    DialogInterface.OnClickListener mOnOverwriteSaveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if ( mOnAddCustomPresetDialogClickListener != null)
                mOnAddCustomPresetDialogClickListener.onAddCustomClickSave( mDialogNewName.getText().toString().trim()); 
        }
    };

    DialogInterface.OnClickListener mOnOverwriteCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            showSavePresetDlg();
        }
    };
    
    /**
     * Trims the typed name and looks it up in the preset group with id 0. A match opens the
     * overwrite dialog; otherwise the name goes straight to the listener. If the group lookup
     * returns null, nothing is reported.
     */
    DialogInterface.OnClickListener mOnSaveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // duplicate name
            String name = mDialogNewName.getText().toString().trim();
            PresetGroup customGroup = (PresetGroup)mPresetStore.getPresetById( 0L);
            if ( customGroup != null) {
                Preset duplicatePreset = customGroup.getPresetByName( mContext, name);
                if ( duplicatePreset != null) {    // duplicate!
                    // overwrite or not?
                    showOverwriteDlg();
                } else {
                    Log.d( TAG, "mOnSaveClickListener onclick, not duplicate");
                    if ( mOnAddCustomPresetDialogClickListener != null)
                        mOnAddCustomPresetDialogClickListener.onAddCustomClickSave( mDialogNewName.getText().toString().trim());
                }
            }
        }
    };
    
    /**
     * This cancel button and the back-key path in mOnCancelListener both end in
     * onAddCustomClickCancel, so the listener sees a single cancel signal either way.
     */
    DialogInterface.OnClickListener mOnCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if ( mOnAddCustomPresetDialogClickListener != null)
                mOnAddCustomPresetDialogClickListener.onAddCustomClickCancel();
        }
    };
    
    DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            if ( mOnAddCustomPresetDialogClickListener != null)
                mOnAddCustomPresetDialogClickListener.onAddCustomClickCancel();
        }
    };

    DialogInterface.OnCancelListener mOnOverwriteCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            showSavePresetDlg();
        }
    };
        
    TextWatcher mTextWatcher = new TextWatcher(){
        public void beforeTextChanged( CharSequence s, int start, int count, int after) {}

        public void onTextChanged( CharSequence s, int start, int before, int count) {}

        // An empty trimmed name greys out and disables OK. Otherwise OK is restored, then disabled
        // again if the name contains a double quote or matches a preset whose id is at most 2000
        // or at least 2999; only the id case shows a toast. A name matching a preset with an id
        // from 2001 to 2998 stays savable, and OK then leads to the overwrite dialog. If the group
        // lookup fails, OK stays enabled.
        public void afterTextChanged( Editable s) {
            if ( s != null) {
                String name = s.toString().trim();
                if (name.length() == 0) {
                    if ( mSavePresetDialog != null) {
                        Button save = mSavePresetDialog.getButton( DialogInterface.BUTTON_POSITIVE);
                        // The colours are captured before any greying, so later restores use the
                        // button's original colour list.
                        if ( mColors == null) mColors = save.getTextColors();
                        save.setEnabled( false);
                        save.setTextColor( Color.GRAY);
                    }
                } else {
                    if ( mSavePresetDialog != null) {
                        Button save = mSavePresetDialog.getButton( DialogInterface.BUTTON_POSITIVE);
                        if ( mColors == null) mColors = save.getTextColors();
                        save.setTextColor( mColors);
                        save.setEnabled( true);
                        
                        boolean bDupCustomEffectName = false;
                        
                        // If the name equals with the default effect name, disable the save button.
                        PresetGroup customGroup = (PresetGroup)mPresetStore.getPresetById( 0L);
                        if ( customGroup != null) {
                            Preset duplicatePreset = customGroup.getPresetByName( mContext, name);
                            if ( duplicatePreset != null && ( duplicatePreset.getId() <= 2000L || duplicatePreset.getId() >= 2999L)) {    // duplicate! 
                                bDupCustomEffectName = true;
                            }
                        
                            Log.d( TAG, "isValid(name) = "+isValid( name)+" bDupCustomEffectName = "+bDupCustomEffectName);
                        
                            if ( !isValid( name) || bDupCustomEffectName) {
                                if ( bDupCustomEffectName) {
                                    Toast.makeText( mContext, R.string.presetname_duplicate_warning_message, Toast.LENGTH_SHORT).show();
                                }
                                save.setEnabled( false);
                                save.setTextColor( Color.GRAY);
                            }
                        }
                    }
                }
            }
        }

        // Rejects null, blank, and any name containing a double quote; the caller has already
        // handled blank names, so in practice the quote check decides.
        private boolean isValid(String newName) {
        	return newName != null 
        			&& newName.trim().length() != 0 /*non-empty*/
        			&& !newName.contains("\"");
        }
    };
    
    /**
     * Receives save and cancel results; every call site checks it for null, so leaving it unset
     * just drops those results.
     */
    private OnAddCustomPresetDialogClickListener mOnAddCustomPresetDialogClickListener = null;
    
    public void setOnAddCustomPresetDialogClickListener(OnAddCustomPresetDialogClickListener listener) {
        mOnAddCustomPresetDialogClickListener = listener;
    }
    
    /**
     * onAddCustomClickSave receives the trimmed name; onAddCustomClickCancel comes only from the
     * save dialog's cancel button or back key, never from the overwrite dialog.
     */
    public interface OnAddCustomPresetDialogClickListener {
        /**
         * 
         * @param name The preset's name
         */
        public abstract void onAddCustomClickSave(String name);
        public abstract void onAddCustomClickCancel();
    }
    
    /**
     * Maps a clicked position to an item code through the same array the adapter chose, so both
     * reflect mShareEnabled as it stood when they were built.
     */
    private class ListViewOnClickListener implements DialogInterface.OnClickListener {
        private final int[] mItems;
        
        public ListViewOnClickListener(){
            if(mShareEnabled){
                mItems = DIALOG_ITEMS;
            }
            else{
                mItems = DIALOG_ITEMS_NO_SHARE;
            }
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the list position; an unknown code falls to default and does nothing.
            int id = mItems[which];
            switch(id){
            default:
                break;
            case 0: buttonSaveOnClick();
                break;
            case 1: buttonSaveShareOnClick();
                break;
            case 2: buttonDiscardOnClick();
                break; 
            }
        }
        
    }
    
    /**
     * The list is driven by position alone, so getItem returns null and getItemId returns 0; each
     * getView inflates a fresh row and ignores convertView.
     */
    private class ListViewAdapter extends BaseAdapter{

        private final int[] mItems;
        
        public ListViewAdapter(){
            if(mShareEnabled){
                mItems = DIALOG_ITEMS;
            }
            else{
                mItems = DIALOG_ITEMS_NO_SHARE;
            }
        }
        
        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            HtcListItem ListItem = (HtcListItem) inflater.inflate( R.layout.common_enhancer_complete_dialog_list_item, null);
            HtcListItem2LineText textview = (HtcListItem2LineText)ListItem.findViewById( R.id.textview);
            int id = mItems[position];
            switch(id){
            default:
                break;
            case 0: // save
                textview.setPrimaryText( R.string.enhancer_comm_va_save);
                textview.setSecondaryTextVisibility( View.GONE);
                break;
            case 1: // save and share
                textview.setPrimaryText( R.string.menu_item_show_save_and_share);
                textview.setSecondaryTextVisibility( View.GONE);
                break;
            case 2:// discard
                textview.setPrimaryText( R.string.dialog_btn_text_discard);
                textview.setSecondaryTextVisibility( View.GONE);
                break; 
            }
            return ListItem;
        }
        
    }
    
    /**
     * The adapter, the listener and the dialog are created once; later calls only reapply the
     * flags and show the existing dialog.
     */
    public void showCompleteActionDlg() {    
        if (mCompeteActionDialog == null) {
            if(mListViewAdapter == null){
                mListViewAdapter = new ListViewAdapter();
            }
            if(mListViewOnClickListener == null){
                mListViewOnClickListener = new ListViewOnClickListener();
            }
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(mContext);
            builder.setTitle( R.string.dialog_name_complete_action);
            
            builder.setAdapter( mListViewAdapter, mListViewOnClickListener);
            
            mCompeteActionDialog = builder.create();
        }
        
        if ( mCompeteActionDialog != null) {
            PEUtils.setFullScreenFlag( mCompeteActionDialog);
            mCompeteActionDialog.setCanceledOnTouchOutside( false);
            mCompeteActionDialog.show();
        }
    }
    
    /**
     * Dismisses the list and posts message 1008 with arg1 3. buttonSaveShareOnClick posts the same
     * what with arg1 11, so the receiver tells save from save-and-share by arg1 alone.
     */
    private void buttonSaveOnClick(){
        mCompeteActionDialog.dismiss();
        Message m = new Message();
        m.what = 1008;
        m.arg1= 3;
        mHandler.sendMessage( m);        
    }
    
    private void buttonSaveShareOnClick(){
        mCompeteActionDialog.dismiss();
        Message m = new Message();
        m.what = 1008;
        m.arg1= 11;
        mHandler.sendMessage( m);        
    }
    
    /**
     * Unlike the two save actions, this does not call dismiss itself; it only posts message 1018.
     */
    private void buttonDiscardOnClick(){
        Message m = new Message();
        m.what = 1018;
        mHandler.sendMessage( m);        
    }    
    
    /**
     * Checks for null, so it can be called before the complete-action dialog was ever shown.
     */
    public void dismissCompleteActionDialog() {
        if ( mCompeteActionDialog != null) {
            mCompeteActionDialog.dismiss();
        }
    }
}
