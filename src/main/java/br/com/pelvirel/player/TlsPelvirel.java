/*
 * Adds trust in two root certificates bundled in the app's assets for HTTPS to DOMINIO and its
 * subdomains, alongside the system trust store. iniciar must run first to store the application
 * context; until then fabrica returns null and aplicar leaves connections unchanged. fabrica
 * builds an SSL socket factory once, lazily, whose trust manager tries the system store and falls
 * back to the bundled roots, each loaded only if its SHA-256 matches the expected value. For
 * WebView TLS errors, erroWebView proceeds only when a separate connection through that factory
 * sees the same leaf certificate, caching approved host and certificate pairs in memory.
 */
package br.com.pelvirel.player;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS para o domínio do próprio fornecedor: além do armazenamento do sistema,
 * confia nas raízes ISRG Root X1/X2 embutidas nos assets, conferidas por SHA-256.
 */
final class TlsPelvirel {

    /** Domínio (e subdomínios) aos quais a confiança extra se aplica. */
    static final String DOMINIO = "pelvirel.com.br";

    /** Raízes ISRG embutidas nos assets. */
    static final String[] RAIZES = {
            "tls/isrg-root-x1.pem",
            "tls/isrg-root-x2.pem"
    };

    /** SHA-256 esperado de cada raiz (o blob é conferido contra este hash). */
    static final String[] RAIZES_SHA256 = {
            "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6",
            "69729b8e15a86efc177a57afb7171dfc64add28c2fca8cf1507e34453ccb1470"
    };

    /** Pares host#hash de certificados já confirmados nesta execução. */
    private static final Set<String> aprovados =
            Collections.synchronizedSet(new HashSet<>());
    /** Fábrica de TLS construída uma vez (carrega as raízes). */
    private static volatile SSLSocketFactory fabrica;
    /**
     * Null until iniciar runs; while null, fabrica cannot read assets and returns null.
     */
    private static volatile Context app;

    private TlsPelvirel() {}

    /** Guarda o contexto de aplicação (para ler os assets). */
    static void iniciar(Context contexto) {
        // Only the first non-null context is kept; later calls change nothing.
        if (app == null && contexto != null) app = contexto.getApplicationContext();
    }

    /** O host é o domínio do fornecedor ou um subdomínio dele? */
    static boolean nosso(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // The suffix test includes the dot, so a subdomain matches but a host merely ending in the
        // same letters does not; comparison ignores case.
        return host.equals(DOMINIO) || host.endsWith("." + DOMINIO);
    }

    /**
     * Aplica a fábrica própria numa conexão HTTPS antes do handshake. Só atua em
     * chamadas HTTPS ao domínio do fornecedor; demais passam intactas.
     */
    static void aplicar(URLConnection conexao) {
        if (!(conexao instanceof HttpsURLConnection)) return;
        if (!nosso(conexao.getURL().getHost())) return;
        try {
            SSLSocketFactory factory = fabrica();
            // A null factory, meaning no context yet, leaves the platform default in place.
            if (factory != null) ((HttpsURLConnection) conexao).setSSLSocketFactory(factory);
        } catch (Exception ignorado) {
            // se a fábrica não montar, segue com o sistema nativo
        }
    }

    /** Fábrica preguiçosa: sistema primeiro, raízes embutidas conferidas por hash. */
    static SSLSocketFactory fabrica() throws Exception {
        // Fast path without the lock once built; the field is checked again under the lock so only
        // one thread builds it. Nothing is cached while app is null.
        if (fabrica != null || app == null) return fabrica;
        synchronized (TlsPelvirel.class) {
            if (fabrica != null) return fabrica;

            TrustManagerFactory padrao = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the platform's system trust store.
            padrao.init((KeyStore) null);

            KeyStore nossas = KeyStore.getInstance(KeyStore.getDefaultType());
            nossas.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // RAIZES and RAIZES_SHA256 are parallel: entry i of one must match entry i of the
            // other.
            for (int i = 0; i < RAIZES.length; i++) {
                try (InputStream entrada = app.getAssets().open(RAIZES[i])) {
                    Certificate cert = cf.generateCertificate(entrada);
                    // Carregar SÓ se bate com o hash esperado: um blob
                    // alterado/injetado jamais entra no armazém.
                    if (!hex(cert.getEncoded()).equals(RAIZES_SHA256[i])) {
                        // The throw leaves the field null, so the next call tries again; aplicar
                        // swallows it and confere turns it into false.
                        throw new CertificateException("raiz alterada: " + RAIZES[i]);
                    }
                    nossas.setCertificateEntry("raiz" + i, cert);
                }
            }

            TrustManagerFactory nativa = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            nativa.init(nossas);

            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null,
                    new TrustManager[]{new Gerente(x509(padrao), x509(nativa))}, null);
            fabrica = ssl.getSocketFactory();
            return fabrica;
        }
    }

    /**
     * Erro de TLS na WebView: aceita SÓ um erro de certificado não confiável num
     * host do fornecedor cujo certificado seja o mesmo apresentado numa conexão
     * própria validada pela fábrica. Qualquer outra coisa é cancelada.
     */
    static void erroWebView(SslErrorHandler handler, SslError erro) {
        String host;
        try {
            host = Uri.parse(erro.getUrl()).getHost();
        } catch (RuntimeException e) {
            // An unparsable URL is treated as no host and leads to cancel.
            host = null;
        }
        byte[] der = certificado(erro.getCertificate());
        // Cancels unless the host is in the domain, the primary error is untrusted issuer rather
        // than expiry or name mismatch, the certificate bytes were read and the context is set.
        if (!nosso(host) || erro.getPrimaryError() != SslError.SSL_UNTRUSTED
                || der == null || app == null) {
            handler.cancel();
            return;
        }
        final String hostFinal = host;

        final String chave;
        try {
            // The key pairs host with the certificate's SHA-256, so the same certificate on
            // another host is checked again.
            chave = hostFinal + "#" + hex(der);
        } catch (Exception e) {
            handler.cancel();
            return;
        }
        if (aprovados.contains(chave)) {
            handler.proceed(); // certificado já confirmado (cache em RAM)
            return;
        }
        final Handler principal = new Handler(Looper.getMainLooper());
        // The check does network I/O, so it runs off the main thread and posts the handler's
        // outcome back to the main looper.
        new Thread(() -> {
            boolean ok = confere(hostFinal, der);
            // Failures are not cached, so a later error for the same certificate is checked again.
            if (ok) aprovados.add(chave);
            principal.post(() -> {
                if (ok) handler.proceed();
                else handler.cancel();
            });
        }, "tls-pelvirel").start();
    }

    /**
     * Conecta ao host pela fábrica própria e confere se o certificado do
     * servidor é exatamente o esperado.
     */
    static boolean confere(String host, byte[] derEsperado) {
        HttpsURLConnection c = null;
        try {
            SSLSocketFactory fabrica = fabrica();
            if (fabrica == null) return false;
            c = (HttpsURLConnection) new java.net.URL("https://" + host + "/").openConnection();
            c.setSSLSocketFactory(fabrica);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setUseCaches(false);
            // Redirects are not followed, so the certificate compared is the one this exact host
            // presents.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("HEAD"); // handshake sem baixar o corpo
            c.connect(); // a fábrica valida a cadeia no handshake
            Certificate[] cadeia = c.getServerCertificates();
            // A chain the factory rejects throws during connect and returns false; past that, only
            // the leaf is compared byte for byte with the one WebView reported.
            return cadeia.length > 0
                    && Arrays.equals(cadeia[0].getEncoded(), derEsperado);
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** DER do certificado exibido no SslError (via SslCertificate). */
    static byte[] certificado(SslCertificate sslCert) {
        if (sslCert == null) return null;
        try {
            // API 29 exposes the X509 certificate directly; older versions read the DER from the
            // saved-state bundle.
            if (Build.VERSION.SDK_INT >= 29) {
                X509Certificate native509 = sslCert.getX509Certificate();
                return native509 != null ? native509.getEncoded() : null; // API 29+
            }
            Bundle bundle = SslCertificate.saveState(sslCert);
            return bundle != null ? bundle.getByteArray("x509-certificate") : null;
        } catch (Exception ignorado) {
            return null;
        }
    }

    static String hex(byte[] bytes) throws Exception {
        // Returns the hex of the SHA-256 digest of the bytes, not the hex of the bytes themselves.
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static X509TrustManager x509(TrustManagerFactory fabrica) {
        // Takes the first X509 manager; throwing when there is none makes fabrica fail and stay
        // unbuilt.
        for (TrustManager gerente : fabrica.getTrustManagers()) {
            if (gerente instanceof X509TrustManager) return (X509TrustManager) gerente;
        }
        throw new IllegalStateException("sem X509TrustManager");
    }

    /** Sistema primeiro; só na falha tenta as raízes embutidas. */
    private static final class Gerente implements X509TrustManager {
        private final X509TrustManager sistema;
        private final X509TrustManager nossas;

        Gerente(X509TrustManager sistema, X509TrustManager nossas) {
            this.sistema = sistema;
            this.nossas = nossas;
        }

        @Override public void checkClientTrusted(X509Certificate[] cadeia, String auth)
                throws CertificateException {
            sistema.checkClientTrusted(cadeia, auth);
        }

        @Override public void checkServerTrusted(X509Certificate[] cadeia, String auth)
                throws CertificateException {
            try {
                // The system store decides first; the bundled roots are consulted only after it
                // throws, and their own exception propagates if they reject too.
                sistema.checkServerTrusted(cadeia, auth);
            } catch (CertificateException invalido) {
                nossas.checkServerTrusted(cadeia, auth); // raízes embutidas
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            // Only the system's issuers are advertised, not the bundled roots.
            return sistema.getAcceptedIssuers();
        }
    }
}
