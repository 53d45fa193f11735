package com.valdaza.apps.root.exceptions;

/**
 * The busybox binary cannot be listed or run.
 */
public class BrokenBusyboxException extends Exception {

    public BrokenBusyboxException(String message) {
        super(message);
    }
}
