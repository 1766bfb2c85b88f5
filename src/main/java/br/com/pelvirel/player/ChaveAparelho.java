/*
 * Keeps one EC P-256 signing key in the Android keystore under a fixed alias, loading or creating
 * it once and caching the private key and Base64 public key in static fields. carregar is the lazy
 * gate every other method calls first, and preparar runs it early on a background thread. atestado
 * exports the keystore certificate chain, and assinar signs only short texts with the expected
 * prefix. Any failure yields an empty string rather than an exception.
 */
package br.com.pelvirel.player;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/* Chave assimétrica privada no Keystore do Android, quando o aparelho a protege. */
final class ChaveAparelho {
  private static final String ALIAS = "pelvirel-aparelho-v1";
  private static final byte[] DESAFIO = "pelvirel-atestado-v1".getBytes(StandardCharsets.UTF_8);
  private static PrivateKey privada;
  private static String publica = "";

  private ChaveAparelho() {}

  private static synchronized boolean carregar() {
    if (privada != null) return true;
    try {
      KeyStore armazem = KeyStore.getInstance("AndroidKeyStore");
      armazem.load(null);
      // First tries a key with an attestation challenge; if that generation fails, it retries
      // without one so a key still exists on devices that reject attestation.
      if (!armazem.containsAlias(ALIAS) && !gerar(true)) gerar(false);
      KeyStore.PrivateKeyEntry entrada = (KeyStore.PrivateKeyEntry) armazem
        .getEntry(ALIAS, null);
      if (entrada == null) return false;
      publica = Base64.encodeToString(
        entrada.getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
      // privada is set last, so any failure above leaves it null and the next call retries the
      // whole load.
      privada = entrada.getPrivateKey();
      return true;
    } catch (Throwable erro) {
      return false;
    }
  }

  private static boolean gerar(boolean comDesafio) {
    try {
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256);
      if (comDesafio && Build.VERSION.SDK_INT >= 24) {
        builder.setAttestationChallenge(DESAFIO);
      }
      KeyPairGenerator gerador = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      gerador.initialize(builder.build());
      gerador.generateKeyPair();
      return true;
    } catch (Throwable erro) {
      return false;
    }
  }

  static synchronized String atestado() {
    if (!carregar()) return "";
    try {
      KeyStore armazem = KeyStore.getInstance("AndroidKeyStore");
      armazem.load(null);
      Certificate[] cadeia = armazem.getCertificateChain(ALIAS);
      if (cadeia == null) return "";
      StringBuilder saida = new StringBuilder();
      for (Certificate certificado : cadeia) {
        // Certificates are joined with commas in the keystore's order, giving one Base64 entry per
        // certificate, e.g. three entries for a three-certificate chain.
        if (saida.length() > 0) saida.append(',');
        saida.append(Base64.encodeToString(
          certificado.getEncoded(), Base64.NO_WRAP));
      }
      return saida.toString();
    } catch (Throwable erro) {
      return "";
    }
  }

  /* Carrega ou gera a chave em segundo plano. */
  static void preparar() {
    new Thread(new Runnable() {
      @Override public void run() { carregar(); }
    }, "chave-aparelho").start();
  }

  static String publica() {
    return carregar() ? publica : "";
  }

  static synchronized String assinar(String candidato) {
    // Rejects null, texts over 600 characters and anything not starting with the pelvirel-v1 prefix
    // and a newline, so only that message format gets signed.
    if (candidato == null || candidato.length() > 600
        || !candidato.startsWith("pelvirel-v1\n") || !carregar()) {
      return "";
    }
    try {
      Signature assinatura = Signature.getInstance("SHA256withECDSA");
      assinatura.initSign(privada);
      assinatura.update(candidato.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(assinatura.sign(), Base64.NO_WRAP);
    } catch (Throwable erro) {
      return "";
    }
  }
}
