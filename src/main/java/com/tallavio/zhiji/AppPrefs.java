/*
 * Keeps the app's settings in one private SharedPreferences file: consent, the API base URL, the
 * model, the API key, the taxpayer type and the accounting standard. Base URL and model getters
 * return a built-in default when the stored value is blank. The API key goes through SecureStore
 * on write and on read, and a plain-text slot is used only when encryption yields nothing for a
 * non-empty key.
 */
package com.tallavio.zhiji;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地设置与首次同意偏好。 */
public class AppPrefs {
    private static final int CONSENT_VERSION = 1;
    private final SharedPreferences sp;

    public AppPrefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("tallavio_zhiji", Context.MODE_PRIVATE);
    }

    /**
     * Consent counts only if the stored version is at least CONSENT_VERSION, so raising that
     * constant makes earlier consents stop counting; an absent value reads as 0.
     */
    public boolean consented() { return sp.getInt("consent_version", 0) >= CONSENT_VERSION; }
    public void giveConsent() { sp.edit().putInt("consent_version", CONSENT_VERSION).apply(); }

    public String baseUrl() {
        String v = sp.getString("base_url", "");
        return v == null || v.trim().isEmpty() ? "https://api.openai.com/v1" : v.trim();
    }
    public void setBaseUrl(String v) { sp.edit().putString("base_url", v == null ? "" : v.trim()).apply(); }

    public String model() {
        String v = sp.getString("model", "");
        return v == null || v.trim().isEmpty() ? "gpt-4o-mini" : v.trim();
    }
    public void setModel(String v) { sp.edit().putString("model", v == null ? "" : v.trim()).apply(); }

    public String apiKey() {
        String t = SecureStore.decrypt(sp.getString("api_key", ""));
        // An empty decryption result falls back to the plain slot, so a key saved through either
        // branch of setApiKey is found here.
        return t.isEmpty() ? sp.getString("api_key_plain", "") : t;
    }

    public void setApiKey(String v) {
        String value = v == null ? "" : v.trim();
        String enc = SecureStore.encrypt(value);
        SharedPreferences.Editor e = sp.edit();
        if (!value.isEmpty() && enc.isEmpty()) { e.putString("api_key_plain", value); e.remove("api_key"); }
        else { e.putString("api_key", enc); e.remove("api_key_plain"); }
        e.apply();
    }

    public boolean hasApi() { return !apiKey().isEmpty(); }

    public String taxpayer() { return sp.getString("taxpayer", "一般纳税人"); }
    public void setTaxpayer(String v) { sp.edit().putString("taxpayer", v).apply(); }
    public String standard() { return sp.getString("standard", "小企业会计准则"); }
    public void setStandard(String v) { sp.edit().putString("standard", v).apply(); }

    public void resetAll() { sp.edit().clear().apply(); }
}
