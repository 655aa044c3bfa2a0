package eu.brisano.studio;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.security.Security;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.*;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
  CloudSync sync;

  @Before
  public void setUp() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    // Every setUp starts a new server on a free port, so no test sees another's pairings or
    // states.
    System.setProperty("studio.sync.url", new SyncServer().url());
    sync = new CloudSync(RuntimeEnvironment.getApplication());
  }

  JSONObject run(String message) throws Exception {
    return sync.execute(new JSONObject("{operation: " + message + "}"));
  }

  /** CloudSync refuses before any request could fail. */
  void refused(String message) {
    // Compares the exact class, so a subclass of IOException or any other exception fails the
    // test.
    assertEquals(IOException.class, assertThrows(Exception.class, () -> run(message)).getClass());
  }

  /** Signs in on the website with the user code. */
  void approve() throws Exception {
    JSONObject status = run("status");
    // Builds the server's GET /verify?code=…&account=ada from the status answer, which approves
    // the pending pairing for account ada.
    new URL(status.getString("verificationUri") + "?code=" + status.getString("userCode") + "&account=ada").openStream().close();
  }

  void pair() throws Exception {
    run("begin, deviceName: pixel");
    approve();
    run("poll");
  }

  @Test
  public void pairs() throws Exception {
    assertFalse(run("status").has("pending"));
    JSONObject begun = run("begin, deviceName: pixel");
    // The begin answer must not contain "token" anywhere in its JSON text.
    assertFalse(begun.toString().contains("token"));
    assertFalse(run("poll").getJSONObject("body").has("accountId"));
    assertTrue(run("status").getBoolean("pending"));
    approve();
    assertEquals("ada", run("poll").getJSONObject("body").getString("accountId"));
    assertEquals("ada", run("status").getString("accountId"));
    // Once the record holds an accountId, a new begin is refused.
    refused("begin, deviceName: pixel");
  }

  @Test
  public void writesAndReads() throws Exception {
    pair();
    // Revision starts at 0 and the first write moves it to 1, so a second write that still expects
    // 0 gets 409 instead of overwriting.
    assertEquals(1, run("write, state: {text: a}, expectedRevision: 0, commitId: c1").getJSONObject("body").getInt("revision"));
    assertEquals(409, run("write, state: {text: b}, expectedRevision: 0, commitId: c2").getInt("status"));
    JSONObject read = run("read").getJSONObject("body");
    assertEquals("a", read.getJSONObject("state").getString("text"));
    assertEquals("c1", read.getString("commitId"));
    // Reading with the current revision returns only the revision, without state.
    assertFalse(run("read, knownRevision: 1").getJSONObject("body").has("state"));
  }

  @Test
  public void unlinks() throws Exception {
    pair();
    assertTrue(run("unlink").getBoolean("revoked"));
    assertFalse(sync.file.exists());
  }

  @Test
  public void tamperedOrOversizedFileThrowsUntilUnlinked() throws Exception {
    run("begin, deviceName: pixel");
    byte[] sealed = Files.readAllBytes(sync.file.toPath());
    // Flips one bit of the sealed file. The second round writes 65 537 zero bytes, one byte over
    // 64 KiB. In both rounds status must throw, while unlink still deletes the file.
    sealed[20] ^= 1;
    for (byte[] content : new byte[][] { sealed, new byte[65_537] }) {
      Files.write(sync.file.toPath(), content);
      assertThrows(Exception.class, () -> run("status"));
      run("unlink");
      assertFalse(sync.file.exists());
    }
  }

  @Test
  public void refusesWhatTheRecordCannotServe() throws Exception {
    for (String operation : new String[] { "poll", "read", "write" }) refused(operation);
    run("begin, deviceName: pixel");
    approve(); // the record still lacks accountId
    refused("read");
    refused("write, state: {}, expectedRevision: 0, commitId: c");
    run("poll");
    // Even with a full record, the operation sync is refused.
    refused("sync");
  }

  @Test
  public void redirectThrows() throws Exception {
    // Every request to this server gets a 307 with a two-byte body. begin must end in IOException
    // instead of a result.
    HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    redirect.createContext("/", exchange -> {
      exchange.sendResponseHeaders(307, 2);
      exchange.getResponseBody().write("{}".getBytes());
      exchange.close();
    });
    redirect.start();
    System.setProperty("studio.sync.url", "http://127.0.0.1:" + redirect.getAddress().getPort() + "/");
    refused("begin, deviceName: pixel");
  }
}
