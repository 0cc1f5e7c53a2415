package com.tallavio.zhiji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps for the screen tests. */
final class Helpers {
    private Helpers() {}

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static void type(Activity a, int id, String value) { ((TextView) a.findViewById(id)).setText(value); }
    static void click(Activity a, int id) { a.findViewById(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static <T extends Activity> T start(Class<T> cls) { resetFileProvider(); return Robolectric.buildActivity(cls, new Intent()).setup().get(); }

    // FileProvider caches its roots statically, while each test gets a new data folder.
    static void resetFileProvider() { try { Field cache = FileProvider.class.getDeclaredField("sCache"); cache.setAccessible(true); ((Map<?, ?>) cache.get(null)).clear(); } catch (ReflectiveOperationException e) { throw new AssertionError(e); } }

    static void confirmDialog() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    // Work done off the UI thread comes back through the main looper.
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** Starts stubs/ChatServer.java once per test run and enters it on the settings screen, as a user would. */
    static void configureApi() throws Exception {
        String base = System.getProperty("zhiji.stub");
        if (base == null) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            base = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            System.setProperty("zhiji.stub", base);
        }
        SettingsActivity s = start(SettingsActivity.class);
        type(s, R.id.editKey, "test-key"); type(s, R.id.editBase, base); click(s, R.id.btnSaveApi);
    }
}
