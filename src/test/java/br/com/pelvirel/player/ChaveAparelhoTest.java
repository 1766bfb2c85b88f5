/*
 * Checks the device key behind the page's bridge. A text in the expected two-line format is signed
 * with SHA256withECDSA and verifies under the exported EC public key. Out-of-format or null texts
 * get an empty answer, and the attestation chain's first certificate holds that same key.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class ChaveAparelhoTest extends PlayerTeste {
    @Test public void aPaginaAssinaComAChaveDoAparelho() throws Exception {
        abrir();
        PublicKey publica = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(ponte.chavePublica(), Base64.NO_WRAP)));
        String texto = "pelvirel-v1\nabc";
        Signature verificacao = Signature.getInstance("SHA256withECDSA");
        verificacao.initVerify(publica);
        verificacao.update(texto.getBytes(StandardCharsets.UTF_8));
        assertTrue(verificacao.verify(Base64.decode(ponte.assinar(texto), Base64.NO_WRAP)));
    }

    @Test public void recusaTextoForaDoFormato() {
        abrir();
        assertEquals("", ponte.assinar("outro\nabc"));
        // A 600-character payload after the header line is also refused.
        assertEquals("", ponte.assinar("pelvirel-v1\n" + "a".repeat(600)));
        assertEquals("", ponte.assinar(null));
    }

    @Test public void atestadoTrazACadeiaDaChave() throws Exception {
        abrir();
        // The chain is a comma-separated list of Base64 certificates, with the key's own
        // certificate first.
        String[] cadeia = ponte.atestado().split(",");
        assertEquals(ponte.chavePublica(), Base64.encodeToString(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(cadeia[0], Base64.NO_WRAP)))
                .getPublicKey().getEncoded(), Base64.NO_WRAP));
    }
}
