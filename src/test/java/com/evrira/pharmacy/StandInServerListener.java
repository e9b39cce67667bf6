package com.evrira.pharmacy;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the stand-in server (stubs/server) in its own JVM before the tests and stops it after.
 */
public class StandInServerListener extends RunListener {
  private Process mServer = null;

  @Override
  public void testRunStarted(Description description) throws Exception {
    // The server runs with the Java that runs the tests, launched from its source file.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Errors are merged into output, so one reader drains everything.
    mServer = new ProcessBuilder(java, "stubs/server/StandInServer.java").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(mServer.getInputStream()));
    String line;
    // Blocks until the ready line so no test reaches the server before it listens. Earlier lines
    // are echoed.
    while ((line = out.readLine()) != null && !line.contains("STAND-IN READY"))
      System.out.println("stand-in: " + line);
    // Output ended without the ready line: the process has exited.
    if (line == null)
      throw new IllegalStateException("The stand-in server did not start");
    // Keeps draining output so the server never stalls on a full pipe.
    new Thread(() -> out.lines().forEach(l -> System.out.println("stand-in: " + l))).start();
  }

  /** What the stand-in server has recorded in this run, one action a line. */
  public static String records() throws Exception {
    // Read afresh on each call. This throws while the log does not exist.
    return Files.readString(Path.of("target/standin/records.log"));
  }

  @Override
  public void testRunFinished(Result result) {
    // Null only when the process never started.
    if (mServer != null)
      mServer.destroy();
  }
}
