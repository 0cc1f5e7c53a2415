package com.tallavio.zhiji;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The statement, ledger and workbook rules that the ledger screen rests on. */
public class FilesTest {
    private static List<List<String>> csv(byte[] data) throws Exception { return Csv.read(new ByteArrayInputStream(data)); }
    private static List<List<String>> sheet(List<List<String>> rows, int index) { return LedgerEngine.exportSheets(LedgerEngine.build(rows, 0, 0, 1, 2, 3, 4), new JSONArray()).get(index).rows; }

    @Test public void csvQuotesLineBreaksAndGbk() throws Exception {
        assertEquals(List.of(List.of("a", "b,c", "say \"hi\""), List.of("x", "two\r\nlines"), List.of(""), List.of("end")),
                csv("a,\"b,c\",\"say \"\"hi\"\"\"\r\nx,\"two\r\nlines\"\r\n\r\nend".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of(List.of("摘要", "金额"), List.of("工资", "100")), csv("摘要,金额\n工资,100\n".getBytes("GBK")));
    }

    @Test public void ledgerRowsSkipBlanksParseAmountsAndCategorise() throws Exception {
        List<List<String>> table = List.of(List.of("日期", "摘要", "收入", "支出", "对方"),
                List.of("1/1", "销售货款", "¥1,200", "", "甲"), List.of("1/2", "", "", "", "乙"), List.of("1/3", "归还采购款", "", "(300)", "乙"),
                List.of("1/4", "借款给丙", "", "x", "丙"), List.of("1/5", "发工资", "", "900"), List.of("1/6", "转账到理财"));
        List<LedgerEngine.Row> rows = LedgerEngine.build(table, 0, 0, 1, 2, 3, 4);
        List<String> seen = new ArrayList<>();
        for (LedgerEngine.Row r : rows) seen.add(r.summary + "|" + r.income + "|" + r.expense + "|" + r.party + "|" + r.category);
        assertEquals(List.of("销售货款|1200.0|0.0|甲|销售收款", "归还采购款|0.0|-300.0|乙|采购", "借款给丙|0.0|0.0|丙|应收应付", "发工资|0.0|900.0||工资薪酬", "转账到理财|0.0|0.0||内部转账"), seen);
        assertEquals(List.of(List.of("日期", "对方", "摘要", "收入", "支出", "分类"), List.of("1/4", "丙", "借款给丙", "0.00", "0.00", "应收应付")), sheet(table, 2));
        assertEquals(List.of("净额", "600.00"), sheet(table, 3).get(3));
        JSONArray saved = LedgerEngine.toJson(rows);
        saved.getJSONObject(0).remove("category");
        assertEquals("其他", LedgerEngine.fromJson(saved).get(0).category);
    }

    @Test public void profitSheetComesFromSavedVouchers() throws Exception {
        JSONArray vouchers = new JSONArray().put(new JSONObject().put("entries", new JSONArray()
                .put(new JSONObject().put("account", "银行存款").put("debit", 1130))
                .put(new JSONObject().put("account", "主营业务收入").put("credit", 1000))
                .put(new JSONObject().put("account", "主营业务成本").put("debit", 600))
                .put(new JSONObject().put("account", "销售费用").put("debit", 50))
                .put(new JSONObject().put("account", "财务费用").put("debit", 20).put("credit", 5))));
        List<List<String>> p = LedgerEngine.exportSheets(new ArrayList<>(), vouchers).get(4).rows;
        assertEquals(List.of("营业收入", "1000.00", "来自已保存凭证"), p.get(1));
        assertEquals(List.of("利润总额（简易）", "335.00", "未考虑所得税、营业外收支等"), p.get(7));
        assertEquals(9, p.size());
        assertEquals("提示", LedgerEngine.exportSheets(new ArrayList<>(), new JSONArray()).get(4).rows.get(9).get(0));
    }

    @Test public void xlsxFromAnotherProgramReadsSharedStringsAndGaps() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] parts = {
                {"xl/workbook.xml", "<x:workbook xmlns:x=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><x:sheets><x:sheet name=\"流水\" sheetId=\"2\" r:id=\"rId7\"/><x:sheet name=\"旧\" sheetId=\"1\" r:id=\"rId1\"/></x:sheets></x:workbook>"},
                {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/><Relationship Id=\"rId7\" Target=\"/xl/worksheets/data.xml\"/></Relationships>"},
                {"xl/sharedStrings.xml", "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><si><t>日期</t></si><si><r><t>收</t></r><r><t>款</t></r></si></sst>"},
                {"xl/worksheets/sheet1.xml", "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData><row r=\"1\"><c r=\"A1\"><v>9</v></c></row></sheetData></worksheet>"},
                {"xl/worksheets/data.xml", "<x:worksheet xmlns:x=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><x:sheetData><x:row r=\"1\"><x:c r=\"A1\" t=\"s\"><x:v>0</x:v></x:c><x:c r=\"C1\" t=\"inlineStr\"><x:is><x:t>备注</x:t></x:is></x:c></x:row>"
                        + "<x:row r=\"2\"><x:c r=\"B2\" t=\"s\"><x:v>1</x:v></x:c><x:c r=\"AA2\"><x:v>1200.5</x:v></x:c></x:row></x:sheetData></x:worksheet>"}};
            for (String[] part : parts) { zip.putNextEntry(new ZipEntry(part[0])); zip.write(part[1].getBytes(StandardCharsets.UTF_8)); }
        }
        List<List<String>> rows = SimpleXlsx.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(List.of("日期", "", "备注"), rows.get(0));
        assertEquals(27, rows.get(1).size());
        assertEquals("收款", rows.get(1).get(1)); assertEquals("1200.5", rows.get(1).get(26));
    }

    @Test public void xlsxWrittenIsReadBack() throws Exception {
        List<String> wide = new ArrayList<>();
        for (int i = 0; i < 28; i++) wide.add(i == 27 ? "a<b & \"c\"" : "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SimpleXlsx.write(out, List.of(new SimpleXlsx.Sheet("一", List.of(List.of(" 空格 "), wide)), new SimpleXlsx.Sheet("二", List.of(List.of("x")))));
        assertEquals(List.of(List.of(" 空格 "), wide), SimpleXlsx.read(new ByteArrayInputStream(out.toByteArray())));
    }
}
