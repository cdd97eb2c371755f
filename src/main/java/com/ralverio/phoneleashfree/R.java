package com.ralverio.phoneleashfree;

public final class R {
	private R() {}

	public static final class bool {
		private bool() {}

		public static int default_tls_1 = 0x7f030003;
		public static int default_tls_2 = 0x7f030004;
	}
	public static final class color {
		private color() {}

		public static int accent = 0x7f040018;
		public static int button_color = 0x7f040027;
		public static int phoneleash_color = 0x7f04004e;
		public static int phoneleash_darker_color = 0x7f04004f;
	}
	public static final class dimen {
		private dimen() {}

		public static int activity_horizontal_margin = 0x7f05004b;
		public static int activity_vertical_margin = 0x7f05004c;
		public static int wizard_bottom = 0x7f050078;
		public static int wizard_side = 0x7f050079;
		public static int wizard_top = 0x7f05007a;
	}
	public static final class drawable {
		private drawable() {}

		public static int heading_background = 0x7f060069;
		public static int heading_title = 0x7f06006a;
		public static int ic_action_av_pause = 0x7f06006b;
		public static int ic_action_av_play_arrow = 0x7f06006c;
		public static int ic_content_copy = 0x7f06006e;
		public static int ic_launcher = 0x7f06006f;
		public static int ic_launcher_background = 0x7f060070;
		public static int ic_pick_contact = 0x7f060071;
		public static int ic_remove_circle = 0x7f060072;
		public static int ic_review_star = 0x7f060073;
		public static int icon = 0x7f060074;
		public static int icon_old = 0x7f060075;
		public static int outlined_box = 0x7f060082;
		public static int pl_icon = 0x7f060083;
		public static int red_info_badge = 0x7f060084;
		public static int rounded_button = 0x7f060085;
		public static int shaded_button = 0x7f060086;
		public static int splash_background = 0x7f060087;
		public static int yellow_button = 0x7f06008a;
	}
	public static final class font {
		private font() {}

		public static int poppins = 0x7f070000;
		public static int poppins_bold = 0x7f070001;
		public static int poppins_medium = 0x7f070002;
		public static int poppins_regular = 0x7f070003;
		public static int poppins_semibold = 0x7f070004;
	}
	public static final class id {
		private id() {}

		public static int activity_layout = 0x7f08003b;
		public static int addContactButton = 0x7f08003d;
		public static int app_permissions_button = 0x7f080043;
		public static int app_permissions_check = 0x7f080044;
		public static int app_permissions_error = 0x7f080045;
		public static int app_permissions_message = 0x7f080046;
		public static int app_permissions_section = 0x7f080047;
		public static int auto_fill_button = 0x7f08004a;
		public static int battery_optimization_button = 0x7f08004b;
		public static int battery_optimization_check = 0x7f08004c;
		public static int battery_optimization_message = 0x7f08004d;
		public static int battery_section = 0x7f08004e;
		public static int bootupNotifications = 0x7f080051;
		public static int bottom_bar = 0x7f080053;
		public static int bottom_bar_1 = 0x7f080054;
		public static int buttonContainer = 0x7f080055;
		public static int call_permission_button = 0x7f080057;
		public static int call_permission_check = 0x7f080058;
		public static int call_permission_message = 0x7f080059;
		public static int call_permission_section = 0x7f08005a;
		public static int commercialUseCheckBox = 0x7f080064;
		public static int completeMessage = 0x7f080065;
		public static int contactNameText = 0x7f080066;
		public static int contactScrollView = 0x7f080067;
		public static int contact_email = 0x7f080068;
		public static int contact_name = 0x7f080069;
		public static int contact_photo = 0x7f08006a;
		public static int contactsTitle = 0x7f08006b;
		public static int contacts_permission_button = 0x7f08006c;
		public static int contacts_permission_check = 0x7f08006d;
		public static int contacts_permission_message = 0x7f08006e;
		public static int contacts_section = 0x7f08006f;
		public static int dest_c_email_button = 0x7f080077;
		public static int dest_c_helper = 0x7f080078;
		public static int dest_c_instruction = 0x7f080079;
		public static int dest_c_lead = 0x7f08007a;
		public static int dest_c_phone_button = 0x7f08007b;
		public static int dest_c_sms_priming = 0x7f08007c;
		public static int destination_box = 0x7f08007d;
		public static int device_name = 0x7f08007e;
		public static int done_button = 0x7f080081;
		public static int dualSimRadioGroup = 0x7f080082;
		public static int forwarding_destination = 0x7f08008c;
		public static int forwarding_destination_c = 0x7f08008d;
		public static int fragment_holder = 0x7f08008e;
		public static int heading = 0x7f080090;
		public static int help_button = 0x7f080091;
		public static int incomingCalls = 0x7f080099;
		public static int incomingMessages = 0x7f08009a;
		public static int keywordSubtitle = 0x7f08009d;
		public static int keywordTitle = 0x7f08009e;
		public static int keyword_help_link = 0x7f08009f;
		public static int keywords = 0x7f0800a0;
		public static int line1 = 0x7f0800a3;
		public static int line2 = 0x7f0800a4;
		public static int line3 = 0x7f0800a5;
		public static int linearLayout2 = 0x7f0800a6;
		public static int linearLayout5 = 0x7f0800a7;
		public static int linearLayout6 = 0x7f0800a8;
		public static int lowBattery = 0x7f0800ab;
		public static int main_content_bg = 0x7f0800ac;
		public static int missedCalls = 0x7f0800b0;
		public static int more_features_button = 0x7f0800b1;
		public static int msgTextView = 0x7f0800b2;
		public static int next_button = 0x7f0800b5;
		public static int notif_access_button = 0x7f0800b8;
		public static int notif_access_check = 0x7f0800b9;
		public static int notif_access_message = 0x7f0800ba;
		public static int open_notifications_button = 0x7f0800be;
		public static int otpOnlyCheckBox = 0x7f0800bf;
		public static int otp_only_note = 0x7f0800c0;
		public static int outgoingCalls = 0x7f0800c1;
		public static int outgoingMessages = 0x7f0800c2;
		public static int password = 0x7f0800c4;
		public static int permissions_button = 0x7f0800c5;
		public static int personalUseCheckBox = 0x7f0800c6;
		public static int pick_contact_button = 0x7f0800c7;
		public static int prev_button = 0x7f0800c8;
		public static int privacyPolicy = 0x7f0800c9;
		public static int quitAgreeLinearLayout = 0x7f0800cc;
		public static int reboot_needed = 0x7f0800ce;
		public static int recent_activity = 0x7f0800cf;
		public static int removeContactButton = 0x7f0800d0;
		public static int safety_note_button = 0x7f0800d4;
		public static int scrollView2 = 0x7f0800d9;
		public static int scrollView3 = 0x7f0800da;
		public static int selectedContactsContainer = 0x7f0800e6;
		public static int sendlogs_button = 0x7f0800e7;
		public static int settings_button = 0x7f0800e8;
		public static int sim1 = 0x7f0800ed;
		public static int sim2 = 0x7f0800ee;
		public static int simSectionLine = 0x7f0800ef;
		public static int simStatus = 0x7f0800f0;
		public static int simSubtitle = 0x7f0800f1;
		public static int simTitle = 0x7f0800f2;
		public static int sim_permission_button = 0x7f0800f3;
		public static int sim_permission_check = 0x7f0800f4;
		public static int sim_permission_message = 0x7f0800f5;
		public static int sim_permission_section = 0x7f0800f6;
		public static int startstop = 0x7f0800fe;
		public static int subscribe_cta_layout = 0x7f080102;
		public static int subscribe_cta_text = 0x7f080103;
		public static int subtitle = 0x7f080104;
		public static int test_button = 0x7f080113;
		public static int test_phone_number = 0x7f080114;
		public static int test_status = 0x7f080115;
		public static int test_text_section = 0x7f080116;
		public static int title = 0x7f08011c;
		public static int trialMessage = 0x7f080121;
		public static int trial_days_remaining = 0x7f080122;
		public static int trial_remaining_layout = 0x7f080123;
		public static int usageRadioGroup = 0x7f080126;
		public static int usage_subtitle = 0x7f080127;
		public static int wapForwarding = 0x7f08012a;
		public static int wapGroupForwarding = 0x7f08012b;
		public static int wap_otp_reminder = 0x7f08012c;
		public static int warningLabelTextView = 0x7f08012d;
		public static int warningTextView = 0x7f08012e;
	}
	public static final class integer {
		private integer() {}

		public static int calls_sms_locating_feature_pack_price = 0x7f090002;
		public static int default_port_1 = 0x7f090005;
		public static int default_port_2 = 0x7f090006;
		public static int delay = 0x7f090007;
		public static int license_check_period_secs = 0x7f090009;
		public static int maintenance_frequency = 0x7f09000a;
		public static int max_messages = 0x7f09000b;
		public static int max_wifi_scan_bcasts = 0x7f09000c;
		public static int missed_calls_feature_pack_price = 0x7f09000d;
		public static int msgid_longevity = 0x7f09000e;
		public static int phone_locating_feature_pack_price = 0x7f09000f;
		public static int ring_duration = 0x7f090010;
		public static int sms_forwarding_feature_pack_price = 0x7f090011;
		public static int trial_period_secs = 0x7f090013;
	}
	public static final class layout {
		private layout() {}

		public static int activity_wizard = 0x7f0a001c;
		public static int contact_list_item = 0x7f0a001d;
		public static int contact_picker_title = 0x7f0a001e;
		public static int include_wizard_heading = 0x7f0a0020;
		public static int main = 0x7f0a0021;
		public static int wizard_01a_permissions = 0x7f0a0035;
		public static int wizard_01b_warning = 0x7f0a0036;
		public static int wizard_02a_destination1 = 0x7f0a0037;
		public static int wizard_02b_notif_permission = 0x7f0a0038;
		public static int wizard_02c_sim_selection = 0x7f0a0039;
		public static int wizard_03_notif2_whatsapp = 0x7f0a003a;
		public static int wizard_03_quick_setup_complete = 0x7f0a003b;
		public static int wizard_03_select_notifs = 0x7f0a003c;
		public static int wizard_03a_contacts = 0x7f0a003d;
		public static int wizard_04_password = 0x7f0a003e;
		public static int wizard_05_device_name = 0x7f0a003f;
		public static int wizard_06_contact_and_usage = 0x7f0a0040;
		public static int wizard_07_completed = 0x7f0a0041;
		public static int wizard_dest_c = 0x7f0a0042;
		public static int wizard_keyword = 0x7f0a0043;
	}
	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f0b0000;
		public static int ic_launcher_foreground = 0x7f0b0001;
		public static int ic_launcher_round = 0x7f0b0002;
	}
	public static final class raw {
		private raw() {}

		public static int otp_filter_params = 0x7f0c0001;
	}
	public static final class string {
		private string() {}

		public static int action_settings = 0x7f0d0027;
		public static int allrepliesto_cmd = 0x7f0d0028;
		public static int app_name = 0x7f0d0029;
		public static int app_permissions_description = 0x7f0d002a;
		public static int appengine_url = 0x7f0d002b;
		public static int att_us = 0x7f0d002c;
		public static int battery_cmd = 0x7f0d0030;
		public static int bell_ca = 0x7f0d0031;
		public static int block_cmd = 0x7f0d0032;
		public static int calls_cmd = 0x7f0d0033;
		public static int change_cmd = 0x7f0d0034;
		public static int checkmark = 0x7f0d0035;
		public static int confirm_sms_sent_marker = 0x7f0d0048;
		public static int crash_toast_text = 0x7f0d0049;
		public static int default_from = 0x7f0d004a;
		public static int default_web_client_id = 0x7f0d004b;
		public static int dolicensecheck_cmd = 0x7f0d004d;
		public static int enableall_cmd = 0x7f0d004f;
		public static int enter_password = 0x7f0d0050;
		public static int err_destination_not_verified = 0x7f0d0051;
		public static int err_invalid_forwarding_dest = 0x7f0d0052;
		public static int err_invalid_phone_self = 0x7f0d0053;
		public static int err_must_set_valid_password = 0x7f0d0054;
		public static int file_provider_authority = 0x7f0d0057;
		public static int filtering_off = 0x7f0d0058;
		public static int filtering_on = 0x7f0d0059;
		public static int firebase_database_url = 0x7f0d005a;
		public static int gcmSenderId = 0x7f0d005b;
		public static int gcm_defaultSenderId = 0x7f0d005c;
		public static int google_api_key = 0x7f0d005e;
		public static int google_app_id = 0x7f0d005f;
		public static int google_crash_reporting_api_key = 0x7f0d0060;
		public static int google_storage_bucket = 0x7f0d0061;
		public static int hello_world = 0x7f0d0062;
		public static int help_cmd = 0x7f0d0063;
		public static int locate_cmd = 0x7f0d0065;
		public static int main_click_askforlicense = 0x7f0d0066;
		public static int main_click_pause = 0x7f0d0067;
		public static int main_click_sendlogs = 0x7f0d0068;
		public static int main_click_settings = 0x7f0d0069;
		public static int main_click_start = 0x7f0d006a;
		public static int map_url = 0x7f0d006b;
		public static int message_id_regex = 0x7f0d006d;
		public static int metropcs_us = 0x7f0d0070;
		public static int minus = 0x7f0d0071;
		public static int msg_start = 0x7f0d0072;
		public static int msg_stop = 0x7f0d0073;
		public static int password_cmd = 0x7f0d0077;
		public static int plus = 0x7f0d0078;
		public static int prefs_regex = 0x7f0d0079;
		public static int project_id = 0x7f0d007a;
		public static int review_engaged_url = 0x7f0d007b;
		public static int ring_cmd = 0x7f0d007c;
		public static int rogers_ca = 0x7f0d007d;
		public static int shownotification_cmd = 0x7f0d0082;
		public static int sprint_us = 0x7f0d0083;
		public static int start_cmd = 0x7f0d0084;
		public static int stop_cmd = 0x7f0d0086;
		public static int stop_sign = 0x7f0d0087;
		public static int support_email = 0x7f0d0088;
		public static int telus_ca = 0x7f0d0089;
		public static int texts_cmd = 0x7f0d008a;
		public static int title_activity_wizard = 0x7f0d008b;
		public static int tls_cmd = 0x7f0d008c;
		public static int tmobile_us = 0x7f0d008d;
		public static int tolastsender_cmd = 0x7f0d008e;
		public static int uscellular_us = 0x7f0d0090;
		public static int verizon_us = 0x7f0d0091;
		public static int vodafone_in = 0x7f0d0092;
		public static int w01_next = 0x7f0d0093;
		public static int w01_title = 0x7f0d0094;
		public static int w01b_agree = 0x7f0d0095;
		public static int w01b_quit = 0x7f0d0096;
		public static int w01b_title = 0x7f0d0097;
		public static int w01b_warning_privacy_policy = 0x7f0d0098;
		public static int w02_1_field_label = 0x7f0d0099;
		public static int w02_1_keyword_help = 0x7f0d009a;
		public static int w02_1_keywordsubtitle = 0x7f0d009b;
		public static int w02_1_next = 0x7f0d009c;
		public static int w02_1_pick_contact = 0x7f0d009d;
		public static int w02_1_pick_contact_choose = 0x7f0d009e;
		public static int w02_1_pick_contact_none = 0x7f0d009f;
		public static int w02_1_pick_contact_perm = 0x7f0d00a0;
		public static int w02_1_prev = 0x7f0d00a1;
		public static int w02_1_subtitle = 0x7f0d00a2;
		public static int w02_1_title = 0x7f0d00a3;
		public static int w02_2_done = 0x7f0d00a4;
		public static int w02_2_prev = 0x7f0d00a5;
		public static int w02_2_subtitle = 0x7f0d00a6;
		public static int w02_2_title = 0x7f0d00a7;
		public static int w02_battery_opt_perm_title = 0x7f0d00a8;
		public static int w02_notif_perm_title = 0x7f0d00a9;
		public static int w02b_contacts_perm_title = 0x7f0d00aa;
		public static int w02c_phone_perm_title = 0x7f0d00ab;
		public static int w02c_subtitle = 0x7f0d00ac;
		public static int w03_1_delete_after_forwarding = 0x7f0d00ad;
		public static int w03_1_delivery_confirms = 0x7f0d00ae;
		public static int w03_1_incoming_sms = 0x7f0d00af;
		public static int w03_1_next = 0x7f0d00b0;
		public static int w03_1_outgoing_sms = 0x7f0d00b1;
		public static int w03_1_prev = 0x7f0d00b2;
		public static int w03_1_send_confirms = 0x7f0d00b3;
		public static int w03_1_store_replies = 0x7f0d00b4;
		public static int w03_1_title = 0x7f0d00b5;
		public static int w03_2_description = 0x7f0d00b6;
		public static int w03_2_incoming_mms = 0x7f0d00b7;
		public static int w03_2_next = 0x7f0d00b8;
		public static int w03_2_open_notifications = 0x7f0d00b9;
		public static int w03_2_outgoing_mms = 0x7f0d00ba;
		public static int w03_2_prev = 0x7f0d00bb;
		public static int w03_2_subtitle = 0x7f0d00bc;
		public static int w03_2_title = 0x7f0d00bd;
		public static int w03_2_wap_otp_reminder = 0x7f0d00be;
		public static int w03_3_incoming_calls = 0x7f0d00bf;
		public static int w03_3_missed_calls = 0x7f0d00c0;
		public static int w03_3_next = 0x7f0d00c1;
		public static int w03_3_outgoing_calls = 0x7f0d00c2;
		public static int w03_3_prev = 0x7f0d00c3;
		public static int w03_3_title = 0x7f0d00c4;
		public static int w03_4_boot_up = 0x7f0d00c5;
		public static int w03_4_low_battery = 0x7f0d00c6;
		public static int w03_4_next = 0x7f0d00c7;
		public static int w03_4_prev = 0x7f0d00c8;
		public static int w03_4_shutdown = 0x7f0d00c9;
		public static int w03_4_title = 0x7f0d00ca;
		public static int w03_4_wifi_connected = 0x7f0d00cb;
		public static int w03_4_wifi_disconnected = 0x7f0d00cc;
		public static int w03_call_features_perm_title = 0x7f0d00cd;
		public static int w03_quick_setup_complete = 0x7f0d00ce;
		public static int w03a_add_contact = 0x7f0d00cf;
		public static int w03a_contact_already_added = 0x7f0d00d0;
		public static int w03a_contact_count = 0x7f0d00d1;
		public static int w03a_contacts_permission_needed = 0x7f0d00d2;
		public static int w03a_max_contacts_reached = 0x7f0d00d3;
		public static int w03a_remove = 0x7f0d00d4;
		public static int w03a_subtitle = 0x7f0d00d5;
		public static int w04_hint_password = 0x7f0d00d6;
		public static int w04_next = 0x7f0d00d7;
		public static int w04_prev = 0x7f0d00d8;
		public static int w04_subtitle = 0x7f0d00d9;
		public static int w04_title = 0x7f0d00da;
		public static int w05_name_hint = 0x7f0d00db;
		public static int w05_next = 0x7f0d00dc;
		public static int w05_prev = 0x7f0d00dd;
		public static int w05_subtitle = 0x7f0d00de;
		public static int w05_title = 0x7f0d00df;
		public static int w06_comm_pricing_link = 0x7f0d00e0;
		public static int w06_contact_email_title = 0x7f0d00e1;
		public static int w06_otp_only = 0x7f0d00e2;
		public static int w06_otp_only_note = 0x7f0d00e3;
		public static int w06_pers_pricing_link = 0x7f0d00e4;
		public static int w07_completed_title = 0x7f0d00e5;
		public static int w_sms_priming = 0x7f0d00e6;
		public static int wap_help = 0x7f0d00e7;
		public static int wifi_cmd = 0x7f0d00e8;
		public static int you_must_setup = 0x7f0d00ea;
	}
	public static final class style {
		private style() {}

		public static int ButtonText = 0x7f0e00a0;
		public static int ForwardingDestination = 0x7f0e00a1;
		public static int TextAppeareance = 0x7f0e00fa;
		public static int TextAppeareance_WizardSubTitle = 0x7f0e00fb;
		public static int TextAppeareance_WizardTitle = 0x7f0e00fc;
		public static int TextAppeareance_WizardTitleSmall = 0x7f0e00fd;
		public static int Theme_Phoneleash = 0x7f0e0113;
		public static int Theme_Phoneleash_App = 0x7f0e0114;
		public static int Theme_Phoneleash_App_NoActionbar = 0x7f0e0115;
		public static int Theme_Phoneleash_Splash = 0x7f0e0116;
		public static int WizardButton = 0x7f0e016a;
	}
	public static final class xml {
		private xml() {}

		public static int file_provider_path = 0x7f100001;
		public static int network_security_config = 0x7f100003;
	}
}
