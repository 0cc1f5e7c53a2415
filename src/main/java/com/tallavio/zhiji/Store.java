package com.tallavio.zhiji;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved receipts, vouchers and ledger rows, kept on the device as JSON arrays. */
public final class Store {
    private static final String RECEIPTS = "receipts", VOUCHERS = "vouchers", LEDGER = "ledger";
    private Store() {}

    private static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences("tallavio_zhiji_data", Context.MODE_PRIVATE); }
    // An unreadable list reads as empty.
    private static JSONArray list(Context c, String key) { try { return new JSONArray(sp(c).getString(key, "[]")); } catch (Exception e) { return new JSONArray(); } }
    private static void put(Context c, String key, JSONArray a) { sp(c).edit().putString(key, a.toString()).apply(); }

    public static void saveReceipt(Context c, JSONObject receipt) { put(c, RECEIPTS, list(c, RECEIPTS).put(receipt)); }
    public static void saveVoucher(Context c, JSONObject voucher) { put(c, VOUCHERS, list(c, VOUCHERS).put(voucher)); }
    public static JSONArray vouchers(Context c) { return list(c, VOUCHERS); }
    /** The new rows replace the old ledger. */
    public static void saveLedger(Context c, JSONArray rows) { put(c, LEDGER, rows); }
    public static int countReceipts(Context c) { return list(c, RECEIPTS).length(); }
    public static int countVouchers(Context c) { return list(c, VOUCHERS).length(); }
    public static int countLedgerRows(Context c) { return list(c, LEDGER).length(); }
    /** Clears receipts, vouchers and ledger rows; settings and consent stay. */
    public static void clear(Context c) { sp(c).edit().clear().apply(); }
}
