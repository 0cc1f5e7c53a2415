/*
 * Home screen: three cards and a settings button each open their own screen, and the counters for
 * receipts, vouchers and ledger rows are read from Store.
 */
package com.tallavio.zhiji;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Ui.setupStatusBar(this);
        findViewById(R.id.cardReceipt).setOnClickListener(v -> startActivity(new Intent(this, ReceiptActivity.class)));
        findViewById(R.id.cardVoucher).setOnClickListener(v -> startActivity(new Intent(this, VoucherActivity.class)));
        findViewById(R.id.cardLedger).setOnClickListener(v -> startActivity(new Intent(this, LedgerActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    /**
     * The counts are set in onResume rather than onCreate, so they also refresh when the user
     * comes back from another screen that added records.
     */
    @Override protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.statReceipts)).setText(String.valueOf(Store.countReceipts(this)));
        ((TextView) findViewById(R.id.statVouchers)).setText(String.valueOf(Store.countVouchers(this)));
        ((TextView) findViewById(R.id.statLedger)).setText(String.valueOf(Store.countLedgerRows(this)));
    }
}
