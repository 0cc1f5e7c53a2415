/*
 * Turns a parsed table of transaction rows into Row records, stores them as JSON and reads them
 * back, and builds the sheets for a spreadsheet export. build reads fixed column indexes below a
 * header row, cleans amounts with number and tags each row with a keyword category. toJson and
 * fromJson round-trip the same six fields. exportSheets builds four sheets from the rows and a
 * fifth, a simple profit statement, only from the entries of saved vouchers. Every method is
 * static and no state is kept between calls.
 */
package com.tallavio.zhiji;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedgerEngine {
    private LedgerEngine() {}

    /**
     * Mutable record of one transaction; text fields start as empty strings and category starts as
     * 其他, so a Row that is never filled still has no null text.
     */
    public static class Row {
        public String date = "";
        public String summary = "";
        public double income;
        public double expense;
        public String party = "";
        public String category = "其他";
    }

    /**
     * Only rows after headerRow are read. cell turns a column index of -1, or one past a row's
     * end, into an empty string, which for amounts means 0. A row is kept only if it has income,
     * expense or a summary, so a blank spacer row (0, 0, "") is dropped.
     */
    public static List<Row> build(List<List<String>> table, int headerRow, int dateCol, int summaryCol, int incomeCol, int expenseCol, int partyCol) {
        List<Row> rows = new ArrayList<>();
        for (int r = headerRow + 1; r < table.size(); r++) {
            List<String> src = table.get(r);
            Row row = new Row();
            row.date = cell(src, dateCol);
            row.summary = cell(src, summaryCol);
            row.income = number(cell(src, incomeCol));
            row.expense = number(cell(src, expenseCol));
            row.party = cell(src, partyCol);
            row.category = category(row.summary);
            if (row.income != 0 || row.expense != 0 || !row.summary.isEmpty()) rows.add(row);
        }
        return rows;
    }

    public static JSONArray toJson(List<Row> rows) {
        JSONArray a = new JSONArray();
        // Each row becomes one object with the same keys fromJson reads; if a put throws, that row
        // is left out and the loop goes on.
        for (Row r : rows) try {
            a.put(new JSONObject().put("date", r.date).put("summary", r.summary).put("income", r.income).put("expense", r.expense).put("party", r.party).put("category", r.category));
        } catch (Exception ignored) {}
        return a;
    }

    /**
     * Elements that are not objects are skipped, and missing keys fall back to empty text, 0
     * amounts and the 其他 category, which match Row's defaults.
     */
    public static List<Row> fromJson(JSONArray a) {
        List<Row> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Row r = new Row();
            r.date = o.optString("date");
            r.summary = o.optString("summary");
            r.income = o.optDouble("income", 0);
            r.expense = o.optDouble("expense", 0);
            r.party = o.optString("party");
            r.category = o.optString("category", "其他");
            out.add(r);
        }
        return out;
    }

    /**
     * Sheets are added in a fixed order: 流水, 日记账, 应收应付, 收支速览, then 利润表_基于凭证.
     */
    public static List<SimpleXlsx.Sheet> exportSheets(List<Row> rows, JSONArray savedVouchers) {
        List<SimpleXlsx.Sheet> sheets = new ArrayList<>();
        List<List<String>> all = new ArrayList<>();
        all.add(headers("日期", "摘要", "收入", "支出", "对方", "分类"));
        // These totals build up in the same pass that fills 流水, and they feed 收支速览.
        double in = 0, out = 0;
        for (Row r : rows) { in += r.income; out += r.expense; all.add(row(r.date, r.summary, money(r.income), money(r.expense), r.party, r.category)); }
        sheets.add(new SimpleXlsx.Sheet("流水", all));

        List<List<String>> daily = new ArrayList<>();
        daily.add(headers("日期", "摘要", "收入", "支出", "分类"));
        for (Row r : rows) daily.add(row(r.date, r.summary, money(r.income), money(r.expense), r.category));
        sheets.add(new SimpleXlsx.Sheet("日记账", daily));

        List<List<String>> ar = new ArrayList<>();
        ar.add(headers("日期", "对方", "摘要", "收入", "支出", "分类"));
        for (Row r : rows) {
            // Of the categories that category() can return, only 应收应付 contains these keywords;
            // rows loaded through fromJson may carry other category text that does. The row must
            // also have a party.
            if (!r.party.isEmpty() && (r.category.contains("应收") || r.category.contains("应付") || r.category.contains("借") || r.category.contains("还") || r.category.contains("欠"))) ar.add(row(r.date, r.party, r.summary, money(r.income), money(r.expense), r.category));
        }
        sheets.add(new SimpleXlsx.Sheet("应收应付", ar));

        List<List<String>> summary = new ArrayList<>();
        summary.add(headers("项目", "金额"));
        summary.add(row("收入合计", money(in)));
        summary.add(row("支出合计", money(out)));
        // 净额 is total income minus total expense; for example, 1200.00 in and 450.50 out gives
        // 749.50.
        summary.add(row("净额", money(in - out)));
        summary.add(row("说明", "基于导入流水，属于收支速览，不等同于权责发生制利润表。"));
        sheets.add(new SimpleXlsx.Sheet("收支速览", summary));

        List<List<String>> p = new ArrayList<>();
        p.add(headers("项目", "金额", "说明"));
        double proRevenue = 0, proCost = 0, sales = 0, admin = 0, fin = 0, tax = 0;
        int entryCount = 0;
        // A voucher that is not an object, a voucher with no entries array, and an entry that is
        // not an object are all skipped.
        for (int i = 0; i < savedVouchers.length(); i++) {
            JSONObject v = savedVouchers.optJSONObject(i);
            if (v == null) continue;
            JSONArray entries = v.optJSONArray("entries");
            if (entries == null) continue;
            for (int j = 0; j < entries.length(); j++) {
                JSONObject e = entries.optJSONObject(j);
                if (e == null) continue;
                String account = e.optString("account", "");
                // Debits raise costs and expenses and credits raise revenue, so a debit to revenue
                // (a sales return) or a credit to an expense (a refund) lowers it.
                double amount = e.optDouble("debit", 0) - e.optDouble("credit", 0);
                // Accounts are matched by substring in this order, so account text that holds two
                // of them counts under the first. Example: a credit of 1000 to 主营业务收入 gives amount
                // -1000, which raises proRevenue by 1000.
                if (account.contains("主营业务收入") || account.contains("其他业务收入")) proRevenue -= amount;
                else if (account.contains("主营业务成本") || account.contains("其他业务成本")) proCost += amount;
                else if (account.contains("销售费用")) sales += amount;
                else if (account.contains("管理费用")) admin += amount;
                else if (account.contains("财务费用")) fin += amount;
                else if (account.contains("税金及附加")) tax += amount;
                else continue;
                // Only entries that match one of the listed accounts are counted, and this count
                // decides whether the 提示 row is added.
                entryCount++;
            }
        }
        p.add(row("营业收入", money(proRevenue), "来自已保存凭证"));
        p.add(row("营业成本", money(proCost), "来自已保存凭证"));
        p.add(row("销售费用", money(sales), "来自已保存凭证"));
        p.add(row("管理费用", money(admin), "来自已保存凭证"));
        p.add(row("财务费用", money(fin), "来自已保存凭证"));
        p.add(row("税金及附加", money(tax), "来自已保存凭证"));
        // Revenue minus cost and the four expense lines; for example, 1000 revenue, 600 cost and
        // 100 管理费用 give 300.00.
        p.add(row("利润总额（简易）", money(proRevenue - proCost - sales - admin - fin - tax), "未考虑所得税、营业外收支等"));
        p.add(row("说明", "本表为 AI 辅助生成的简易草稿，需人工复核。", ""));
        if (entryCount == 0) p.add(row("提示", "暂无已保存凭证，利润表等待凭证数据。", ""));
        sheets.add(new SimpleXlsx.Sheet("利润表_基于凭证", p));
        return sheets;
    }

    /**
     * The first matching keyword group wins, so a summary with both 工资 and 税 becomes 工资薪酬, and 借
     * or 还 in a summary not caught earlier makes it 应收应付.
     */
    private static String category(String summary) {
        if (summary == null) return "其他";
        if (summary.contains("工资") || summary.contains("薪酬") || summary.contains("社保")) return "工资薪酬";
        if (summary.contains("采购") || summary.contains("原材料") || summary.contains("进货") || summary.contains("供应商")) return "采购";
        if (summary.contains("销售") || summary.contains("收款") || summary.contains("货款")) return "销售收款";
        if (summary.contains("房租") || summary.contains("租金")) return "房租";
        if (summary.contains("税") || summary.contains("申报")) return "税费";
        if (summary.contains("报销") || summary.contains("差旅")) return "报销";
        if (summary.contains("应收") || summary.contains("应付") || summary.contains("借") || summary.contains("还")) return "应收应付";
        if (summary.contains("转账") || summary.contains("转存")) return "内部转账";
        return "其他";
    }

    /**
     * Negative or out-of-range indexes and null cells read as empty; any other cell is trimmed.
     */
    private static String cell(List<String> row, int index) { if (index < 0 || index >= row.size()) return ""; String s = row.get(index); return s == null ? "" : s.trim(); }
    // Amounts written in parentheses are read as negative.
    private static double number(String s) { if (s == null) return 0; s = s.replace(",", "").replace("¥", "").replace("￥", "").replace(" ", "").trim(); if (s.isEmpty()) return 0; boolean neg = s.startsWith("(") && s.endsWith(")"); s = s.replace("(", "").replace(")", ""); try { double d = Double.parseDouble(s); return neg ? -Math.abs(d) : d; } catch (Exception e) { return 0; } }
    /**
     * Always two decimals; the China locale uses a dot as the decimal separator, and %.2f adds no
     * grouping.
     */
    private static String money(double d) { return String.format(Locale.CHINA, "%.2f", d); }
    private static List<String> headers(String... values) { List<String> out = new ArrayList<>(); for (String v : values) out.add(v); return out; }
    /**
     * Unlike headers, this replaces null values with empty strings, so no exported cell is null.
     */
    private static List<String> row(String... values) { List<String> out = new ArrayList<>(); for (String v : values) out.add(v == null ? "" : v); return out; }
}
