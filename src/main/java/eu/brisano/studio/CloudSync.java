/*
 * Keeps the pairing state for a remote sync service in an encrypted file in the app's private
 * storage, and relays sync requests to that service. execute dispatches on an operation name. It
 * first decrypts the stored state through load, which uses the keystore key from key. The pairing
 * steps (begin, poll) store updated state through save, and read and write go to post with the
 * stored bearer token. execute is synchronized, so calls on one instance do not overlap on the
 * file. begin must come before poll, and poll must record an accountId before read or write are
 * accepted.
 */
package eu.brisano.studio;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudSync {
  private static final String API_URL = "https://sync-service.example/api/studio-sync";
  private static final String KEY_ALIAS = "brisano-studio-sync";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int MAX_SEALED = 64 * 1024;
  final Context context;
  final File file;

  CloudSync(Context context) {
    this.context = context;
    this.file = new File(context.getFilesDir(), "studio-sync.bin");
  }

  /**
   * Generates the AES key inside Android Keystore on first use, limited to GCM without padding,
   * then returns the keystore handle; later calls find the alias and reuse the same key.
   */
  SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes("GCM")
        .setEncryptionPaddings("NoPadding")
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(KEY_ALIAS, null);
  }

  JSONObject load() throws Exception {
    if (!file.exists()) return null;
    // Stored layout: 12-byte IV followed by the GCM ciphertext and tag.
    byte[] sealed = Files.readAllBytes(file.toPath());
    // Rejects files shorter than the 12-byte IV plus one byte, or larger than 64 KiB, before any
    // decryption is attempted.
    if (sealed.length < 13 || sealed.length > MAX_SEALED) throw new IOException();
    Cipher cipher = Cipher.getInstance(CIPHER);
    // A 128-bit tag length is used; doFinal throws when the tag does not verify, so an altered
    // file or a different key raises an exception instead of returning data.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
    return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(sealed, 12, sealed.length)), StandardCharsets.UTF_8));
  }

  void save(JSONObject state) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER);
    // No IV is passed, so the provider generates a fresh one; it is read back with getIV and
    // written first, giving the layout load expects.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] ciphertext = cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
    // AtomicFile writes to a side file and finishWrite commits it; failWrite discards that file,
    // so a failed save leaves the previous state in place.
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream out = null;
    try {
      out = atomic.startWrite();
      out.write(cipher.getIV());
      out.write(ciphertext);
      atomic.finishWrite(out);
    } catch (Exception error) {
      if (out != null) atomic.failWrite(out);
      throw error;
    }
  }

  /**
   * URL-safe alphabet with no padding or line breaks, so 32 bytes become a 43-character string.
   */
  static String enc(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  JSONObject post(JSONObject body, String token) throws Exception {
    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
    if (payload.length > 11_000_000) throw new IOException();
    // A system property can replace the endpoint; otherwise API_URL is used.
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("studio.sync.url", API_URL)).openConnection();
    connection.setRequestMethod("POST");
    // Redirects are not followed; a 3xx reply is turned into an IOException.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(25_000);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(payload.length);
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(payload);
      }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException();
      // For status 400 and above the error body is read instead; either way the reply must parse
      // as a JSON object, and the caller gets it wrapped with its status.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) throw new IOException();
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] data = new byte[8192];
          for (int count; (count = input.read(data)) != -1; ) {
            // Stops reading once the body would pass 11,000,000 bytes, the same cap used for the
            // request.
            if (output.size() + count > 11_000_000) throw new IOException();
            output.write(data, 0, count);
          }
          return new JSONObject().put("status", status).put("body", new JSONObject(output.toString("UTF-8")));
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  synchronized JSONObject execute(JSONObject message) throws Exception {
    String operation = message.getString("operation");
    JSONObject state = null;
    try {
      state = load();
    } catch (Exception error) {
      // Only unlink continues past an unreadable file, so a corrupt state can still be deleted.
      if (!operation.equals("unlink")) throw error;
    }
    if (operation.equals("status")) {
      if (state == null) return new JSONObject().put("connected", false);
      if (state.has("accountId")) {
        return new JSONObject().put("connected", true).put("accountId", state.getString("accountId")).put("deviceId", state.getString("deviceId"));
      }
      return new JSONObject().put("connected", false).put("pending", true).put("userCode", state.getString("userCode")).put("verificationUri", state.getString("verificationUri")).put("expiresAt", state.getLong("expiresAt"));
    }
    if (operation.equals("begin")) {
      if (state != null && state.has("accountId")) throw new IOException();
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      String tokenValue = enc(secret);
      // The server receives only the SHA-256 of the token string; the token itself stays local and
      // is later sent as the bearer credential.
      String hash = enc(MessageDigest.getInstance("SHA-256").digest(tokenValue.getBytes(StandardCharsets.UTF_8)));
      JSONObject response = post(new JSONObject().put("op", "pair").put("name", message.getString("deviceName")).put("tokenHash", hash), null);
      if (response.getInt("status") == 200) {
        // The body is copied through toString before the token is added, so the response returned
        // to the caller does not carry the token.
        save(new JSONObject(response.getJSONObject("body").toString()).put("token", tokenValue));
      }
      return response;
    }
    if (operation.equals("unlink")) {
      boolean revoked = false;
      try {
        if (state != null && state.has("accountId")) {
          // Any failure while revoking is swallowed; the local file is deleted regardless, and
          // revoked reports whether the server answered 200.
          revoked = post(new JSONObject().put("op", "revoke"), state.getString("token")).getInt("status") == 200;
        }
      } catch (Exception ignored) {
      }
      if (file.exists() && !file.delete()) throw new IOException();
      return new JSONObject().put("connected", false).put("revoked", revoked);
    }
    // poll, read and write all need a saved pairing state.
    if (state == null) throw new IOException();
    if (operation.equals("poll")) {
      JSONObject response = post(new JSONObject().put("op", "poll").put("deviceCode", state.getString("deviceCode")), null);
      // Pairing counts as complete only when the reply holds accountId; otherwise the state is
      // left as is and the caller can poll again.
      if (response.getInt("status") == 200 && response.getJSONObject("body").has("accountId")) {
        JSONObject body = response.getJSONObject("body");
        state.put("accountId", body.getString("accountId")).put("deviceId", body.getString("deviceId"));
        save(state);
      }
      return response;
    }
    // read and write require finished pairing, and any other operation name is rejected.
    if (!state.has("accountId")) throw new IOException();
    JSONObject request = new JSONObject();
    if (operation.equals("read")) {
      // knownRevision falls back to -1 when the message omits it.
      request.put("op", "read").put("knownRevision", message.optInt("knownRevision", -1));
    } else if (operation.equals("write")) {
      request.put("op", "write");
      // message.get throws if any of the three fields is absent, so a partial write request never
      // reaches the server.
      for (String name : new String[] { "state", "expectedRevision", "commitId" }) request.put(name, message.get(name));
    } else {
      throw new IOException();
    }
    return post(request, state.getString("token"));
  }
}
