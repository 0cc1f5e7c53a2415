package com.tallavio.zhiji;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131492894;
    public static int activity_voucher = 2131492898;
    public static int activity_receipt = 2131492896;
    public static int activity_legal = 2131492893;
    public static int activity_settings = 2131492897;
    public static int activity_ledger = 2131492892;
    public static int activity_onboarding = 2131492895;
  }

  public static final class id {
    private id() {}
    public static int cardVoucher = 2131296372;
    public static int cardReceipt = 2131296371;
    public static int cardLedger = 2131296370;
    public static int btnModeCheck = 2131296358;
    public static int btnModeGenerate = 2131296359;
    public static int editEntry = 2131296437;
    public static int spStandard = 2131296677;
    public static int editDescription = 2131296436;
    public static int btnGenerate = 2131296355;
    public static int txtResult = 2131296761;
    public static int btnSave = 2131296362;
    public static int btnDraft = 2131296352;
    public static int txtDraft = 2131296756;
    public static int spTaxpayer = 2131296679;
    public static int editSeller = 2131296441;
    public static int editTaxId = 2131296443;
    public static int editDate = 2131296435;
    public static int editAmount = 2131296433;
    public static int editTax = 2131296442;
    public static int editTotal = 2131296444;
    public static int btnTake = 2131296365;
    public static int btnPick = 2131296360;
    public static int imgReceipt = 2131296498;
    public static int txtStatus = 2131296762;
    public static int btnAnalyze = 2131296347;
    public static int btnExport = 2131296354;
    public static int btnTest = 2131296367;
    public static int spDate = 2131296671;
    public static int spParty = 2131296675;
    public static int spIncome = 2131296673;
    public static int spExpense = 2131296672;
    public static int spPayment = 2131296676;
    public static int spInvoice = 2131296674;
    public static int btnBuild = 2131296349;
    public static int btnImport = 2131296356;
    public static int txtPreview = 2131296759;
    public static int txtFile = 2131296757;
    public static int txtBody = 2131296755;
    public static int statReceipts = 2131296696;
    public static int statLedger = 2131296695;
    public static int statVouchers = 2131296697;
    public static int btnSettings = 2131296364;
    public static int txtApiStatus = 2131296754;
    public static int editKey = 2131296438;
    public static int editBase = 2131296434;
    public static int editModel = 2131296439;
    public static int editRate = 2131296440;
    public static int btnSaveApi = 2131296363;
    public static int btnClearData = 2131296351;
    public static int btnAgree = 2131296346;
    public static int btnExit = 2131296353;
    public static int checkAgree = 2131296380;

    public static int txtSummary = 2131296763;
    public static int btnCheck = 2131296350;
    public static int example1 = 2131296454;
    public static int example2 = 2131296455;
    public static int example3 = 2131296456;
    public static int example4 = 2131296457;
    public static int checkCard = 2131296381;

    public static int mapCard = 2131296518;
    public static int aiLabel = 2131296324;
    public static int generateCard = 2131296477;

    public static int btnLogout = 2131296357;
    public static int btnPrivacy = 2131296361;
    public static int btnTerms = 2131296366;
    public static int txtPrivacy = 2131296760;
    public static int txtTerms = 2131296764;
    public static int txtTitle = 2131296765;
    public static int imgMaker = 2131296497;
    public static int txtMakerEmail = 2131296758;
    public static int toggleMode = 2131296739;
    public static int aiReceipt = 2131296325;
    public static int btnBack = 2131296348;
    public static int spSummary = 2131296678;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131755040;
    public static int tagline = 2131755265;
    public static int home_greeting = 2131755071;
    public static int home_ledger = 2131755072;
    public static int home_pending = 2131755073;
    public static int home_vouchers = 2131755075;
    public static int home_receipts = 2131755074;
    public static int module_voucher = 2131755143;
    public static int module_voucher_sub = 2131755144;
    public static int module_receipt = 2131755141;
    public static int module_receipt_sub = 2131755142;
    public static int module_ledger = 2131755139;
    public static int module_ledger_sub = 2131755140;
    public static int voucher_title = 2131755280;
    public static int voucher_generate_tab = 2131755278;
    public static int voucher_check_tab = 2131755268;
    public static int voucher_description_hint = 2131755270;
    public static int voucher_entry_input = 2131755272;
    public static int voucher_entry_hint = 2131755271;
    public static int voucher_example_1 = 2131755273;
    public static int voucher_example_2 = 2131755274;
    public static int voucher_example_3 = 2131755275;
    public static int voucher_example_4 = 2131755276;
    public static int voucher_generate = 2131755277;
    public static int voucher_check = 2131755267;
    public static int voucher_description = 2131755269;
    public static int voucher_save = 2131755279;
    public static int receipt_title = 2131755237;
    public static int receipt_pick = 2131755228;
    public static int receipt_take = 2131755232;
    public static int receipt_analyze = 2131755222;
    public static int receipt_generate = 2131755225;
    public static int receipt_save = 2131755229;
    public static int receipt_standard = 2131755231;
    public static int receipt_taxpayer = 2131755236;
    public static int receipt_type = 2131755239;
    public static int receipt_expense = 2131755224;
    public static int receipt_payment = 2131755227;
    public static int receipt_seller = 2131755230;
    public static int receipt_tax_id = 2131755234;
    public static int receipt_date = 2131755223;
    public static int receipt_amount = 2131755221;
    public static int receipt_tax_rate = 2131755235;
    public static int receipt_tax = 2131755233;
    public static int receipt_total = 2131755238;
    public static int receipt_no_image = 2131755226;
    public static int ledger_title = 2131755088;
    public static int ledger_import = 2131755081;
    public static int ledger_map_date = 2131755082;
    public static int ledger_map_party = 2131755085;
    public static int ledger_map_income = 2131755084;
    public static int ledger_map_expense = 2131755083;
    public static int ledger_build = 2131755078;
    public static int ledger_empty = 2131755079;
    public static int ledger_note = 2131755087;
    public static int ledger_export = 2131755080;
    public static int settings_title = 2131755260;
    public static int settings_api = 2131755248;
    public static int settings_api_sub = 2131755249;
    public static int settings_key = 2131755253;
    public static int settings_base = 2131755250;
    public static int settings_model = 2131755256;
    public static int settings_test = 2131755259;
    public static int settings_defaults = 2131755252;
    public static int settings_standard = 2131755257;
    public static int settings_taxpayer = 2131755258;
    public static int settings_clear_data = 2131755251;
    public static int settings_legal = 2131755254;
    public static int settings_about = 2131755245;
    public static int settings_about_text = 2131755246;
    public static int ai_disclaimer = 2131755037;
    public static int ai_label = 2131755038;
    public static int system_label = 2131755264;
    public static int onboarding_sub = 2131755213;
    public static int onboarding_agree = 2131755207;
    public static int onboarding_agree_button = 2131755208;
    public static int onboarding_exit = 2131755209;
    public static int permission_camera = 2131755219;
    public static int error_api = 2131755064;
    public static int error_network = 2131755066;
    public static int thinking = 2131755266;
    public static int cancel = 2131755055;
    public static int delete = 2131755062;
    public static int save = 2131755240;

    public static int ai_basis_title = 2131755036;
    public static int ai_basis_text = 2131755035;

    public static int settings_account = 2131755247;
    public static int settings_logout = 2131755255;
    public static int legal_privacy = 2131755089;
    public static int legal_terms = 2131755090;
    public static int legal_view_privacy = 2131755091;
    public static int legal_view_terms = 2131755092;
    public static int logout_title = 2131755096;
    public static int logout_message = 2131755095;
    public static int logout_confirm = 2131755093;
    public static int logout_done = 2131755094;
    public static int onboarding_point_1 = 2131755210;
    public static int onboarding_point_2 = 2131755211;
    public static int onboarding_point_3 = 2131755212;
    public static int privacy_summary = 2131755220;
    public static int close = 2131755061;

    public static int maker_name = 2131755115;
    public static int maker_school = 2131755116;
    public static int maker_focus = 2131755114;
    public static int maker_email = 2131755113;

    public static int ledger_map_summary = 2131755086;
    public static int clear_confirm = 2131755059;
  }

  public static final class color {
    private color() {}
    public static int white = 2131100431;
    public static int bg_top = 2131099682;
    public static int bg_bottom = 2131099681;
    public static int card = 2131099693;
    public static int icon_bg = 2131099746;
    public static int zj_green = 2131100433;
    public static int zj_green_dark = 2131100434;
    public static int zj_amber = 2131100432;
    public static int soft_green = 2131100419;
    public static int soft_amber = 2131100418;
    public static int text_primary = 2131100427;
    public static int text_secondary = 2131100428;
    public static int line = 2131099747;

    public static int soft_red = 2131100420;
  }

  public static final class style {
    private style() {}
    public static int Theme_Zhangjian = 2131821176;
    public static int Widget_Zj_Button = 2131821675;
    public static int Widget_Zj_OutlinedButton = 2131821676;
    public static int Text_Title = 2131820950;
    public static int Text_Section = 2131820949;
    public static int Text_Body = 2131820947;
    public static int Text_Secondary = 2131820948;
  }

  public static final class array {
    private array() {}
    public static int expense_options = 2130903040;
    public static int payment_options = 2130903042;
    public static int invoice_options = 2130903041;
    public static int standard_options = 2130903043;
    public static int taxpayer_options = 2130903044;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131951616;
  }

  public static final class drawable {
    private drawable() {}
    public static int bg_card = 2131230848;
    public static int bg_card_soft = 2131230849;
    public static int bg_soft = 2131230854;
    public static int bg_input = 2131230852;
    public static int bg_pill = 2131230853;
    public static int bg_badge_green = 2131230845;
    public static int bg_badge_amber = 2131230844;
    public static int bg_banner = 2131230847;
    public static int bg_ai = 2131230842;

    public static int bg_danger = 2131230851;
    public static int bg_avatar = 2131230843;
    public static int bg_badge_rose = 2131230846;
    public static int maker_avatar = 2131230899;
    public static int bg_cover = 2131230850;
    public static int app_cover = 2131230839;
    public static int ic_settings = 2131230886;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
  }
}
