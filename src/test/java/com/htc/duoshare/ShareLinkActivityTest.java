package com.htc.duoshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkActivityTest {

    @Before
    public void hostContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    private static String shownMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return String.valueOf(message.getText());
    }

    @Test
    public void sharingAsksForTheGoogleAccountToUploadWith() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_DUO.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra("PreferType", "DIMENSION_PLUS")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ShareLinkActivity activity = Robolectric.buildActivity(ShareLinkActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
    }

    @Test
    public void aMissingPhotoIsReportedAsInvalid() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        Intent share = new Intent("com.htc.duoshare.SHARE_IMAGE").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(missing));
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
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.duo_share_export_signin_failed), shownMessage());
    }
}
