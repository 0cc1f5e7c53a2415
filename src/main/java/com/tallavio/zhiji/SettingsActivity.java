package com.tallavio.zhiji;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private AppPrefs prefs;
    private ApiClient api;
    private TextView txtApiStatus;
    private EditText editKey, editBase, editModel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Ui.setupStatusBar(this);
        Ui.back(this, findViewById(R.id.btnBack));
        prefs = new AppPrefs(this); api = new ApiClient(this);
        txtApiStatus = findViewById(R.id.txtApiStatus); editKey = findViewById(R.id.editKey); editBase = findViewById(R.id.editBase); editModel = findViewById(R.id.editModel);
        // The saved key is never echoed; an empty key field keeps it.
        editBase.setText(prefs.baseUrl()); editModel.setText(prefs.model()); showStatus();
        findViewById(R.id.btnSaveApi).setOnClickListener(v -> saveApi());
        findViewById(R.id.btnTest).setOnClickListener(v -> test());
        bind(findViewById(R.id.spStandard), prefs.standard(), true); bind(findViewById(R.id.spTaxpayer), prefs.taxpayer(), false);
        findViewById(R.id.btnClearData).setOnClickListener(v -> new AlertDialog.Builder(this).setMessage(R.string.clear_confirm).setPositiveButton(R.string.delete, (d, i) -> { Store.clear(this); Ui.toast(this, "本机数据已清除。"); }).setNegativeButton(R.string.cancel, null).show());
        findViewById(R.id.btnLogout).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.logout_title).setMessage(R.string.logout_message).setPositiveButton(R.string.logout_confirm, (d, i) -> logout()).setNegativeButton(R.string.cancel, null).show());
        findViewById(R.id.btnPrivacy).setOnClickListener(v -> openLegal("privacy"));
        findViewById(R.id.btnTerms).setOnClickListener(v -> openLegal("terms"));
    }

    private void showStatus() { txtApiStatus.setText(api.configured() ? "API 已配置：" + prefs.model() + " · " + prefs.baseUrl() : "API 未配置：规则模板仍可离线使用，AI 识别与生成需要 API Key。"); }

    private void saveApi() {
        String key = editKey.getText().toString().trim();
        if (!key.isEmpty()) prefs.setApiKey(key);
        prefs.setBaseUrl(editBase.getText().toString()); prefs.setModel(editModel.getText().toString());
        editKey.setText(""); showStatus(); Ui.toast(this, "API 设置已保存。");
    }

    /** The request runs off the UI thread; the reply or the error replaces the status line. */
    private void test() {
        if (!api.configured()) { Ui.toast(this, getString(R.string.error_api)); return; }
        txtApiStatus.setText(R.string.thinking);
        new Thread(() -> { try { String reply = api.test(); runOnUiThread(() -> txtApiStatus.setText("连接成功，接口回复：" + reply)); } catch (Exception e) { runOnUiThread(() -> txtApiStatus.setText("连接失败：" + e.getMessage())); } }).start();
    }

    // Shows the saved default and saves each new choice, which the voucher and receipt screens start from.
    private void bind(Spinner s, String value, boolean standard) {
        for (int i = 0; i < s.getCount(); i++) if (String.valueOf(s.getItemAtPosition(i)).equals(value)) s.setSelection(i);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String v = String.valueOf(parent.getItemAtPosition(position)); if (standard) prefs.setStandard(v); else prefs.setTaxpayer(v); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void logout() {
        prefs.resetAll(); Ui.toast(this, getString(R.string.logout_done));
        startActivity(new Intent(this, OnboardingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish();
    }

    private void openLegal(String type) { Intent i = new Intent(this, LegalActivity.class); i.putExtra("type", type); startActivity(i); }
}
