/*
 * Checks the home screen, the settings screen and the Back button under Robolectric. Home tests
 * click each card and read which activity was started. Settings tests cover saving and testing the
 * API, the default standard and taxpayer choices that other screens pick up, clearing data, logout
 * and the legal texts. Data is planted directly through Store and AppPrefs before a screen starts,
 * and counts are read back from the home screen's text views. Each test therefore relies on
 * screens reading storage when they start or resume.
 */
package com.tallavio.zhiji;

import static com.tallavio.zhiji.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home (job 3), settings (job 12) and Back (job 13). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next started intent from the shadow's queue and returns its target class name. Each
     * click is checked right after it, so a queued intent is never matched to the wrong card.
     */
    private static String next(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    @Test public void homeOpensEachScreenAndRefreshesCounts() {
        // Built with a controller rather than start() so the same instance can be paused and
        // resumed later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = home.get();
        click(m, R.id.cardReceipt); assertEquals(ReceiptActivity.class.getName(), next(m));
        click(m, R.id.cardVoucher); assertEquals(VoucherActivity.class.getName(), next(m));
        click(m, R.id.cardLedger); assertEquals(LedgerActivity.class.getName(), next(m));
        click(m, R.id.btnSettings); assertEquals(SettingsActivity.class.getName(), next(m));
        Store.saveReceipt(app, new JSONObject()); Store.saveLedger(app, new JSONArray().put(1).put(2));
        // Pausing and resuming the same activity makes it show counts written after it was
        // created: one receipt, no vouchers, and two ledger rows from the two-element array.
        home.pause().resume();
        assertEquals("1", text(m, R.id.statReceipts)); assertEquals("0", text(m, R.id.statVouchers)); assertEquals("2", text(m, R.id.statLedger));
    }

    @Test public void apiIsSavedShownAndTested() throws Exception {
        SettingsActivity s = start(SettingsActivity.class);
        // These are the defaults shown before anything is saved.
        assertEquals("https://api.openai.com/v1", text(s, R.id.editBase)); assertEquals("gpt-4o-mini", text(s, R.id.editModel));
        assertTrue(text(s, R.id.txtApiStatus).startsWith("API 未配置"));
        click(s, R.id.btnTest);
        // Testing with no API configured fails at once with a toast.
        assertEquals(app.getString(R.string.error_api), ShadowToast.getTextOfLatestToast());

        configureApi();
        // A new instance is started so the screen reads the settings that configureApi wrote.
        s = start(SettingsActivity.class);
        assertTrue(text(s, R.id.txtApiStatus).startsWith("API 已配置：gpt-4o-mini · http://127.0.0.1:"));
        // The stored key is not put back in the key field, while the base URL field shows the
        // configured address.
        assertEquals("", text(s, R.id.editKey));
        assertEquals(System.getProperty("zhiji.stub"), text(s, R.id.editBase));
        click(s, R.id.btnTest);
        // Copied into an effectively final local, because s was reassigned and a lambda may only
        // capture effectively final variables.
        SettingsActivity shown = s;
        await(() -> text(shown, R.id.txtApiStatus).startsWith("连接成功"));
        // Once the test succeeds, the status must include this prompt text.
        assertTrue(text(s, R.id.txtApiStatus).contains("只回复两个字：可用"));
        // Saving without a new key keeps the stored one.
        click(s, R.id.btnSaveApi);
        assertEquals("test-key", new AppPrefs(app).apiKey());
    }

    @Test public void defaultsReachTheVoucherAndReceiptScreens() {
        SettingsActivity s = start(SettingsActivity.class);
        ((Spinner) s.findViewById(R.id.spStandard)).setSelection(1); ((Spinner) s.findViewById(R.id.spTaxpayer)).setSelection(1);
        // Running the queued main-looper work lets the spinners' selection callbacks run before
        // the other screens start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Activity a : new Activity[]{start(VoucherActivity.class), start(ReceiptActivity.class)}) {
            // Both screens must open with the labels that index 1 selected in settings.
            assertEquals("企业会计准则", ((Spinner) a.findViewById(R.id.spStandard)).getSelectedItem());
            assertEquals("小规模纳税人", ((Spinner) a.findViewById(R.id.spTaxpayer)).getSelectedItem());
        }
    }

    @Test public void clearDataEmptiesTheCounts() {
        Store.saveReceipt(app, new JSONObject()); Store.saveVoucher(app, new JSONObject()); Store.saveLedger(app, new JSONArray().put(1));
        // Consent is given first so the last assertion can show that clearing data leaves it in
        // place.
        new AppPrefs(app).giveConsent();
        SettingsActivity s = start(SettingsActivity.class);
        click(s, R.id.btnClearData); confirmDialog();
        MainActivity m = start(MainActivity.class);
        assertEquals("0", text(m, R.id.statReceipts)); assertEquals("0", text(m, R.id.statVouchers)); assertEquals("0", text(m, R.id.statLedger));
        assertTrue(new AppPrefs(app).consented());
    }

    @Test public void logoutResetsAndReturnsToOnboarding() {
        AppPrefs prefs = new AppPrefs(app);
        prefs.giveConsent(); prefs.setApiKey("k"); prefs.setModel("m");
        SettingsActivity s = start(SettingsActivity.class);
        click(s, R.id.btnLogout); confirmDialog();
        // Logout clears consent and the API key and puts the model back to its default rather than
        // keeping "m".
        assertFalse(prefs.consented()); assertFalse(prefs.hasApi()); assertEquals("gpt-4o-mini", prefs.model());
        assertEquals(app.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast());
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), i.getComponent().getClassName());
        // The CLEAR_TASK bit must be set so onboarding replaces the whole task.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(s.isFinishing());
        // Onboarding stays open here because consent was just cleared, unlike a launch after
        // consent, which finishes at once and forwards home.
        Activity again = Robolectric.buildActivity(OnboardingActivity.class, i).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test public void legalTextsOpenFromSettings() {
        SettingsActivity s = start(SettingsActivity.class);
        click(s, R.id.btnPrivacy);
        // The legal screen is built from the intent the privacy button started, so it shows what
        // that intent asks for.
        Activity privacy = Robolectric.buildActivity(LegalActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("隐私政策", text(privacy, R.id.txtTitle)); assertTrue(text(privacy, R.id.txtBody).startsWith("隐私政策"));
        click(s, R.id.btnTerms);
        // The terms button is checked only through the type extra it sets.
        assertEquals("terms", shadowOf(s).getNextStartedActivity().getStringExtra("type"));
    }

    @Test public void backReturnsFromEveryChildScreen() {
        for (Class<? extends Activity> c : java.util.List.of(LegalActivity.class, VoucherActivity.class, ReceiptActivity.class, LedgerActivity.class, SettingsActivity.class)) {
            Activity a = start(c);
            click(a, R.id.btnBack);
            // The simple class name is the failure message, naming the screen whose Back did not
            // finish.
            assertTrue(c.getSimpleName(), a.isFinishing());
        }
    }
}
