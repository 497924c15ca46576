/*
 * Runs one mining window against a pool server over HTTP. The constructor checks the pool URL,
 * worker id and wallet, and ends the process on any bad value. mineWindow then registers if
 * needed, fetches a job and tries nonces from zero until BlockchainUtil.calculateHash gives a hash
 * that starts with the job's difficulty prefix, then posts that nonce as a share. Registration
 * state lives in volatile fields and is updated under a double-checked lock. Every million nonces
 * the pool's current job is fetched again, and mining stops if its id has changed.
 */
package com.io.newchain.worker;

import com.io.newchain.core.BlockchainUtil;
import com.io.newchain.model.MiningJob;
import com.io.newchain.model.MiningShare;

import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class PoolWorkerApp {

  /**
   * The wallet must be 0x followed by exactly 40 hex digits in either case, so 0X or 39 digits
   * fails.
   */
  private static final Pattern ADDR_RE = Pattern.compile("^0x[0-9a-fA-F]{40}$");
  /**
   * A registered worker skips registration only within this many milliseconds of its last attempt.
   * With five-minute windows the gap is about 300,000 ms, which is over 180,000, so in practice
   * each window registers again.
   */
  private static final long REGISTRATION_RETRY_MS = 180_000; // 3 minutes

  private final RestTemplate rest = new RestTemplate();
  private final String poolUrl;
  private final String workerId;
  private final String wallet;

  /**
   * These are volatile so the unlocked fast-path check in registerIfNeeded sees writes made inside
   * the synchronized block.
   */
  private volatile boolean registered = false;
  private volatile long lastRegistrationAttempt = 0;

  public PoolWorkerApp(
          @Value("${pool.url}") String poolUrl,
          @Value("${worker.id}") String workerId,
          @Value("${worker.wallet}") String wallet
  ) {
    // Each failed check exits the JVM with status 1 instead of throwing, so a bad setting stops
    // the application while this bean is being created.
    if (poolUrl == null || poolUrl.isBlank()) {
      System.err.println("Missing --pool.url=http://MASTER:7107");
      System.exit(1);
    }
    if (workerId == null || workerId.isBlank()) {
      System.err.println("Missing --worker.id=YourMachineName");
      System.exit(1);
    }
    if (wallet == null || wallet.isBlank()) {
      System.err.println("Missing --worker.wallet=0xYour40HexAddress");
      System.exit(1);
    }
    // The format is checked only after the blank check, so an empty wallet gets the "missing"
    // message, not the "invalid" one.
    if (!ADDR_RE.matcher(wallet).matches()) {
      System.err.printf(
              "Invalid worker.wallet '%s'; expected 0x + 40 hex characters.%n",
              wallet
      );
      System.exit(1);
    }

    this.poolUrl = poolUrl;
    this.workerId = workerId;
    this.wallet = wallet;
  }

  /**
   * Called by WorkerMiningScheduler every 5 minutes.
   */
  public void mineWindow() {
    try {
      // A failed registration is only logged inside registerIfNeeded, so the window still goes on
      // to fetch and mine a job.
      registerIfNeeded();

      // 1) Fetch a job from the pool
      MiningJob job = fetchJob();
      // fetchJob returns null both when the request fails and when the pool sends an empty body.
      if (job == null) {
        System.out.println("No job available from pool; skipping this window.");
        return;
      }

      // 2) Mine until we find a nonce, or the job seems stale
      mineJob(job);

    } catch (Exception e) {
      System.err.println("Error in mining window: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Register worker with pool if not already registered or if retry time has elapsed.
   */
  private void registerIfNeeded() {
    long now = System.currentTimeMillis();
    // An unregistered worker never takes this early return, so it tries to register on every call
    // until one succeeds.
    if (registered && (now - lastRegistrationAttempt) < REGISTRATION_RETRY_MS) {
      return; // Already registered recently
    }

    synchronized (this) {
      // Double-check inside synchronized block
      now = System.currentTimeMillis();
      // Another thread may have finished registering while this one waited for the lock.
      if (registered && (now - lastRegistrationAttempt) < REGISTRATION_RETRY_MS) {
        return;
      }

      HttpHeaders h = new HttpHeaders();
      h.setContentType(MediaType.APPLICATION_JSON);
      Map<String, String> body = Map.of(
              "workerId", workerId,
              "walletAddress", wallet
      );
      String url = poolUrl + "/api/mining/register";

      try {
        String resp = rest.postForObject(url, new HttpEntity<>(body, h), String.class);
        System.out.printf(
                "Worker %s registered with wallet %s, pool response: %s%n",
                workerId,
                wallet,
                resp
        );
        registered = true;
        lastRegistrationAttempt = now;
      } catch (Exception e) {
        System.err.println("Failed to register worker with pool: " + e.getMessage());
        // The attempt time is recorded on failure too, but because registered is false the next
        // call retries anyway.
        registered = false;
        lastRegistrationAttempt = now;
      }
    }
  }

  private MiningJob fetchJob() {
    String url = poolUrl + "/api/mining/job";
    try {
      // This yields null for an empty body, and any HTTP or JSON error is logged and also turns
      // into null.
      return rest.getForObject(url, MiningJob.class);
    } catch (Exception e) {
      System.err.println("Failed to fetch job: " + e.getMessage());
      return null;
    }
  }

  private void mineJob(MiningJob job) {
    System.out.printf(
            "Got job %s at height %d, difficulty=%s%n",
            job.jobId(),
            job.height(),
            job.difficultyPrefix()
    );

    // Each job is searched from nonce 0 upward, one hash per step.
    long nonce = 0L;
    long checkInterval = 1_000_000L; // Check job staleness periodically

    while (true) {
      // Periodically check if job is still valid (check latest job from pool)
      if (nonce != 0 && nonce % checkInterval == 0) {
        if (isJobStale(job)) {
          System.out.printf("Job %s became stale at nonce=%d. Stopping mining on this job.%n", job.jobId(), nonce);
          return;
        }
        System.out.printf("Job %s still active at nonce=%d%n", job.jobId(), nonce);
      }

      String hash = BlockchainUtil.calculateHash(
              job.previousHash(),
              nonce,
              job.transactions()
      );

      // Difficulty is a plain string prefix test; for a three-character prefix, the hash's first
      // three characters must match it exactly.
      if (hash.startsWith(job.difficultyPrefix())) {
        System.out.printf("Valid nonce %d already found%n", nonce);
        // Only the job id and nonce are sent, so the pool has to recompute the hash to check it.
        // The method returns whether or not the submit succeeds.
        submitShare(job.jobId(), nonce);
        return;
      }

      nonce++;
    }
  }

  /**
   * A job is considered stale if a new job has been issued since we started mining.
   */
  private boolean isJobStale(MiningJob currentJob) {
    try {
      String url = poolUrl + "/api/mining/job";
      MiningJob latest = rest.getForObject(url, MiningJob.class);
      // If the pool has no current job, the job counts as stale and the search ends.
      if (latest == null) {
        return true;
      }
      // Staleness is judged only by job id, so a new height or prefix under the same id is not
      // noticed.
      return !latest.jobId().equals(currentJob.jobId());
    } catch (Exception e) {
      // On error checking, assume job is still valid
      System.out.println("Job stale-check failed: " + e.getMessage() + " (continuing mining current job for now)");
      return false;
    }
  }

  private void submitShare(String jobId, long nonce) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);

    MiningShare share = new MiningShare(jobId, nonce);
    HttpEntity<MiningShare> entity = new HttpEntity<>(share, headers);

    String url = poolUrl + "/api/mining/submit";
    try {
      // The response is read as a raw Map and only printed; it does not change the worker's state.
      ResponseEntity<Map> resp = rest.postForEntity(url, entity, Map.class);
      System.out.println("Submit response: " + resp.getBody());
    } catch (Exception e) {
      System.err.println("Failed to submit share: " + e.getMessage());
    }
  }
}
