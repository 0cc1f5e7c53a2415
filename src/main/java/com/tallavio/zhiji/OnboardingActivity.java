/*
 * Gate for consent: if AppPrefs already records consent it goes straight to MainActivity, and
 * otherwise it shows the agreement screen, where the agree button is enabled only while the
 * checkbox is ticked.
 */
package com.tallavio.zhiji;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

public class OnboardingActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = new AppPrefs(this);
        // finish removes this screen from the back stack, and return skips inflating a layout that
        // will never be shown.
        if (prefs.consented()) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        setContentView(R.layout.activity_onboarding);
        Ui.setupStatusBar(this);
        CheckBox check = findViewById(R.id.checkAgree); Button agree = findViewById(R.id.btnAgree);
        check.setOnCheckedChangeListener((b, c) -> agree.setEnabled(c));
        // Consent is saved before MainActivity starts, so this activity passes straight through
        // next time.
        agree.setOnClickListener(v -> { prefs.giveConsent(); startActivity(new Intent(this, MainActivity.class)); finish(); });
        findViewById(R.id.txtTerms).setOnClickListener(v -> openLegal("terms"));
        findViewById(R.id.txtPrivacy).setOnClickListener(v -> openLegal("privacy"));
        // finishAffinity closes every activity in this task without recording consent.
        findViewById(R.id.btnExit).setOnClickListener(v -> finishAffinity());
    }

    private void openLegal(String type) { Intent i = new Intent(this, LegalActivity.class); i.putExtra("type", type); startActivity(i); }
}
