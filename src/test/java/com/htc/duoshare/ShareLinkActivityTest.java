/*
 * Drives ShareLinkActivity under Robolectric with a SHARE_IMAGE intent whose EXTRA_STREAM names a
 * photo. A valid photo leads to starting the account chooser for a result, while a missing photo
 * or a closed chooser leads to an error dialog. shownMessage reads the text of that dialog. One
 * test builds a gallery photo through MediaFixture so that it is read from a content URI. The last
 * test calls GDriveItemPublisher.getOrCreateFolder directly and expects a Fail state.
 */
package com.htc.duoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.htc.duoexporter.publisher.GDriveItemPublisher;
import com.htc.duoexporter.publisher.IItemPublisher;
import com.htc.mediamanager.MarkedPhoto;
import com.htc.mediamanager.MediaFixture;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkActivityTest {
    /**
     * A fresh folder per test; the gallery fixture is rooted in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void hostContacts() {
        // Registered before each test so the activity's contacts queries reach the host provider
        // under that authority.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    /**
     * Idles the looper so the dialog is shown, then returns its message text. It throws if no
     * dialog exists, and a null text comes back as "null".
     */
    private static String shownMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return String.valueOf(message.getText());
    }

    @Test
    public void sharingAsksForTheGoogleAccountToUploadWith() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_DUO.jpg");
        // ImageIO writes a real 40 × 30 JPEG, so the file passes as an image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra("PreferType", "DIMENSION_PLUS")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The first activity started for a result must be the system account chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
    }

    /** A dual-lens photo of the gallery (marked DualCam=1, so the media manager types it) passes the share's check. */
    @Test
    public void aDualLensPhotoIsSharedAsUFocusUpToTheSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The marker string is what the media manager reads to give the photo a non-zero htc_type.
        MarkedPhoto.write(new File(folder.getRoot(), "DCIM/IMG_DUO.jpg"), 64, 48, "DualCam=1 DualHasDepth=1");
        MediaFixture.setUp(app, folder.getRoot());
        // Waits until the media fixture has typed exactly one image, so the URI below points at a
        // typed row.
        MediaFixture.waitFor(() -> MediaFixture.count(app, "htc_type > 0") == 1);
        // The photo is passed as a MediaStore content URI built from its row id, not as a file
        // URI.
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaFixture.id(app, "IMG_DUO.jpg"));
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra(Intent.EXTRA_STREAM, photo);
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // No dialog means the photo passed the share's check.
        assertNull(ShadowDialog.getLatestDialog());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
    }

    @Test
    public void aMissingPhotoIsReportedAsInvalid() {
        // The file is never created, so the stream points at nothing.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(missing));
        // Only create() runs; the error dialog must already appear during creation.
        Robolectric.buildActivity(ShareLinkActivity.class, share).create();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.duo_share_export_failed_invalid_image),
                shownMessage());
    }

    @Test
    public void closingTheGoogleAccountChooserReportsTheSignInFailed() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_DUO.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra("PreferType", "DIMENSION_PLUS")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Closing the chooser is modelled as RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.duo_share_export_signin_failed), shownMessage());
    }

    /** The sign-in's Drive folder step, when every attempt to make the gallery's folder is refused, reports a failure. */
    @Test
    public void aDriveFolderThatCannotBeMadeFailsTheSignIn() {
        // The call runs synchronously here, and the state it returns must be Fail.
        GDriveItemPublisher.PermissionState ps = GDriveItemPublisher.getOrCreateFolder(
                RuntimeEnvironment.getApplication(), "someone@example.com", null, "Duo Effects Gallery");
        assertEquals(IItemPublisher.PermissionState.State.Fail, ps.mState);
    }
}
