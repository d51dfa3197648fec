package com.galvidex.mobile.preset;

public final class R {
    private R() {}
}
