/*
 * Drives the intro screen through its two buttons and through two special starts, recreation and
 * terms already accepted. Each test checks the stored acceptance flag, the result code handed back
 * to the caller and that the screen finishes. Buttons are found by their visible string resources,
 * not by ids, through a depth-first walk of the decor view.
 */
package com.htc.album.AlbumIntro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.helper.IntroPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityNonHtcIntroTest {

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly.
     * contentEquals compares against the CharSequence as it is, and null means no match anywhere
     * in the tree.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ActivityNonHtcIntro start() {
        return Robolectric.buildActivity(ActivityNonHtcIntro.class).setup().get();
    }

    @Test
    public void sureAcceptsTheTermsAndCloses() {
        ActivityNonHtcIntro intro = start();
        View root = intro.getWindow().getDecorView();
        // The description being on screen shows the page was inflated before any button is
        // clicked.
        assertTrue(find(root, intro.getString(R.string.gallery_intro_short_description)) != null);
        find(root, intro.getString(R.string.gallery_button_sure)).performClick();
        assertTrue(IntroPreferences.isTermsAccepted(intro));
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void noThanksDeclinesWithoutStoring() {
        ActivityNonHtcIntro intro = start();
        find(intro.getWindow().getDecorView(), intro.getString(R.string.gallery_button_no_thanks)).performClick();
        // Declining stores nothing, so isTermsAccepted stays false and the caller gets
        // RESULT_CANCELED.
        assertFalse(IntroPreferences.isTermsAccepted(intro));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void recreatedIntroShowsItsPageOnce() {
        // recreate() destroys and rebuilds the activity. Exactly one fragment afterwards shows the
        // page is not added again on top of the one restored from the saved state.
        ActivityNonHtcIntro intro = Robolectric.buildActivity(ActivityNonHtcIntro.class).setup().recreate().get();
        assertEquals(1, intro.getFragmentManager().getFragments().size());
    }

    @Test
    public void acceptedTermsCloseTheIntroAtOnce() {
        // The flag is stored on the application before the activity is built, so the intro sees it
        // during setup and finishes with RESULT_OK without any click.
        IntroPreferences.setTermsAccepted(org.robolectric.RuntimeEnvironment.getApplication(), true);
        ActivityNonHtcIntro intro = start();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }
}
