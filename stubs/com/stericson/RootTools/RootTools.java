package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the root-shell library's RootTools. The root shell is su, as on a rooted phone;
 * the system property "rootshell.su" may name another command, so that a test can make root
 * unavailable.
 */
public class RootTools {

    /** Returns a root shell (su) or a plain one (sh); root is denied unless su gives uid 0. */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (!root) return new Shell("sh");
        Shell shell = new Shell(System.getProperty("rootshell.su", "su"));
        final StringBuilder uid = new StringBuilder();
        try {
            shell.add(new Command(0, "id -u") {
                @Override
                public void commandOutput(int id, String line) {
                    uid.append(line.trim());
                }
            });
        } catch (IOException e) {
            throw new RootDeniedException("Root denied: " + e.getMessage());
        }
        if (!uid.toString().equals("0")) throw new RootDeniedException("Root denied");
        return shell;
    }

    /** Copies source into destination (given shell-quoted) with cp in the root shell. */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveAttributes) {
        try {
            // remountAsRw and preserveAttributes are ignored here; the library's copyFile remounts
            // the destination read-write and keeps attributes when asked.
            return getShell(true).add(new Command(0, "cp " + source + " " + destination)) == 0;
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return false;
        }
    }
}
