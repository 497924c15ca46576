/*
 * Starts WorkerNodeApplication in a child JVM using the test's own java binary and class path,
 * with the pool URL fixed to loopback port 1 and each test's settings appended. One test waits for
 * the startup line and checks the banner and that the process is still running. The other checks
 * that a missing or malformed wallet ends the process with exit code 1 and a message on stderr.
 */
package com.io.newchain.worker;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the worker as a user would, in a child JVM on the test class path.
 */
@Timeout(120)
class WorkerStartTest {

  private static final String WALLET = "0x0123456789abcdef0123456789ABCDEF01234567";

  private static ProcessBuilder worker(String... args) {
    List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            WorkerNodeApplication.class.getName(),
            "--pool.url=http://127.0.0.1:1"));
    command.addAll(List.of(args));
    return new ProcessBuilder(command);
  }

  @Test
  void validSettingsPrintBannerStartAndStayUp() throws Exception {
    Process p = worker("--worker.id=rig1", "--worker.wallet=" + WALLET)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (BufferedReader out = new BufferedReader(
            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder seen = new StringBuilder();
      String line;
      // If stdout closes before the startup line, line ends up null and the next assertion fails.
      while ((line = out.readLine()) != null && !line.contains("Started WorkerNodeApplication")) {
        seen.append(line).append('\n');
      }
      assertThat(line).isNotNull();
      assertThat(seen).contains(" =@@#      %@@@+  .*@@@@@@@-=@@@:    .=@@@-");
      // waitFor returning false means the worker was still running after two seconds.
      assertThat(p.waitFor(2, TimeUnit.SECONDS)).isFalse();
    } finally {
      p.destroyForcibly();
    }
  }

  @Test
  void missingOrMalformedWalletExitsWithCodeOneAndMessage() throws Exception {
    assertExitsWith(worker("--worker.id=rig1"), "Missing --worker.wallet=0xYour40HexAddress");
    assertExitsWith(worker("--worker.id=rig1", "--worker.wallet=0x12345"),
            "Invalid worker.wallet '0x12345'; expected 0x + 40 hex characters.");
  }

  private static void assertExitsWith(ProcessBuilder pb, String message) throws Exception {
    // Reading stderr to its end waits for the child to close it, and only then is the exit code
    // checked.
    Process p = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    assertThat(p.waitFor()).isEqualTo(1);
    assertThat(err).contains(message);
  }
}
