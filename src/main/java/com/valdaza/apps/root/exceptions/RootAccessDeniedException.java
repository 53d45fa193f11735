package com.valdaza.apps.root.exceptions;

import java.io.IOException;

/**
 * su refused to run commands.
 */
public class RootAccessDeniedException extends IOException {

    public RootAccessDeniedException(String message) {
        super(message);
    }
}
