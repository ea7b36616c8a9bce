/*
 * Robolectric tests of the dialog that offers an event row and a photo row for changing a date.
 * show() builds the dialog with a listener lambda that records each callback's arguments in
 * mResults, shows it, and flushes fragment transactions and the main looper. The tests click rows
 * and cancel the dialog, then check the recorded choice flag, type code, collection and bundle.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.modules.collection.GalleryCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditDateActionSelectorDialogTest {
    /**
     * One entry per listener call, holding isChooseDate, type, collection and bundle; the activity
     * argument is not kept.
     */
    private final ArrayList<Object[]> mResults = new ArrayList<Object[]>();

    private EditDateActionSelectorDialog show(Activity activity, GalleryCollection collection, Bundle bundle) {
        EditDateActionSelectorDialog dialog = new EditDateActionSelectorDialog(
                (isChooseDate, type, act, c, b) -> mResults.add(new Object[] { isChooseDate, type, c, b }), collection, bundle);
        // executePendingTransactions and the looper idle ensure the dialog is shown and its list
        // is built before show returns.
        dialog.show(activity.getFragmentManager(), "EditDateActionSelectorDialog");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pickingPhotoDateReportsItsTypeOnceAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalleryCollection event = new TimelineCollection(activity, "collection_timeline_day", "20260101", "New year");
        Bundle bundle = new Bundle();
        EditDateActionSelectorDialog dialog = show(activity, event, bundle);
        assertTrue(dialog.isShowing());

        // mMainView is the dialog's list, read directly; it holds two rows, the event row at 0 and
        // the photo row at 1.
        ListAdapter adapter = dialog.mMainView.getAdapter();
        assertEquals(2, adapter.getCount());
        View photoRow = adapter.getView(1, null, dialog.mMainView);
        // The row is clicked twice, yet only one result is recorded and the dialog ends up closed.
        dialog.mMainView.performItemClick(photoRow, 1, 1);
        dialog.mMainView.performItemClick(photoRow, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mResults.size());
        assertEquals(true, mResults.get(0)[0]);
        // The photo row reports type 5225 and passes on the same collection and bundle objects, as
        // assertSame checks.
        assertEquals(5225, mResults.get(0)[1]);
        assertSame(event, mResults.get(0)[2]);
        assertSame(bundle, mResults.get(0)[3]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eventRowAndCancelGiveTheirTypes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditDateActionSelectorDialog dialog = show(activity, null, null);
        View eventRow = dialog.mMainView.getAdapter().getView(0, null, dialog.mMainView);
        dialog.mMainView.performItemClick(eventRow, 0, 0);
        // The event row reports type 5224, and the dialog accepts a null collection and bundle.
        assertEquals(5224, mResults.get(0)[1]);

        dialog = show(activity, null, null);
        assertNotNull(dialog.getDialog());
        // Cancelling reports isChooseDate false with type 5223; it is the second entry because
        // mResults is kept across both dialogs.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, mResults.get(1)[0]);
        assertEquals(5223, mResults.get(1)[1]);
    }
}
