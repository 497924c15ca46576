/*
 * Transaction output record of an address, a long amount and a currency string.
 */
package com.io.newchain.model;

public record TxOut(
        String address,
        long amount,
        String currency
) {}
