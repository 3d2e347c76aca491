package de.drarorex.bluetooth;

public final class R {

    public static final class anim {
        public static final int in_from_left = 0x7f050000;
        public static final int in_from_right = 0x7f050001;
        public static final int out_to_left = 0x7f050002;
        public static final int out_to_right = 0x7f050003;
    }

    public static final class bool {
        public static final int showFirmwareUpload = 0x7f0a0000;
        public static final int splashScreen = 0x7f0a0001;
        public static final int useOverrunProtection = 0x7f0a0002;
    }

    public static final class color {
        public static final int circleBackgound = 0x7f0b0000;
        public static final int circleStroke = 0x7f0b0001;
    }

    public static final class dimen {
        public static final int circleDiameter = 0x7f0c0004;
        public static final int circleStrokeWidth = 0x7f0c0005;
    }

    public static final class drawable {
        public static final int circle = 0x7f020017;
        public static final int circle_solid = 0x7f020018;
        public static final int gear = 0x7f020044;
        public static final int ic_action_notify_cancel = 0x7f020048;
        public static final int ic_info_black_24dp = 0x7f020049;
        public static final int ic_notifications_black_24dp = 0x7f02004a;
        public static final int ic_stat_notify_dfu = 0x7f02004b;
        public static final int ic_sync_black_24dp = 0x7f02004c;
        public static final int info = 0x7f020067;
        public static final int page_indicator = 0x7f020081;
        public static final int page_indicator_not_selected = 0x7f020082;
        public static final int page_indicator_selected = 0x7f020083;
        public static final int reset = 0x7f020086;
        public static final int text = 0x7f02008b;
    }

    public static final class id {
        public static final int about_licence = 0x7f0d0004;
        public static final int permissionLocationId = 0x7f0d0000;
        public static final int progressBarBtScan = 0x7f0d0011;
    }

    public static final class integer {
        public static final int orientation = 0x7f080000;
    }

    public static final class layout {
        public static final int licence = 0x7f040001;
        public static final int progress_pref = 0x7f040004;
    }

    public static final class string {
        public static final int app_name = 0x7f070024;
        public static final int bt_device_name = 0x7f070000;
        public static final int bt_firmware_rev = 0x7f070001;
        public static final int bt_hardware_rev = 0x7f070002;
        public static final int bt_manufacturer_name = 0x7f070003;
        public static final int bt_model_no = 0x7f070004;
        public static final int bt_serial_no = 0x7f070005;
        public static final int bt_software_rev = 0x7f070006;
        public static final int connection_failed = 0x7f070007;
        public static final int dfu_action_abort = 0x7f070025;
        public static final int dfu_status_aborted = 0x7f070026;
        public static final int dfu_status_aborted_msg = 0x7f070027;
        public static final int dfu_status_aborting = 0x7f070028;
        public static final int dfu_status_completed = 0x7f070029;
        public static final int dfu_status_completed_msg = 0x7f07002a;
        public static final int dfu_status_connecting = 0x7f07002b;
        public static final int dfu_status_connecting_msg = 0x7f07002c;
        public static final int dfu_status_disconnecting = 0x7f07002d;
        public static final int dfu_status_disconnecting_msg = 0x7f07002e;
        public static final int dfu_status_error = 0x7f07002f;
        public static final int dfu_status_error_msg = 0x7f070030;
        public static final int dfu_status_initializing = 0x7f070031;
        public static final int dfu_status_starting = 0x7f070032;
        public static final int dfu_status_starting_msg = 0x7f070033;
        public static final int dfu_status_switching_to_dfu = 0x7f070034;
        public static final int dfu_status_switching_to_dfu_msg = 0x7f070035;
        public static final int dfu_status_uploading = 0x7f070036;
        public static final int dfu_status_uploading_components_msg = 0x7f070037;
        public static final int dfu_status_uploading_msg = 0x7f070038;
        public static final int dfu_status_uploading_part = 0x7f070039;
        public static final int dfu_status_validating = 0x7f07003a;
        public static final int dfu_status_validating_msg = 0x7f07003b;
        public static final int dfu_unknown_name = 0x7f07003c;
        public static final int emptySting = 0x7f07003d;
        public static final int guiVariantsTable = 0x7f07003e;
        public static final int licence = 0x7f070008;
        public static final int mainActivityClass = 0x7f07003f;
        public static final int please_enable_bluetooth = 0x7f070009;
        public static final int prefCat_title_feedback = 0x7f07001c;
        public static final int prefCat_title_selectGui = 0x7f07001d;
        public static final int prefCatTitle_deviceSettings = 0x7f07000a;
        public static final int prefSum_deviceName = 0x7f07000b;
        public static final int prefSum_firmwareUpdate = 0x7f07000c;
        public static final int prefTitle_demoMode = 0x7f07000d;
        public static final int prefTitle_devices = 0x7f07000e;
        public static final int prefTitle_firmwareUpdate = 0x7f07000f;
        public static final int pref_dialogMessage_select_interface_by_item_no = 0x7f07001e;
        public static final int pref_dialogTitle_select_interface_by_item_no = 0x7f07001f;
        public static final int pref_header_general = 0x7f070010;
        public static final int pref_header_tilte_device_settings = 0x7f070011;
        public static final int pref_header_title_license = 0x7f070012;
        public static final int pref_summary_btSmartLocationHint = 0x7f070013;
        public static final int pref_summary_select_interface_by_item_no = 0x7f070020;
        public static final int pref_summary_select_interface_from_list = 0x7f070021;
        public static final int pref_summary_vibration = 0x7f070014;
        public static final int pref_title_device_info = 0x7f070015;
        public static final int pref_title_rename_device = 0x7f070016;
        public static final int pref_title_scan_for_devices = 0x7f070017;
        public static final int pref_title_select_device = 0x7f070018;
        public static final int pref_title_select_interface_by_item_no = 0x7f070022;
        public static final int pref_title_select_interface_from_list = 0x7f070023;
        public static final int pref_title_vibration = 0x7f070019;
        public static final int select_file_hint = 0x7f07001a;
        public static final int title_activity_settings = 0x7f07001b;
    }

    public static final class xml {
        public static final int pref_bt_smart_device_settings = 0x7f060000;
        public static final int pref_general = 0x7f060001;
        public static final int pref_headers = 0x7f060002;
        public static final int pref_select_device = 0x7f060003;
    }
}
