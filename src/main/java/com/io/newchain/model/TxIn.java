/*
 * Transaction input record holding a previous transaction id, an index and a signature.
 */
package com.io.newchain.model;

public record TxIn(
        String prevTxId,
        int prevIndex,
        String signature
) {}
