package com.vk.api.sdk;

public final class R {

  public static final class layout {
    public static final int vk_webview_auth_dialog = 2131558883;

    private layout() {
    }
  }

  public static final class id {
    public static final int webView = 2131362989;

    public static final int progress = 2131362789;

    private id() {
    }
  }

  public static final class string {
    public static final int vk_captcha_hint = 2131821621;

    public static final int vk_retry = 2131821623;

    public static final int vk_confirm = 2131821622;

    private string() {
    }
  }

  public static final class style {
    public static final int VK_Transparent = 2131886852;

    private style() {
    }
  }

  private R() {
  }
}
