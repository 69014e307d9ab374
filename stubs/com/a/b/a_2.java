package com.a.b;

import com.a.a.b.b;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the root-shell library's RootTools. The root shell is su, as on a rooted phone;
 * the system property "rootshell.su" may name another command, so that a test can make root
 * unavailable.
 */
public class a_2 {

    /** Returns a root shell (su) or a plain one (sh); root is denied unless su gives uid 0. */
    public static b a(boolean root) throws IOException, TimeoutException, com.a.a.a.a_2 {
        if (!root) return new b("sh");
        b shell = new b(System.getProperty("rootshell.su", "su"));
        final StringBuilder uid = new StringBuilder();
        try {
            shell.a(new com.a.a.b.a_2(0, "id -u") {
                @Override
                public void a(int id, String line) {
                    uid.append(line.trim());
                }
            });
        } catch (IOException e) {
            throw new com.a.a.a.a_2("Root denied: " + e.getMessage());
        }
        if (!uid.toString().equals("0")) throw new com.a.a.a.a_2("Root denied");
        return shell;
    }

    /** Copies source into destination (given shell-quoted) with cp in the root shell. */
    public static boolean a(String source, String destination, boolean remountAsRw, boolean preserveAttributes) {
        try {
            return a(true).a(new com.a.a.b.a_2(0, "cp " + source + " " + destination)) == 0;
        } catch (IOException | TimeoutException | com.a.a.a.a_2 e) {
            return false;
        }
    }
}
