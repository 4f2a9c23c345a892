/*
 * Swaps System.out for a UTF-8 buffer while the job runs and restores the old stream in finally,
 * so a job that throws still leaves System.out as it was. The job's exception then reaches the
 * caller.
 */
package com.ralvalor.pcie.sdf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a job with System.out captured and returns what it printed.
 */
public final class StdoutCapture {
    public interface Job {
        void run() throws Exception;
    }

    public static String of(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
