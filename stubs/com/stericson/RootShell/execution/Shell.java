package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;

/**
 * Stand-in for the root-shell library's Shell. Each command runs to its end in a shell process
 * of its own, so an output callback may run another command.
 */
public class Shell {

    private final String program;

    public Shell(String program) {
        this.program = program;
    }

    /**
     * Runs the command's lines, hands each line of standard output to it, and returns the shell's
     * exit code.
     */
    public int add(Command command) throws IOException {
        // The library's add queues the command on one long-lived shell and returns the Command;
        // this stub blocks on a new process per call.
        Process process = new ProcessBuilder(program).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (Writer input = new OutputStreamWriter(process.getOutputStream())) {
            for (String line : command.lines) {
                input.write(line + "\n");
            }
        }
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = output.readLine()) != null; ) {
                command.commandOutput(command.id, line);
            }
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
