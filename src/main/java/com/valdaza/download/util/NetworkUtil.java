package com.valdaza.download.util;

/**
 * The network helpers of {@link com.valdaza.apps.util.download.NetworkUtil}, under this package.
 */
public class NetworkUtil extends com.valdaza.apps.util.download.NetworkUtil {
}
