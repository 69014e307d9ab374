package com.a.a.a;

/**
 * Stand-in for the root-shell library's RootDeniedException: root could not be had.
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
