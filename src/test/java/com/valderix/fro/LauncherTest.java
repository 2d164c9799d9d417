package com.valderix.fro;

import com.valderix.fro.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** A1: this build is unsigned, so the launcher stops on its invalid-signature dialog. */
    @Test
    public void unsignedBuildEndsOnInvalidSignatureDialog() throws Exception {
        Ui.launchLauncher();
        String message = RuntimeEnvironment.getApplication().getString(R.string.invalid_signture_error);
        assertTrue(Ui.dialogTexts().contains(message));
    }
}
