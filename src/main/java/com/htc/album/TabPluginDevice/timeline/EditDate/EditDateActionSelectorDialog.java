/*
 * Shows a two-choice list dialog for picking which kind of date to edit, and reports the result
 * through a callback given at construction. onCreateDialog wraps a list view in an alert dialog;
 * the list's adapter holds two prebuilt rows, each tagged with a view id. A row click maps that id
 * to a type code, calls the callback with the stored collection and bundle, then clears the
 * callback and dismisses. Cancelling reports a non-choice instead. The divider controller reads
 * the adapter through mMainView, which onCreateDialog stores once the list is built.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;

import java.util.ArrayList;

public class EditDateActionSelectorDialog extends HtcDialogFragment {
    /**
     * isChooseDate is true only for a click on one of the two known rows; the event row sends
     * 5224, the photo row 5225, and a cancel or unknown row sends false with 5223.
     */
    public interface IEditDateActionSelectorCallback {
        void onSelectResult(boolean isChooseDate, int editDateType, Activity activity, GalleryCollection collection, final Bundle bundle);
    }

    IEditDateActionSelectorCallback mCallback = null;
    Bundle mBundle = null;
    GalleryCollection mGalleryCollection = null;

    HtcListView mMainView = null;

    /**
     * The collection and bundle are never read inside the dialog; every callback passes them back
     * unchanged, so the receiver gets the same context it supplied.
     */
    public EditDateActionSelectorDialog(final IEditDateActionSelectorCallback callback, GalleryCollection gCollection, Bundle bundle) {
        mCallback = callback;
        mBundle = bundle;
        mGalleryCollection = gCollection;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        mMainView = getMainView(activity);
        final HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(activity);
        dialogBuilder.setView(mMainView);
        dialogBuilder.setTitle(R.string.gallery_edit_date);
        final HtcAlertDialog dialogInstance = dialogBuilder.create();
        return dialogInstance;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling reports false with 5223. A row click clears mCallback before dismissing, so a
        // choice is reported once and no second report comes from here.
        super.onCancel(dialog);
        if(mCallback != null) {
            mCallback.onSelectResult(false, 5223, getActivity(), mGalleryCollection, mBundle);
        }
        Log.d2("EditDateActionSelectorDialog", "[EditDateFlow] EditDateActionSelectorDialog onCancel");
    }

    @SuppressWarnings("deprecation")
    private HtcListView getMainView(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final HtcListView listView = (HtcListView) inflater.inflate(R.layout.common_gallery_picker_storage_selector_listview, null);
        listView.setAdapter(new EditDateSelectorAdapter(activity));
        listView.setOnItemClickListener(new EditDateClickListener());
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.enableAnimation(1, false);
        // Rows are fixed views, so over-scroll and the list animation are turned off, and divider
        // placement is left to mDividerControllerListener.
        listView.setDividerController(mDividerControllerListener);
        return listView;
    }

    /**
     * Returns 1 (divider) for every row except the last, and 0 when the list or adapter is missing
     * or empty; with the two rows here, position 0 gets 1 and position 1 gets 0.
     */
    protected IDividerController mDividerControllerListener = new IDividerController() {
        @Override
        public int getDividerType(final int position) {
            final HtcListView listView = mMainView;
            final ListAdapter adapter = (listView == null) ? null : listView.getAdapter();
            final int listSize = (adapter == null) ? 0 : adapter.getCount();
            // no divider after the last item
            return ((listSize > 0 && position != (listSize-1))? 1 : 0);
        }
    };

    /**
     * Holds exactly two rows built once in the constructor; getView ignores convertView and always
     * returns the same instance for a position, so the rows are never recycled or rebuilt.
     */
    private class EditDateSelectorAdapter extends BaseAdapter {
        ArrayList<HtcListItem> mListItems = null;
        EditDateClickListener mEditDateClickListener = new EditDateClickListener();

        public EditDateSelectorAdapter(final Activity activity) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final HtcListItem editEvent = (HtcListItem) inflater.inflate(R.layout.specific_gallery_editdate_selector, null);
            final HtcListItem1LineCenteredText editEventText = (HtcListItem1LineCenteredText)editEvent.findViewById(R.id.htc_list_item_one_line_centered_text);
            editEventText.setText(R.string.gallery_edit_event_date);
            // onItemClick dispatches on this id, not on position, so row order can change without
            // changing which code is sent.
            editEvent.setId(R.id.edit_event_date);

            final HtcListItem editPhoto = (HtcListItem) inflater.inflate(R.layout.specific_gallery_editdate_selector, null);
            final HtcListItem1LineCenteredText editPhotoText = (HtcListItem1LineCenteredText)editPhoto.findViewById(R.id.htc_list_item_one_line_centered_text);
            editPhotoText.setText(R.string.gallery_edit_photo_date);
            editPhoto.setId(R.id.edit_photo_date);

            mListItems = new ArrayList<>(2);
            mListItems.add(editEvent);
            mListItems.add(editPhoto);
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(final int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return mListItems.get(position);
        }
    }

    private class EditDateClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // With no callback the click is only logged and the dialog stays open.
            if(mCallback == null) {
                Log.w2("EditDateActionSelectorDialog", "[EditDateFlow][EditDateClickListener] callback is null.");
            } else {
                final int viewID = view.getId();
                if(viewID == R.id.edit_event_date) {
                    mCallback.onSelectResult(true, 5224, getActivity(), mGalleryCollection, mBundle);
                } else if(viewID == R.id.edit_photo_date) {
                    mCallback.onSelectResult(true, 5225, getActivity(), mGalleryCollection, mBundle);
                } else {
                    mCallback.onSelectResult(false, 5223, getActivity(), mGalleryCollection, mBundle);
                }
                // Cleared before dismiss so that nothing triggered by closing the dialog can
                // deliver a second result.
                mCallback = null;
                dismiss();
            }

        }

    }

}
