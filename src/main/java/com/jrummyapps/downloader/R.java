package com.jrummyapps.downloader;

public final class R {
}
