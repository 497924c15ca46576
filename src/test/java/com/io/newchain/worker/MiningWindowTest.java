/*
 * Runs scheduled mining windows against a loopback HttpServer that imitates the pool's register,
 * job and submit endpoints, recording each registration and share body and counting job requests.
 * Volatile status codes and the job-reply function let each test set the pool's behaviour before
 * calling mineEveryFiveMinutes. Each test asserts as soon as that call returns, so it relies on
 * the window having finished inside the call. The last test swaps the real worker for a Mockito
 * mock to check overlap and failure handling alone.
 */
package com.io.newchain.worker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.io.newchain.core.BlockchainUtil;
import com.io.newchain.model.MiningJob;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Mining windows run by the scheduler over a real PoolWorkerApp against a small pool on loopback.
 */
@Timeout(60)
class MiningWindowTest {

  private static final String WALLET = "0x0123456789abcdef0123456789ABCDEF01234567";
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Written on the server's handler thread and read on the test thread, which is why these are
   * concurrent lists and the settings below are volatile.
   */
  private final List<Map<?, ?>> registrations = new CopyOnWriteArrayList<>();
  private final List<Map<?, ?>> shares = new CopyOnWriteArrayList<>();
  private final AtomicInteger jobRequests = new AtomicInteger();
  private volatile int registerStatus = 200;
  private volatile int submitStatus = 200;
  /**
   * By default the job endpoint answers with an empty body, so no job reaches the worker and
   * nothing is mined.
   */
  private volatile IntFunction<String> jobReply = n -> "";
  private HttpServer pool;
  private WorkerMiningScheduler scheduler;

  @BeforeEach
  void startPool() throws IOException {
    // Port 0 takes any free port; the scheduler reads the real one back below.
    pool = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    pool.createContext("/api/mining/register", ex -> {
      registrations.add(JSON.readValue(ex.getRequestBody(), Map.class));
      reply(ex, registerStatus, "registered");
    });
    pool.createContext("/api/mining/job",
            ex -> reply(ex, 200, jobReply.apply(jobRequests.incrementAndGet())));
    pool.createContext("/api/mining/submit", ex -> {
      shares.add(JSON.readValue(ex.getRequestBody(), Map.class));
      reply(ex, submitStatus, "{\"accepted\":" + (submitStatus == 200) + "}");
    });
    pool.start();
    scheduler = new WorkerMiningScheduler(new PoolWorkerApp(
            "http://127.0.0.1:" + pool.getAddress().getPort(), "rig1", WALLET));
  }

  @AfterEach
  void stopPool() {
    pool.stop(0);
  }

  private static void reply(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type",
            body.startsWith("{") ? "application/json" : "text/plain");
    // Length -1 tells HttpServer there is no body, while 0 would mean a chunked body of unknown
    // length.
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  private static String job(String jobId, String prefix) {
    return "{\"jobId\":\"" + jobId + "\",\"previousHash\":\"ab12\",\"height\":7,"
            + "\"difficultyPrefix\":\"" + prefix + "\",\"minedBy\":\"elsewhere\",\"transactions\":["
            + "{\"txId\":\"t1\",\"inputs\":[{\"prevTxId\":\"t0\",\"prevIndex\":1,\"signature\":\"s\"}],"
            + "\"outputs\":[{\"address\":\"0xaa\",\"amount\":50,\"currency\":\"NEW\"}]}]}";
  }

  @Test
  void windowRegistersMinesAndSubmitsTheFirstValidNonce() throws Exception {
    jobReply = n -> job("j1", "00");
    scheduler.mineEveryFiveMinutes();

    assertThat(registrations).containsExactly(Map.of("workerId", "rig1", "walletAddress", WALLET));
    MiningJob job = JSON.readValue(job("j1", "00"), MiningJob.class);
    // Repeats the search from nonce 0 to find the first valid nonce; with prefix "00" about one
    // hash in 256 qualifies, so the loop stays short.
    long nonce = 0;
    while (!BlockchainUtil.calculateHash(job.previousHash(), nonce, job.transactions())
            .startsWith("00")) {
      nonce++;
    }
    // Jackson reads a small JSON number as Integer into a raw Map, so the expected nonce must be
    // an int for the maps to be equal.
    assertThat(shares).containsExactly(Map.of("jobId", "j1", "nonce", (int) nonce));
  }

  @Test
  void shareThePoolRefusesIsReported() {
    jobReply = n -> job("j1", "00");
    submitStatus = 400;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // Captures stderr with autoflush so the worker's refusal message is seen; the finally block
    // restores the stream even if mining throws.
    System.setErr(new PrintStream(err, true));
    try {
      scheduler.mineEveryFiveMinutes();
    } finally {
      System.setErr(stderr);
    }
    assertThat(shares).hasSize(1);
    assertThat(err.toString()).contains("Failed to submit share: 400");
  }

  @Test
  void registrationIsRetriedAfterFailureAndOtherwiseKeptForThreeMinutes() {
    registerStatus = 500;
    // A failed registration still leaves the window asking for a job once.
    scheduler.mineEveryFiveMinutes();
    assertThat(registrations).hasSize(1);
    assertThat(jobRequests).hasValue(1);

    registerStatus = 200;
    // After one successful registration, two more windows register only once between them but ask
    // for a job each time, giving three job requests in all.
    scheduler.mineEveryFiveMinutes();
    scheduler.mineEveryFiveMinutes();
    assertThat(registrations).hasSize(2);
    assertThat(jobRequests).hasValue(3);
    assertThat(shares).isEmpty();
  }

  @Test
  void jobReplacedByThePoolIsAbandonedAtTheMillionthNonce() {
    // "not-hex" can never prefix a hex hash, so mining runs until the worker polls again; that
    // second poll sees a different job id, so the window ends with no share.
    jobReply = n -> job(n == 1 ? "j1" : "j2", "not-hex");
    scheduler.mineEveryFiveMinutes();

    assertThat(jobRequests).hasValue(2);
    assertThat(shares).isEmpty();
  }

  @Test
  void overlappingTriggerIsSkippedAndAFailedWindowDoesNotBlockTheNext() throws Exception {
    PoolWorkerApp worker = mock(PoolWorkerApp.class);
    WorkerMiningScheduler overWorker = new WorkerMiningScheduler(worker);
    CountDownLatch entered = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // The first call blocks until released, the second throws, and the third does nothing.
    doAnswer(call -> {
      entered.countDown();
      release.await();
      return null;
    }).doThrow(new IllegalStateException("boom")).doNothing().when(worker).mineWindow();

    Thread first = new Thread(overWorker::mineEveryFiveMinutes);
    first.start();
    entered.await();
    // This trigger arrives while the first is still inside mineWindow, so the single call verified
    // below shows it was skipped.
    overWorker.mineEveryFiveMinutes();
    release.countDown();
    first.join();
    verify(worker, times(1)).mineWindow();

    overWorker.mineEveryFiveMinutes();
    // The trigger before this one hits the throwing answer; the test passes only if the exception
    // stays inside the scheduler and this call still reaches mineWindow.
    overWorker.mineEveryFiveMinutes();
    verify(worker, times(3)).mineWindow();
  }
}
