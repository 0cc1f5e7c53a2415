package com.tallavio.zhiji;

import static com.tallavio.zhiji.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-11 on the ledger screen. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // A document the system picker hands over, served by the app's own FileProvider.
    private Uri document(String name) { File dir = new File(app.getCacheDir(), "camera"); dir.mkdirs(); return FileProvider.getUriForFile(app, "com.tallavio.zhiji.fileprovider", new File(dir, name)); }
    private File file(Uri uri) { return new File(new File(app.getCacheDir(), "camera"), uri.getLastPathSegment()); }

    private static void answer(Activity a, String action, Uri uri) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void importCsvAndBuildTheLedger() throws Exception {
        LedgerActivity l = start(LedgerActivity.class);
        Uri empty = document("empty.csv"); Files.write(file(empty).toPath(), new byte[0]);
        click(l, R.id.btnImport); answer(l, Intent.ACTION_OPEN_DOCUMENT, empty);
        assertEquals("表格里没有数据。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, l.findViewById(R.id.mapCard).getVisibility());

        Uri csv = document("bank.csv");
        Files.write(file(csv).toPath(), "日期,摘要,收入,支出,对方\r\n2026-01-02,销售货款,\"1,200\",,甲公司\r\n,,,,\r\n2026-01-03,采购原材料,,300,乙公司\r\n2026-01-05,借款给丙,,500,丙\r\n".getBytes("GBK"));
        click(l, R.id.btnImport); answer(l, Intent.ACTION_OPEN_DOCUMENT, csv);
        assertEquals("已导入：bank.csv · 5 行", text(l, R.id.txtFile));
        assertEquals(View.VISIBLE, l.findViewById(R.id.mapCard).getVisibility());
        assertEquals("E：对方", ((android.widget.Spinner) l.findViewById(R.id.spParty)).getSelectedItem());
        click(l, R.id.btnBuild);
        assertTrue(text(l, R.id.txtSummary).contains("共 3 行；收入 1200.00；支出 800.00；净额 400.00。"));
        assertTrue(text(l, R.id.txtPreview).startsWith("2026-01-02  销售货款  收:1200.00  支:0.00\n2026-01-03  采购原材料"));
        assertEquals("3", text(start(MainActivity.class), R.id.statLedger));
    }

    @Test public void importXlsxThenExportTheWorkbook() throws Exception {
        LedgerActivity l = start(LedgerActivity.class);
        click(l, R.id.btnExport);
        assertEquals("先导入并整理台账。", ShadowToast.getTextOfLatestToast());

        Store.saveVoucher(app, new JSONObject().put("entries", new JSONArray().put(new JSONObject().put("account", "主营业务收入").put("credit", 1000)).put(new JSONObject().put("account", "管理费用—工资").put("debit", 300))
                .put(new JSONObject().put("account", "主营业务收入").put("debit", 100)).put(new JSONObject().put("account", "管理费用").put("credit", 50))));
        Uri xlsx = document("bank.xlsx");
        try (FileOutputStream out = new FileOutputStream(file(xlsx))) { SimpleXlsx.write(out, List.of(new SimpleXlsx.Sheet("s", List.of(List.of("日期", "摘要", "收入", "支出", "对方"), List.of("2026-02-01", "收款", "800", "", "丁"))))); }
        click(l, R.id.btnImport); answer(l, Intent.ACTION_OPEN_DOCUMENT, xlsx);
        assertEquals("已导入：bank.xlsx · 2 行", text(l, R.id.txtFile));
        // A picker may report a workbook as plain binary.
        Uri plain = document("statement"); Files.copy(file(xlsx).toPath(), file(plain).toPath());
        click(l, R.id.btnImport); answer(l, Intent.ACTION_OPEN_DOCUMENT, plain);
        assertEquals("已导入：statement · 2 行", text(l, R.id.txtFile));
        click(l, R.id.btnBuild);
        click(l, R.id.btnExport);
        Uri target = document("export.xlsx");
        answer(l, Intent.ACTION_CREATE_DOCUMENT, target);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导出 XLSX"));

        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file(target)))) { for (ZipEntry e; (e = zip.getNextEntry()) != null; ) parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8)); }
        String book = parts.get("xl/workbook.xml");
        String[] names = {"流水", "日记账", "应收应付", "收支速览", "利润表_基于凭证"};
        for (int i = 1; i < names.length; i++) assertTrue(book.indexOf("\"" + names[i - 1] + "\"") < book.indexOf("\"" + names[i] + "\""));
        assertTrue(parts.get("xl/worksheets/sheet5.xml").contains("利润总额（简易）</t></is></c><c r=\"B8\" t=\"inlineStr\"><is><t xml:space=\"preserve\">650.00"));
        List<List<String>> first = SimpleXlsx.read(new FileInputStream(file(target)));
        assertEquals(List.of("2026-02-01", "收款", "800.00", "0.00", "丁", "销售收款"), first.get(1));
    }
}
