// Stand-in for the sync service, in memory on 127.0.0.1. GET /verify?code=USERCODE&account=NAME
// approves a pairing: it stands in for signing in on the website.
package stubs;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;

import org.json.JSONObject;

public final class SyncServer {
  final HttpServer server;
  /** By device code; approval adds accountId and deviceId. */
  final Map<String, JSONObject> pairings = new HashMap<>();
  /** By account: revision, state and commitId. */
  final Map<String, JSONObject> states = new HashMap<>();

  public SyncServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/studio-sync";
  }

  synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject out = new JSONObject();
    try {
      if (exchange.getRequestMethod().equals("GET")) {
        String[] query = exchange.getRequestURI().getQuery().split("[=&]"); // code, USERCODE, account, NAME
        status = 404;
        for (JSONObject pairing : pairings.values()) {
          if (!pairing.getString("userCode").equals(query[1])) continue;
          pairing.put("accountId", query[3]).put("deviceId", UUID.randomUUID().toString());
          status = 200;
        }
      } else {
        JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        String op = in.getString("op");
        JSONObject pairing = op.equals("poll") ? pairings.get(in.getString("deviceCode")) : bearer(exchange.getRequestHeaders().getFirst("Authorization"));
        if (op.equals("pair")) {
          String deviceCode = UUID.randomUUID().toString(), userCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
          pairings.put(deviceCode, new JSONObject().put("tokenHash", in.getString("tokenHash")).put("userCode", userCode));
          out.put("deviceCode", deviceCode).put("userCode", userCode).put("verificationUri", url().replace("api/studio-sync", "verify")).put("expiresAt", System.currentTimeMillis() + 600_000);
        } else if (pairing == null) {
          status = op.equals("poll") ? 404 : 401;
        } else if (op.equals("poll")) {
          if (pairing.has("accountId")) out.put("accountId", pairing.get("accountId")).put("deviceId", pairing.get("deviceId"));
        } else {
          String account = pairing.getString("accountId");
          JSONObject state = states.getOrDefault(account, new JSONObject().put("revision", 0));
          int revision = state.getInt("revision");
          if (op.equals("revoke")) {
            pairing.put("revoked", true);
          } else if (op.equals("read")) {
            out = in.getInt("knownRevision") == revision ? out.put("revision", revision) : state;
          } else if (!op.equals("write")) {
            status = 400;
          } else if (in.getInt("expectedRevision") != revision) {
            status = 409;
            out.put("revision", revision);
          } else {
            out.put("revision", revision + 1);
            states.put(account, new JSONObject(out.toString()).put("state", in.get("state")).put("commitId", in.get("commitId")));
          }
        }
      }
    } catch (Exception error) {
      status = 400;
      out = new JSONObject();
    }
    byte[] bytes = out.toString().getBytes("UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The approved, unrevoked pairing whose tokenHash is that of the bearer token, or null. */
  JSONObject bearer(String header) throws Exception {
    if (header == null) return null;
    String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(header.substring(7).getBytes("UTF-8")));
    for (JSONObject pairing : pairings.values()) {
      if (pairing.getString("tokenHash").equals(hash) && pairing.has("accountId") && !pairing.has("revoked")) return pairing;
    }
    return null;
  }
}
