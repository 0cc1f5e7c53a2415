/*
 * Starts the app the way the launcher does and checks the consent screen. The agree button stays
 * disabled until the box is checked, and the terms link opens the agreement text. Agreeing goes
 * home, and consent is remembered, so a later launch forwards home at once. Exiting leaves consent
 * unset.
 */
package com.tallavio.zhiji;

import static com.tallavio.zhiji.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 from the manifest's launcher, with the agreement it links to (job 2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Looks up the launcher intent through the package manager and builds whatever activity it
     * names, so the test follows the manifest instead of a fixed class.
     */
    private Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    }

    @Test public void consentLeadsHomeAndIsRemembered() throws Exception {
        Activity start = launch();
        assertFalse(start.findViewById(R.id.btnAgree).isEnabled());
        start.findViewById(R.id.txtTerms).performClick();
        Activity terms = Robolectric.buildActivity(LegalActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("用户协议", text(terms, R.id.txtTitle));
        // The body must equal the asset file exactly, not only begin like it.
        assertEquals(Ui.asset(app, "user_agreement.txt"), text(terms, R.id.txtBody));
        assertTrue(text(terms, R.id.txtBody).startsWith("用户协议"));

        ((CheckBox) start.findViewById(R.id.checkAgree)).setChecked(true);
        assertTrue(start.findViewById(R.id.btnAgree).isEnabled());
        start.findViewById(R.id.btnAgree).performClick();
        assertTrue(start.isFinishing());
        Intent home = shadowOf(start).getNextStartedActivity();
        // Nothing has been saved in this test, so all three home counts are zero.
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("0", text(main, R.id.statReceipts)); assertEquals("0", text(main, R.id.statVouchers)); assertEquals("0", text(main, R.id.statLedger));

        // A second launch after consent finishes immediately and forwards to MainActivity.
        Activity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void exitClosesWithoutConsent() throws Exception {
        Activity start = launch();
        start.findViewById(R.id.btnExit).performClick();
        assertTrue(start.isFinishing());
        // Exiting must not record consent.
        assertFalse(new AppPrefs(app).consented());
    }
}
