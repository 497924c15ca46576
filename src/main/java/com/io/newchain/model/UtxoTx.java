package com.io.newchain.model;

import java.util.List;

/**
 * One transaction of a job: the outputs it spends and the outputs it creates.
 */
public record UtxoTx(
        String txId,
        List<TxIn> inputs,
        List<TxOut> outputs
) {}
