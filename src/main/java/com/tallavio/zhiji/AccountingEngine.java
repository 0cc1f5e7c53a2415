/*
 * Builds double-entry bookkeeping drafts, as lists of account lines with a debit or a credit, for
 * expenses, purchases, salaries and sales. The drafts come either from amounts the caller gives or
 * from free text: templateFor picks a category by keyword, pulls amounts out with regular
 * expressions and hands them to the matching draft method. parseDraft instead reads a draft from a
 * JSON reply, using cleanJson to cut away surrounding text. balanced and format then check and
 * render any draft, whichever way it was built. Every draft carries its own basis, assumptions and
 * warnings text.
 */
package com.tallavio.zhiji;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountingEngine {
    /**
     * One journal line; the constructor rounds both sides to cents, so a value assigned to the
     * fields later skips that rounding.
     */
    public static class Entry {
        public String account;
        public double debit;
        public double credit;

        public Entry(String account, double debit, double credit) {
            this.account = account;
            this.debit = round(debit);
            this.credit = round(credit);
        }
    }

    /**
     * Holds the lines plus explanatory text; the three text fields start empty, and format skips
     * any that stay empty.
     */
    public static class Draft {
        public final List<Entry> entries = new ArrayList<>();
        public String basis = "";
        public String assumptions = "";
        public String warnings = "";
        /**
         * Template drafts keep 0.8, while parseDraft overwrites it with the reply's value or 0.6;
         * ai is set only by parseDraft.
         */
        public double confidence = 0.8;
        public boolean ai;
    }

    private AccountingEngine() {
    }

    /**
     * amount is tax-inclusive; the single credit always equals amount, so the debits sum to it as
     * well. With amount 113 and deductible tax 13, the lines are expense 100, input tax 13 and
     * credit 113.
     */
    public static Draft draftExpense(double amount, double tax, String expenseAccount, String payable, String invoice, String taxpayer) {
        Draft draft = new Draft();
        boolean deductible = inputTaxAllowed(invoice, taxpayer, expenseAccount) && tax > 0;
        double deduction = deductible ? tax : 0;
        // Clamped at zero, so a tax larger than amount leaves the debits above the credit and the
        // draft unbalanced.
        double expense = Math.max(0, amount - deduction);
        draft.entries.add(new Entry(expenseAccount, expense, 0));
        if (deductible) {
            draft.entries.add(new Entry("应交税费—应交增值税（进项税额）", tax, 0));
        }
        // Any payable value other than the two named ones, including null, falls through to 银行存款.
        String credit = "员工垫付".equals(payable) ? "其他应付款—员工" : "应付供应商".equals(payable) ? "应付账款" : "银行存款";
        draft.entries.add(new Entry(credit, 0, amount));
        draft.basis = "费用按实际发生确认；进项税额能否抵扣取决于票据类型、纳税人身份和用途。";
        draft.assumptions = "假定票据真实、业务与生产经营相关、金额已核对。";
        draft.warnings = deductible
                ? "若该支出用于业务招待、职工福利或个人消费，进项税额通常不得抵扣，请复核用途。"
                : "当前按不可抵扣处理：普通发票、小规模纳税人或用途不符合抵扣条件时，税额计入费用。";
        return draft;
    }

    /**
     * Only the general-taxpayer status decides deductibility here, with no invoice or use check;
     * bankPaid picks the credit account.
     */
    public static Draft draftPurchase(double amount, double tax, String taxpayer, boolean bankPaid) {
        Draft draft = new Draft();
        boolean deductible = "一般纳税人".equals(taxpayer) && tax > 0;
        double inventory = Math.max(0, amount - (deductible ? tax : 0));
        draft.entries.add(new Entry("原材料", inventory, 0));
        if (deductible) draft.entries.add(new Entry("应交税费—应交增值税（进项税额）", tax, 0));
        draft.entries.add(new Entry(bankPaid ? "银行存款" : "应付账款", 0, amount));
        draft.basis = "采购成本按不含可抵扣进项税额的金额确认；小规模纳税人或不可抵扣税额计入成本。";
        draft.assumptions = "假定采购用于生产经营、发票已通过查验、货物已验收入库。";
        draft.warnings = "若尚未入库、存在预付或运输费，请拆分科目后再确认。";
        return draft;
    }

    /**
     * Two pairs of lines: accrue the gross wage, then clear it against cash paid and the two
     * withholdings. With gross 10000, tax 200 and social 1000, payroll must be 8800 for debits and
     * credits (20000 each) to balance.
     */
    public static Draft draftSalary(double gross, double socialEmployee, double individualTax, double payroll) {
        Draft draft = new Draft();
        draft.entries.add(new Entry("管理费用—工资", gross, 0));
        draft.entries.add(new Entry("应付职工薪酬—工资", 0, gross));
        draft.entries.add(new Entry("应付职工薪酬—工资", gross, 0));
        draft.entries.add(new Entry("银行存款", 0, payroll));
        draft.entries.add(new Entry("应交税费—应交个人所得税", 0, individualTax));
        draft.entries.add(new Entry("其他应付款—社保公积金", 0, socialEmployee));
        draft.basis = "工资按受益对象计入成本费用，通过应付职工薪酬核算；代扣个税和社保通过负债科目核算。";
        draft.assumptions = "假定社保、公积金、个税和实发金额均由你提供并已核对。";
        draft.warnings = "工资归属部门不同应分别计入管理费用、销售费用、生产成本等。";
        return draft;
    }

    /**
     * For a general taxpayer amount 113 with tax 13 gives revenue 100 and output tax 13; otherwise
     * revenue is the full 113 and no tax line is added.
     */
    public static Draft draftSale(double amount, double tax, String taxpayer, boolean collected) {
        Draft draft = new Draft();
        boolean general = "一般纳税人".equals(taxpayer);
        double revenue = general ? Math.max(0, amount - tax) : amount;
        double outputTax = general ? Math.max(0, tax) : 0;
        // The debit is assigned after construction, so this one value is not rounded to cents.
        draft.entries.add(new Entry(collected ? "银行存款" : "应收账款", 0, 0));
        draft.entries.get(0).debit = amount;
        draft.entries.add(new Entry("主营业务收入", 0, revenue));
        if (outputTax > 0) {
            draft.entries.add(new Entry("应交税费—应交增值税（销项税额）", 0, outputTax));
        }
        draft.basis = "收入按控制权转移确认；一般纳税人拆分不含税收入与销项税额，小规模纳税人按含税口径确认。";
        draft.assumptions = "假定收入确认条件已满足、金额含税、未考虑折扣折让和退货。";
        draft.warnings = "若存在预收款、合同负债或未开票收入，需按具体业务调整。";
        return draft;
    }

    /**
     * Returns null when no keyword set matches, or when a purchase, sale or expense text yields no
     * positive amount; a salary text still yields a draft at zero. The amount is the first number
     * in the text, so "报销 1130 元 税额 130" gives 1130 and a tax of 130.
     */
    public static Draft templateFor(String text, String taxpayer) {
        String value = text == null ? "" : text;
        double amount = firstNumber(value, 0);
        double tax = extractTax(value, amount);
        // The order of these checks decides the category: salary, then purchase, then sale, then
        // expense. Text matching several keyword sets takes the first match, except that a sales
        // text that names 报销 or 费用 is a sales expense.
        if (value.contains("工资") || value.contains("薪酬")) {
            double gross = amount > 0 ? amount : 0;
            double individualTax = extractLabeled(value, "个税", "个人所得税");
            double social = extractLabeled(value, "社保", "公积金");
            double payroll = extractLabeled(value, "实发", "到手");
            // Without an explicit take-home figure, net pay is derived so the salary draft
            // balances, e.g. 10000 − 200 − 1000 = 8800, floored at zero.
            if (payroll <= 0) payroll = Math.max(0, gross - individualTax - social);
            return draftSalary(gross, social, individualTax, payroll);
        }
        if (value.contains("采购") || value.contains("原材料") || value.contains("进货")) {
            if (amount <= 0) return null;
            return draftPurchase(amount, tax, taxpayer, value.contains("已付") || value.contains("银行"));
        }
        if ((value.contains("销售") || value.contains("收款") || value.contains("收入")) && !value.contains("报销") && !value.contains("费用")) {
            if (amount <= 0) return null;
            return draftSale(amount, tax, taxpayer, value.contains("已收") || value.contains("银行"));
        }
        if (value.contains("报销") || value.contains("费用") || value.contains("发票")) {
            if (amount <= 0) return null;
            String account = value.contains("销售") ? "销售费用" : "管理费用";
            String payable = value.contains("银行") || value.contains("公司付") ? "银行支付" : "员工垫付";
            String invoice = value.contains("专用发票") ? "增值税专用发票" : "增值税普通发票";
            return draftExpense(amount, tax, account, payable, invoice, taxpayer);
        }
        return null;
    }

    /**
     * Deductible only for a general taxpayer whose account names neither 招待 nor 福利 and whose
     * invoice text names a special invoice or a train or air ticket.
     */
    public static boolean inputTaxAllowed(String invoice, String taxpayer, String expenseAccount) {
        if (!"一般纳税人".equals(taxpayer)) return false;
        if (expenseAccount != null && (expenseAccount.contains("招待") || expenseAccount.contains("福利"))) {
            return false;
        }
        if (invoice == null) return false;
        return invoice.contains("专用发票") || invoice.contains("火车") || invoice.contains("飞机");
    }

    /**
     * Compares totals already rounded to cents; a tolerance below half a cent treats
     * floating-point residue as equal.
     */
    public static boolean balanced(Draft draft) {
        return Math.abs(debitTotal(draft) - creditTotal(draft)) < 0.005;
    }

    public static double debitTotal(Draft draft) {
        double total = 0;
        for (Entry entry : draft.entries) total += entry.debit;
        return round(total);
    }

    public static double creditTotal(Draft draft) {
        double total = 0;
        for (Entry entry : draft.entries) total += entry.credit;
        return round(total);
    }

    /**
     * Lines with zero on both sides print nothing, and a line with both sides non-zero prints
     * twice.
     */
    public static String format(Draft draft) {
        StringBuilder builder = new StringBuilder();
        for (Entry entry : draft.entries) {
            if (entry.debit > 0) {
                builder.append(String.format(Locale.CHINA, "借：%s  %.2f%n", entry.account, entry.debit));
            }
            if (entry.credit > 0) {
                builder.append(String.format(Locale.CHINA, "贷：%s  %.2f%n", entry.account, entry.credit));
            }
        }
        builder.append("\n");
        if (!draft.basis.isEmpty()) builder.append("依据：").append(draft.basis).append("\n");
        if (!draft.assumptions.isEmpty()) builder.append("假设：").append(draft.assumptions).append("\n");
        if (!draft.warnings.isEmpty()) builder.append("复核提示：").append(draft.warnings).append("\n");
        builder.append(balanced(draft) ? "借贷平衡：是" : "借贷平衡：否，请检查");
        // trim drops the leading blank line left when no entry printed.
        return builder.toString().trim();
    }

    /**
     * Throws if the cleaned text is not a JSON object; a missing entries array gives a draft with
     * no lines, and missing entry fields default to an empty account and zero amounts.
     */
    public static Draft parseDraft(String content) throws Exception {
        JSONObject json = new JSONObject(cleanJson(content));
        Draft draft = new Draft();
        draft.ai = true;
        JSONArray entries = json.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.getJSONObject(i);
                draft.entries.add(new Entry(item.optString("account", ""), item.optDouble("debit", 0), item.optDouble("credit", 0)));
            }
        }
        draft.basis = json.optString("basis", "");
        Object assumptions = json.opt("assumptions");
        // Accepts an array, joined with "；", or a single value; a missing key or JSON null becomes
        // an empty string, because JSONObject.NULL equals null.
        draft.assumptions = assumptions instanceof JSONArray ? join((JSONArray) assumptions) : String.valueOf(JSONObject.NULL.equals(assumptions) ? "" : assumptions);
        Object warnings = json.opt("warnings");
        draft.warnings = warnings instanceof JSONArray ? join((JSONArray) warnings) : String.valueOf(JSONObject.NULL.equals(warnings) ? "" : warnings);
        draft.confidence = json.optDouble("confidence", 0.6);
        return draft;
    }

    public static String cleanJson(String value) {
        String text = value == null ? "" : value.trim();
        // Strip a surrounding Markdown code fence, then keep the outermost JSON object.
        if (text.startsWith("```")) {
            int first = text.indexOf('\n');
            int last = text.lastIndexOf("```");
            if (first >= 0 && last > first) text = text.substring(first + 1, last).trim();
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) text = text.substring(start, end + 1);
        return text;
    }

    /**
     * Empty array gives an empty string; non-string items are rendered by optString.
     */
    private static String join(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) builder.append("；");
            builder.append(array.optString(i));
        }
        return builder.toString();
    }

    /**
     * At most two decimals are taken, so "12.345" reads as 12.34; a minus sign is never included,
     * so results are never negative.
     */
    private static double firstNumber(String text, double fallback) {
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d{1,2})?)").matcher(text);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static double extractTax(String text, double amount) {
        // A labelled tax figure wins over a rate. Up to six non-digit characters may sit between
        // the label and the number. 增值税 that names an invoice, as in 增值税专用发票, is no label.
        Matcher labelled = Pattern.compile("(?:税额|增值税(?![^0-9]{0,6}发票)|进项税)[^0-9]{0,6}(\\d+(?:\\.\\d{1,2})?)").matcher(text);
        if (labelled.find()) {
            try {
                return Double.parseDouble(labelled.group(1));
            } catch (Exception ignored) {
            }
        }
        // Otherwise derive the tax from a percentage rate on the tax-inclusive amount.
        Matcher rate = Pattern.compile("(\\d{1,2})%").matcher(text);
        if (rate.find() && amount > 0) {
            try {
                double percent = Double.parseDouble(rate.group(1)) / 100.0;
                // Backs the tax out of a gross amount: 113 at 13% gives 113 / 1.13 × 0.13 = 13.00.
                // Only the first rate in the text counts, and a rate with no positive amount
                // yields 0.
                return round(amount / (1 + percent) * percent);
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Tries the first label before the second and returns the first number found within eight
     * non-digit characters after it, or 0.
     */
    private static double extractLabeled(String text, String first, String second) {
        for (String label : new String[]{first, second}) {
            Matcher matcher = Pattern.compile(Pattern.quote(label) + "[^0-9]{0,8}(\\d+(?:\\.\\d{1,2})?)").matcher(text);
            if (matcher.find()) {
                try {
                    return Double.parseDouble(matcher.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Half-up to two decimals via Math.round, e.g. 10.006 becomes 10.01.
     */
    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
