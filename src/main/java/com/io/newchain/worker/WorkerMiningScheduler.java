/*
 * Calls PoolWorkerApp.mineWindow from a cron trigger at second 0 of minutes 0, 5, 10 and so on. An
 * AtomicBoolean lets at most one window run at a time, and a trigger that arrives while a window
 * is still mining is skipped. The flag is cleared in finally, so an exception cannot leave it set
 * and block later windows.
 */
package com.io.newchain.worker;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WorkerMiningScheduler {

  private static final Logger log =
          LoggerFactory.getLogger(WorkerMiningScheduler.class);

  private final PoolWorkerApp worker;
  private final AtomicBoolean running = new AtomicBoolean(false);

  public WorkerMiningScheduler(PoolWorkerApp worker) {
    this.worker = worker;
  }

  /**
   * Every 5 minutes on the minute.
   */
  @Scheduled(cron = "0 */5 * * * *")
  public void mineEveryFiveMinutes() {
    if (!running.compareAndSet(false, true)) {
      log.debug("Worker mining already running; skipping this interval.");
      return;
    }
    try {
      log.info("Worker mining window opened");
      worker.mineWindow(); // internally: registerIfNeeded(), fetchJob(), mineJob()
    } catch (Exception e) {
      log.warn("Worker mining error: {}", e.getMessage(), e);
    } finally {
      running.set(false);
    }
  }
}
