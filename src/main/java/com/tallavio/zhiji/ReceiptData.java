/*
 * Holds the fields of one receipt as parsed from the recognition JSON, with empty strings or zeros
 * for absent keys. fromJson derives a missing tax and total from the other amounts. toJson writes
 * the same keys back. normalizeRate is also used by the receipt form to read the user's rate text.
 */
package com.tallavio.zhiji;

import org.json.JSONObject;

public class ReceiptData {
    public String invoiceType = "";
    public String date = "";
    public String seller = "";
    public String sellerTaxId = "";
    public double amount = 0;
    public double taxRate = 0;
    public double tax = 0;
    public double total = 0;
    public double confidence = 0;
    public String notes = "";

    public static ReceiptData fromJson(JSONObject o) {
        ReceiptData d = new ReceiptData();
        d.invoiceType = o.optString("invoice_type", "");
        d.date = o.optString("date", "");
        d.seller = o.optString("seller", "");
        d.sellerTaxId = o.optString("seller_tax_id", "");
        d.amount = o.optDouble("amount_excluding_tax", 0);
        d.taxRate = normalizeRate(o.opt("tax_rate"));
        d.tax = o.optDouble("tax_amount", 0);
        d.total = o.optDouble("total", 0);
        d.confidence = o.optDouble("confidence", 0);
        d.notes = o.optString("notes", "");
        // The tax is derived before the total, so the computed tax is included in it. For example,
        // amount 200 at rate 0.06 gives tax 12 and total 212.
        if (d.tax == 0 && d.amount != 0 && d.taxRate != 0) d.tax = round(d.amount * d.taxRate);
        // The total stays 0 when both amount and tax are 0.
        if (d.total == 0 && (d.amount != 0 || d.tax != 0)) d.total = d.amount + d.tax;
        return d;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("invoice_type", invoiceType); o.put("date", date); o.put("seller", seller); o.put("seller_tax_id", sellerTaxId);
            o.put("amount_excluding_tax", amount); o.put("tax_rate", taxRate); o.put("tax_amount", tax); o.put("total", total);
            o.put("confidence", confidence); o.put("notes", notes);
        } catch (Exception ignore) {}
        return o;
    }

    /**
     * True for any invoice type text containing that substring, not only an exact label.
     */
    public boolean specialInvoice() { return invoiceType != null && invoiceType.contains("专用发票"); }
    // Accepts either a fraction (0.13) or a percentage (13 / "13%") and returns a fraction.
    static double normalizeRate(Object value) {
        // A fraction above 1 cannot be a rate, so such values are read as percentages. Exactly 1
        // stays 1, but "1%" gives 0.01.
        if (value == null) return 0;
        // Numeric JSON values follow the same rule, so 13 becomes 0.13 and 0.13 stays 0.13.
        if (value instanceof Number) {
            double v = ((Number) value).doubleValue();
            return v > 1 ? v / 100.0 : v;
        }
        String s = String.valueOf(value).replace("%", "").trim();
        // Text that does not parse as a number after removing "%" gives 0.
        try { double v = Double.parseDouble(s); return v > 1 || String.valueOf(value).contains("%") ? v / 100.0 : v; } catch (Exception e) { return 0; }
    }
    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }
}
