package com.tallavio.zhiji;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Small helpers shared by the screens. */
public final class Ui {
    private Ui() {}

    // The status bar takes the screens' light background, so its icons are drawn dark.
    public static void setupStatusBar(Activity a) { Window w = a.getWindow(); w.setStatusBarColor(ContextCompat.getColor(a, R.color.bg_top)); new WindowInsetsControllerCompat(w, w.getDecorView()).setAppearanceLightStatusBars(true); }

    public static void back(Activity a, View button) { button.setOnClickListener(v -> a.finish()); }

    public static void toast(Context c, String text) { Toast.makeText(c, text, Toast.LENGTH_SHORT).show(); }

    /** The asset's UTF-8 text, or "" when it can't be read. */
    public static String asset(Context c, String name) {
        try (InputStream in = c.getAssets().open(name)) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) != -1) out.write(buf, 0, n); return out.toString(StandardCharsets.UTF_8.name()); }
        catch (Exception e) { return ""; }
    }
}
