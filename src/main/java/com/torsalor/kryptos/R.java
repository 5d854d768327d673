package com.torsalor.kryptos;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f050000;
    }
    public static final class drawable {
        public static final int accessory_button=0x7f020000;
        public static final int add_contact=0x7f020001;
        public static final int background=0x7f020002;
        public static final int background2=0x7f020003;
        public static final int badge=0x7f020004;
        public static final int button_cut=0x7f020005;
        public static final int button_end_call=0x7f020006;
        public static final int button_gradient_rect=0x7f020007;
        public static final int contacts_header=0x7f020008;
        public static final int container_box=0x7f020009;
        public static final int dlg_back=0x7f02000a;
        public static final int empty_btn=0x7f02000b;
        public static final int empty_btn2=0x7f02000c;
        public static final int gradient_call_screen=0x7f02000d;
        public static final int green=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int icon_not=0x7f020010;
        public static final int left=0x7f020011;
        public static final int left_h=0x7f020012;
        public static final int mute_off=0x7f020013;
        public static final int mute_on=0x7f020014;
        public static final int navbar_button=0x7f020015;
        public static final int navbar_logo=0x7f020016;
        public static final int no_photo=0x7f020017;
        public static final int off=0x7f020018;
        public static final int phone_icon_green=0x7f020019;
        public static final int phone_icon_red=0x7f02001a;
        public static final int red=0x7f02001b;
        public static final int right=0x7f02001c;
        public static final int right_h=0x7f02001d;
        public static final int safe_rect=0x7f02001e;
        public static final int safe_transparent=0x7f02001f;
        public static final int search=0x7f020020;
        public static final int speaker_off=0x7f020021;
        public static final int speaker_on=0x7f020022;
        public static final int status_back=0x7f020023;
        public static final int tab_bg_selected=0x7f020024;
        public static final int tab_bg_selector=0x7f020025;
        public static final int tab_bg_unselected=0x7f020026;
        public static final int tab_call=0x7f020027;
        public static final int tab_call_h=0x7f020028;
        public static final int tab_call_selector=0x7f020029;
        public static final int tab_contacts=0x7f02002a;
        public static final int tab_contacts_h=0x7f02002b;
        public static final int tab_contacts_selector=0x7f02002c;
        public static final int tab_divider=0x7f02002d;
        public static final int tab_history=0x7f02002e;
        public static final int tab_history_h=0x7f02002f;
        public static final int tab_history_selector=0x7f020030;
        public static final int tab_invite=0x7f020031;
        public static final int tab_invite_h=0x7f020032;
        public static final int tab_invite_selector=0x7f020033;
        public static final int tab_profile=0x7f020034;
        public static final int tab_profile_h=0x7f020035;
        public static final int tab_profile_selector=0x7f020036;
        public static final int textbox_rounded=0x7f020037;
        public static final int toolbar=0x7f020038;
        public static final int yellow=0x7f020039;
    }
    public static final class id {
        public static final int add_to_contacts=0x7f08003d;
        public static final int badge=0x7f080016;
        public static final int browser=0x7f080022;
        public static final int btnAll=0x7f080010;
        public static final int btnBack=0x7f080021;
        public static final int btnCancel=0x7f08000c;
        public static final int btnClear=0x7f080012;
        public static final int btnDone=0x7f08002d;
        public static final int btnHangup=0x7f080033;
        public static final int btnLogin=0x7f08001b;
        public static final int btnLogout=0x7f08002a;
        public static final int btnManage=0x7f080029;
        public static final int btnMissed=0x7f080011;
        public static final int btnMute=0x7f080035;
        public static final int btnNew=0x7f080004;
        public static final int btnPhoto=0x7f08000a;
        public static final int btnReport=0x7f08002b;
        public static final int btnSave=0x7f08000b;
        public static final int btnSend=0x7f08001a;
        public static final int btnSignup=0x7f080020;
        public static final int btnSpeaker=0x7f080034;
        public static final int call=0x7f080039;
        public static final int cancel=0x7f08003c;
        public static final int contacts_row=0x7f08000d;
        public static final int delete=0x7f08003b;
        public static final int divider=0x7f080017;
        public static final int edit=0x7f08003a;
        public static final int firstLine=0x7f08001c;
        public static final int header=0x7f080018;
        public static final int header_row=0x7f08000f;
        public static final int history_row=0x7f080013;
        public static final int image=0x7f08000e;
        public static final int ivIndicator1=0x7f080000;
        public static final int ivIndicator2=0x7f080001;
        public static final int label=0x7f080006;
        public static final int label1=0x7f080014;
        public static final int label2=0x7f080015;
        public static final int lblIncoming1=0x7f080025;
        public static final int lblIncoming2=0x7f080027;
        public static final int lblInfo=0x7f080032;
        public static final int lblNo=0x7f080024;
        public static final int lblOutgoing1=0x7f080026;
        public static final int lblOutgoing2=0x7f080028;
        public static final int lblStatus=0x7f080031;
        public static final int lblTimer=0x7f080002;
        public static final int lblVersion=0x7f08002c;
        public static final int list=0x7f080005;
        public static final int panel=0x7f080023;
        public static final int secondLine=0x7f08001e;
        public static final int tabIcon=0x7f080037;
        public static final int tabText=0x7f080038;
        public static final int tabsLayout=0x7f080036;
        public static final int tfEmail=0x7f080019;
        public static final int tfFirstName=0x7f080008;
        public static final int tfId=0x7f080007;
        public static final int tfLastName=0x7f080009;
        public static final int tfPass=0x7f08001f;
        public static final int tfPass1=0x7f08002e;
        public static final int tfPass2=0x7f08002f;
        public static final int tfReferral=0x7f080030;
        public static final int tfSearch=0x7f080003;
        public static final int tfUser=0x7f08001d;
    }
    public static final class layout {
        public static final int contacts=0x7f030000;
        public static final int contacts_dlg=0x7f030001;
        public static final int contacts_row=0x7f030002;
        public static final int header_row=0x7f030003;
        public static final int history=0x7f030004;
        public static final int history_row=0x7f030005;
        public static final int home=0x7f030006;
        public static final int invite=0x7f030007;
        public static final int login=0x7f030008;
        public static final int manage=0x7f030009;
        public static final int profile=0x7f03000a;
        public static final int signup=0x7f03000b;
        public static final int status=0x7f03000c;
        public static final int tabs_bg=0x7f03000d;
    }
    public static final class menu {
        public static final int contacts_menu=0x7f070000;
        public static final int history_menu=0x7f070001;
    }
    public static final class raw {
        public static final int call_ringin=0x7f040000;
        public static final int call_ringout=0x7f040001;
        public static final int error=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int crash_toast_text=0x7f060001;
    }
}
