/*
 * Drives the place chooser against a local venue search server holding three venues at known
 * distances from the chooser's position. The first test waits for the nearby list, then checks its
 * order and the venue a pick returns. The second filters the list by text, then follows the
 * new-place item into AddNewPlaceActivity and passes its result back through the chooser. setUp
 * registers the media manager provider and starts the server for each test, and tearDown closes
 * it.
 */
package com.htc.album.mapview.locationtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.foursquare.local.LocalVenueSearchServer;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.providers.media.MediaManagerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChoosePlaceActivityTest {
    private LocalVenueSearchServer mFoursquare;

    @Before
    public void setUp() throws Exception {
        // the media manager provider (saved places) starts with the app, on the main thread
        Robolectric.setupContentProvider(MediaManagerProvider.class, "mediamanager");
        mFoursquare = new LocalVenueSearchServer();
        mFoursquare.routeFoursquareHere();
        // around (25.0330, 121.5654): 100 m, 220 m and 2 km away
        mFoursquare.addVenue("v-far", "Far Market", 25.0510, 121.5654);
        mFoursquare.addVenue("v-220", "Tea House", 25.0350, 121.5654);
        mFoursquare.addVenue("v-100", "Noodle Bar", 25.0339, 121.5654);
    }

    @After
    public void tearDown() {
        mFoursquare.close();
    }

    private ActivityController<ChoosePlaceActivity> start() {
        // The place passed in carries a city id in its bundle extra; the second test checks that
        // the new place created from the chooser ends up with it.
        Collection place = new Collection("collection_location_place", "17", "Xinyi");
        Bundle extra = new Bundle();
        extra.putString("city_id", "taipei");
        place.setBundleExtra(extra);
        Intent intent = new Intent().putExtra("collection_data", place)
                .putExtra("Loc_latitude", 25.0330).putExtra("Loc_longitude", 121.5654);
        return Robolectric.buildActivity(ChoosePlaceActivity.class, intent).setup();
    }

    private ListAdapter waitForVenues(Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.nearby_place_list);
        String newPlace = activity.getString(R.string.albummapview_new_place);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            ListAdapter adapter = list.getAdapter();
            // The list counts as loaded only when it has rows and its first is the new-place item;
            // otherwise the loop sleeps 50 ms and idles again, for up to 200 rounds.
            if (adapter.getCount() > 0 && newPlace.equals(nameAt(activity, 0))) {
                return adapter;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("venue search did not finish");
    }

    /** The name the list shows at this position. */
    private String nameAt(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.nearby_place_list);
        // Builds the row straight from the adapter, so any position can be read whether or not the
        // list holds a child view for it.
        View row = list.getAdapter().getView(position, null, list);
        HtcListItem2LineText text = row.findViewById(R.id.place_candidate_name);
        return text.getPrimaryTextView().getText().toString();
    }

    @Test
    public void nearbyVenuesAreListedNearestFirstAndAPickIsReturned() throws Exception {
        ActivityController<ChoosePlaceActivity> controller = start();
        ChoosePlaceActivity activity = controller.get();
        ListAdapter adapter = waitForVenues(activity);
        // the "new place" item, then the venues within 300 m, nearest first
        assertEquals(3, adapter.getCount());
        assertEquals("Noodle Bar", nameAt(activity, 1));
        assertEquals("Tea House", nameAt(activity, 2));

        ListView list = activity.findViewById(R.id.nearby_place_list);
        // Position 2 is Tea House; picking it finishes the chooser with RESULT_OK and the venue as
        // new_nearby_place.
        list.performItemClick(null, 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        NearbyPlace picked = shadowOf(activity).getResultIntent().getParcelableExtra("new_nearby_place");
        assertEquals("v-220", picked.getPlaceId());
        // The venue is 0.002 degrees north, about 222 m, which is within the 5 m tolerance of 220.
        assertEquals(220, picked.getDistance(), 5);
    }

    @Test
    public void searchTextFiltersAndANewPlaceIsNamedAndReturned() throws Exception {
        ChoosePlaceActivity activity = start().get();
        waitForVenues(activity);
        ListView list = activity.findViewById(R.id.nearby_place_list);

        // These are TextWatcher arguments: three characters inserted at 0 over none. The
        // lower-case text matches Tea House, leaving one row and no new-place item.
        activity.onTextChanged("tea", 0, 0, 3);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tea House", nameAt(activity, 0));

        // Removing the three characters restores the full list, so position 0 is the new-place
        // item again.
        activity.onTextChanged("", 0, 3, 0);
        list.performItemClick(null, 0, 0);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewPlaceActivity.class.getName(), add.getComponent().getClassName());

        // the new place gets a name; save is off until there is one
        AddNewPlaceActivity addPlace = Robolectric.buildActivity(AddNewPlaceActivity.class, add).setup().get();
        Button save = addPlace.findViewById(R.id.save);
        assertFalse(save.isEnabled());
        ((EditText) addPlace.findViewById(R.id.new_place_name)).setText("My Cafe");
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(addPlace.isFinishing());
        NearbyPlace added = shadowOf(addPlace).getResultIntent().getParcelableExtra("new_nearby_place");
        assertEquals("My Cafe", added.getPlaceName());
        assertEquals("taipei", added.getCityId());
        // The new place takes the chooser's latitude and the city id from the place passed in.
        assertEquals(25.0330, added.getLatitude(), 1e-9);
        assertTrue(added.isUserLocalAddedPoi());

        // the choice goes back through the place chooser to its caller
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(addPlace).getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals("My Cafe", ((NearbyPlace) shadowOf(activity).getResultIntent()
                .getParcelableExtra("new_nearby_place")).getPlaceName());
    }
}
