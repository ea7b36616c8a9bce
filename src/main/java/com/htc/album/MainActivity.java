package com.htc.album;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes right after creation, so this activity never shows a screen of its own.
        this.finish();
    }
}
