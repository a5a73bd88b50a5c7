/*
 * Tests changing the head picture from the edit-info page. openHeadDialog opens the head dialog,
 * then recreates the activity so that the restored dialog is what the test uses. pickPhoto grants
 * storage permissions, taps the photo button and waits for the for-result launch, also checking
 * that the dialog closed. The tests then feed a picker result or a permission answer back and
 * check the upload, toast and header avatar.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class HeadPictureTest extends PortalTestBase {
    private MicroLibActivity activity;

    private View openHeadDialog() throws Exception {
        login("reader", "secret1");
        // A controller is kept, not just the activity, so that recreate can be called on it.
        ActivityController<MicroLibActivity> controller = startLauncher();
        tap(controller.get(), R.id.btn_panel_edit_info);
        tap(page(controller.get(), EditInfoFragment.class).getView().findViewById(R.id.rl_edit_info_head));
        // the dialog, restored with the page, still reports to edit info
        activity = controller.recreate().get();
        idle();
        // The dialog is looked up in the recreated activity's fragment manager, because the old
        // activity is gone.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_head")).getView();
    }

    private ShadowActivity.IntentForResult pickPhoto() throws Exception {
        // Granted up front so that the photo button launches the picker instead of asking for
        // permission.
        shadowOf(BaseApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(openHeadDialog().findViewById(R.id.btn_head_dialog_photo));
        waitFor("picker started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("frag_head"));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * In the start's graphics mode, where the header decodes the saved head for real.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsSavedAndUploaded() throws Exception {
        ShadowActivity.IntentForResult picker = pickPhoto();
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", picker.intent.getComponent().getClassName());
        File photo = new File(BaseApplication.instance.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 PNG written to the cache stands in for the cropped image. Its path goes
            // in as the media's cut path.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setCutPath(photo.getPath());
        Intent data = PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        waitFor("head uploaded", () -> server.head(1001) != null);
        // The uploaded bytes must equal the file saved at the head path, so what is stored locally
        // is exactly what the server received.
        assertArrayEquals(Files.readAllBytes(new File(ImageLoader.getHeadPath()).toPath()), server.head(1001));
        waitFor("saved toast", () -> activity.getString(R.string.sts_15001).equals(toast()));
        ImageView avatar = activity.findViewById(R.id.iv_header_avatar);
        // sameAs compares pixels, so the header must show the decoded saved head.
        assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(ImageLoader.getHeadPath())));
    }

    @Test
    public void aCancelledPickerChangesNothing() throws Exception {
        ShadowActivity.IntentForResult picker = pickPhoto();
        // A cancelled result with null data must produce neither a toast nor an upload.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(toast());
        assertNull(server.head(1001));
    }

    @Test
    public void aDeniedCameraShowsTheRationaleThenTheDenial() throws Exception {
        View dialog = openHeadDialog();
        // With the rationale flag set for CAMERA, the camera button shows the cam_request dialog
        // before any request. Its negative button then leads to the cam_deny toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap(dialog.findViewById(R.id.btn_head_dialog_camera));
        waitFor("rationale", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cam_request), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("denied", () -> activity.getString(R.string.cam_deny).equals(toast()));
    }
}
