/*
 * Pool job decoded from JSON with unknown fields ignored; the worker hashes previousHash, a nonce
 * and transactions, looking for difficultyPrefix.
 */
package com.io.newchain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MiningJob(
        String jobId,
        String previousHash,
        long height,
        String difficultyPrefix,
        List<UtxoTx> transactions  // full tx set for this job
) {}
