package com.caltevio.dropboxdownloader;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg=0x7f060000;
        public static final int db=0x7f060002;
        public static final int db_head=0x7f060003;
        public static final int db_inv=0x7f060004;
        public static final int db_light=0x7f060001;
        public static final int dark_border=0x7f060005;
        public static final int listitem_multistate=0x7f060006;
    }
    public static final class drawable {
        public static final int bottom_border=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_menu_logout=0x7f020002;
        public static final int ic_menu_refresh=0x7f020003;
        public static final int listitem_multistate=0x7f020004;
    }
    public static final class id {
        public static final int btnAuthenticate=0x7f080001;
        public static final int txtAuthInfo=0x7f080000;
        public static final int txtAuthInfo2=0x7f080002;
        public static final int btnNew=0x7f080003;
        public static final int btnDownload=0x7f080004;
        public static final int btnCancel=0x7f080005;
        public static final int destTitle=0x7f080006;
        public static final int txtCurrDestFolder=0x7f080007;
        public static final int lin=0x7f080008;
        public static final int destList=0x7f080009;
        public static final int flTitle=0x7f08000a;
        public static final int txtCurrFolder=0x7f08000b;
        public static final int progressBar=0x7f08000c;
        public static final int list=0x7f08000e;
        public static final int txtNewFolder=0x7f08000f;
        public static final int chkOverwrite=0x7f080010;
        public static final int reportTitle=0x7f080011;
        public static final int txtSourceDest=0x7f080012;
        public static final int txtStats=0x7f080013;
        public static final int btnMulti=0x7f080014;
        public static final int reportList=0x7f080015;
        public static final int logout=0x7f080017;
        public static final int download=0x7f080016;
        public static final int refresh=0x7f080018;
        public static final int btnDownloadThis=0x7f08000d;
    }
    public static final class layout {
        public static final int authenticate=0x7f030000;
        public static final int bottom_border=0x7f030001;
        public static final int destination_buttons=0x7f030002;
        public static final int destination_dialog=0x7f030003;
        public static final int folderlist=0x7f030004;
        public static final int folderlistitem=0x7f030005;
        public static final int new_folder=0x7f030006;
        public static final int overwrite=0x7f030007;
        public static final int report=0x7f030008;
        public static final int reportitem=0x7f030009;
    }
    public static final class string {
        public static final int B=0x7f040037;
        public static final int GB=0x7f04003a;
        public static final int KB=0x7f040038;
        public static final int MB=0x7f040039;
        public static final int app_name=0x7f040000;
        public static final int app_name_short=0x7f040001;
        public static final int authError=0x7f04000c;
        public static final int btnAuthenticate=0x7f040008;
        public static final int btnAuthenticateProgress=0x7f040009;
        public static final int btnCancel=0x7f04001f;
        public static final int btnCancelDownload=0x7f040034;
        public static final int btnDownload=0x7f040020;
        public static final int btnDownloadThis=0x7f04001a;
        public static final int btnNew=0x7f040021;
        public static final int btnRetryFailed=0x7f040033;
        public static final int cancelDownloadMessage=0x7f04003c;
        public static final int cancelDownloadTitle=0x7f04003b;
        public static final int cancelling=0x7f040036;
        public static final int chkOverwrite=0x7f040015;
        public static final int completed=0x7f04002d;
        public static final int currFolderDefault=0x7f04000e;
        public static final int destTitle=0x7f04001e;
        public static final int downloadError=0x7f040028;
        public static final int downloadMenu=0x7f040004;
        public static final int downloadResult=0x7f040027;
        public static final int errorDetails=0x7f040032;
        public static final int failedPrefix=0x7f04002e;
        public static final int fileCount=0x7f040023;
        public static final int interruptedException=0x7f040029;
        public static final int loadingError=0x7f04000f;
        public static final int loadingErrorUpLevel=0x7f040010;
        public static final int logoutConfirmationMsg=0x7f04001d;
        public static final int logoutConfirmationTitle=0x7f04001c;
        public static final int logoutMenu=0x7f040002;
        public static final int newFolderInfo=0x7f040019;
        public static final int newFolderTitle=0x7f040018;
        public static final int no=0x7f040017;
        public static final int noConnection=0x7f04001b;
        public static final int noDownload=0x7f040012;
        public static final int notifTitle=0x7f040025;
        public static final int notifTitleDone=0x7f040026;
        public static final int ok=0x7f040031;
        public static final int ongoing=0x7f04002c;
        public static final int openingDB=0x7f04000a;
        public static final int refresh=0x7f040011;
        public static final int refreshMenu=0x7f040003;
        public static final int retrying=0x7f040035;
        public static final int rootFolder=0x7f040022;
        public static final int startDownloadMsg=0x7f040014;
        public static final int startDownloadTitle=0x7f040013;
        public static final int statsInfo=0x7f040030;
        public static final int svcName=0x7f040024;
        public static final int timeoutException=0x7f04002a;
        public static final int titleAuth=0x7f040005;
        public static final int titleFolders=0x7f04000d;
        public static final int titleReport=0x7f04002b;
        public static final int toastAuth=0x7f04000b;
        public static final int txtAuthInfo=0x7f040006;
        public static final int txtAuthInfo2=0x7f040007;
        public static final int txtSourceDest=0x7f04002f;
        public static final int yes=0x7f040016;
    }
    public static final class style {
        public static final int Light=0x7f050000;
        public static final int MyListItem=0x7f050004;
        public static final int MyTitleBar=0x7f050001;
        public static final int MyTitleBar_Main=0x7f050002;
        public static final int MyTitleBar_NoBold=0x7f050003;
    }
    public static final class menu {
        public static final int folder_menu=0x7f070000;
        public static final int main_menu=0x7f070001;
    }
}
