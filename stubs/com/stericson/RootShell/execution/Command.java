package com.stericson.RootShell.execution;

/**
 * Stand-in for the root-shell library's Command: the lines to run, and a callback that the shell
 * calls once for each line the command writes to standard output.
 */
public class Command {

    final int id;
    final String[] lines;

    public Command(int id, String... lines) {
        this.id = id;
        this.lines = lines;
    }

    public void commandOutput(int id, String line) {
    }
}
