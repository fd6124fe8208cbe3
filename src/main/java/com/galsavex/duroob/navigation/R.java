package com.galsavex.duroob.navigation;

public final class R {

  private R() {}
}
