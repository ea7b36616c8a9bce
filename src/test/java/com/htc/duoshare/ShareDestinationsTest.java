/*
 * Covers the share screen that follows a finished upload. uploaded registers fake text/plain
 * ACTION_SEND handlers with the shadow package manager, writes a real JPEG and builds an intent
 * carrying the upload's task, link, mode and file path. That intent goes either to
 * PublishActivity, which must forward to MainActivity, or straight to MainActivity. The tests then
 * read the destination list's rows, or click a row's radio button and the Next button and check
 * the package of the activity started. The last test checks that the Dimension Plus view rejects
 * an unusable depth block with an IOException.
 */
package com.htc.duoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.duallens.view.DimensionPlusView;
import com.htc.duoexporter.util.DuoFormat;
import com.htc.matrix.DepthPreprocessingTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the upload, the publish step opens the share screen, which lists the apps that take the link. */
@RunWith(RobolectricTestRunner.class)
public class ShareDestinationsTest {

    /**
     * Joins the text of each TextView in depth-first order, each followed by "|". Views that are
     * neither TextView nor ViewGroup add nothing, so a row is matched by substring.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void finishedUploadOpensTheShareScreenWithTheAppsThatTakeTheLink() throws Exception {
        Intent uploaded = uploaded(PublishActivity.class, "com.example.mail", "com.example.mail.Compose");
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, uploaded).setup().get();
        // The publish step forwards to the share screen with a plain startActivity, not for a
        // result.
        Intent shareScreen = shadowOf(publish).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shareScreen.getComponent().getClassName());

        MainActivity share = Robolectric.buildActivity(MainActivity.class, shareScreen).setup().get();
        ListAdapter rows = ((ListView) share.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, rows.getCount()); // the header (preview, caption) and one destination
        // Row 0 is the header, so the first destination is row 1.
        assertTrue(texts(rows.getView(1, null, null)).contains("com.example.mail"));
    }

    /** A finished upload's intent to the given screen, with the given package/activity pairs taking text. */
    private static Intent uploaded(Class<? extends Activity> screen, String... activities) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addDataType("text/plain");
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        // Arguments are read as package/activity pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at activities[i + 1].
        for (int i = 0; i < activities.length; i += 2) {
            ComponentName send = new ComponentName(activities[i], activities[i + 1]);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(send);
            // Each pair is added, if absent, as an activity with a text/plain ACTION_SEND filter
            // in the default category.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(send, sendText);
        }
        File photo = new File(app.getCacheDir(), "IMG_DUO.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 × 30 JPEG is written so target_path names a decodable image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // mode carries the enum's ordinal, so reordering DUO_FORMAT changes the value sent.
        return new Intent(app, screen).putExtra("taskId", 7).putExtra("error", -1)
                .putExtra("mode", DuoFormat.DUO_FORMAT.UFOCUS.ordinal()).putExtra("share_title", "Duo")
                .putExtra("share_link", "https://viewer.example/host/1").putExtra("target_path", photo.getPath());
    }

    /** The share screen a finished upload opens, with the given package/activity pairs taking text. */
    private static MainActivity shareScreenWith(String... activities) throws Exception {
        // Builds the share screen directly from the upload intent, without going through
        // PublishActivity.
        return Robolectric.buildActivity(MainActivity.class, uploaded(MainActivity.class, activities)).setup().get();
    }

    @Test
    public void aPreferredSocialAppIsListedFirst() throws Exception {
        // The social app is registered second but is expected in row 1, right after the header.
        MainActivity share = shareScreenWith("com.example.mail", "com.example.mail.Send",
                "com.twitter.android", "com.twitter.android.Send");
        ListAdapter rows = ((ListView) share.findViewById(android.R.id.list)).getAdapter();
        // Three rows: the header and one per registered activity.
        assertEquals(3, rows.getCount());
        assertTrue(texts(rows.getView(1, null, null)).contains("com.twitter.android"));
    }

    @Test
    public void choosingTheSecondRowOfOneAppAndNextSharesToThatApp() throws Exception {
        // Two activities of one package give two destination rows with the same package.
        MainActivity share = shareScreenWith("com.example.mail", "com.example.mail.Compose",
                "com.example.mail", "com.example.mail.Reply");
        ListView list = share.findViewById(android.R.id.list);
        // Rows come from getView with the list as parent; row 1 is clicked, then row 2, so the
        // second choice is the last one made.
        list.getAdapter().getView(1, null, list).findViewById(R.id.radioBtn).performClick();
        list.getAdapter().getView(2, null, list).findViewById(R.id.radioBtn).performClick();
        ArrayList<View> next = new ArrayList<View>();
        share.getWindow().getDecorView().findViewsWithText(next, share.getString(R.string.duo_share_footer_next),
                View.FIND_VIEWS_WITH_TEXT);
        // Next is found by its visible text; get(0) throws if no view shows it.
        next.get(0).performClick();
        // The started share intent must be aimed at the chosen package.
        assertEquals("com.example.mail", shadowOf(share).getNextStartedActivity().getPackage());
    }

    @Test(expected = IOException.class)
    public void aDimensionPlusPreviewRefusesADepthBlockThatFitsNoSize() throws Exception {
        // Passes only if decoding throws IOException; a normal return or any other exception
        // fails.
        new DimensionPlusView(RuntimeEnvironment.getApplication())
                .decodeDimensionPlusFile(DepthPreprocessingTest.dimensionPlusFile("3d.jpg", 100, 8, 8).getPath());
    }
}
