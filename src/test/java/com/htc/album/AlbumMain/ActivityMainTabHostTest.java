/*
 * Exercises the main tab host: which tabs this build shows and in what order, and the terms intro
 * it starts for result together with the effect of its answer. It also covers the settings menu,
 * switching tabs through a goto_scene extra on a new intent, plugin tab specs built from a Bundle,
 * scenes that belong to no tab, and manifest routes back into the gallery. Tests not about the
 * intro first store accepted terms, so the intro is not started and cannot hide the activity they
 * look for.
 */
package com.htc.album.AlbumMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumIntro.ActivityNonHtcIntro;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.IntroPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTabHostTest {

    /**
     * Starts with ACTION_MAIN, as from the launcher, and takes the activity to resumed. Whether
     * the intro is started depends on the stored terms flag.
     */
    private static ActivityMainTabHost start() {
        return Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Collects the text of every TextView in the tree, depth first, empty ones included.
     * String.valueOf turns a null text into "null" instead of failing.
     */
    private static void texts(View view, ArrayList<String> out) {
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void launcherShowsTheTabsOfThisBuildAndAsksForTheTerms() {
        ActivityMainTabHost host = start();
        assertFalse(host.isFinishing());
        ArrayList<String> shown = new ArrayList<String>();
        texts(host.getWindow().getDecorView(), shown);
        // the local tabs, then the location and place plugin tabs
        ArrayList<String> tags = new ArrayList<String>();
        // Each tab that buildTabs returns must have its title somewhere on screen. The tags are
        // gathered in buildTabs order for the order check below.
        for (PagerTabSpecWrapper tab : host.buildTabs()) {
            assertTrue(tab.getTabTitle(), shown.contains(tab.getTabTitle()));
            tags.add(tab.getTabTag());
        }
        assertEquals("[SceneLocalFolder2D, EventsScene, Location_city, Location_place]", tags.toString());
        assertEquals("SceneLocalFolder2D", host.currentTabTag());
        ShadowActivity.IntentForResult intro = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ActivityNonHtcIntro.class.getName(), intro.intent.getComponent().getClassName());
        // The request code ties the intro's answer to onActivityResult;
        // declinedTermsCloseTheGallery sends RESULT_CANCELED back through it.
        assertEquals(ActivityMainTabHost.REQUEST_NON_HTC_INTRO, intro.requestCode);
    }

    @Test
    public void declinedTermsCloseTheGallery() {
        ActivityMainTabHost host = start();
        Intent intro = shadowOf(host).getNextStartedActivityForResult().intent;
        // receiveResult delivers the answer to onActivityResult under the request code the
        // matching intent was started with.
        shadowOf(host).receiveResult(intro, Activity.RESULT_CANCELED, null);
        assertTrue(host.isFinishing());
    }

    @Test
    public void acceptedTermsAreNotAskedAgain() {
        IntroPreferences.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        ActivityMainTabHost host = start();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(host.isFinishing());
    }

    @Test
    public void settingsMenuOpensGeneralSettings() {
        IntroPreferences.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        ActivityMainTabHost host = start();
        assertTrue(shadowOf(host).clickMenuItem(ActivityMainTabHost.MENU_SETTINGS));
        assertEquals(ActivityGeneralSettings.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gotoSceneOfAnotherTabSwitchesToIt() {
        IntroPreferences.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        org.robolectric.android.controller.ActivityController<ActivityMainTabHost> controller =
                Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup();
        ActivityMainTabHost host = controller.get();
        ArrayList<PagerTabSpecWrapper> tabs = host.buildTabs();
        PagerTabSpecWrapper last = tabs.get(tabs.size() - 1);
        String other = last.getTabTag();
        // The last tab's tag is used so the target differs from the first tab, which is selected
        // at start.
        Intent back = new Intent(host, ActivityMainTabHost.class).putExtra("goto_scene", other);
        // newIntent hands the intent to the already running instance through onNewIntent, so the
        // same host object must switch tabs.
        controller.newIntent(back);
        assertEquals(other, host.currentTabTag());
        // The fragment the host keeps a reference to must be the one it reports as current. For a
        // plugin tab, that fragment's class must also be the one the tab spec names.
        assertSame(host.tabFragmentReference(), host.currentFragment());
        if (last.isTabPlugin()) assertEquals(last.getClassName(), host.currentFragment().getClass().getName());
    }

    @Test
    public void tabPluginDataMakesAPluginTabOnlyWhenComplete() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("tag_name", "Location_city");
        // A bundle with only tag_name yields no spec, and adding fragment_class_name yields one.
        // The named class does not exist, so the spec is a plugin tab that reports itself
        // unavailable and returns a null fragment instead of throwing.
        assertNull(PagerTabSpecWrapper.fromTabPluginBundle(app, data));
        data.putString("fragment_class_name", "com.htc.album.NoSuchFragment");
        PagerTabSpecWrapper spec = PagerTabSpecWrapper.fromTabPluginBundle(app, data);
        assertTrue(spec.isTabPlugin());
        assertFalse(spec.isAvailable());
        assertNull(spec.getTabFragment(app));
    }

    @Test
    public void sceneOfNoTabOpensItsOwnActivity() {
        IntroPreferences.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        ActivityMainTabHost host = start();
        String tab = host.currentTabTag();
        // A scene that no tab hosts goes to its own activity with the scene name in goto_scene,
        // and the current tab stays as it was.
        host.gotoFragment(null, "SceneLocalPhotoFullscreen", false);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals("com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen", next.getComponent().getClassName());
        assertEquals("SceneLocalPhotoFullscreen", next.getStringExtra("goto_scene"));
        assertEquals(tab, host.currentTabTag());
        assertFalse(host.isFinishing());
    }

    @Test
    public void intentsThatReturnToTheGalleryOpenItsScreens() {
        // the de-duplication notification's tap, and back from a TV to a city or place
        String[][] routes = {
            {"com.htc.album.action.VIEW_GALLERY", ActivityMainTabHost.class.getName()},
            {"com.htc.album.action.LAUNCH_LOCATION_TIER_FROM_DMC", "com.htc.album.TabPluginDevice.location.ActivityMainLocationTier"},
            {"com.htc.album.action.LAUNCH_LOCATION_PHOTO_FROM_DMC", "com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail"}};
        for (String[] route : routes) {
            // CATEGORY_DEFAULT is added because implicit activity intents resolve only against
            // filters that declare it.
            Intent intent = new Intent(route[0]).addCategory(Intent.CATEGORY_DEFAULT);
            assertEquals(route[1], RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name);
        }
    }
}
