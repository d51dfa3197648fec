package com.galvidex.mobile.transport;

public final class R {
    private R() {}
}
