/*
 * An Android screen that turns a one-line business description into a draft journal entry, or
 * checks a pasted entry. Generation first tries a local rule template from AccountingEngine and
 * otherwise asks the chat API on a worker thread, parsing its JSON reply into a Draft. Checking
 * always runs a local debit/credit sum and adds the API review when the API is configured. The
 * busy flag keeps API requests to one at a time, and currentDraft holds the last displayed draft
 * for save().
 */
package com.tallavio.zhiji;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherActivity extends AppCompatActivity {
    private EditText editDescription,editEntry;
    private Spinner spStandard,spTaxpayer;
    private TextView txtResult,aiLabel;
    private View generateCard,checkCard;
    private ApiClient api;
    private AppPrefs prefs;
    /**
     * Set only on the UI thread after a template match or a successful parse; while it is still
     * null, save() refuses with a toast.
     */
    private AccountingEngine.Draft currentDraft;
    /**
     * Set true just before a worker thread starts and cleared on the UI thread in both its success
     * and failure branches; generate() and check() return early while it is true. The template
     * path and the local-only check never set it.
     */
    private boolean busy;
    protected void onCreate(Bundle b){super.onCreate(b);setContentView(R.layout.activity_voucher);Ui.setupStatusBar(this);Ui.back(this,findViewById(R.id.btnBack));prefs=new AppPrefs(this);api=new ApiClient(this);
        editDescription=findViewById(R.id.editDescription);editEntry=findViewById(R.id.editEntry);spStandard=findViewById(R.id.spStandard);spTaxpayer=findViewById(R.id.spTaxpayer);txtResult=findViewById(R.id.txtResult);aiLabel=findViewById(R.id.aiLabel);generateCard=findViewById(R.id.generateCard);checkCard=findViewById(R.id.checkCard);
        // Restores the saved preferences by matching item text; if no item matches, the spinner
        // keeps its default selection.
        setSpinner(spStandard,prefs.standard());setSpinner(spTaxpayer,prefs.taxpayer());
        // The listener also fires for the button being unchecked, so those events are ignored to
        // handle each switch once. Any checked id other than the generate button shows the check
        // card.
        MaterialButtonToggleGroup modeToggle=findViewById(R.id.toggleMode);modeToggle.addOnButtonCheckedListener((group,id,checked)->{if(!checked)return;boolean generate=id==R.id.btnModeGenerate;generateCard.setVisibility(generate?View.VISIBLE:View.GONE);checkCard.setVisibility(generate?View.GONE:View.VISIBLE);txtResult.setText(generate?"分录草稿会出现在这里。":"检查结果会出现在这里。");aiLabel.setVisibility(View.GONE);});
        findViewById(R.id.example1).setOnClickListener(v->fillExample("采购原材料一批，价税合计 11300 元，取得增值税专用发票，税率 13%，款项未付。"));findViewById(R.id.example2).setOnClickListener(v->fillExample("员工报销办公费 1130 元，取得增值税专用发票，税率 13%，员工已垫付。"));findViewById(R.id.example3).setOnClickListener(v->fillExample("本月工资总额 10000 元，代扣个税 200 元，社保公积金 1000 元，实发 8800 元。"));findViewById(R.id.example4).setOnClickListener(v->fillExample("销售商品一批，价税合计 22600 元，税率 13%，款项已收。"));
        findViewById(R.id.btnGenerate).setOnClickListener(v->generate());findViewById(R.id.btnCheck).setOnClickListener(v->check());findViewById(R.id.btnSave).setOnClickListener(v->save());}
    private void fillExample(String text){editDescription.setText(text);editDescription.setSelection(text.length());}
    /**
     * A template match skips the network entirely, so no API configuration is needed for it; the
     * API error appears only when no template applies.
     */
    private void generate(){if(busy)return;String desc=editDescription.getText().toString().trim();if(desc.isEmpty()){Ui.toast(this,"先写一句业务描述。");return;}AccountingEngine.Draft rule=AccountingEngine.templateFor(desc,spinner(spTaxpayer));if(rule!=null){currentDraft=rule;showDraft(rule,"规则模板 · 需会计复核");return;}if(!api.configured()){txtResult.setText(getString(R.string.error_api));return;}
        // The prompt fixes the JSON shape (entries, basis, assumptions, warnings, confidence) that
        // parseDraft reads, and embeds the current standard and taxpayer selections.
        busy=true;txtResult.setText(R.string.thinking);String system="你是中国企业会计准则助手。根据业务描述生成会计分录草稿。只输出JSON，不要markdown：{\"entries\":[{\"account\":\"\",\"debit\":0,\"credit\":0}],\"basis\":\"\",\"assumptions\":[\"\"],\"warnings\":[\"\"],\"confidence\":0.0}。借贷必须平衡。不要编造具体准则条文编号；不确定的内容写进 assumptions。金额含税还是不含税、付款方式、企业适用准则都必须在 assumptions 中说明。准则："+spinner(spStandard)+"；纳税人："+spinner(spTaxpayer)+"。";
        // Views are touched only inside runOnUiThread; parse failures fall into the same catch as
        // network failures, so busy is always reset.
        new Thread(()->{try{AccountingEngine.Draft d=AccountingEngine.parseDraft(api.chat(system,desc));runOnUiThread(()->{currentDraft=d;showDraft(d,"AI 生成 · 需人工复核");busy=false;});}catch(Exception e){runOnUiThread(()->{txtResult.setText("生成失败："+e.getMessage());busy=false;});}}).start();}
    /**
     * The local balance is computed before any network call, so it is shown even without an API or
     * when the request fails.
     */
    private void check(){if(busy)return;String entry=editEntry.getText().toString().trim();if(entry.isEmpty()){Ui.toast(this,"先粘贴要检查的分录。");return;}String local=localBalance(entry);if(!api.configured()){txtResult.setText(local+"\n\n完整错题检查需要配置 API。");aiLabel.setVisibility(View.GONE);return;}
        busy=true;txtResult.setText(R.string.thinking);String prompt="检查下面这份会计分录。指出：科目名称、借贷方向、金额、税务处理、准则适用的问题；不要编造条文编号；不确定就说明需要确认。最后给一份修改建议。\n准则："+spinner(spStandard)+"；纳税人："+spinner(spTaxpayer)+"\n\n"+entry;new Thread(()->{try{String ai=api.chat("你是严谨的中国会计错题检查助手。用简洁中文回答，不做税务鉴证。",prompt);runOnUiThread(()->{txtResult.setText(local+"\n\n"+ai);aiLabel.setVisibility(View.VISIBLE);aiLabel.setText("AI 生成 · 需人工复核");busy=false;});}catch(Exception e){runOnUiThread(()->{txtResult.setText(local+"\n\n检查失败："+e.getMessage());busy=false;});}}).start();}
    // Sums amounts following "借:" / "贷:" markers and reports whether debits and credits balance.
    private String localBalance(String text){Matcher m=Pattern.compile("(借|贷)\\s*[：:]\\s*[^\\d\\n]*([\\d,.]+)").matcher(text);double debit=0,credit=0;while(m.find()){double v;try{v=Double.parseDouble(m.group(2).replace(",",""));}catch(Exception e){continue;}if("借".equals(m.group(1)))debit+=v;else credit+=v;}return String.format(Locale.CHINA,"本地校验：借方 %.2f，贷方 %.2f，%s",debit,credit,Math.abs(debit-credit)<.005?"借贷平衡":"借贷不平");}
    private void showDraft(AccountingEngine.Draft d,String label){txtResult.setText(AccountingEngine.format(d));aiLabel.setText(label);aiLabel.setVisibility(View.VISIBLE);}
    /**
     * The record's source is "ai" or "template" from the draft's ai flag; date and created_at come
     * from two separate Date instances. Any JSON or storage exception becomes a toast instead of
     * crashing.
     */
    private void save(){if(currentDraft==null){Ui.toast(this,"先生成一份分录草稿。");return;}try{JSONArray entries=new JSONArray();for(AccountingEngine.Entry e:currentDraft.entries)entries.put(new JSONObject().put("account",e.account).put("debit",e.debit).put("credit",e.credit));Store.saveVoucher(this,new JSONObject().put("date",new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).format(new Date())).put("description",editDescription.getText().toString().trim()).put("standard",spinner(spStandard)).put("taxpayer",spinner(spTaxpayer)).put("entries",entries).put("basis",currentDraft.basis).put("assumptions",currentDraft.assumptions).put("warnings",currentDraft.warnings).put("source",currentDraft.ai?"ai":"template").put("ai",currentDraft.ai).put("created_at",new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(new Date())));Ui.toast(this,"分录草稿已保存。");}catch(Exception e){Ui.toast(this,"保存失败："+e.getMessage());}}
    /**
     * Returns an empty string when nothing is selected, so prompts and saved records never contain
     * "null".
     */
    private String spinner(Spinner s){return s.getSelectedItem()==null?"":s.getSelectedItem().toString();}
    /**
     * Linear scan comparing each item's string form; it stops at the first match.
     */
    private void setSpinner(Spinner s,String v){for(int i=0;i<s.getCount();i++)if(String.valueOf(s.getItemAtPosition(i)).equals(v)){s.setSelection(i);return;}}
}
