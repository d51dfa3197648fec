package com.galvidex.mobile.hid;

public final class R {
    private R() {}
}
