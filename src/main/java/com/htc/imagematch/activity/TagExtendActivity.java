/*
 * Turns a tag id from the launching intent into a list of image content URIs and hands them to
 * ImageSelectActivity. The activity finishes itself on every path, so it never stays on screen. It
 * drops the first three characters of the TAG_ID extra before parsing the number, then asks
 * AlbumTagHelper for that tag's images. A parse failure or an empty image list ends the activity
 * without launching anything.
 */
package com.htc.imagematch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.imagematch.database.AlbumTagHelper;

import java.util.ArrayList;
import java.util.List;

public class TagExtendActivity extends Activity {

    private final static String TAG = TagExtendActivity.class.getSimpleName();

    /**
     * Returns true only when the whole string parses as a signed long. For example, "305" and "-5"
     * pass, while "12a" and "" fail.
     */
    private boolean longParsable(String longStr) {
        boolean ret = true;
        try {
            Long.parseLong(longStr);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent oInt = getIntent();

        int tagId = 0;
        try {
            // For example, "abc42" gives "42", which gives 42. A missing extra makes
            // getStringExtra return null, and a string shorter than three characters makes
            // substring throw. Both land in the catch.
            tagId = Integer.parseInt(oInt.getStringExtra("TAG_ID").substring(3));
        } catch (Exception e) {
            finish();
            return;
        }

        AlbumTagHelper albumTagHelper = new AlbumTagHelper(this);
        List<String> imgIds = albumTagHelper.getImagesByTagId(tagId);
        if (imgIds.isEmpty()) {
            finish();
            return;
        }

        // Numeric ids are local media, anything else is a cloud doc id
        ArrayList<String> UriList = new ArrayList<String>();
        for (String id : imgIds) {
            if (longParsable(id)) {
                UriList.add("content://mediamanager/media/external/file/" + id);
            }
            else {
                UriList.add("content://com.drarevio.mercury.provider/originals/" + id);
            }
        }

        final Intent intent = new Intent(TagExtendActivity.this, ImageSelectActivity.class);
        intent.putStringArrayListExtra("UriList", UriList);
        startActivity(intent);
        finish();

    }
}
