package de.drarorex.vispring.remote;

public final class R {
    public static final class anim {
        public static final int in_from_left=0x7f050000;
        public static final int in_from_right=0x7f050001;
        public static final int out_to_left=0x7f050002;
        public static final int out_to_right=0x7f050003;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int showFirmwareUpload=0x7f0a0000;
        public static final int splashScreen=0x7f0a0001;
        public static final int useOverrunProtection=0x7f0a0002;
    }
    public static final class color {
        public static final int circleBackgound=0x7f0b0000;
        public static final int circleStroke=0x7f0b0001;
    }
    public static final class dimen {
        public static final int bigSpacerHeight=0x7f0c0000;
        public static final int bigSpacerWidth=0x7f0c0001;
        public static final int buttonHeight=0x7f0c0002;
        public static final int buttonWidth=0x7f0c0003;
        public static final int circleDiameter=0x7f0c0004;
        public static final int circleStrokeWidth=0x7f0c0005;
        public static final int pageIndicatorHeight=0x7f0c0006;
        public static final int spacerHeight=0x7f0c0007;
        public static final int spacerWidth=0x7f0c0008;
        public static final int symbolPaddingLeftRight=0x7f0c0009;
        public static final int symbolWidth=0x7f0c000a;
    }
    public static final class drawable {
        public static final int back_img_selector=0x7f020000;
        public static final int blank=0x7f020001;
        public static final int btn_normal=0x7f02008e;
        public static final int btn_pressed=0x7f02008f;
        public static final int btn_selected=0x7f020090;
        public static final int button_background=0x7f020002;
        public static final int button_down=0x7f020003;
        public static final int button_flat=0x7f020004;
        public static final int button_licht=0x7f020005;
        public static final int button_lock=0x7f020006;
        public static final int button_massage1=0x7f020007;
        public static final int button_massage2=0x7f020008;
        public static final int button_massage3=0x7f020009;
        public static final int button_massage_minus=0x7f02000a;
        public static final int button_massage_off=0x7f02000b;
        public static final int button_massage_plus=0x7f02000c;
        public static final int button_memory1=0x7f02000d;
        public static final int button_memory2=0x7f02000e;
        public static final int button_memory3=0x7f02000f;
        public static final int button_memorysave=0x7f020010;
        public static final int button_on_off=0x7f020011;
        public static final int button_settings=0x7f020012;
        public static final int button_socket=0x7f020013;
        public static final int button_sync=0x7f020014;
        public static final int button_up=0x7f020015;
        public static final int button_wave=0x7f020016;
        public static final int circle=0x7f020017;
        public static final int circle_solid=0x7f020018;
        public static final int defaultbg=0x7f020019;
        public static final int defaultbgpad=0x7f02001a;
        public static final int defaultbtnbg=0x7f02001b;
        public static final int defaultbtnbgblue=0x7f02001c;
        public static final int defaultbtndown=0x7f02001d;
        public static final int defaultbtndown_blau=0x7f02001e;
        public static final int defaultbtnlicht=0x7f02001f;
        public static final int defaultbtnlicht_blau=0x7f020020;
        public static final int defaultbtnmassage1=0x7f020021;
        public static final int defaultbtnmassage1_blau=0x7f020022;
        public static final int defaultbtnmassage2=0x7f020023;
        public static final int defaultbtnmassage2_blau=0x7f020024;
        public static final int defaultbtnmassage3=0x7f020025;
        public static final int defaultbtnmassage3_blau=0x7f020026;
        public static final int defaultbtnmassagean=0x7f020027;
        public static final int defaultbtnmassageaus=0x7f020028;
        public static final int defaultbtnmenu=0x7f020029;
        public static final int defaultbtnmenu_blau=0x7f02002a;
        public static final int defaultbtnno=0x7f02002b;
        public static final int defaultbtnno_blau=0x7f02002c;
        public static final int defaultbtnsave=0x7f02002d;
        public static final int defaultbtnsave1=0x7f02002e;
        public static final int defaultbtnsave1_blau=0x7f02002f;
        public static final int defaultbtnsave2=0x7f020030;
        public static final int defaultbtnsave2_blau=0x7f020031;
        public static final int defaultbtnsave3=0x7f020032;
        public static final int defaultbtnsave3_blau=0x7f020033;
        public static final int defaultbtnsave_blau=0x7f020034;
        public static final int defaultbtnschloss=0x7f020035;
        public static final int defaultbtnschloss_blau=0x7f020036;
        public static final int defaultbtnstecker=0x7f020037;
        public static final int defaultbtnstecker_blau=0x7f020038;
        public static final int defaultbtnsynchro=0x7f020039;
        public static final int defaultbtnsynchro_blau=0x7f02003a;
        public static final int defaultbtnup=0x7f02003b;
        public static final int defaultbtnup_blau=0x7f02003c;
        public static final int defaultbtnyes=0x7f02003d;
        public static final int defaultbtnyes_blau=0x7f02003e;
        public static final int down=0x7f02003f;
        public static final int flat=0x7f020040;
        public static final int flat_bl=0x7f020041;
        public static final int flat_gr=0x7f020042;
        public static final int foot=0x7f020043;
        public static final int gear=0x7f020044;
        public static final int head=0x7f020045;
        public static final int heizung=0x7f020046;
        public static final int heizung_bl=0x7f020047;
        public static final int ic_action_notify_cancel=0x7f020048;
        public static final int ic_info_black_24dp=0x7f020049;
        public static final int ic_notifications_black_24dp=0x7f02004a;
        public static final int ic_stat_notify_dfu=0x7f02004b;
        public static final int ic_sync_black_24dp=0x7f02004c;
        public static final int img_bein_blau=0x7f02004d;
        public static final int img_bein_grau=0x7f02004e;
        public static final int img_fuss_blau=0x7f02004f;
        public static final int img_fuss_grau=0x7f020050;
        public static final int img_kopf_blau=0x7f020051;
        public static final int img_kopf_grau=0x7f020052;
        public static final int img_massage_oben=0x7f020053;
        public static final int img_massage_stufe0=0x7f020054;
        public static final int img_massage_stufe1=0x7f020055;
        public static final int img_massage_stufe2=0x7f020056;
        public static final int img_massage_stufe3=0x7f020057;
        public static final int img_massage_stufe4=0x7f020058;
        public static final int img_massage_stufe5=0x7f020059;
        public static final int img_massage_unten=0x7f02005a;
        public static final int img_reset_blau=0x7f02005b;
        public static final int img_reset_grau=0x7f02005c;
        public static final int img_ruecken_blau=0x7f02005d;
        public static final int img_ruecken_grau=0x7f02005e;
        public static final int img_seating_bein=0x7f02005f;
        public static final int img_seating_bein_blau=0x7f020060;
        public static final int img_seating_nacken=0x7f020061;
        public static final int img_seating_nacken_blau=0x7f020062;
        public static final int img_seating_reset=0x7f020063;
        public static final int img_seating_reset_blau=0x7f020064;
        public static final int img_seating_ruecken=0x7f020065;
        public static final int img_seating_ruecken_blau=0x7f020066;
        public static final int info=0x7f020067;
        public static final int launchimage=0x7f020068;
        public static final int licht=0x7f020069;
        public static final int lock=0x7f02006a;
        public static final int logo_flex_white=0x7f02006b;
        public static final int logo_vispring_white=0x7f02006c;
        public static final int massage=0x7f02006d;
        public static final int massage1=0x7f02006e;
        public static final int massage2=0x7f02006f;
        public static final int massage3=0x7f020070;
        public static final int massage_blau=0x7f020071;
        public static final int massage_minus=0x7f020072;
        public static final int massage_minus_blau=0x7f020073;
        public static final int massage_minus_grau=0x7f020074;
        public static final int massage_plus=0x7f020075;
        public static final int massage_plus_blau=0x7f020076;
        public static final int massage_plus_grau=0x7f020077;
        public static final int memory1=0x7f020078;
        public static final int memory2=0x7f020079;
        public static final int memory3=0x7f02007a;
        public static final int memorysave=0x7f02007b;
        public static final int minus=0x7f02007c;
        public static final int minus_blau=0x7f02007d;
        public static final int on_off=0x7f02007e;
        public static final int on_off_bl=0x7f02007f;
        public static final int on_off_gr=0x7f020080;
        public static final int page_indicator=0x7f020081;
        public static final int page_indicator_not_selected=0x7f020082;
        public static final int page_indicator_selected=0x7f020083;
        public static final int plus=0x7f020084;
        public static final int plus_blau=0x7f020085;
        public static final int reset=0x7f020086;
        public static final int settings=0x7f020087;
        public static final int socket=0x7f020088;
        public static final int status=0x7f020089;
        public static final int sync=0x7f02008a;
        public static final int text=0x7f02008b;
        public static final int up=0x7f02008c;
        public static final int wave=0x7f02008d;
    }
    public static final class id {
        public static final int Flash=0x7f0d0010;
        public static final int about_licence=0x7f0d0004;
        public static final int all=0x7f0d000e;
        public static final int back=0x7f0d0008;
        public static final int foot=0x7f0d000b;
        public static final int imageButton_allDown=0x7f0d000f;
        public static final int imageButton_allUp=0x7f0d000d;
        public static final int imageButton_backDown=0x7f0d0009;
        public static final int imageButton_backUp=0x7f0d0007;
        public static final int imageButton_feetDown=0x7f0d0015;
        public static final int imageButton_feetUp=0x7f0d0014;
        public static final int imageButton_headDown=0x7f0d0013;
        public static final int imageButton_headUp=0x7f0d0012;
        public static final int imageButton_legsDown=0x7f0d000c;
        public static final int imageButton_legsUp=0x7f0d000a;
        public static final int imageButton_settings=0x7f0d0005;
        public static final int imageView=0x7f0d0016;
        public static final int logo=0x7f0d0006;
        public static final int mainFlipper=0x7f0d0001;
        public static final int move_mass_center=0x7f0d0003;
        public static final int pageIndicatorLayout=0x7f0d0002;
        public static final int permissionLocationId=0x7f0d0000;
        public static final int progressBarBtScan=0x7f0d0011;
    }
    public static final class integer {
        public static final int orientation=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int licence=0x7f040001;
        public static final int massage=0x7f040002;
        public static final int movements=0x7f040003;
        public static final int progress_pref=0x7f040004;
        public static final int seating=0x7f040005;
        public static final int splash=0x7f040006;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f070024;
        public static final int bt_device_name=0x7f070000;
        public static final int bt_firmware_rev=0x7f070001;
        public static final int bt_hardware_rev=0x7f070002;
        public static final int bt_manufacturer_name=0x7f070003;
        public static final int bt_model_no=0x7f070004;
        public static final int bt_serial_no=0x7f070005;
        public static final int bt_software_rev=0x7f070006;
        public static final int connection_failed=0x7f070007;
        public static final int dfu_action_abort=0x7f070025;
        public static final int dfu_status_aborted=0x7f070026;
        public static final int dfu_status_aborted_msg=0x7f070027;
        public static final int dfu_status_aborting=0x7f070028;
        public static final int dfu_status_completed=0x7f070029;
        public static final int dfu_status_completed_msg=0x7f07002a;
        public static final int dfu_status_connecting=0x7f07002b;
        public static final int dfu_status_connecting_msg=0x7f07002c;
        public static final int dfu_status_disconnecting=0x7f07002d;
        public static final int dfu_status_disconnecting_msg=0x7f07002e;
        public static final int dfu_status_error=0x7f07002f;
        public static final int dfu_status_error_msg=0x7f070030;
        public static final int dfu_status_initializing=0x7f070031;
        public static final int dfu_status_starting=0x7f070032;
        public static final int dfu_status_starting_msg=0x7f070033;
        public static final int dfu_status_switching_to_dfu=0x7f070034;
        public static final int dfu_status_switching_to_dfu_msg=0x7f070035;
        public static final int dfu_status_uploading=0x7f070036;
        public static final int dfu_status_uploading_components_msg=0x7f070037;
        public static final int dfu_status_uploading_msg=0x7f070038;
        public static final int dfu_status_uploading_part=0x7f070039;
        public static final int dfu_status_validating=0x7f07003a;
        public static final int dfu_status_validating_msg=0x7f07003b;
        public static final int dfu_unknown_name=0x7f07003c;
        public static final int emptySting=0x7f07003d;
        public static final int guiVariantsTable=0x7f07003e;
        public static final int licence=0x7f070008;
        public static final int mainActivityClass=0x7f07003f;
        public static final int please_enable_bluetooth=0x7f070009;
        public static final int prefCatTitle_deviceSettings=0x7f07000a;
        public static final int prefCat_title_feedback=0x7f07001c;
        public static final int prefCat_title_selectGui=0x7f07001d;
        public static final int prefSum_deviceName=0x7f07000b;
        public static final int prefSum_firmwareUpdate=0x7f07000c;
        public static final int prefTitle_demoMode=0x7f07000d;
        public static final int prefTitle_devices=0x7f07000e;
        public static final int prefTitle_firmwareUpdate=0x7f07000f;
        public static final int pref_dialogMessage_select_interface_by_item_no=0x7f07001e;
        public static final int pref_dialogTitle_select_interface_by_item_no=0x7f07001f;
        public static final int pref_header_general=0x7f070010;
        public static final int pref_header_tilte_device_settings=0x7f070011;
        public static final int pref_header_title_license=0x7f070012;
        public static final int pref_summary_btSmartLocationHint=0x7f070013;
        public static final int pref_summary_select_interface_by_item_no=0x7f070020;
        public static final int pref_summary_select_interface_from_list=0x7f070021;
        public static final int pref_summary_vibration=0x7f070014;
        public static final int pref_title_device_info=0x7f070015;
        public static final int pref_title_rename_device=0x7f070016;
        public static final int pref_title_scan_for_devices=0x7f070017;
        public static final int pref_title_select_device=0x7f070018;
        public static final int pref_title_select_interface_by_item_no=0x7f070022;
        public static final int pref_title_select_interface_from_list=0x7f070023;
        public static final int pref_title_vibration=0x7f070019;
        public static final int select_file_hint=0x7f07001a;
        public static final int title_activity_settings=0x7f07001b;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int SettingsTheme=0x7f090001;
    }
    public static final class xml {
        public static final int pref_bt_smart_device_settings=0x7f060000;
        public static final int pref_general=0x7f060001;
        public static final int pref_headers=0x7f060002;
        public static final int pref_select_device=0x7f060003;
    }
}
