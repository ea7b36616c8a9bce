package com.htc.videohighlights.settings2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.lib1.cc.widget.IDividerController;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.videohighlights.layout.MyFrameLayout;
import com.htc.videohighlights.util.IntentHelper;
import com.htc.videohighlights.widget.HighlightActionBarExt;
import com.htc.videohighlights.widget.VHCircularCheckBox;
import com.htc.videohighlights.widget.VHFooter;
import com.htc.videohighlights.widget.VHFooterButton;
import com.htc.videohighlights.widget.VHListItem;
import com.htc.videohighlights.widget.VHListItem2LineText;
import com.htc.videohighlights.widget.VHListItemSeparator;
import com.htc.videohighlights.widget.VHListView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.detector.AudioUtil;
import com.htc.zeroediting.detector.GainAndValleyAnalyzer;
import com.htc.zeroediting.detector.ValleyDetector;
import com.htc.zeroediting.util.FileUtils;

public class VideoSettingsActivity extends VideoHighlightBaseActivity implements View.OnClickListener,
                                                                                 AudioLengthController.OnGainModeChangeListener,
                                                                                 AudioPlayerController.PlayerControllerInterface,
                                                                                 AudioWaveController.WaveControllerCallback,
                                                                                 VHListView.OnItemClickListener,
                                                                                 GainAndValleyAnalyzer.GainAndValleyAnalyzerListener {

	public static final int    MSG_TRIM_RANGE_UPDATE   = 2001;
	public static final int    GAIN_MODE_LONG          = 3;
	public static final int    GAIN_MODE_MEDIUM        = 2;
	public static final int    GAIN_MODE_SHORT         = 1;
	public static final int    GAIN_MODE_CUSTOM        = 4;
	public static final int    MODE_LONG_MS            = 90000;
	public static final int    MODE_MEDIUM_MS          = 30000;
	public static final int    MODE_SHORT_MS           = 15000;
	public static final String SUGGESTED_SEGMENT       = "SUGGESTED_SEGMENT";
	public static final String GAIN_MODE               = "GAIN_MODE";

	public static final String TRIMMING_AUDIO_FILE_PATH = "TRIMMING_AUDIO_FILE_PATH";
	public static final String PROJECT_FILE_PATH = "PROJECT_FILE_PATH";
	public static final String USER_SELECTED_FILE_PATH = "USER_SELECTED_FILE_PATH";
	public static final String OPTION_INCLUDE_SOURCE_AUDIO = "OPTION_INCLUDE_SOURCE_AUDIO";
	public static final String OPTION_CHRONOLOGICAL_PLAYBACK = "OPTION_CHRONOLOGICAL_PLAYBACK";
	public static final String TRIMMING_AUDIO_START_TIME = "TRIMMING_AUDIO_START_TIME";
	public static final String TRIMMING_AUDIO_END_TIME = "TRIMMING_AUDIO_END_TIME";

	public static final int DEFAULT_GAIN_MODE = GAIN_MODE_CUSTOM;
	public static final int DEFAULT_SUGGESTED_SEGMENT = 0;
	public static final int DEFAULT_START_TIME_MS     = 0;
	public static final int DEFAULT_END_TIME_MS       = 0;

	private static final String TAG                = "VideoSettingsActivity";
	private static final boolean IS_SHIPPING_ROM   = true;

	private static final int MSG_ANALYSIS_COMPLETE = 1001;

	// ------------------------------------------------------------------------------------------ //
	// Message Handler
	// ------------------------------------------------------------------------------------------ //
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			case MSG_ANALYSIS_COMPLETE:

				/*
				 * Update GUI by the results from analyzer
				 */
				mHighlightActionBarExt.removeLoadingIndicator();

				// Both the wave controller and the analyzer's waveform must exist. Otherwise the
				// result is only logged.
				if (mItem_WAVE != null && mGainAndValleyAnalyzer.getWaveform() != null) {

					// Any exception from the analyzer data is printed and swallowed. The loading
					// indicator has already been removed, so the screen leaves the loading state
					// either way.
					try { // handle any runtime exception

						double [] waveform           = mGainAndValleyAnalyzer.getWaveform();
						int[]     valleyStart        = mGainAndValleyAnalyzer.getValleyStart();
						int[]     valleyEnd          = mGainAndValleyAnalyzer.getValleyEnd();
						int       timeMsPerFrame     = mGainAndValleyAnalyzer.getTimeMsPerFrame();
						
						// The clip length in ms is the frame count times the frame duration. For
						// example, 3000 frames × 20 ms = 60,000 ms, which enables short, medium
						// and custom.
						int mWavelength = waveform.length * timeMsPerFrame;
						// An empty waveform is thrown into the catch below, so setSource is
						// skipped and the error is only printed.
						if (waveform.length <= 0)
							throw new IllegalArgumentException("getWaveform().length <= 0");

						/*
						 * configLengthController()
						 * 
						 * Enable buttons base on the clip length,
						 */
						if (true == configLengthController(mWavelength)) {

							mItem_WAVE.setSource(
									waveform,
									valleyStart, valleyEnd,
									timeMsPerFrame,
									mGainMode, mSuggestedSegment,
									mAudioPath);

						} else {
							/*
							 * If waveform wouldn't be feeded into mItem_WAVE,
							 * i.e. configLengthController() returns false,
							 * mItem_WAVE.resetSource() is called to indicate the 'inactivity'.
							 */
							mItem_WAVE.resetSource();

						} // end of: if (true == configLengthController(<clip length>)
						
						/*
						 * In custom mode, a pre-trimmed range is applied to the waveform once,
						 * then mPreTrimmedStartTime and mPreTrimmedEndTime are cleared.
						 */
						if (VideoSettingsActivity.GAIN_MODE_CUSTOM == mGainMode &&
								(( mPreTrimmedEndTime - mPreTrimmedStartTime ) > 0)) {
							
							mItem_WAVE.setRangeByRealTimeMs(
									mPreTrimmedStartTime, 
									mPreTrimmedEndTime);
							
							// to align by attractor method
							mItem_WAVE.bossPreferedAlignment();

							// then reset them
							mPreTrimmedStartTime = DEFAULT_START_TIME_MS;
							mPreTrimmedEndTime   = DEFAULT_END_TIME_MS;
							
						} // end of: if (VideoSettingsActivity.GAIN_MODE_CUSTOM == mGainMode ...
						
					} catch (Exception e) {
						
						dumpExceptionWithDlg(e);
						
					} // end of: try { ... } catch (Exception e) {		

				} else {

					Log.e(TAG, "onAnalysisComplete: no audioController or waveform provided");

				} // end of: if (mItem_WAVE != null ...) ... else {

				break;

			} // end of: switch ...

			// Messages with other codes fall through to the default handling.
			super.handleMessage(msg);

		} // end of: public void handleMessage(Message msg) {

		/*
		 * configLengthController()
		 * 
		 * Enable buttons base on the clip length
		 */
		private boolean configLengthController(int duration_ms) {

			boolean iRet = true;

			Log.i(TAG, "configLengthController(): duration_ms=" + duration_ms);

			// The thresholds are inclusive. A 30,000 ms clip gets medium, a 45,000 ms clip gets
			// short, medium and custom, and anything under 15,000 ms gets custom only. Custom is
			// always offered.
			if (duration_ms >= MODE_LONG_MS) {
				mItem_LENGTH.setAvailableModes(GAIN_MODE_SHORT, 
						GAIN_MODE_MEDIUM,
						GAIN_MODE_LONG, 
						GAIN_MODE_CUSTOM);

			} else if (duration_ms >= MODE_MEDIUM_MS) {
				mItem_LENGTH.setAvailableModes(GAIN_MODE_SHORT,
						GAIN_MODE_MEDIUM,
						GAIN_MODE_CUSTOM);

			} else if (duration_ms >= MODE_SHORT_MS) {
				mItem_LENGTH.setAvailableModes(GAIN_MODE_SHORT, 
						GAIN_MODE_CUSTOM);

			} else {
				mItem_LENGTH.setAvailableModes(GAIN_MODE_CUSTOM);

			} // end of: if (duration_ms >= MODE_LONG_MS) ... else ...

			// The current mode is reapplied after the available set changes, so the control shows
			// the mode restored from the caller or chosen earlier.
			mItem_LENGTH.setActiveMode(mGainMode);			

			return iRet;

		} // end of: private boolean configLengthController(int duration_ms) {	

	}; // end of: Handler mHandler = new Handler() {

	// ------------------------------------------------------------------------------------------ //
	// APPs Life Cycles
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onPause() {

		super.onPause();

		// The player is created in initListViewComponents. The null check covers any call that
		// comes before that.
		if (mItem_MEDIAPLAYER != null)
			mItem_MEDIAPLAYER.sendEmptyMsg(1104);

	} // end of:  public void onPause() {

	@Override
	public void onResume() {

		super.onResume();

		if (mItem_MEDIAPLAYER != null) {

			mItem_MEDIAPLAYER.sendEmptyMsg(1103);

		} // end of: if (mItem_MEDIAPLAYER != null) ...

	} // end of: onResume() {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/*
		 * setContentView() .. initComponents() .. initParameters()
		 */
		setContentView(R.layout.videosettings2);
		// The order matters. initComponents creates the list items, the checkboxes and the
		// analyzer listener, and initParameters uses all of them and starts the analysis.
		// configMyFrameLayout needs the content view to exist.
		initComponents();
		initParameters();
		configMyFrameLayout();

	} // end of:  public void onCreate(Bundle savedInstanceState) {

	// ------------------------------------------------------------------------------------------ //
	// Interfaces - GainAndValleyAnalyzer.GainAndValleyAnalyzerListener
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onAnalysisComplete() {

		Log.i(TAG, "onAnalysisComplete()");	
		// An end point is computed only when no end time was supplied, so a range passed in by the
		// caller is never overwritten. After a new track is picked the end time is reset to 0, so
		// the end point is computed again for that track.
		if(mPreTrimmedEndTime <= 0) {
			AudioUtil.checkAudioProperty(this, this, mAudioPath);         
			String mime = AudioUtil.getMusicMime();
			long   mAudioDuration = AudioUtil.getMusicDuration();

			if(null != mime) {
				generateEndPoint(mAudioPath, mAudioDuration, mime);
			} 
		}
		// Posting MSG_ANALYSIS_COMPLETE moves the GUI update onto the thread that
		// built mHandler, the same thread that constructed the activity.
		mHandler.sendEmptyMessage(MSG_ANALYSIS_COMPLETE);        

	} // end of: public void onAnalysisComplete() {

	@Override
	public void onResultChanged() {

		// Four slots are used: 0 is the start in ms, 1 is the end in ms and 3 is the suggested
		// segment. Slot 2 is not read here. On a false return the player gets nothing.
		long[] result = new long[4];

		if (mItem_WAVE.getResult(result)) {

			mItem_MEDIAPLAYER.sendEmptyMsg(1102);
			mItem_MEDIAPLAYER.sendResultMsg(result);
			mSuggestedSegment = result[RESULT_IDX_SUGGESTED_SEGMENT];

		} // end of: if (mItem_WAVE.getResult(result)) ...

	} // end of: public void onResultChanged() {

	// ------------------------------------------------------------------------------------------ //
	// Interfaces - AudioWaveController.WaveControllerCallback
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onResultChangeBegin(boolean isRightTriggered) {

		// The player gets the new range as soon as a drag starts, not only when it ends.
		onResultChanged();

	} // end of: public void onResultChangeBegin(boolean isRightTriggered) {

	@Override
	public void onResultChangeComplete(boolean isRightTriggered) {

		if (isRightTriggered) {

			mItem_MEDIAPLAYER.sendEmptyMsg(1106);

		} else {

			mItem_MEDIAPLAYER.sendEmptyMsg(1105);

		} // end of: if (isRightTriggered) ... else ...

	} // end of: public void onResultChangeComplete(boolean isRightTriggered) {

	@Override
	public void onVerticalScroll(int y) {

		if (mListView != null) {
			mListView.startScrollListView(y);
		}
		

	} // end of: public void onVerticalScroll(int y) {

	// ------------------------------------------------------------------------------------------ //
	// Interfaces - AudioLengthController.OnGainModeChangeListener
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onModeChanged(int mode) {

		/*
		 * Switching the gain mode resets SUGGESTED_SEGMENT;
		 * a non-custom mode regenerates the section from the analyzer.
		 */
		mUserSelectedMusic = mAudioPath;

		// reset as default
		mSuggestedSegment  = DEFAULT_SUGGESTED_SEGMENT;                         
		mGainMode          = mode;                
		
		// In custom mode the waveform keeps its current range and is only switched to free
		// editing. Any other mode recomputes the section and redraws through the handler.
		if(mGainMode != GAIN_MODE_CUSTOM) {
			// 01. update gain mode start and end point
			mGainAndValleyAnalyzer.generateSectionStartAndEnd(mGainMode);	                	

			// 02. show wave form
			mHandler.sendEmptyMessage(MSG_ANALYSIS_COMPLETE);
		}else {

			mItem_WAVE.setCustomMode(); 
		} // end of: if (mGainMode != GAIN_MODE_CUSTOM) ...

	} // end of: public void onModeChanged(int mode) {

	// ------------------------------------------------------------------------------------------ //
	// Interfaces - OnProgressChanged
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onProgressChanged(int progress_ms) {

		/*
		 * update wave controller
		 */
		mItem_WAVE.setProgress(progress_ms);

	} // end of: public void onProgressChanged(int progress_ms) {

	// ------------------------------------------------------------------------------------------ //
	// Interfaces - OnRequestNewMusic
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onRequestNewAudioTrack() {

		// A track already chosen by the user tells the picker it may skip trimming.
		boolean skipTrim = (mUserSelectedMusic != null);
		IntentHelper.launchMusicSearch(VideoSettingsActivity.this,
				VideoSettingsActivity.REQUEST_MUSIC_PICKER,
				mAudioPath, skipTrim, 0, false);

	} // end of: public void onRequestNewAudioTrack() {

	// ------------------------------------------------------------------------------------------ //
	// private const Methods
	// ------------------------------------------------------------------------------------------ //
	private void dumpExceptionWithDlg(Exception e) {

		e.printStackTrace(); 

	} // end of: private void dumpExceptionWithDlg(Exception e) {

	// ------------------------------------------------------------------------------------------ //
	// Public Methods
	// ------------------------------------------------------------------------------------------ //
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// An exception during dispatch is printed and swallowed, and the event is reported as not
		// consumed (false).
		boolean bRtn = false;

		try
		{
			bRtn = super.dispatchTouchEvent(ev);
		}
		catch (Exception e)
		{

			dumpExceptionWithDlg(e);

		} // end of: try { ... 

		return bRtn;

	} // end of: public boolean dispatchTouchEvent(MotionEvent ev) { 

	// ------------------------------------------------------------------------------------------ //
	// Public Methods implemented in Interface 
	// ------------------------------------------------------------------------------------------ //
	@Override
	public void onItemClick(VHListView parent, View view, int position, long id) {

		if (view == mItem_USE_VIDEO_AUDIO) { 							// USE_VIDEO_AUDIO

			// The whole row acts as the toggle. The field always follows the checkbox state after
			// the toggle. If the row has no checkbox, nothing changes.
			VHCircularCheckBox checkBox = (VHCircularCheckBox) view.findViewById(R.id.listitem_checkbox);
			if (checkBox != null) {

				checkBox.toggle();
				m_bUSE_VIDEO_AUDIO = checkBox.isChecked();

			} // end of: if (checkBox != null) ...

		} else if (view == mItem_CHRONOLOGICAL_PLAYBACK) { 				// CHRONOLOGICAL_PLAYBACK	

			VHCircularCheckBox checkBox = (VHCircularCheckBox) view.findViewById(R.id.listitem_checkbox);
			if (checkBox != null) {

				checkBox.toggle();
				m_bCHRONOLOGICAL_PLAYBACK = checkBox.isChecked();

				// The secondary text is kept in step with the checkbox on every toggle, just as
				// initParameters sets it at start.
				mTextCHRONOLOGICAL_PLAYBACK.setSecondaryText((m_bCHRONOLOGICAL_PLAYBACK) ? R.string.vsa_checkbox_on : R.string.vsa_checkbox_off );

			} // end of: if (checkBox != null) ... 

		} else if (view == mItem_MEDIAPLAYER) {							// MEDIAPLAYER

			if(null != mItem_MEDIAPLAYER) mItem_MEDIAPLAYER.playMusic();

		} else if (view == mItem_MEDIASEARCH) {							// MEDIASEARCH

			onRequestNewAudioTrack();

		} // end of: if (view == mItem_USE_VIDEO_AUDIO) ...	

	} // end of: public void onItemClick(VHListView parent, View view, int position, long id) {

	@Override
	public void onClick(View v) {

		final int id = v.getId();
		if (id == R.id.cancel) {

			setResult(Activity.RESULT_CANCELED);

			finish();

		} else if (id == R.id.done) {

			long[] resultArray = new long[4];
			Bundle bundle = buildBasicResult();

			// getResult fills indices 0 (start ms), 1 (end ms) and 3 (segment). A false return
			// leads to the fallback below, which reports custom mode with the stored pre-trim
			// times. Those times may be zero if the handler has already applied and cleared them.
			if (mItem_WAVE.getResult(resultArray)) {

				bundle = buildBasicResult();

				bundle.putInt(VideoSettingsActivity.GAIN_MODE,                           mGainMode);
				bundle.putLong(VideoSettingsActivity.SUGGESTED_SEGMENT,                  resultArray[RESULT_IDX_SUGGESTED_SEGMENT]);
				bundle.putLong(VideoSettingsActivity.TRIMMING_AUDIO_START_TIME,          resultArray[RESULT_IDX_START_TIME_MS]);
				bundle.putLong(VideoSettingsActivity.TRIMMING_AUDIO_END_TIME,            resultArray[RESULT_IDX_END_TIME_MS]);

				Intent intent = new Intent();
				intent.putExtras(bundle);

				setResult(Activity.RESULT_OK, intent);

				finish();

			} else {
				if(mAudioPath != null) {
					bundle.putInt(VideoSettingsActivity.GAIN_MODE,                  VideoSettingsActivity.GAIN_MODE_CUSTOM);
					bundle.putLong(VideoSettingsActivity.SUGGESTED_SEGMENT,         DEFAULT_SUGGESTED_SEGMENT);
					bundle.putLong(VideoSettingsActivity.TRIMMING_AUDIO_START_TIME, mPreTrimmedStartTime);
					bundle.putLong(VideoSettingsActivity.TRIMMING_AUDIO_END_TIME,   mPreTrimmedEndTime);

					Intent intent = new Intent();
					intent.putExtras(bundle);

					setResult(Activity.RESULT_OK, intent);

					finish();
				} else {
					Log.e(TAG, "FATAL: no source provided, return RESULT_CANCELED");
					setResult(RESULT_CANCELED);
					finish();
				}

			} // end of: if (mItem_WAVE.getResult(resultArray)) ... else {

		} // end of: if (id == R.id.cancel) ... else if (id == R.id.done) ...

	} // end of: public void onClick(View v) {

	// ------------------------------------------------------------------------------------------ //
	// Private Methods for APPs
	// ------------------------------------------------------------------------------------------ //
	private Bundle buildBasicResult() {

		Bundle bundle = new Bundle();

		bundle.putString(VideoSettingsActivity.TRIMMING_AUDIO_FILE_PATH,
				mAudioPath);

		// if user selects a new audio file,
		// we should keep it for the next starting point.
		if (mItem_WAVE.isAudioCustomed()) {

			mUserSelectedMusic = mAudioPath;

		} // end of: if (mItem_WAVE.isAudioCustomed()) {

		bundle.putString(VideoSettingsActivity.USER_SELECTED_FILE_PATH, mUserSelectedMusic);
		bundle.putBoolean(VideoSettingsActivity.OPTION_INCLUDE_SOURCE_AUDIO, m_bUSE_VIDEO_AUDIO);
		bundle.putBoolean(VideoSettingsActivity.OPTION_CHRONOLOGICAL_PLAYBACK, m_bCHRONOLOGICAL_PLAYBACK);
		
		bundle.putString(VideoSettingsActivity.PROJECT_FILE_PATH, mProjectPath);

		return bundle;

	} // end of: private Bundle buildBasicResult() {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_MUSIC_PICKER) {    

			if(resultCode == RESULT_OK) {

				Log.d(TAG, "onActivityResult(): REQUEST_MUSIC_PICKER, RESULT_OK");

				/*
				 *  Obtain the audio file picked by the user
				 */
				if(data != null)
				{
					Uri musicUri = null;
					if(data.getStringExtra("music_uri") != null){
						musicUri = Uri.parse(data.getStringExtra("music_uri"));
					}

					String musicPath    = data.getStringExtra("music_path");
					boolean isFromLocal = data.getBooleanExtra("music_from_zoe_library", false);
					String currentMusicFilename = null;

					if (musicUri != null) {

						// A content URI takes priority over the plain path. It is resolved to a
						// file path through the MediaStore DATA column.
						currentMusicFilename = FileUtils.getRealPathFromURI(this, MediaStore.Audio.Media.DATA, musicUri);

					} else currentMusicFilename = musicPath;

					// A null result means the track was not accepted. The current track and all
					// trim state then stay unchanged.
					String newTrackPath = AudioUtil.checkAudioProperty(this, this, currentMusicFilename);

					if (newTrackPath != null) {

						mUserSelectedMusic = newTrackPath;
						mAudioPath         = newTrackPath;

						// reset for waveform
						mPreTrimmedStartTime = DEFAULT_START_TIME_MS;
						mPreTrimmedEndTime   = DEFAULT_END_TIME_MS;
						mGainMode            = DEFAULT_GAIN_MODE;
						mSuggestedSegment    = DEFAULT_SUGGESTED_SEGMENT;

						// launch mGainAndValleyAnalyzer
						updateSourceFile(mAudioPath, mGainMode);

					} else {

						Log.e(TAG, "onActivityResult: no audioPath found! Aborted!");

					} // end of: if(newTrackPath != null) { ... else { ...           

				} // end of: if(data != null) { ...

			} // end of: if(resultCode == RESULT_OK) { ...       

		} // end of: if (requestCode == REQUEST_MUSIC_PICKER) {

	} // end of: public void onActivityResult(int requestCode, int resultCode, Intent data) {

	// ------------------------------------------------------------------------------------------ //
	// Private Methods
	// ------------------------------------------------------------------------------------------ //
	private void updateSourceFile(String currentMusicPath, int mode) {

		// The mode is stored even when the path is null, so a later result reports it.
		mGainMode = mode;

		if (currentMusicPath != null) {

			// 01. display animation for waveform UI
			mHighlightActionBarExt.addLoadingIndicator();                

			// 02. destroy and invalid for old waveform info
			mItem_WAVE.resetSource();

			// 03. initialize wavefile and MediaPlay
			mItem_MEDIAPLAYER.setSource(currentMusicPath, (this.mUserSelectedMusic != null));


			// 04. start mGainAndValleyAnalyzer
			mGainAndValleyAnalyzer.start(currentMusicPath, mode,
					getApplicationContext());                 

		} else {

			Log.e(TAG, "updateSourceFile(): no source file path provided");

		} // end of:  if(currentMusicPath != null) { ... else { ...

	} // end of: private void updateSourceFile(String currentMusicPath, int mode) { 	

	private void generateEndPoint(String path, long musicDuartionUs, String mime) {
		ValleyDetector vd = new ValleyDetector( path, musicDuartionUs);
		vd.generateEndPoint(getApplicationContext(), mime);
		// The detector reports its end time in microseconds and the field holds milliseconds, so
		// it is divided by 1000: an end of 95,500,000 becomes 95,500 ms. A positive value here
		// also makes the custom-mode block in the handler apply the range.
		mPreTrimmedEndTime = (vd.getMusicEndTimeUs() / 1000);                
	}				

	// ------------------------------------------------------------------------------------------ //
	// Private Methods
	// ------------------------------------------------------------------------------------------ //	
	private void initComponents() {

		/*
		 *  initComponents() -> ActionBar
		 */
		mHighlightActionBarExt = new HighlightActionBarExt(this, getActionBar());
		mHighlightActionBarExt.updateTitleText(getString(R.string.vsa_activity_title));
		mHighlightActionBarExt.addLoadingIndicator();

		/*
		 * initComponents() -> ListView.initListViewComponents()
		 */
		SettingsAdapter  listViewAdapter = new SettingsAdapter();

		mListView = (ZHtcListView) findViewById(R.id.listview);
		mListView.setAdapter(listViewAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(false);
		mListView.setItemsCanFocus(true);
		mListView.setDividerController(listViewAdapter);

		initListViewComponents();

		/*
		 * initComponents() -> Footer
		 */
		mFooter = (VHFooter) findViewById(R.id.footer);
		mFooter.ReverseLandScapeSequence(true);
		mCancel = (VHFooterButton) findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
		mDone = (VHFooterButton) findViewById(R.id.done);
		mDone.setOnClickListener(this);

		/*
		 * mGainAndValleyAnalyzer function
		 */
		mGainAndValleyAnalyzer.setGainAndValleyAnalyzerListener(this);  

	} // end of: private void initComponents() {    

	private void initListViewComponents() {

		/*
		 * LENGTH
		 */
		mItem_LABEL_LENGTH = new VHListItemSeparator(this);
		mItem_LABEL_LENGTH.setText(0, R.string.vsa_listitem_label_length);

		// The controllers are inflated without a parent because the adapter returns them directly
		// as row views.
		mItem_LENGTH = (AudioLengthController) getLayoutInflater().inflate(R.layout.videosettings2_length, null);
		mItem_LENGTH.setOnGainModeChangeListener(this);

		/*
		 * SELECTED_TRACK
		 */
		mItem_LABEL_SELECTED_TRACK = new VHListItemSeparator(this);
		mItem_LABEL_SELECTED_TRACK.setText(0, R.string.vsa_listitem_label_selected_track);

		mItem_WAVE = (AudioWaveController) getLayoutInflater().inflate(R.layout.videosettings2_selected_track, null);	
		mItem_WAVE.setWaveControllerCallback(this);

		mItem_MEDIAPLAYER = new AudioPlayerController(this);
		mItem_MEDIAPLAYER.setOnProgressChangedListener(this);

		mItem_MEDIASEARCH = new AudioSearchController(this);

		/*
		 * PLAYBACK
		 */
		mItem_LABEL_PLAYBACK = new VHListItemSeparator(this);
		mItem_LABEL_PLAYBACK.setText(0, R.string.vsa_listitem_label_playback);

		mItem_USE_VIDEO_AUDIO = (VHListItem) getLayoutInflater().inflate(R.layout.videosettings2_checkitem, null);
		mItem_CHRONOLOGICAL_PLAYBACK = (VHListItem) getLayoutInflater().inflate(R.layout.videosettings2_checkitem, null);

		mTextUSE_VIDEO_AUDIO = (VHListItem2LineText) mItem_USE_VIDEO_AUDIO.findViewById(R.id.listitem_text);
		mTextUSE_VIDEO_AUDIO.setPrimaryText(R.string.vsa_listitem_include_captured_audio);
		mTextUSE_VIDEO_AUDIO.setSecondaryTextVisibility(View.GONE);

		mChkBtnUSE_VIDEO_AUDIO = (VHCircularCheckBox) mItem_USE_VIDEO_AUDIO .findViewById(R.id.listitem_checkbox);

		mTextCHRONOLOGICAL_PLAYBACK = (VHListItem2LineText) mItem_CHRONOLOGICAL_PLAYBACK.findViewById(R.id.listitem_text);
		mTextCHRONOLOGICAL_PLAYBACK.setPrimaryText(R.string.vsa_listitem_chronological_playback); 

		mChkBtnCHRONOLOGICAL_PLAYBACK = (VHCircularCheckBox) mItem_CHRONOLOGICAL_PLAYBACK.findViewById(R.id.listitem_checkbox);

	} // end of: private void initListViewComponents() {

	private void initParameters() {

		/*
		 * Load settings by bundle which should bring the settings from caller
		 */
		Bundle bundle = getIntent().getExtras();

		// With no extras at all, a fixed bundled music path is used and every other setting keeps
		// its field default. With extras but no file path, mAudioPath stays null, no options are
		// read, and updateSourceFile only logs.
		if (bundle == null) {

			Log.w(TAG, "dev test mode");

			mAudioPath = Environment.getExternalStorageDirectory().getPath() + 
					"/Android/data/com.htc.zeroediting/files/zero_editor/resources/music/music_hammerville.mp3";

		} else if ((mAudioPath = bundle.getString(VideoSettingsActivity.TRIMMING_AUDIO_FILE_PATH)) != null) {

			Log.i(TAG, "onCreate: mAudioPath=" + mAudioPath);

			m_bUSE_VIDEO_AUDIO                  = bundle.getBoolean(VideoSettingsActivity.OPTION_INCLUDE_SOURCE_AUDIO);
			m_bCHRONOLOGICAL_PLAYBACK           = bundle.getBoolean(VideoSettingsActivity.OPTION_CHRONOLOGICAL_PLAYBACK);			
			mProjectPath                        = bundle.getString(VideoSettingsActivity.PROJECT_FILE_PATH);
			mUserSelectedMusic                  = bundle.getString(VideoSettingsActivity.USER_SELECTED_FILE_PATH);
			mPreTrimmedStartTime                = bundle.getLong(VideoSettingsActivity.TRIMMING_AUDIO_START_TIME);
			mPreTrimmedEndTime                  = bundle.getLong(VideoSettingsActivity.TRIMMING_AUDIO_END_TIME);
			// A missing key reads back as 0 or false. A caller that sends no GAIN_MODE gets 0,
			// which matches none of the GAIN_MODE constants.
			mGainMode                           = bundle.getInt(VideoSettingsActivity.GAIN_MODE);
			mSuggestedSegment                   = bundle.getLong(VideoSettingsActivity.SUGGESTED_SEGMENT);

		}

		Log.i(TAG, String.format("INCLUDE_SOURCE_AUDIO=%b, CHRONOLOGICAL_PLAYBACK=%b", m_bUSE_VIDEO_AUDIO, m_bCHRONOLOGICAL_PLAYBACK));
		mChkBtnUSE_VIDEO_AUDIO.setChecked(m_bUSE_VIDEO_AUDIO);
		mChkBtnCHRONOLOGICAL_PLAYBACK.setChecked(m_bCHRONOLOGICAL_PLAYBACK);
		mTextCHRONOLOGICAL_PLAYBACK.setSecondaryText((m_bCHRONOLOGICAL_PLAYBACK) ? R.string.vsa_checkbox_on : R.string.vsa_checkbox_off );

		Log.i(TAG, "initParameters(): TRIMMING_AUDIO_FILE_PATH=" + mAudioPath);
		Log.i(TAG, "initParameters(): USER_SELECTED_FILE_PATH=" + mUserSelectedMusic);
		Log.i(TAG, "initParameters(): GAIN_MODE=" + mGainMode + " SUGGESTED_SEGMENT=" + mSuggestedSegment);
		Log.i(TAG, "initParameters(): TRIMMING_AUDIO_START_TIME=" + mPreTrimmedStartTime + " TRIMMING_AUDIO_END_TIME=" + mPreTrimmedEndTime);
		Log.i(TAG, "initParameters(): OPTION_INCLUDE_SOURCE_AUDIO=" + m_bUSE_VIDEO_AUDIO + " OPTION_CHRONOLOGICAL_PLAYBACK=" + m_bCHRONOLOGICAL_PLAYBACK);

		/*
		 * Initial for GainAndValleyAnalyzer automatic analyzing
		 */
		updateSourceFile(mAudioPath, mGainMode);

	} // end of: private void initParameters() {	

	private void configMyFrameLayout() {

		final MyFrameLayout frameLayout = (MyFrameLayout)findViewById(R.id.mainLayout);
		if(frameLayout != null) {

			// The status bar and action bar insets are applied only on API 19 and above. The
			// navigation bar inset is always applied.
			final boolean insetFlag =Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT?true:false;
			frameLayout.setInsetStatusBar(insetFlag);
			frameLayout.setInsetActionBar(insetFlag);
			frameLayout.setInsetNavigationBar(true);
			frameLayout.adjustLayout();

		} // end of: if(frameLayout != null) {

	} // end of: private void configMyFrameLayout() {	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// The insets are recomputed after a configuration change such as a rotation.
		configMyFrameLayout();

	} // end of: public void onConfigurationChanged(Configuration newConfig) {

	// ------------------------------------------------------------------------------------------ //
	// Private Variables for this app
	// ------------------------------------------------------------------------------------------ //                
	private ZHtcListView mListView;
	private String mAudioPath;
	private HighlightActionBarExt mHighlightActionBarExt                  = null;

	private boolean m_bUSE_VIDEO_AUDIO = false;
	private boolean m_bCHRONOLOGICAL_PLAYBACK = false;
	private String mProjectPath = null;
	private String mUserSelectedMusic;

	// Analyzer(s)
	private GainAndValleyAnalyzer mGainAndValleyAnalyzer                  = new GainAndValleyAnalyzer(); 

	// Buttons Controller(s) for specific function(s)
	private AudioSearchController mItem_MEDIASEARCH;
	private AudioPlayerController mItem_MEDIAPLAYER;
	private AudioLengthController mItem_LENGTH;
	private AudioWaveController mItem_WAVE;

	// ListView Items
	private VHListItemSeparator mItem_LABEL_LENGTH;
	private VHListItemSeparator mItem_LABEL_SELECTED_TRACK;
	private VHListItemSeparator mItem_LABEL_PLAYBACK;
	private VHListItem mItem_USE_VIDEO_AUDIO;
	private VHListItem mItem_CHRONOLOGICAL_PLAYBACK;

	private VHListItem2LineText mTextUSE_VIDEO_AUDIO;
	private VHListItem2LineText mTextCHRONOLOGICAL_PLAYBACK;

	private VHCircularCheckBox mChkBtnUSE_VIDEO_AUDIO;
	private VHCircularCheckBox mChkBtnCHRONOLOGICAL_PLAYBACK;

	// VHFooterButton
	private VHFooter mFooter;
	private VHFooterButton mCancel;
	private VHFooterButton mDone;

	// Mode
	private int mGainMode = DEFAULT_GAIN_MODE;

	private long mSuggestedSegment          = DEFAULT_SUGGESTED_SEGMENT;
	private long mPreTrimmedStartTime       = DEFAULT_START_TIME_MS;
	private long mPreTrimmedEndTime         = DEFAULT_END_TIME_MS;

	/**
	 * These are slot indices into the long[4] filled by AudioWaveController.getResult.
	 */
	private static final int RESULT_IDX_START_TIME_MS      = 0;  
	private static final int RESULT_IDX_END_TIME_MS        = 1;
	private static final int RESULT_IDX_SUGGESTED_SEGMENT  = 3;

	/**
	 * This request code pairs launchMusicSearch with the check in onActivityResult.
	 */
	private static final int REQUEST_MUSIC_PICKER = 1234;

	// ------------------------------------------------------------------------------------------ //
	// Utilities
	// ------------------------------------------------------------------------------------------ //
	private class SettingsAdapter extends BaseAdapter implements IDividerController {

		public static final int ITEMS_COUNT = 3;

		public static final int INDEX_WAVE = 0;
		public static final int INDEX_MEDIAPLAYER = 1;
		public static final int INDEX_USE_VIDEO_AUDIO = 2;

		public SettingsAdapter() {

			super();

		} // end of: public SettingsAdapter() {

		@Override
		public int getCount() {

			return ITEMS_COUNT;

		} // end of: public int getCount() {

		@Override
		public Object getItem(int position) {

			Object oRtn = null;

			switch (position) {
			case INDEX_WAVE:        
				oRtn = mItem_WAVE;  
				break;
			case INDEX_MEDIAPLAYER:
				oRtn = mItem_MEDIAPLAYER;
				break;
			case INDEX_USE_VIDEO_AUDIO: 
				oRtn = mItem_USE_VIDEO_AUDIO;
				break;        
			} // end of: switch (position) ...  

			return oRtn;

		} // end of: public Object getItem(int position) {

		@Override
		public long getItemId(int position) {

			return position;

		} // end of: public long getItemId(int position) {

		@Override
		public boolean isEnabled(int position) {

			boolean bRtn;

			switch (position) {
			case INDEX_WAVE:
				// The waveform row is disabled, so list clicks on it are not delivered. Touches on
				// the view itself still reach it.
				bRtn = false;
				break;

			case INDEX_MEDIAPLAYER:
				bRtn = true;
				break;

			case INDEX_USE_VIDEO_AUDIO:
				bRtn = true;
				break;

			default:
				bRtn = false;
				break;
			} // end of: switch (position) ...

			return bRtn;

		} // end of: public boolean isEnabled(int position) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vRtn = null;

			switch(position) {

			case INDEX_WAVE:
				vRtn = mItem_WAVE;
				break;

			case INDEX_MEDIAPLAYER:
				vRtn = mItem_MEDIAPLAYER;
				break;

			case INDEX_USE_VIDEO_AUDIO: 
				vRtn = mItem_USE_VIDEO_AUDIO;
				break;

			} // end of: switch(position) ...

			return vRtn;

		} // end of: public View getView(int position, View convertView, ViewGroup parent) {

		@Override
		public int getDividerType(int position) {

			// Every row uses divider type 1.
			return 1;

		} // end of: public int getDividerType(int position) {

	} // end of: private class SettingsAdapter extends BaseAdapter implements IDividerController {            

} // end of: public class VideoSettingsActivity extends VideoHighlightBaseActivity ... {
