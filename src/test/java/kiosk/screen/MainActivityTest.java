package kiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    @Test
    public void withoutStoredIdsHandsOverToActivation() {
        controller = StandIn.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity main = controller.get();
        assertTrue(main.isFinishing());
        assertEquals(Activation.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
