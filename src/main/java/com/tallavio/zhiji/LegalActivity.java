/*
 * Shows either the user agreement or the privacy policy from the app's assets. Only a "type" extra
 * of exactly "terms" picks the agreement; any other value, or no extra at all, shows privacy.
 */
package com.tallavio.zhiji;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LegalActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_legal); Ui.setupStatusBar(this); Ui.back(this, findViewById(R.id.btnBack));
        boolean terms = "terms".equals(getIntent().getStringExtra("type"));
        TextView title = findViewById(R.id.txtTitle); title.setText(getString(terms ? R.string.legal_terms : R.string.legal_privacy));
        String body = Ui.asset(this, terms ? "user_agreement.txt" : "privacy_policy.txt");
        // An empty body falls back to a fixed notice so the text view is never left blank.
        if (body.isEmpty()) body = "协议内容未加载，请检查安装包资源。";
        ((TextView) findViewById(R.id.txtBody)).setText(body);
    }
}
