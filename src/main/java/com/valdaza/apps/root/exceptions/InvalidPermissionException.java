package com.valdaza.apps.root.exceptions;

/**
 * A permission string could not be parsed.
 */
public class InvalidPermissionException extends Exception {

    public InvalidPermissionException(String message) {
        super(message);
    }
}
