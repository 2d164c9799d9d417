/*
 * Robolectric tests of the user's profile editing, with Flow's in-process backend and helpers
 * borrowed from SettingsTest. editProfile fixes the device position, opens the home screen, pauses
 * the Choreographer and switches the profile page into edit mode; tearDown unpauses it.
 * profileIsSaved plays both activities-for-result by hand, the camera by writing a PNG to the
 * requested path and the location picker by building it and passing its result back, then checks
 * the saved account on the backend. profileChecks confirms that invalid input only yields toasts
 * and no save request.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.JsonObject;
import com.valderix.fro.setPage.UserProfileEditPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.SettingsSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static com.valderix.fro.SettingsTest.clickForToast;
import static com.valderix.fro.SettingsTest.str;
import static com.valderix.fro.testing.SettingsSteps.PHONE;
import static com.valderix.fro.testing.SettingsSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile (U22). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A new Flow per test instance, shared with the SettingsSteps helpers through the calls below.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        // The pause set in editProfile is global to ShadowChoreographer, so it is lifted before
        // stopping, or later tests would get no frames.
        ShadowChoreographer.setPaused(false);
        flow.stop();
    }

    /** Drawer header → the profile page, switched to editing. */
    private FragmentActivity editProfile() throws Exception {
        // The location picker lists nearby places around this fix, so the address step depends on
        // it being set first.
        AMapLocationClient.setDevicePosition(39.90374, 116.397827);
        FragmentActivity home = SettingsSteps.home(flow);
        // The profile page's avatar animation never rests: from here frames run only as the clock
        // moves (Ui.frame), not in every idle.
        ShadowChoreographer.setPaused(true);
        SettingsSteps.page(home, SettingsSteps.PROFILE, UserProfileEditPage.class);
        // The same right button toggles the page into editing here and saves later, when
        // profileIsSaved clicks it again.
        Flow.click(home, R.id.editProfile_navi_rightBtn);
        return home;
    }

    /** A small real PNG, as a camera saves one. */
    private static byte[] png() {
        // An 8x8 bitmap filled with one opaque colour, compressed to PNG; the quality 100 is
        // ignored for PNG, which is lossless.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** U22: name, email, a camera avatar (myPicture1) and a home address from the picker are saved (updateuserinfo). */
    @Test
    public void profileIsSaved() throws Exception {
        FragmentActivity home = editProfile();
        Flow.type(home, R.id.editProfile_userName_editTv, "Ann Lee");
        Flow.type(home, R.id.editProfile_userEmail_editTv, "ann@example.com");

        // Avatar: PictureModeDialog → camera; the host's camera writes the picture and answers OK.
        Flow.click(home, R.id.editProfile_userAva_bgView);
        // The camera choice is an icon inside the picture-mode dialog, found through the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_camera_icon).performClick();
        Intent camera = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app names the target file in the froCameraPic extra; real PNG bytes let it decode
        // and upload the avatar.
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("froCameraPic"))) {
            out.write(png());
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

        // Home address: the location picker's nearby list around the device's fix.
        Flow.click(home, R.id.editProfile_familyAddr_editView);
        Intent asked = shadowOf(home).peekNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) Flow.next(home);
        RecyclerView list = picker.findViewById(R.id.userRequest_select_location_listView);
        // With the Choreographer paused, Ui.frame drives a frame on each poll; the adapter is
        // filled asynchronously, so the wait also needs items.
        Ui.waitFor(() -> Ui.frame(picker) && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Exact width and at-most height make the list lay out its children, so getChildAt(0)
        // exists for the click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Flow.click(picker, R.id.userRequest_finish_btn);
        // Hands the picker's result to the profile page under the intent it asked with, as
        // onActivityResult would receive it.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The expected address is taken from the picker's Location extra, so the test never
        // depends on which nearby place comes first.
        String place = shadowOf(picker).getResultIntent().getStringExtra("Location");
        assertEquals(place, ((TextView) home.findViewById(R.id.editProfile_familyAddr_showTv)).getText().toString());
        Flow.type(home, R.id.editProfile_familyAddr_floorEditTv, "Room 1201");

        Flow.click(home, R.id.editProfile_navi_rightBtn);
        // The drawer showing the new name means the save round trip finished and the page left
        // edit mode.
        Ui.waitFor(() -> Ui.frame(home) && !(content(home) instanceof UserProfileEditPage)
                && "Ann Lee".equals(((TextView) home.findViewById(R.id.rootDrawer_head_userNameTv)).getText().toString()));
        JsonObject account = flow.server.account(PHONE);
        assertEquals("Ann Lee", account.get("name").getAsString());
        assertEquals("ann@example.com", account.get("email").getAsString());
        assertEquals(place, account.get("familyAddr").getAsString());
        assertEquals("Room 1201", account.get("houseNumber").getAsString());
        // The avatar URL contains /files/ only after the camera picture was uploaded to the
        // backend.
        assertTrue(account.get("avatar").getAsString().contains("/files/"));
    }

    /** U22: an empty name or a bad email is refused with its toast and nothing is sent. */
    @Test
    public void profileChecks() throws Exception {
        FragmentActivity home = editProfile();
        // A name of only spaces is refused like an empty one.
        Flow.type(home, R.id.editProfile_userName_editTv, "  ");
        clickForToast(home, R.id.editProfile_navi_rightBtn, str(R.string.invaild_user_name));
        Flow.type(home, R.id.editProfile_userName_editTv, "Ann Lee");
        Flow.type(home, R.id.editProfile_userEmail_editTv, "ann@");
        clickForToast(home, R.id.editProfile_navi_rightBtn, str(R.string.invalid_email_addr));
        // Both refusals happen in the app before any request, so updateuserinfo never appears in
        // the backend's call log.
        assertFalse(flow.server.calls().contains("updateuserinfo"));
        assertTrue(content(home) instanceof UserProfileEditPage);
    }
}
