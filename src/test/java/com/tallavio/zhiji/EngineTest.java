package com.tallavio.zhiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The accounting and receipt rules that the voucher and receipt screens rest on. */
public class EngineTest {
    private static String lines(AccountingEngine.Draft d) { return AccountingEngine.format(d).split("\n\n")[0]; }

    @Test public void templateChoiceFollowsKeywordOrder() {
        assertEquals("借：管理费用—工资  5000.00\n贷：应付职工薪酬—工资  5000.00\n借：应付职工薪酬—工资  5000.00\n贷：银行存款  5000.00",
                lines(AccountingEngine.templateFor("销售部工资 5000 元", "一般纳税人")));
        assertEquals("借：管理费用  200.00\n贷：其他应付款—员工  200.00", lines(AccountingEngine.templateFor("报销差旅 200 元，增值税普通发票，税率 6%", "一般纳税人")));
        assertEquals("借：销售费用  106.00\n贷：银行存款  106.00", lines(AccountingEngine.templateFor("销售部报销费用 106 元，银行付", "小规模纳税人")));
        assertNull(AccountingEngine.templateFor("收款", "一般纳税人"));
        assertNull(AccountingEngine.templateFor("支付水电 500 元", "一般纳税人"));
    }

    @Test public void taxIsLabelledFirstThenFromTheRate() {
        assertEquals("借：原材料  900.00\n借：应交税费—应交增值税（进项税额）  100.00\n贷：应付账款  1000.00",
                lines(AccountingEngine.templateFor("采购原材料 1000 元，税额 100 元，税率 13%", "一般纳税人")));
        assertEquals("借：管理费用  1000.00\n借：应交税费—应交增值税（进项税额）  130.00\n贷：其他应付款—员工  1130.00",
                lines(AccountingEngine.templateFor("报销 增值税专用发票1130元，税额130元", "一般纳税人")));
        assertEquals("借：原材料  100.00\n借：应交税费—应交增值税（进项税额）  13.00\n贷：银行存款  113.00",
                lines(AccountingEngine.templateFor("采购 113 元，税率 13%，已付", "一般纳税人")));
        assertEquals("借：原材料  113.00\n贷：银行存款  113.00", lines(AccountingEngine.templateFor("采购 113 元，税率 13%，已付", "小规模纳税人")));
        assertEquals("借：应收账款  113.00\n贷：主营业务收入  113.00", lines(AccountingEngine.templateFor("销售 113 元，税率 13%", "小规模纳税人")));
    }

    @Test public void inputTaxNeedsGeneralTaxpayerDeductibleInvoiceAndUse() {
        assertTrue(AccountingEngine.inputTaxAllowed("增值税专用发票", "一般纳税人", "管理费用"));
        assertTrue(AccountingEngine.inputTaxAllowed("火车票", "一般纳税人", "销售费用"));
        assertFalse(AccountingEngine.inputTaxAllowed("增值税专用发票", "小规模纳税人", "管理费用"));
        assertFalse(AccountingEngine.inputTaxAllowed("增值税专用发票", "一般纳税人", "管理费用—业务招待费"));
        assertFalse(AccountingEngine.inputTaxAllowed("增值税普通发票", "一般纳税人", "管理费用"));
        AccountingEngine.Draft d = AccountingEngine.draftExpense(113, 13, "管理费用—职工福利费", "应付供应商", "增值税专用发票", "一般纳税人");
        assertEquals("借：管理费用—职工福利费  113.00\n贷：应付账款  113.00", lines(d));
        assertTrue(d.warnings.startsWith("当前按不可抵扣处理"));
    }

    @Test public void parseDraftReadsAFencedReply() throws Exception {
        AccountingEngine.Draft d = AccountingEngine.parseDraft("```json\n{\"entries\":[{\"account\":\"A\",\"debit\":12.5},{\"account\":\"B\",\"credit\":12.5}],\"basis\":\"b\",\"assumptions\":[\"x\",\"y\"],\"warnings\":\"w\"}\n```");
        assertTrue(d.ai);
        assertEquals(0.6, d.confidence, 0);
        assertEquals("借：A  12.50\n贷：B  12.50\n\n依据：b\n假设：x；y\n复核提示：w\n借贷平衡：是", AccountingEngine.format(d));
        assertEquals("{\"a\":1}", AccountingEngine.cleanJson("好的：{\"a\":1} 以上"));
        assertEquals("无", AccountingEngine.cleanJson(" 无 "));
        assertThrows(Exception.class, () -> AccountingEngine.parseDraft("无法生成"));
    }

    @Test public void balanceToleratesRoundingOnly() {
        AccountingEngine.Draft d = new AccountingEngine.Draft();
        d.entries.add(new AccountingEngine.Entry("A", 0.1 + 0.2, 0)); d.entries.add(new AccountingEngine.Entry("B", 0, 0.3)); d.entries.add(new AccountingEngine.Entry("C", 0, 0));
        assertTrue(AccountingEngine.balanced(d));
        assertEquals("借：A  0.30\n贷：B  0.30\n\n借贷平衡：是", AccountingEngine.format(d));
        d.entries.add(new AccountingEngine.Entry("D", 0.01, 0));
        assertTrue(AccountingEngine.format(d).endsWith("借贷平衡：否，请检查"));
    }

    @Test public void receiptDataDerivesTaxBeforeTotal() throws Exception {
        ReceiptData r = ReceiptData.fromJson(new JSONObject("{\"amount_excluding_tax\":100,\"tax_rate\":\"1%\"}"));
        assertEquals(0.01, r.taxRate, 1e-9); assertEquals(1, r.tax, 0); assertEquals(101, r.total, 0);
        r = ReceiptData.fromJson(new JSONObject("{\"amount_excluding_tax\":100,\"tax_rate\":0.06,\"tax_amount\":5,\"total\":50}"));
        assertEquals(0.06, r.taxRate, 1e-9); assertEquals(5, r.tax, 0); assertEquals(50, r.total, 0);
        r = ReceiptData.fromJson(new JSONObject("{\"tax_rate\":\"约一成\",\"invoice_type\":\"增值税专用发票\"}"));
        assertEquals(0, r.taxRate, 0); assertEquals("", r.seller); assertTrue(r.specialInvoice());
    }
}
