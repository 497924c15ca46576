package com.io.newchain.core;

import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Block hashing shared by the worker and the pool. Uses only the JDK, so a pool can recompute a
 * hash with nothing but these classes on its class path.
 */
public final class BlockchainUtil {

  private BlockchainUtil() {
  }

  /**
   * Lowercase hex SHA-256 over the previous hash, the nonce and every field of every transaction,
   * in that fixed order. Each field ends with '|', and each transaction counts its inputs and
   * outputs, so moving characters between fields or entries between lists changes the hash.
   */
  public static String calculateHash(String previousHash, long nonce, List<UtxoTx> transactions) {
    StringBuilder data = new StringBuilder();
    data.append(previousHash).append('|').append(nonce).append('|');
    if (transactions != null) {
      for (UtxoTx tx : transactions) {
        data.append(tx.txId()).append('|').append(tx.inputs().size()).append('|')
            .append(tx.outputs().size()).append('|');
        for (TxIn in : tx.inputs()) {
          data.append(in.prevTxId()).append('|').append(in.prevIndex()).append('|')
              .append(in.signature()).append('|');
        }
        for (TxOut out : tx.outputs()) {
          data.append(out.address()).append('|').append(out.amount()).append('|')
              .append(out.currency()).append('|');
        }
      }
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(data.toString().getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }
}
