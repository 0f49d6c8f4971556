package fr.prinorix.solo;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int colorStar = 0x7f030123;
    public static int errorBg = 0x7f0301b3;
    public static int errorFg = 0x7f0301b6;
    public static int warningBg = 0x7f0304d6;
    public static int warningFg = 0x7f0304d7;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int colorAccent = 0x7f050030;
    public static int errorBg = 0x7f050066;
    public static int ic_launcher_background = 0x7f05006d;
    public static int splashBg = 0x7f05030c;
    public static int warningBg = 0x7f050315;
    public static int white = 0x7f050316;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a6;
    public static int ic_launcher_foreground = 0x7f0700a7;
    public static int ic_logo = 0x7f0700a8;
    public static int ic_star = 0x7f0700b1;
    public static int ic_star_filled = 0x7f0700b2;
  }

  public static final class font {
    private font() {}

    public static int marianne_extrabold = 0x7f080000;
    public static int marianne_regular = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int appLogoView = 0x7f090052;
    public static int btnRateLater = 0x7f090065;
    public static int btnRateNow = 0x7f090066;
    public static int btnRetry = 0x7f090067;
    public static int bxTxtPolicy = 0x7f090069;
    public static int chckBxAcceptPolicy = 0x7f090076;
    public static int connectivityLayout = 0x7f090083;
    public static int imageView = 0x7f0900e8;
    public static int pingSpinner = 0x7f09016c;
    public static int rate1 = 0x7f090173;
    public static int rate2 = 0x7f090174;
    public static int rate3 = 0x7f090175;
    public static int rate4 = 0x7f090176;
    public static int rate5 = 0x7f090177;
    public static int splashLayout = 0x7f0901aa;
    public static int splashSpinner = 0x7f0901ab;
    public static int splashVideoView = 0x7f0901ac;
    public static int textView = 0x7f0901d7;
    public static int titleView = 0x7f0901e4;
    public static int webView = 0x7f090203;
    public static int webviewLayout = 0x7f090204;
  }

  public static final class layout {
    private layout() {}

    public static int activity_connectivity = 0x7f0c001c;
    public static int activity_startup = 0x7f0c001d;
    public static int activity_webview = 0x7f0c001e;
    public static int dialog_cgu_policy = 0x7f0c002f;
    public static int dialog_rate_app = 0x7f0c0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int app_logo = 0x7f100000;
    public static int splash_logo = 0x7f100003;
  }

  public static final class string {
    private string() {}

    public static int abandon = 0x7f110000;
    public static int accept_cgu_policy = 0x7f11001c;
    public static int app_logo = 0x7f11001e;
    public static int app_name = 0x7f11001f;
    public static int app_update_content = 0x7f110020;
    public static int app_update_title = 0x7f110021;
    public static int cancel = 0x7f110030;
    public static int cgu_policy_content = 0x7f110031;
    public static int cgu_policy_title = 0x7f110032;
    public static int connection_error = 0x7f110049;
    public static int continuer = 0x7f11004a;
    public static int do_you_like_this_app = 0x7f11004b;
    public static int download_now = 0x7f11004c;
    public static int error_billing_unavailable = 0x7f11004e;
    public static int error_developer_error = 0x7f11004f;
    public static int error_failure = 0x7f110050;
    public static int error_feature_not_supported = 0x7f110051;
    public static int error_item_unavailable = 0x7f110053;
    public static int error_max_account_reached = 0x7f110054;
    public static int error_network_error = 0x7f110055;
    public static int error_service_disconnected = 0x7f110056;
    public static int error_service_unavailable = 0x7f110057;
    public static int error_user_canceled = 0x7f110058;
    public static int give_us_a_rating = 0x7f11005c;
    public static int later = 0x7f110060;
    public static int no_internet = 0x7f1100c5;
    public static int please_accept_cgu_policy = 0x7f1100cb;
    public static int please_check_connection = 0x7f1100cc;
    public static int rate_now = 0x7f1100cd;
    public static int retry = 0x7f1100ce;
    public static int rotation_mode = 0x7f1100cf;
    public static int short_app_name = 0x7f1100d4;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_PrinorixSolo = 0x7f120078;
    public static int Theme_PrinorixSolo = 0x7f120275;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140002;
  }
}
