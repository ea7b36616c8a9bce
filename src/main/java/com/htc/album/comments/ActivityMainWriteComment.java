/*
 * Shows a screen where the user types a comment and sends it back to the page that opened it.
 * onCreate finds the views and wires the button. onResume sets the title and button text each time
 * the page returns. A button click puts the typed text into the launching intent as
 * "comment_text", sets RESULT_OK and finishes.
 */
package com.htc.album.comments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.R;

public class ActivityMainWriteComment extends Activity {
	private static final String LOG_TAG = ActivityMainWriteComment.class.getName();

	private RelativeLayout mLayoutTitle = null;
	private Button mButtonLogin         = null;
	private EditText mEditText          = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects a window feature request once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments_writecomment);			
	    super.onCreate(savedInstanceState);
		
		// Runs before onResume, which relies on mButtonLogin being found here.
		initPageComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		RelayoutPageView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initPageComponents() {
		mLayoutTitle    = (RelativeLayout)findViewById(R.id.title_layersingle);
		mButtonLogin    = (Button)findViewById(R.id.btn_buttonright);
		mEditText       = (EditText)findViewById(R.id.edittext);
		mButtonLogin.setOnClickListener(mListenerButtonComment);
	}
		
	public void RelayoutPageView() {
		setActivityTitle();
		
		mButtonLogin.setText(getResources().getString(R.string.button_comment));
	}
	
	private void setActivityTitle() {
        // The same title string goes to both the left and the center title views, and each is set
        // only when the layout contains it.
        TextView viewText = (TextView)findViewById(R.id.txt_title_left);
        if(viewText != null) {
            viewText.setText(getResources().getString(R.string.comment_write_a_comment));
        }
        
        viewText = (TextView) findViewById(R.id.txt_title_center);
        if(viewText != null) {
            viewText.setText(getResources().getString(R.string.comment_write_a_comment));
        }
	}
	
	private View.OnClickListener mListenerButtonComment = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(LOG_TAG,"[HTCAlbum][ActivitymainWriteComment][onClick]: ");

			String szComment = mEditText.getText().toString();
			
			/* Return the entered comment to the calling page */
			Intent intent = getIntent();
			intent.putExtra("comment_text", szComment);
			ActivityMainWriteComment.this.setResult(RESULT_OK, intent);
			finish();
		}		
	};	
	
}
