/*
 * Lets the user photograph or pick a receipt image, optionally extract its fields through a vision
 * API call, fill in missing amounts, and save both a receipt record and a voucher draft. The image
 * is held in the bitmap field and shown in imgReceipt. analyze encodes it and sends it on a worker
 * thread, then fill writes the result into the form. buildDraft reads only the form fields, never
 * the bitmap, and stores the result in currentDraft. save rebuilds that draft and stores it, so
 * whatever the user edited after recognition is what gets saved.
 */
package com.tallavio.zhiji;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptActivity extends AppCompatActivity {
    private AppPrefs prefs;
    private ApiClient api;
    private ImageView imgReceipt;
    private TextView txtStatus, txtDraft, aiReceipt;
    private EditText editDate, editSeller, editTaxId, editAmount, editRate, editTax, editTotal;
    private Spinner spInvoice, spExpense, spPayment, spTaxpayer, spStandard;
    private Bitmap bitmap;
    private File photoFile;
    /**
     * Holds the most recent result of buildDraft; save clears it first and treats a null after
     * rebuilding as "no valid total", so it stops there.
     */
    private AccountingEngine.Draft currentDraft;
    /**
     * busy is set when a recognition request starts and cleared on the UI thread on both success
     * and failure; aiUsed is set only after a successful recognition, and nothing here resets it.
     */
    private boolean busy, aiUsed;

    /**
     * The callback reads photoFile, so launchCamera must assign it before launching; a cancelled
     * shot only shows a toast.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
        if (ok) loadFile(photoFile); else Ui.toast(this, "没有拍照。");
    });
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (uri != null) loadUri(uri);
    });
    /**
     * Granting the permission goes straight to launchCamera; refusing shows a toast and does
     * nothing else.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
        if (ok) launchCamera(); else Ui.toast(this, getString(R.string.permission_camera));
    });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        Ui.setupStatusBar(this);
        Ui.back(this, findViewById(R.id.btnBack));
        prefs = new AppPrefs(this);
        api = new ApiClient(this);
        imgReceipt = findViewById(R.id.imgReceipt); txtStatus = findViewById(R.id.txtStatus); txtDraft = findViewById(R.id.txtDraft); aiReceipt = findViewById(R.id.aiReceipt);
        spInvoice = findViewById(R.id.spInvoice); spExpense = findViewById(R.id.spExpense); spPayment = findViewById(R.id.spPayment); spTaxpayer = findViewById(R.id.spTaxpayer); spStandard = findViewById(R.id.spStandard);
        editDate = findViewById(R.id.editDate); editSeller = findViewById(R.id.editSeller); editTaxId = findViewById(R.id.editTaxId); editAmount = findViewById(R.id.editAmount); editRate = findViewById(R.id.editRate); editTax = findViewById(R.id.editTax); editTotal = findViewById(R.id.editTotal);
        // Preselects taxpayer type and accounting standard from saved preferences; setSpinner
        // falls back to partial matching if no item is equal.
        setSpinner(spTaxpayer, prefs.taxpayer()); setSpinner(spStandard, prefs.standard());
        findViewById(R.id.btnTake).setOnClickListener(v -> requestCamera());
        findViewById(R.id.btnPick).setOnClickListener(v -> pickImage.launch("image/*"));
        findViewById(R.id.btnAnalyze).setOnClickListener(v -> analyze());
        findViewById(R.id.btnDraft).setOnClickListener(v -> buildDraft());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void requestCamera() {
        // Without the permission an explanation dialog comes first, and only its positive button
        // triggers the system permission request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera();
        else new AlertDialog.Builder(this).setTitle("相机权限").setMessage("相机只用于拍摄你要识别的发票、车票或报销单。照片默认保存在本机；使用 AI 识别时会发送到你配置的 API。").setPositiveButton("继续", (d, i) -> cameraPermission.launch(Manifest.permission.CAMERA)).setNegativeButton(R.string.cancel, null).show();
    }
    private void launchCamera() {
        // Each shot gets a new time-stamped file under cache/camera, exposed through a
        // FileProvider whose authority is the package name plus ".fileprovider"; any exception
        // here, such as a provider mismatch, becomes a toast.
        try { File dir = new File(getCacheDir(), "camera"); if (!dir.exists()) dir.mkdirs(); photoFile = new File(dir, "receipt-" + System.currentTimeMillis() + ".jpg"); Uri uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", photoFile); takePicture.launch(uri);} catch (Exception e) { Ui.toast(this, "相机启动失败：" + e.getMessage()); }
    }
    /**
     * The old bitmap is recycled before it is replaced; a null or missing file leaves the current
     * image and status unchanged.
     */
    private void loadFile(File file) { if (file != null && file.exists()) { if (bitmap != null) bitmap.recycle(); bitmap = decodeFile(file); imgReceipt.setImageBitmap(bitmap); txtStatus.setText("照片已拍好。点“识别票据”提取字段，或直接手填。"); } }
    private void loadUri(Uri uri) { try { if (bitmap != null) bitmap.recycle(); bitmap = decodeUri(uri); imgReceipt.setImageBitmap(bitmap); txtStatus.setText("图片已选择。点“识别票据”提取字段，或直接手填。"); } catch (Exception e) { Ui.toast(this, "读取图片失败：" + e.getMessage()); } }

    private void analyze() {
        // Checks run in order: a request already running, no image, then no API configuration,
        // each with its own status message.
        if (busy) return; if (bitmap == null) { txtStatus.setText(R.string.receipt_no_image); return; } if (!api.configured()) { txtStatus.setText(R.string.error_api); return; }
        // The bitmap is encoded on the UI thread before the worker starts, so the worker only
        // handles the Base64 string.
        busy = true; txtStatus.setText(R.string.thinking); String image = encode(bitmap);
        new Thread(() -> {
            try {
                String prompt = "你是中国票据信息提取助手。只输出JSON，不要markdown。字段：invoice_type（增值税专用发票/增值税普通发票/电子发票/火车票/飞机票/其他票据）、date（YYYY-MM-DD）、seller、seller_tax_id、amount_excluding_tax（数字）、tax_rate（小数或百分数）、tax_amount（数字）、total（数字）、confidence（0到1）、notes。无法确定的字段填空字符串或0，不要编造税号。";
                String content = api.vision(prompt, image);
                // The reply goes through AccountingEngine.cleanJson before parsing; a parse error
                // or API failure falls into the catch below and shows its message.
                JSONObject o = new JSONObject(AccountingEngine.cleanJson(content));
                ReceiptData data = ReceiptData.fromJson(o);
                // All view updates are posted back to the UI thread. Confidence is shown as a
                // rounded percentage, so 0.87 shows as 87%.
                runOnUiThread(() -> { fill(data); aiUsed = true; txtStatus.setText("AI 识别完成，请逐项核对。置信度：" + Math.round(data.confidence * 100) + "%"); aiReceipt.setVisibility(View.VISIBLE); busy = false; });
            } catch (Exception e) { runOnUiThread(() -> { txtStatus.setText("识别失败：" + e.getMessage()); busy = false; }); }
        }).start();
    }

    /**
     * Zero values are shown as empty fields rather than "0.00", so missing data stays visibly
     * blank. The rate is shown as a whole percent, so 0.13 becomes "13%".
     */
    private void fill(ReceiptData data) { setSpinner(spInvoice, data.invoiceType); editDate.setText(data.date); editSeller.setText(data.seller); editTaxId.setText(data.sellerTaxId); editAmount.setText(data.amount == 0 ? "" : String.format(Locale.CHINA, "%.2f", data.amount)); editRate.setText(data.taxRate == 0 ? "" : Math.round(data.taxRate * 100) + "%"); editTax.setText(data.tax == 0 ? "" : String.format(Locale.CHINA, "%.2f", data.tax)); editTotal.setText(data.total == 0 ? "" : String.format(Locale.CHINA, "%.2f", data.total)); }

    private void buildDraft() {
        // Empty or unparsable fields count as 0, so the derivations below treat them as missing.
        double amount = number(editAmount, 0), rate = rate(editRate), tax = number(editTax, 0), total = number(editTotal, 0);
        // The steps run in order. With amount 100, rate 0.13 and no tax, tax becomes 13.00. A
        // missing total then becomes 113. A missing amount is only derived from total and tax, for
        // example 113 − 13 = 100.
        if (tax == 0 && amount > 0 && rate > 0) tax = round(amount * rate);
        if (total == 0) total = amount + tax;
        if (amount == 0 && total > 0 && tax > 0) amount = total - tax;
        // When the total is still not positive, no fields are rewritten and currentDraft keeps its
        // previous value.
        if (total <= 0) { Ui.toast(this, "先填写金额或价税合计。"); return; }
        // The two-decimal values are written back so that save, which reads the fields again,
        // stores the same figures the draft used.
        editAmount.setText(String.format(Locale.CHINA, "%.2f", amount)); editTax.setText(String.format(Locale.CHINA, "%.2f", tax)); editTotal.setText(String.format(Locale.CHINA, "%.2f", total));
        // The draft receives only total and tax plus the spinner labels; the pre-tax amount is not
        // passed.
        currentDraft = AccountingEngine.draftExpense(total, tax, spinner(spExpense), spinner(spPayment), spinner(spInvoice), spinner(spTaxpayer));
        txtDraft.setText(AccountingEngine.format(currentDraft));
        aiReceipt.setVisibility(View.VISIBLE); aiReceipt.setText(aiUsed ? "AI 识别 + 规则生成 · 需人工复核" : "规则生成 · 需人工复核");
    }

    private void save() {
        // The draft is built again from the fields as they are now, so the voucher matches the
        // receipt record.
        currentDraft = null; buildDraft(); if (currentDraft == null) return;
        // The receipt is built from the edited fields, not from the recognition result, so manual
        // corrections win. The rate is stored as a fraction and created_at as local time to the
        // minute.
        try { JSONObject receipt = new JSONObject().put("invoice_type", spinner(spInvoice)).put("date", text(editDate)).put("seller", text(editSeller)).put("seller_tax_id", text(editTaxId)).put("amount_excluding_tax", number(editAmount, 0)).put("tax_rate", rate(editRate)).put("tax_amount", number(editTax, 0)).put("total", number(editTotal, 0)).put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date())); Store.saveReceipt(this, receipt);
            // Each draft entry is copied as account, debit and credit.
            JSONArray entries = new JSONArray(); for (AccountingEngine.Entry e : currentDraft.entries) entries.put(new JSONObject().put("account", e.account).put("debit", e.debit).put("credit", e.credit));
            // The voucher reuses the date field and records the spinners, the draft's basis,
            // assumptions and warnings, and whether AI recognition was used.
            JSONObject voucher = new JSONObject().put("date", text(editDate)).put("description", "票据报销：" + spinner(spExpense)).put("standard", spinner(spStandard)).put("taxpayer", spinner(spTaxpayer)).put("entries", entries).put("basis", currentDraft.basis).put("assumptions", currentDraft.assumptions).put("warnings", currentDraft.warnings).put("source", "receipt").put("ai", aiUsed).put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
            // The receipt is stored before the voucher JSON is built, so an exception after that
            // point leaves the receipt saved without a voucher.
            Store.saveVoucher(this, voucher); Ui.toast(this, "凭证草稿已保存。"); } catch (Exception e) { Ui.toast(this, "保存失败：" + e.getMessage()); }
    }

    /**
     * A spinner with no selection yields an empty string.
     */
    private String spinner(Spinner s) { return s.getSelectedItem() == null ? "" : s.getSelectedItem().toString(); }
    private String text(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }
    /**
     * Commas are removed first, so "1,130.00" parses as 1130. Any parse failure, including empty
     * text, returns the default d.
     */
    private double number(EditText e, double d) { try { return Double.parseDouble(text(e).replace(",", "")); } catch (Exception ex) { return d; } }
    /**
     * "13%", "13" and "0.13" all give 0.13. A value of exactly 1 is kept as 1, and "1%" gives 0.01.
     * Unparsable text gives 0.
     */
    private double rate(EditText e) { return ReceiptData.normalizeRate(text(e)); }
    /**
     * An item equal to the value is selected; failing that, the first item that contains it or is
     * contained in it. A null value keeps the current selection.
     */
    private void setSpinner(Spinner s, String value) { if (value == null) return; for (int pass = 0; pass < 2; pass++) for (int i = 0; i < s.getCount(); i++) { String item = String.valueOf(s.getItemAtPosition(i)); if (item.equals(value) || pass == 1 && (item.contains(value) || value.contains(item))) { s.setSelection(i); return; } } }
    /**
     * The image is compressed to JPEG at quality 82 and encoded as Base64 without line breaks.
     */
    private String encode(Bitmap bmp) { ByteArrayOutputStream out = new ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 82, out); return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP); }
    /**
     * The first pass reads only the bounds so the sample size can be chosen before the full
     * decode.
     */
    private Bitmap decodeFile(File f) { BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.getAbsolutePath(), o); BitmapFactory.Options use = new BitmapFactory.Options(); use.inSampleSize = sample(o); return BitmapFactory.decodeFile(f.getAbsolutePath(), use); }
    /**
     * The stream is opened twice because the bounds pass consumes the first one.
     */
    private Bitmap decodeUri(Uri uri) throws Exception { BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); } BitmapFactory.Options use = new BitmapFactory.Options(); use.inSampleSize = sample(o); try (InputStream in = getContentResolver().openInputStream(uri)) { return BitmapFactory.decodeStream(in, null, use); } }
    // Power-of-two downsampling so the longer side stays at or below 1600 px.
    private int sample(BitmapFactory.Options o) { int target = 1600, size = 1; int m = Math.max(o.outWidth, o.outHeight); while (m / size > target) size *= 2; return size; }
    /**
     * Rounds to cents, so 13.000000000000002 becomes 13.0.
     */
    private double round(double v) { return Math.round(v * 100.0) / 100.0; }
    /**
     * Releases the last decoded image's pixel memory when the activity is destroyed.
     */
    @Override protected void onDestroy() { if (bitmap != null) bitmap.recycle(); super.onDestroy(); }
}
