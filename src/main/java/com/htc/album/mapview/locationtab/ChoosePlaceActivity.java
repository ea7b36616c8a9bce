/*
 * Lets the user pick a place near the latitude and longitude passed in the launching intent.
 * onCreate shows a list holding one status row, and onResume starts a background loader. The
 * loader first reads cached places from a local database, then asks the Foursquare venue search
 * for up to 50 venues within 300 metres. Each step rebuilds the combined list through
 * updateAllPlaceList, and the UI thread then shows it. Typing in the action bar search field
 * filters that list by name. Tapping a place returns it as the result, and the add-new-place row
 * opens AddNewPlaceActivity, whose OK result is passed straight back.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.htc.album.mapview.BaseActivity;
import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.mediamanager.Collection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The background thread rebuilds mAllNearbyPlaceList inside synchronized updateAllPlaceList, while
 * the UI thread reads it through the equally synchronized getFilteredNearbyPlaces, so both hold
 * the activity's lock.
 */
public class ChoosePlaceActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
	private static final String TAG = ChoosePlaceActivity.class.getSimpleName();

	private static class NearbyPlaceComparator implements Comparator<NearbyPlace> {
		@Override
		public int compare(NearbyPlace lhs, NearbyPlace rhs) {
			// Orders places by ascending distance, and ties give 0. Collections.sort is stable, so
			// places at equal distance keep their response order, and a 45 m place sorts before a
			// 120 m one.
			return lhs.getDistance() < rhs.getDistance() ? -1 : (lhs.getDistance() > rhs.getDistance() ? 1 : 0);
		}
	}

	/*
	 * inner class, component to retrieve nearby place list
	 */
	private class PlaceListLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Created fresh in onResume and used only by querySavedPlaceList.
		 */
		private PlaceCacheDbHelper mDbHelper;

		public PlaceListLoader(PlaceCacheDbHelper helper) {
			mDbHelper = helper;
		}

		/**
		 * Joins the lines with their line breaks dropped, which leaves JSON text intact. A null
		 * stream yields an empty string, on which JSONTokener.nextValue throws a JSONException
		 * that the caller catches.
		 */
		private String streamToString(InputStream stream) throws IOException {
			String result = "";
			if (stream != null) {
				StringBuilder sb = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
				} finally {
					stream.close();
				}
				result = sb.toString();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. Clearing the flag makes the database
			// step build the searching status row.
			mIsPlaceListReady = false;
			showProgressOnActionBar();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// query saved place list in db
			querySavedPlaceList();

			// query foursquare list
			queryFoursquarePlaceList();

			return null;
		}

		/**
		 * Merges the cached places while the ready flag is still false. publishProgress then shows
		 * them through onProgressUpdate before the network request starts.
		 */
		private void querySavedPlaceList() {
			mSavedPlaceList = mDbHelper.querySavePlaceList(mCollection.getBundleExtra().getString("city_id"),
					mLatitude, mLongitude);
			updateAllPlaceList();
			publishProgress();
		}

		/**
		 * Parses the id, name, distance, lat and lng of each entry in response.venues. On a JSON
		 * or I/O failure it keeps whatever venues were parsed so far. The isCancelled checks
		 * return early without setting the ready flag, while the finally block still disconnects.
		 */
		private void queryFoursquarePlaceList() {
			List<NearbyPlace> downloadedNearbyPlaceList = new ArrayList<NearbyPlace>();

			// download from foursquare
			HttpURLConnection connection = null;
			try {
				FoursquareSearchApiBuilder builder = new FoursquareSearchApiBuilder();
				builder.appendArgument("intent", "browse");
				builder.appendArgument("limit", String.valueOf(50));
				builder.appendArgument("radius", String.valueOf(300));
				// Coordinates are joined by a comma, so 25.03 and 121.56 give 25.03,121.56, and
				// missing extras give 0.0,0.0.
				builder.appendArgument("ll", mLatitude + "," + mLongitude);
				URL apiUrl = builder.toUrl();

				if (isCancelled()) {
					return;
				}
				connection = (HttpURLConnection) apiUrl.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				if (isCancelled()) {
					return;
				}
				InputStream responseStream = connection.getInputStream();

				String jasonStr = streamToString(responseStream);
				JSONObject responseJson = (JSONObject) new JSONTokener(jasonStr).nextValue();
				JSONArray venuesJsonArray = responseJson.getJSONObject("response").getJSONArray("venues");
				for (int i = 0; i < venuesJsonArray.length(); i++) {
					if (isCancelled()) {
						return;
					}

					JSONObject venuesJson = venuesJsonArray.getJSONObject(i);
					JSONObject locationJson = venuesJson.getJSONObject("location");

					int distance = locationJson.getInt("distance");
					double latitude = locationJson.getDouble("lat");
					double longitude = locationJson.getDouble("lng");

					// mCityId is the same city_id key from the collection bundle that
					// querySavedPlaceList uses.
					downloadedNearbyPlaceList.add(new NearbyPlace(mCityId, venuesJson.getString("id"), venuesJson
							.getString("name"), distance, latitude, longitude));
				}
			} catch (JSONException je) {
				Logger.logW(TAG, "can't parse json", je);
			} catch (IOException e) {
				Logger.logW(TAG, "can't download poi", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			Logger.logD(TAG, "get foursquare list, size: " + downloadedNearbyPlaceList.size());
			// Sorted nearest first, then published by replacing the list reference, so
			// removeDuplicatePoi only ever sees a complete download.
			Collections.sort(downloadedNearbyPlaceList, new NearbyPlaceComparator());
			mFoursquarePlaceList = downloadedNearbyPlaceList;

			// Set before the rebuild, even after a failed download, so appendAddNewPlaceItem picks
			// the new-place or nothing-found text.
			mIsPlaceListReady = true;
			updateAllPlaceList();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread and applies any text already typed.
			refreshPlaceCandidateList(getFilteredNearbyPlaces());
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgressOnActionBar();
			refreshPlaceCandidateList(getFilteredNearbyPlaces());
		}
	}

	/*
	 * inner class, adapter to get view of place candidate list
	 */
	private class PlaceCandidateAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Either mAllNearbyPlaceList itself or a filtered copy of it. onItemClick reads this list
		 * directly, so clicks match what is drawn.
		 */
		private List<NearbyPlace> mNearbyPlaces;

		public PlaceCandidateAdapter(Context context, List<NearbyPlace> list) {
			mContext = context;
			mNearbyPlaces = list;
		}

		public void updateNearbyPlaces(List<NearbyPlace> list) {
			mNearbyPlaces = list;
		}

		@Override
		public int getCount() {
			return mNearbyPlaces.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the place. Rows are looked up in mNearbyPlaces
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflates a fresh row on every call, without reusing convertView.
			View v = inflater.inflate(R.layout.common_albummapview_place_candidate_item, parent, false);
			HtcListItem2LineText tv = (HtcListItem2LineText) v.findViewById(R.id.place_candidate_name);
			NearbyPlace nearbyPlace = mNearbyPlaces.get(position);
			// The status row shows its text with a secondary add-new-place line. Other rows show
			// the place's toString with the typed word highlighted.
			if (nearbyPlace.isAddNewPlaceItem()) {
				tv.setPrimaryText(nearbyPlace.getPlaceName());
				tv.setSecondaryText(R.string.albummapview_add_new_place);
				tv.setSecondaryTextVisibility(View.VISIBLE);
			} else {
				tv.setPrimaryText(highlightFilteringWord(mNearbyPlaces.get(position).toString()));
				tv.setSecondaryTextVisibility(View.GONE);
			}
			return v;
		}

	}

	/**
	 * The status row comes first, then the downloaded venues, then the saved places that are not
	 * duplicates.
	 */
	private List<NearbyPlace> mAllNearbyPlaceList = new ArrayList<NearbyPlace>();
	private List<NearbyPlace> mFoursquarePlaceList = new ArrayList<NearbyPlace>();
	private List<NearbyPlace> mSavedPlaceList = new ArrayList<NearbyPlace>();

	/**
	 * Stays false until the download step ends and selects the status row's text.
	 */
	private boolean mIsPlaceListReady;
	private PlaceListLoader mPlaceListLoader;
	private Collection mCollection;
	private PlaceCandidateAdapter mPlaceCandidateAdapter;
	/**
	 * Null until the first keystroke; null and empty both mean no filter.
	 */
	private String mFilteringWord;
	private double mLatitude;
	private double mLongitude;
	private int mHighlightColor;
	private ActionBarContainer mActionBarContainer;
	private ActionBarSearch mActionBarSearch;
	private String mCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_albummapview_place_candidate);

		// get data from intent
		Intent intent = getIntent();
		// The collection's bundle supplies city_id for both the cached lookup and the downloaded
		// places.
		mCollection = intent.getParcelableExtra("collection_data");
		mCityId = mCollection.getBundleExtra().getString("city_id");
		mLatitude = intent.getDoubleExtra("Loc_latitude", 0.0);
		mLongitude = intent.getDoubleExtra("Loc_longitude", 0.0);

		HtcListView nearbyPlaceList = (HtcListView) findViewById(R.id.nearby_place_list);
		nearbyPlaceList.setOnItemClickListener(this);

		HtcListItemSeparator foursquareLogo = (HtcListItemSeparator) findViewById(R.id.logo);
		foursquareLogo.setSeparatorWithPowerBy();
		foursquareLogo.setIcon(0, R.drawable.foursquare_logo);

		initHighlightColorValue(this);

		// The ready flag is still false here, so the list starts with only the searching row. The
		// adapter shares this list object until the loader's results replace it.
		appendAddNewPlaceItem();

		mPlaceCandidateAdapter = new PlaceCandidateAdapter(this, mAllNearbyPlaceList);
		nearbyPlaceList.setAdapter(mPlaceCandidateAdapter);
		
		// Only warns the user, since onResume still starts the loader.
		if (!isNetworkAvailable()) {
			showNoNetworkToast();
		}
	}
	
	/**
	 * True only when there is an active network that reports itself connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
	    if (mWifi == null || !mWifi.isConnected()) {
	    	return false;
	    } else {
	    	return true;	    	
	    }
	}
	
	private void showNoNetworkToast() {
		Toast.makeText(this, 
				getString(R.string.albummapview_no_network_for_searching_place),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows searching while not ready, nothing-found when ready with both lists empty, and
	 * otherwise new-place.
	 */
	private void appendAddNewPlaceItem() {
			if (!mIsPlaceListReady) {
				mAllNearbyPlaceList.add(new NearbyPlace(getString(R.string.albummapview_searching_for_places), getString(R.string.albummapview_searching_for_places)));
			} else {
				if (mSavedPlaceList.isEmpty() && mFoursquarePlaceList.isEmpty()) {
					mAllNearbyPlaceList.add(new NearbyPlace(getString(R.string.albummapview_no_nearby_place_found), 
							getString(R.string.albummapview_no_nearby_place_found)));
				} else {
					mAllNearbyPlaceList.add(new NearbyPlace(getString(R.string.albummapview_new_place), getString(R.string.albummapview_new_place)));
				}
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause cancels the loader and clears this field, so each return to the activity reloads
		// both sources.
		if (mPlaceListLoader == null) {
			mPlaceListLoader = new PlaceListLoader(new PlaceCacheDbHelper(this));
			mPlaceListLoader.execute();
		}
	}

	@Override
	protected void onPause() {
		if (mPlaceListLoader != null) {
			// cancel(true) interrupts the background thread, and the isCancelled checks stop the
			// download between steps.
			mPlaceListLoader.cancel(true);
			mPlaceListLoader = null;
		}
		super.onPause();
	}

	@Override
	protected void initActionBar(ActionBarExt actionBarExt) {
		if (actionBarExt != null) {
			mActionBarContainer = actionBarExt.getCustomContainer();

			if (mActionBarContainer != null) {
				mActionBarSearch = new ActionBarSearch(this);
				mActionBarContainer.addCenterView(mActionBarSearch);
				mActionBarContainer.setBackUpEnabled(true);
				mActionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}

				});

				// Only onTextChanged does work; the other two TextWatcher methods are empty.
				mActionBarSearch.getAutoCompleteTextView().addTextChangedListener(this);
			}
		}
	}

	/**
	 * Duplicates are removed from mSavedPlaceList before it is appended, so a place found in both
	 * sources appears once, as the downloaded venue. For example, saved A and B with downloaded B
	 * and C give the status row, B, C, A.
	 */
	private synchronized void updateAllPlaceList() {
		mAllNearbyPlaceList = new ArrayList<NearbyPlace>();
		appendAddNewPlaceItem();
		removeDuplicatePoi();
		mAllNearbyPlaceList.addAll(mFoursquarePlaceList);
		mAllNearbyPlaceList.addAll(mSavedPlaceList);
	}

	/**
	 * Keeps each saved place that has an id and no isSamePlace match among the downloaded venues.
	 * On the first load the downloaded list is still empty at the database step, so only places
	 * without an id are removed there.
	 */
	private void removeDuplicatePoi() {
		List<NearbyPlace> filteredSavedPoiList = new ArrayList<NearbyPlace>();
		for (NearbyPlace savedPoi : mSavedPlaceList) {
			// saved places without a place id are dropped
			if (TextUtils.isEmpty(savedPoi.getPlaceId())) {
				continue;
			}

			boolean duplicated = false;
			for (NearbyPlace onlinePoi : mFoursquarePlaceList) {
				if (savedPoi.isSamePlace(onlinePoi)) {
					duplicated = true;
					break;
				}
			}

			if (!duplicated) {
				filteredSavedPoiList.add(savedPoi);
			}
		}

		mSavedPlaceList = filteredSavedPoiList;
	}

	private void showProgressOnActionBar() {
		// The container is null until initActionBar finds one, and the progress indicator is
		// skipped until then.
		if (mActionBarContainer != null) {
			mActionBarContainer.setProgressVisibility(View.VISIBLE);
		}
	}

	private void dismissProgressOnActionBar() {
		if (mActionBarContainer != null) {
			mActionBarContainer.setProgressVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes any OK result through unchanged and closes. Other result codes leave this list
		// open; the request code is not checked.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();			
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// Positions index the filtered list the adapter shows, so that list is used. The size
		// check guards against a list changed since it was drawn.
		List<NearbyPlace> nearbyPlaces = mPlaceCandidateAdapter.mNearbyPlaces;
		if (position < nearbyPlaces.size()) {
			NearbyPlace selectedPlace = nearbyPlaces.get(position);
			if (selectedPlace.isAddNewPlaceItem()) {
				Intent addNewPlaceIntent = new Intent();
				addNewPlaceIntent.setClass(this, AddNewPlaceActivity.class);
				addNewPlaceIntent.putExtra("collection_data", mCollection);
				addNewPlaceIntent.putExtra("Loc_latitude", mLatitude);
				addNewPlaceIntent.putExtra("Loc_longitude", mLongitude);
				startActivityForResult(addNewPlaceIntent, 9001);				
			} else {
				Intent data = new Intent();
				// The caller receives the chosen place in the new_nearby_place extra.
				data.putExtra("new_nearby_place", selectedPlace);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Marks each case-insensitive match and scans onward from the end of the previous match, so
	 * matches never overlap. The word aa in aaaa marks 0 to 2 and 2 to 4. Matches get the
	 * highlight background and black text, and an empty word returns the plain text.
	 */
	private SpannableString highlightFilteringWord(String nearbyPlace) {
		SpannableString spString = null;
		if (!TextUtils.isEmpty(mFilteringWord)) {
			String lowerCaseNearbyPlace = nearbyPlace.toLowerCase();
			String filteringWord = mFilteringWord.toLowerCase();

			spString = new SpannableString(nearbyPlace);
			int index = -1;
			int startFrom = 0;
			while ((index = lowerCaseNearbyPlace.indexOf(filteringWord, startFrom)) > -1) {
				int endIndex = index + filteringWord.length();
				spString.setSpan(new BackgroundColorSpan(mHighlightColor), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spString.setSpan(new ForegroundColorSpan(0xff000000), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
				startFrom = endIndex;
			}
		} else {
			spString = new SpannableString(nearbyPlace);
		}
		return spString;
	}

	private void initHighlightColorValue(Context context) {
		// Read once in onCreate, before any row is drawn.
		mHighlightColor = context.getResources().getColor(R.color.text_selection_color);		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke refilters and redraws the list, and the clear icon shows only while
		// there is text.
		mFilteringWord = s.toString();
		mActionBarSearch.setClearIconVisibility(TextUtils.isEmpty(mFilteringWord) ? View.GONE : View.VISIBLE);
		refreshPlaceCandidateList(getFilteredNearbyPlaces());
	}

	/**
	 * With no word, returns the shared list itself, status row included. Otherwise it returns a
	 * new list of places whose names contain the word case-insensitively, without the status row,
	 * so caf keeps Cafe Rio and Blue Cafe.
	 */
	private synchronized List<NearbyPlace> getFilteredNearbyPlaces() {
		List<NearbyPlace> nearbyPlaces = new ArrayList<NearbyPlace>();
		if (TextUtils.isEmpty(mFilteringWord)) {
			nearbyPlaces = mAllNearbyPlaceList;
		} else {
			for (NearbyPlace poiName : mAllNearbyPlaceList) {
				if (poiName.getPlaceName().toLowerCase().contains(mFilteringWord.toLowerCase()) && !poiName.isAddNewPlaceItem()) {
					nearbyPlaces.add(poiName);
				}
			}			
		}
		return nearbyPlaces;
	}

	private void refreshPlaceCandidateList(List<NearbyPlace> nearbyPlaces) {
		// Every caller, onProgressUpdate, onPostExecute and onTextChanged, runs on the UI thread,
		// as notifyDataSetChanged needs.
		mPlaceCandidateAdapter.updateNearbyPlaces(nearbyPlaces);		
		mPlaceCandidateAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Prefixes every argument with an ampersand, the first one included, so the query reads
	 * search?&v=… Values are appended without URL encoding, which suits the numeric and
	 * comma-joined values passed here.
	 */
	private static class FoursquareSearchApiBuilder {
		private StringBuilder mUrlBuilder;
		
		public FoursquareSearchApiBuilder() {
			mUrlBuilder = new StringBuilder("https://api.foursquare.com/v2/venues/search?");
			appendArgument("v", "20130901");
			appendArgument("client_id", "YOUR_FOURSQUARE_CLIENT_ID");
			appendArgument("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");			
		}
		
		public void appendArgument(String key, String value) {
			mUrlBuilder.append("&").append(key).append("=").append(value);
		}
		
		public URL toUrl() throws MalformedURLException {
			return new URL(mUrlBuilder.toString());
		}
	}	
}
