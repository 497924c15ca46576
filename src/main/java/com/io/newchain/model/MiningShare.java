package com.io.newchain.model;

/**
 * A found nonce for a job, posted to the pool as JSON.
 */
public record MiningShare(
        String jobId,
        long nonce
) {}
