/*
 * Checks that the block hash is 64 lowercase hex characters, the same for equal input, and
 * different when the nonce or any one of the seven transaction fields changes.
 */
package com.io.newchain.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.util.List;

import org.junit.jupiter.api.Test;

class BlockchainUtilTest {

  /** txId, prevTxId, prevIndex, signature, address, amount, currency. */
  private static final String[] FIELDS = {"t1", "t0", "1", "sig", "0xaa", "50", "NEW"};

  /**
   * Builds one transaction with one input and one output from the seven strings, over the fixed
   * previous hash "ab12".
   */
  private static String hash(long nonce, String[] f) {
    return BlockchainUtil.calculateHash("ab12", nonce, List.of(new UtxoTx(f[0],
            List.of(new TxIn(f[1], Integer.parseInt(f[2]), f[3])),
            List.of(new TxOut(f[4], Long.parseLong(f[5]), f[6])))));
  }

  @Test
  void hashIsStableLowercaseHexAndCoversNonceAndEveryTransactionField() {
    String hash = hash(5, FIELDS);

    assertThat(hash).matches("[0-9a-f]{64}").isEqualTo(hash(5, FIELDS.clone()));
    assertThat(hash(6, FIELDS)).isNotEqualTo(hash);
    for (int i = 0; i < FIELDS.length; i++) {
      String[] changed = FIELDS.clone();
      // Appending a digit keeps the numeric fields parseable: prevIndex "1" becomes 17 and amount
      // "50" becomes 507.
      changed[i] += "7";
      assertThat(hash(5, changed)).as("field %d", i).isNotEqualTo(hash);
    }
  }
}
