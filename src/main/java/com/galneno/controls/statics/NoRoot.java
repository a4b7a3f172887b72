package com.galneno.controls.statics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Shell commands run with the app's own rights.
 */
public class NoRoot {

    /**
     * Runs the commands one after the other in a single "sh" and waits for it to exit. Returns
     * what the shell printed on standard output, one line per output line, when get_output is set,
     * and "" otherwise. Returns null when the shell could not be run.
     */
    public static String Shell(String[] commands, boolean get_output) {
        return Run("sh", commands, get_output);
    }

    /**
     * Feeds the commands to the standard input of the given shell, followed by exit. Root runs
     * the same way with "su".
     */
    static String Run(String shell, String[] commands, boolean get_output) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shell);

            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes());
            }
            stdin.write("exit\n".getBytes());
            stdin.flush();
            stdin.close();

            // Both streams are read to the end, so the shell never blocks on a full pipe before
            // it exits.
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (get_output) output.append(line).append("\n");
            }
            reader.close();

            BufferedReader reader_error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while (reader_error.readLine() != null) { }
            reader_error.close();

            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        } finally {
            if (process != null) {
                try { process.destroy(); } catch (Exception e) { }
            }
        }
    }
}
