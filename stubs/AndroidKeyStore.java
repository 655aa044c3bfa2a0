// Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: AES keys in memory by alias.
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1", "stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Only what CloudSync.key() reaches does anything. */
  public static final class Store extends KeyStoreSpi {
    public void engineLoad(InputStream stream, char[] password) {}
    public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    public boolean engineIsKeyEntry(String alias) { return false; }
    public Enumeration<String> engineAliases() { return null; }
    public int engineSize() { return 0; }
    public Certificate[] engineGetCertificateChain(String alias) { return null; }
    public Certificate engineGetCertificate(String alias) { return null; }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate cert) { return null; }
    public Date engineGetCreationDate(String alias) { return null; }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    public void engineSetCertificateEntry(String alias, Certificate cert) {}
    /**
     * Deleting does nothing in this stub, so the key stays under its alias, unlike
     * AndroidKeyStore, which removes the entry.
     */
    public void engineDeleteEntry(String alias) {}
    public void engineStore(OutputStream stream, char[] password) {}
  }

  /** Keeps a random 256-bit AES key under the alias of the KeyGenParameterSpec. */
  public static final class Generator extends KeyGeneratorSpi {
    String alias;

    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    protected void engineInit(SecureRandom random) {}
    protected void engineInit(int size, SecureRandom random) {}

    /**
     * Ignores the spec's purposes, modes and paddings and gives exportable key bytes, unlike
     * AndroidKeyStore, which enforces them and never exposes the key material.
     */
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
