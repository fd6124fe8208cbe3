package com.galsavex.duroob.fileopen;

public final class R {

  private R() {}

  public static final class string {

    private string() {}

    public static int duroob_file_open_failed = 0x7f120068;

    public static int duroob_file_open_label = 0x7f120069;

    public static int duroob_file_open_progress = 0x7f12006a;
  }

  public static final class style {

    private style() {}

    public static int DuroobFileReceive = 0x7f130133;
  }
}
