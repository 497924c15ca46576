// Stand-in for the NewChain mining pool, a server on another machine that can't be had here.
// It serves only the three endpoints the worker calls, on the loopback address, and keeps its
// state in memory. Start it against the built classes:
//   java -cp target/classes stubs/PoolStub.java <port> <difficultyPrefix> [seconds-per-job]

import com.io.newchain.core.BlockchainUtil;
import com.io.newchain.model.TxIn;
import com.io.newchain.model.TxOut;
import com.io.newchain.model.UtxoTx;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PoolStub {

  private static final Map<String, String> WALLETS = new HashMap<>();
  private static final String POOL_WALLET = "0x" + "f".repeat(40);
  private static String prefix;
  private static String minerWallet = "0x" + "0".repeat(40);
  private static long height = 0;
  private static String previousHash = "0".repeat(64);
  private static String jobId;
  private static List<UtxoTx> transactions;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    prefix = args[1];
    nextJob(previousHash);
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/mining/register", PoolStub::register);
    server.createContext("/api/mining/job", PoolStub::job);
    server.createContext("/api/mining/submit", PoolStub::submit);
    server.start();
    System.out.printf("Pool stand-in on 127.0.0.1:%d, prefix %s%n", port, prefix);
    if (args.length > 2) {
      long seconds = Long.parseLong(args[2]);
      Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
        synchronized (PoolStub.class) {
          // A block found elsewhere: its hash becomes the previous hash of the next job.
          nextJob(BlockchainUtil.calculateHash(previousHash, System.nanoTime(), transactions));
          System.out.printf("New block from elsewhere; now job %s%n", jobId);
        }
      }, seconds, seconds, TimeUnit.SECONDS);
    }
  }

  /** Issues the next job on top of the given hash, paying the last registered wallet. */
  private static void nextJob(String hash) {
    previousHash = hash;
    height++;
    jobId = "job-" + height + "-" + Long.toHexString(System.nanoTime());
    String coinbase = "coinbase-" + height;
    transactions = List.of(
        new UtxoTx(coinbase, List.of(), List.of(new TxOut(minerWallet, 50, "NEW"))),
        new UtxoTx("transfer-" + height,
            List.of(new TxIn("coinbase-" + (height - 1), 0, "sig-" + hash.substring(0, 8))),
            List.of(new TxOut(minerWallet, 49, "NEW"), new TxOut(POOL_WALLET, 1, "NEW"))));
  }

  private static synchronized void register(HttpExchange ex) throws IOException {
    String body = body(ex);
    String worker = field(body, "workerId");
    String wallet = field(body, "walletAddress");
    if (worker == null || wallet == null) {
      reply(ex, 400, "workerId and walletAddress are required");
      return;
    }
    WALLETS.put(worker, wallet);
    minerWallet = wallet;
    reply(ex, 200, "registered worker " + worker + " with wallet " + wallet
        + " (" + WALLETS.size() + " known)");
  }

  private static synchronized void job(HttpExchange ex) throws IOException {
    String txs = transactions.stream().map(tx -> String.format(
        "{\"txId\":\"%s\",\"inputs\":[%s],\"outputs\":[%s]}", tx.txId(),
        tx.inputs().stream().map(in -> String.format(
            "{\"prevTxId\":\"%s\",\"prevIndex\":%d,\"signature\":\"%s\"}",
            in.prevTxId(), in.prevIndex(), in.signature())).collect(Collectors.joining(",")),
        tx.outputs().stream().map(out -> String.format(
            "{\"address\":\"%s\",\"amount\":%d,\"currency\":\"%s\"}",
            out.address(), out.amount(), out.currency())).collect(Collectors.joining(","))))
        .collect(Collectors.joining(","));
    String json = String.format("{\"jobId\":\"%s\",\"previousHash\":\"%s\",\"height\":%d,"
        + "\"difficultyPrefix\":\"%s\",\"transactions\":[%s]}",
        jobId, previousHash, height, prefix, txs);
    reply(ex, 200, json, "job " + jobId + " at height " + height);
  }

  private static synchronized void submit(HttpExchange ex) throws IOException {
    String body = body(ex);
    String shareJob = field(body, "jobId");
    Matcher nonce = Pattern.compile("\"nonce\"\\s*:\\s*(-?\\d+)").matcher(body);
    if (shareJob == null || !nonce.find()) {
      reply(ex, 400, "{\"accepted\":false,\"reason\":\"jobId and nonce are required\"}");
      return;
    }
    if (!shareJob.equals(jobId)) {
      reply(ex, 200, "{\"accepted\":false,\"reason\":\"stale job; current is " + jobId + "\"}");
      return;
    }
    String hash = BlockchainUtil.calculateHash(
        previousHash, Long.parseLong(nonce.group(1)), transactions);
    if (!hash.startsWith(prefix)) {
      reply(ex, 200, "{\"accepted\":false,\"reason\":\"hash " + hash + " does not start with "
          + prefix + "\"}");
      return;
    }
    nextJob(hash);
    reply(ex, 200, "{\"accepted\":true,\"hash\":\"" + hash + "\",\"nextJob\":\"" + jobId + "\"}");
  }

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException {
    reply(ex, status, text, text);
  }

  /** Sends the reply and prints one line for the request it answers. */
  private static void reply(HttpExchange ex, int status, String text, String shown)
      throws IOException {
    System.out.printf("%s %s -> %d %s%n",
        ex.getRequestMethod(), ex.getRequestURI().getPath(), status, shown);
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type",
        text.startsWith("{") ? "application/json" : "text/plain");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
