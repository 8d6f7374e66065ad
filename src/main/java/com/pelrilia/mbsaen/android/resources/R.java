package com.pelrilia.mbsaen.android.resources;

public final class R {
  private R() {
  }
}
