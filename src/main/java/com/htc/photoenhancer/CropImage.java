package com.htc.photoenhancer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crop screen that the crop intent (com.android.camera.action.CROP), Wallpaper and LockScreen
 * start: the crop step of the theme flow, opened directly on the image the intent names.
 */
public class CropImage extends ThemeCropImageActivity {
    /** The crop view of this screen's layout. */
    public static class CropImageView extends CropImageFragment.CropImageView {
        public CropImageView(Context context) {
            super(context);
        }

        public CropImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_theme_crop);
        findViewById(R.id.next).setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (savedInstanceState == null) {
            CropImageFragment f = new CropImageFragment();
            Bundle extras = getIntent().getExtras();
            f.setArguments(extras != null ? new Bundle(extras) : new Bundle());
            getFragmentManager().beginTransaction().add(R.id.fragment_container, f, "fragment").commit();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
