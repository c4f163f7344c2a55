/*
 * Drives the Activation screen under Robolectric. setUp starts StandIn before building the
 * activity, so the activity's first requests have something to answer them. tearDown runs the
 * lifecycle down before stopping StandIn. One test links the shown code to an owner, then checks
 * the stored IDs and the hand-over to MainActivity. The other checks that the error panel replaces
 * the code panel once StandIn stops.
 */
package kiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private ActivityController<Activation> controller;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        controller = Robolectric.buildActivity(Activation.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        StandIn.stop();
    }

    @Test
    public void showsCodeLinksOwnerAndOpensMain() throws Exception {
        Activation activation = controller.get();
        String code = ((TextView) activation.findViewById(R.id.tvScreenID)).getText().toString();
        // The code is eight characters from 1-9 and A-Z with no letter O, so it never holds a 0 or
        // an O.
        assertTrue(code, code.matches("[1-9A-Z]{8}") && !code.contains("O"));
        assertTrue(StandIn.await(() -> activation.rlCode.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, activation.rlError.getVisibility());

        // The activation path uses the code in lower case, and the stored screenID is expected in
        // that same lower case.
        StandIn.request("PUT", "activate/" + code.toLowerCase(), "\"owner1\"");
        assertTrue(StandIn.await(activation::isFinishing, 5000));
        SharedPreferences pref = activation.getSharedPreferences("APP", 0);
        assertEquals("owner1", pref.getString("ownerID", ""));
        assertEquals(code.toLowerCase(), pref.getString("screenID", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsErrorPanelWhileServerIsDown() throws Exception {
        Activation activation = controller.get();
        assertTrue(StandIn.await(() -> activation.rlCode.getVisibility() == View.VISIBLE, 5000));
        StandIn.stop();
        assertTrue(StandIn.await(() -> activation.rlError.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, activation.rlCode.getVisibility());
    }
}
