package com.jrummyapps.licensing;

public final class R {
}
