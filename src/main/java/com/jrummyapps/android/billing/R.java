package com.jrummyapps.android.billing;

public final class R {
}
