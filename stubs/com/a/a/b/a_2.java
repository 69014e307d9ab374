package com.a.a.b;

/**
 * Stand-in for the root-shell library's Command: the lines to run, and a callback that the shell
 * calls once for each line the command writes to standard output.
 */
public class a_2 {

    final int id;
    final String[] lines;

    public a_2(int id, String... lines) {
        this.id = id;
        this.lines = lines;
    }

    /** Output line callback. */
    public void a(int id, String line) {
    }
}
