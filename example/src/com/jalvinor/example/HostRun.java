package com.jalvinor.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the uni-app host on a calls file under Robolectric: main(file) runs the file's lines in
 * order, prints each callback's JSON as it arrives, and ends after the last line.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    public static void main(String[] args) {
        start(HostRun.class, "host.calls", args[0]);
    }

    /** Runs that Robolectric class's test on the file named in the property, then ends the JVM. */
    public static void start(Class<?> run, String property, String file) {
        System.setProperty(property, file);
        Result result = new JUnitCore().run(run);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")), StandardCharsets.UTF_8)) {
            host.run(line);
        }
        host.idle(200);
        host.close();
    }
}
