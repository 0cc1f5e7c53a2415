/*
 * Drives a three-step screen: pick a CSV or XLSX file, map its columns to date, summary, income,
 * expense and party through five spinners, then build and optionally export ledger rows. readFile
 * fills table and the spinner labels. build turns table into rows through LedgerEngine, saves them
 * via Store, and shows totals plus a short preview. export writes rows together with the stored
 * vouchers as XLSX sheets, and is refused until build has produced rows.
 */
package com.tallavio.zhiji;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LedgerActivity extends AppCompatActivity {
    private Spinner spDate, spSummary, spIncome, spExpense, spParty;
    private TextView txtFile, txtSummary, txtPreview;
    private View mapCard;
    /**
     * Raw cells from the last import; replaced on each successful read and fed to build, which
     * does nothing while it is empty.
     */
    private List<List<String>> table = new ArrayList<>();
    private List<LedgerEngine.Row> rows = new ArrayList<>();
    private String fileName = "";

    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started; a cancelled picker delivers a null Uri, which is ignored.
     */
    private final ActivityResultLauncher<String[]> importFile = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> { if (uri != null) readFile(uri); });
    private final ActivityResultLauncher<String> createDoc = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            uri -> { if (uri != null) export(uri); });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger);
        Ui.setupStatusBar(this);
        Ui.back(this, findViewById(R.id.btnBack));
        spDate = find(R.id.spDate); spSummary = find(R.id.spSummary); spIncome = find(R.id.spIncome); spExpense = find(R.id.spExpense); spParty = find(R.id.spParty);
        txtFile = find(R.id.txtFile); txtSummary = find(R.id.txtSummary); txtPreview = find(R.id.txtPreview); mapCard = find(R.id.mapCard);
        // Parser choice happens in readFile: a type with "spreadsheet", or a file that starts like a
        // zip, is read as XLSX; anything else, a null type included, as CSV.
        find(R.id.btnImport).setOnClickListener(v -> importFile.launch(new String[]{"text/csv", "text/comma-separated-values", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream"}));
        find(R.id.btnBuild).setOnClickListener(v -> build());
        find(R.id.btnExport).setOnClickListener(v -> { if (rows.isEmpty()) Ui.toast(this, "先导入并整理台账。"); else createDoc.launch("浮生智计-台账.xlsx"); });
    }

    private <T extends View> T find(int id) { return findViewById(id); }

    private void readFile(Uri uri) {
        try {
            String mime = getContentResolver().getType(uri);
            try (InputStream in = new BufferedInputStream(getContentResolver().openInputStream(uri))) {
                // Peeks at the first two bytes for the zip signature PK, then resets so the chosen
                // parser still reads from the first byte; the short-circuit skips the second read
                // when the first byte differs.
                in.mark(2); boolean zip = in.read() == 'P' && in.read() == 'K'; in.reset();
                if (mime != null && mime.contains("spreadsheet") || zip) table = SimpleXlsx.read(in); else table = Csv.read(in);
            }
            if (table.isEmpty()) { Ui.toast(this, "表格里没有数据。"); return; }
            // Only the part after the last slash of the URI's last segment is shown as the file
            // name.
            fileName = uri.getLastPathSegment() == null ? "导入文件" : uri.getLastPathSegment();
            if (fileName.contains("/")) fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            txtFile.setText("已导入：" + fileName + " · " + table.size() + " 行");
            populate();
            mapCard.setVisibility(View.VISIBLE);
            txtSummary.setText("表格已读取。确认列对应关系后点“整理台账”。"); txtPreview.setText("");
        } catch (Exception e) { Ui.toast(this, "读取失败：" + e.getMessage()); }
    }

    private void populate() {
        List<String> letters = new ArrayList<>();
        List<String> first = table.isEmpty() ? new ArrayList<>() : table.get(0);
        // Each label pairs a column letter with that column's cell in the first row, so the second
        // column headed 金额 becomes B：金额; a spinner's position is therefore the column index.
        for (int i = 0; i < first.size(); i++) { letters.add((char) ('A' + i) + "：" + first.get(i)); }
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, letters);
        spDate.setAdapter(ad); spSummary.setAdapter(ad); spIncome.setAdapter(ad); spExpense.setAdapter(ad); spParty.setAdapter(ad);
        // Defaults map the first five columns, in order, to date, summary, income, expense and
        // party, as far as the table has columns.
        if (!letters.isEmpty()) spDate.setSelection(0);
        if (letters.size()>1) spSummary.setSelection(1);
        if (letters.size()>2) spIncome.setSelection(2);
        if (letters.size()>3) spExpense.setSelection(3);
        if (letters.size()>4) spParty.setSelection(4);
    }

    private void build() {
        if (table.isEmpty()) return;
        rows = LedgerEngine.build(table, 0, spDate.getSelectedItemPosition(), spSummary.getSelectedItemPosition(), spIncome.getSelectedItemPosition(), spExpense.getSelectedItemPosition(), spParty.getSelectedItemPosition());
        Store.saveLedger(this, LedgerEngine.toJson(rows));
        // Net is income minus expense summed over all rows; for example, income 1000 and expense
        // 250.5 give a net of 749.50.
        double in=0,out=0; for (LedgerEngine.Row r: rows){in+=r.income;out+=r.expense;}
        txtSummary.setText(String.format(Locale.CHINA, "系统生成 · 需会计复核\n共 %d 行；收入 %.2f；支出 %.2f；净额 %.2f。\n这是基于导入流水的收支速览，不等同于权责发生制利润表。", rows.size(), in, out, in-out));
        StringBuilder sb = new StringBuilder();
        // The preview lists at most the first eight rows.
        for (int i=0;i<Math.min(8, rows.size());i++){ LedgerEngine.Row r=rows.get(i); sb.append(r.date).append("  ").append(r.summary).append("  收:").append(String.format(Locale.CHINA, "%.2f", r.income)).append("  支:").append(String.format(Locale.CHINA, "%.2f", r.expense)).append("\n"); }
        txtPreview.setText(sb.toString().trim());
    }

    private void export(Uri uri) {
        try {
            List<SimpleXlsx.Sheet> sheets = LedgerEngine.exportSheets(rows, Store.vouchers(this));
            // openOutputStream may return null, so that case is turned into an exception to reach
            // the same failure toast.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) { if (out == null) throw new Exception("无法创建文件"); SimpleXlsx.write(out, sheets); }
            Ui.toast(this, "已导出 XLSX。导入金蝶/用友前请按对方模板核对列名。");
        } catch (Exception e) { Ui.toast(this, "导出失败：" + e.getMessage()); }
    }
}
