/*
 * Runs the app without a device to capture its first screen, and asserts nothing. A local
 * BackendServer is started, and its URL is written into the app's serverSettings preferences
 * before the launcher activity is created, so the app's requests go to it. The run then follows up
 * to five started activities, idling the main looper after each. It prints the texts of the final
 * activity and of any showing dialog, and draws both into one PNG.
 */
package com.valderix.fro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valderix.fro.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): does the host's part of starting the
 * app and no more. It starts the backend stand-in, launches the manifest's launcher activity,
 * lets its 2-second delay pass, starts what the app asks the host to start, then prints the texts
 * that the window shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        server.start(0);
        // commit() writes the preference synchronously, so the base URL is stored before the
        // launcher activity is built. The port in the URL comes from getPort(), since start was
        // given 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("serverSettings", 0).edit()
                .putString("baseUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
        Activity top = Ui.launchLauncher().get();
        // The main looper's clock is advanced by two seconds, so work posted with that delay runs
        // now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The loop allows at most five hops. Each started intent is built into a set-up activity,
        // which becomes the new top, and the loop ends early when nothing was started.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            top = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        System.out.println("== " + top.getClass().getName());
        for (String t : Ui.texts(top.getWindow().getDecorView())) System.out.println("   " + t);
        // getLatestDialog can return a dialog that was already dismissed, so a dialog is printed
        // and drawn only while isShowing is true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            dialogView = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            for (String t : Ui.texts(dialogView)) System.out.println("   " + t);
        }
        View root = top.getWindow().getDecorView();
        // Each size is at least 1, because createBitmap rejects zero, for example when the window
        // was never laid out.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialogView != null) {
            // A black layer with alpha 100 out of 255 dims the screen. The dialog is then drawn
            // centred: a 1080-wide shot with a 900-wide dialog gives an x offset of 90.
            canvas.drawARGB(100, 0, 0, 0);
            canvas.translate((shot.getWidth() - dialogView.getWidth()) / 2f, (shot.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
