/*
 * Exercises the voucher screen in four ways. The built-in examples give template drafts with no
 * network. A description that matches no template goes to the API. Check mode balances debits and
 * credits locally before asking the API. Drafts are saved to Store. Results are read from the
 * result text, the label that marks how a draft was made, toasts, and the saved JSON.
 */
package com.tallavio.zhiji;

import static com.tallavio.zhiji.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-6 on the voucher screen. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void examplesGiveBalancedTemplateDraftsOffline() {
        VoucherActivity v = start(VoucherActivity.class);
        click(v, R.id.btnGenerate);
        // Generating with an empty description only shows a toast.
        assertEquals("先写一句业务描述。", ShadowToast.getTextOfLatestToast());
        // The expected first line of the draft for each example button, in the same order as
        // examples.
        String[] first = {"借：原材料  10000.00", "借：管理费用  1000.00", "借：管理费用—工资  10000.00", "借：银行存款  22600.00"};
        int[] examples = {R.id.example1, R.id.example2, R.id.example3, R.id.example4};
        for (int i = 0; i < 4; i++) {
            click(v, examples[i]);
            // Each example fills the description with more than ten characters before generating.
            assertTrue(text(v, R.id.editDescription).length() > 10);
            click(v, R.id.btnGenerate);
            assertTrue(text(v, R.id.txtResult), text(v, R.id.txtResult).startsWith(first[i]));
            // Every template draft ends with the balance line.
            assertTrue(text(v, R.id.txtResult).endsWith("借贷平衡：是"));
            assertEquals("规则模板 · 需会计复核", text(v, R.id.aiLabel));
            assertEquals(View.VISIBLE, v.findViewById(R.id.aiLabel).getVisibility());
        }
    }

    @Test public void unmatchedDescriptionGoesToTheApi() throws Exception {
        VoucherActivity v = start(VoucherActivity.class);
        type(v, R.id.editDescription, "支付本月水电 500 元");
        click(v, R.id.btnGenerate);
        // Without API settings, an unmatched description puts the API error text in the result.
        assertEquals(app.getString(R.string.error_api), text(v, R.id.txtResult));

        configureApi();
        VoucherActivity ai = start(VoucherActivity.class);
        type(ai, R.id.editDescription, "支付本月水电 500 元");
        click(ai, R.id.btnGenerate);
        // The waiting text is set synchronously, before the reply arrives, so it can be asserted
        // before await.
        assertEquals(app.getString(R.string.thinking), text(ai, R.id.txtResult));
        await(() -> !text(ai, R.id.txtResult).equals(app.getString(R.string.thinking)));
        // The 500 in the description becomes the debit amount 500.00.
        assertTrue(text(ai, R.id.txtResult), text(ai, R.id.txtResult).startsWith("借：借方科目（待确认）  500.00"));
        assertTrue(text(ai, R.id.txtResult).contains("假设：科目需人工确认"));
        assertEquals("AI 生成 · 需人工复核", text(ai, R.id.aiLabel));
        click(ai, R.id.btnSave);
        // A saved AI draft is marked with source "ai", where the template draft saved in the last
        // test is marked "template".
        assertEquals("ai", Store.vouchers(app).getJSONObject(0).getString("source"));
    }

    @Test public void checkModeBalancesLocallyThenAsksTheApi() throws Exception {
        VoucherActivity v = start(VoucherActivity.class);
        click(v, R.id.btnModeCheck);
        assertEquals(View.GONE, v.findViewById(R.id.generateCard).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.checkCard).getVisibility());
        type(v, R.id.editEntry, "借：管理费用 1,000\n贷：银行存款 900");
        click(v, R.id.btnCheck);
        // Worked case: "1,000" is read as 1000 with the comma ignored, against a credit of 900.
        // The local check therefore reports them unbalanced and adds a note that the full check
        // needs the API.
        assertEquals("本地校验：借方 1000.00，贷方 900.00，借贷不平\n\n完整错题检查需要配置 API。", text(v, R.id.txtResult));

        configureApi();
        type(v, R.id.editEntry, "借：管理费用 100\n贷：银行存款 100");
        click(v, R.id.btnCheck);
        // Waits until the API's reply has been added to the result.
        await(() -> text(v, R.id.txtResult).contains("替身服务"));
        // The local check result stays first, followed by a blank line before the API's text.
        assertTrue(text(v, R.id.txtResult).startsWith("本地校验：借方 100.00，贷方 100.00，借贷平衡\n\n"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.aiLabel).getVisibility());
    }

    @Test public void savedDraftGrowsTheHomeCount() throws Exception {
        VoucherActivity v = start(VoucherActivity.class);
        click(v, R.id.btnSave);
        // Saving before anything is generated is refused with a toast.
        assertEquals("先生成一份分录草稿。", ShadowToast.getTextOfLatestToast());
        click(v, R.id.example4); click(v, R.id.btnGenerate); click(v, R.id.btnSave);
        assertEquals("分录草稿已保存。", ShadowToast.getTextOfLatestToast());
        JSONObject saved = Store.vouchers(app).getJSONObject(0);
        assertEquals("template", saved.getString("source"));
        // The example 4 template draft has three entries.
        assertEquals(3, saved.getJSONArray("entries").length());
        // The home count reflects the one saved draft.
        assertEquals("1", text(start(MainActivity.class), R.id.statVouchers));
    }
}
