package com.dorlerix.lectorintegrado;

public final class R {
  private R() {}
}
