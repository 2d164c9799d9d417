/*
 * Drives a courier through settings into the delivery-method list and adds a car on the add
 * screen, checking both what the screens show and what the backend holds afterwards. modes() signs
 * the courier in and opens the list, keeping the request that home made in modeAsked. Each
 * hand-off the host would do is played out here by hand: the date dialog is confirmed, camera and
 * gallery results are faked with a real PNG file, and a finished activity's result goes back
 * through returnResult to the one that asked. The FileProvider cache is cleared before each test.
 */
package com.valderix.fro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;
import com.valderix.fro.setPage.SetPageCourier;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.EarningsSteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeliveryMethodTest {
    /**
     * The harness whose server records calls; stopped after each test in tearDown.
     */
    private final Flow flow = new Flow();
    /**
     * Built over this test's own Flow, so the courier sign-in and the backend posts below use the
     * same harness.
     */
    private final EarningsSteps steps = new EarningsSteps(flow);
    /**
     * Set by modes(); the delivery-method list's result is handed back to it at the end of
     * addCarAndChooseIt.
     */
    private FragmentActivity home;
    /**
     * Home's request for the method list; its request code is what returnResult needs to route the
     * list's result back to home.
     */
    private IntentForResult modeAsked;

    /** FileProvider keeps its paths per authority in a static cache, which would name an earlier test's data dir. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // The private static field is read by name, so if the support library renames it, every
        // test here fails at setup with NoSuchFieldException.
        java.lang.reflect.Field f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    /** C24: settings → delivery methods → add a car (plate, date, two photos) → choose it; the backend holds it. */
    @Test
    public void addCarAndChooseIt() throws Exception {
        // modes() has already waited for the adapter, so the count below is the loaded list: one
        // entry before any car is added.
        FragmentActivity modes = modes();
        ListView list = modes.findViewById(R.id.deliveryMode_main_showListView);
        assertEquals(1, list.getAdapter().getCount());

        // Peeked, not taken, before Flow.next opens the add screen, so the request code is kept
        // for returnResult.
        IntentForResult addAsked = addNewAsked(modes);
        FragmentActivity add = (FragmentActivity) Flow.next(modes);
        // The add screen is only driven once this view is GONE.
        Ui.waitFor(() -> add.findViewById(R.id.deliveryMode_addNew_matchUitlView).getVisibility() == View.GONE);
        Flow.click(add, R.id.deliveryMode_addNew_carBtnView);
        // "A12345" is six characters, past the five-or-more plate check exercised in carChecks.
        Flow.type(add, R.id.deliveryMode_addNew_carNumberEditTv, "A12345");
        pickDate(add);
        cameraPhoto(add, R.id.deliveryMode_addNew_carPicImv);
        galleryPhoto(add, R.id.deliveryMode_addNew_carIDImv);
        Flow.click(add, R.id.deliveryMode_addNew_okBtn);
        Ui.waitFor(add::isFinishing);
        // Without this hand-off the list never learns of the new car, and the wait below for two
        // entries would not be met.
        returnResult(add, modes, addAsked);
        Ui.waitFor(() -> list.getAdapter().getCount() == 2);

        // Position 1 is the car just added; position 0 is the entry that was there from the start.
        list.performItemClick(null, 1, 1);
        // Renders a frame so the selection shows before OK is tapped.
        Ui.frame(modes);
        Flow.click(modes, R.id.deliveryMode_main_selectOkBtn);
        Ui.waitFor(modes::isFinishing);
        returnResult(modes, home, modeAsked);
        ListView settings = home.findViewById(R.id.userSet_main_listView);
        // The car's label is taken from the adapter's own item, so the settings check compares
        // against exactly what the list holds.
        String car = ((DeliveryInfo) list.getAdapter().getItem(1)).iMethod;
        Ui.waitFor(() -> Ui.frame(home) && Ui.texts(settings).contains(car));

        // Asks the backend directly with the courier's token, independent of what the UI shows.
        JsonObject held = steps.orders.post("getdeliverymethod", steps.orders.token(EarningsSteps.COURIER), null);
        // 3 is the chosen method after picking the car; the car itself is entry 1 of iMethodList.
        assertEquals(3, held.get("iDeliveryMethod").getAsInt());
        JsonObject held3 = held.getAsJsonArray("iMethodList").get(1).getAsJsonObject();
        // Only the suffix is checked, so a prefix on the stored plate does not fail the test.
        assertTrue(held3.get("iCarNumber").getAsString().endsWith("A12345"));
        assertFalse(held3.get("iCarPic").getAsString().isEmpty());
    }

    /** C24 car checks in order: plate of 5 or more (the date starts at today), the licence photo, the ID photo; nothing is sent. */
    @Test
    public void carChecks() throws Exception {
        FragmentActivity modes = modes();
        addNewAsked(modes);
        FragmentActivity add = (FragmentActivity) Flow.next(modes);
        Ui.waitFor(() -> add.findViewById(R.id.deliveryMode_addNew_matchUitlView).getVisibility() == View.GONE);
        Flow.click(add, R.id.deliveryMode_addNew_carBtnView);
        // "A123" has four characters, one short of the plate check.
        Flow.type(add, R.id.deliveryMode_addNew_carNumberEditTv, "A123");
        expectToast(add, R.string.invalid_deliveryMode_carNumber);
        // "A1234" has five and passes; the date already holds today, so the next failing check is
        // the licence photo.
        Flow.type(add, R.id.deliveryMode_addNew_carNumberEditTv, "A1234");
        expectToast(add, R.string.invalid_deliveryMode_carPic);
        cameraPhoto(add, R.id.deliveryMode_addNew_carPicImv);
        expectToast(add, R.string.invalid_deliveryMode_carIDPic);
        // Every rejection is local: the add request never reaches the server.
        assertFalse(flow.server.calls().contains("adddeliverymethod"));
    }

    private static void expectToast(Activity add, int res) throws Exception {
        // Clearing earlier toasts makes lastToast null until this tap raises a new one; otherwise
        // an old toast would satisfy the wait at once.
        ShadowToast.reset();
        Flow.click(add, R.id.deliveryMode_addNew_okBtn);
        Ui.waitFor(() -> Flow.lastToast() != null);
        assertEquals(add.getString(res), Flow.lastToast());
    }

    /** Courier home → drawer settings → "delivery mode" → DeliveryModeMain loaded. */
    private FragmentActivity modes() throws Exception {
        steps.courier();
        home = steps.courierHome();
        assertTrue(EarningsSteps.drawer(home, R.string.menu_set) instanceof SetPageCourier);
        ListView menu = home.findViewById(R.id.userSet_main_listView);
        // Finds the settings row whose item id is 6, the delivery-mode entry, wherever it sits in
        // the menu.
        int pos = 0;
        while (menu.getAdapter().getItemId(pos) != 6) pos++;
        menu.performItemClick(null, pos, 6);
        // Peeked before Flow.next, for the same reason as addAsked: the request code is needed
        // later to return the list's result.
        modeAsked = shadowOf(home).peekNextStartedActivityForResult();
        final FragmentActivity modes = (FragmentActivity) Flow.next(home);
        Ui.waitFor(() -> ((ListView) modes.findViewById(R.id.deliveryMode_main_showListView)).getAdapter() != null);
        return modes;
    }

    private static IntentForResult addNewAsked(FragmentActivity modes) {
        // The right navigation button starts the add screen for a result.
        Flow.click(modes, R.id.deliveryMode_main_naviRightBtn);
        return shadowOf(modes).peekNextStartedActivityForResult();
    }

    /**
     * The finished activity's result goes back to the one that asked, under the request code it
     * asked with, as the system hands it (receiveResult matches by intent filter, and both asks
     * here are for ModalActivityContainer).
     */
    private static void returnResult(Activity from, Activity to, IntentForResult asked) throws Exception {
        // Calls Activity's hidden dispatchActivityResult with a null who, the asker's request
        // code, and the finished activity's result code and intent, as the system would deliver
        // them.
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "dispatchActivityResult",
                ClassParameter.from(String.class, null), ClassParameter.from(int.class, asked.requestCode),
                ClassParameter.from(int.class, shadowOf(from).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(from).getResultIntent()),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        Ui.waitFor(() -> true);
    }

    /** The date button's picker, confirmed on today's date. */
    private static void pickDate(Activity add) {
        // The button opens a DatePickerDialog; its positive button confirms the date it opened on.
        Flow.click(add, R.id.deliveryMode_addNew_carDateBtn);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The photo slot's dialog → camera; the host's camera saves a real picture where it was asked to. */
    private static void cameraPhoto(Activity add, int slot) throws Exception {
        Flow.click(add, slot);
        // The slot opens a picture-mode dialog; its camera icon starts the camera for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_camera_icon).performClick();
        // The camera intent's "froCameraPic" extra names the file the app expects; the PNG is
        // written there before RESULT_OK is sent with no data intent.
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("froCameraPic"))) {
            out.write(DeliverySteps.png());
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The photo slot's dialog → album; the host's gallery hands back a real picture file. */
    private static void galleryPhoto(Activity add, int slot) throws Exception {
        Flow.click(add, slot);
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_album_icon).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // The PNG goes in the cache dir, and its file Uri comes back as the picked item's data.
        File f = new File(add.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(DeliverySteps.png());
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }
}
