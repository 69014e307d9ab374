package com.stericson.RootShell.exceptions;

/**
 * Stand-in for the root-shell library's RootDeniedException: root could not be had.
 */
public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
