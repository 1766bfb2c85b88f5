/*
 * Fetches a response through PlayerActivity as base64 chunks. fetch arms a fresh nonce, buffer,
 * latch and byte limit, asks the activity on the UI thread to start, then blocks up to 90 seconds.
 * receive appends matching chunks and releases the latch on the last chunk or on an error. All
 * shared fields are guarded by the instance lock. Starting a new fetch replaces the nonce, so
 * chunks for an older request are dropped.
 */
package br.com.pelvirel.player;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class UpdateTransport {
    private String nonce;
    private ByteArrayOutputStream bytes;
    private CountDownLatch done;
    private String error;
    private int limit;

    public byte[] fetch(PlayerActivity activity, String endpoint, int maximum) throws Exception {
        boolean allowed = activity != null &&
                (endpoint.equals("https://player-updates.example/server/player-update.php") ||
                endpoint.equals("https://player-updates.example/homologacao/server/player-update.php") ||
                UpdatePolicy.allowedUrl(endpoint));
        if (activity == null || !allowed || maximum < 1 || maximum > UpdatePolicy.MAX_APK)
            throw new IOException("Transferência indisponível");
        String id;
        CountDownLatch wait;
        // The request state is set up under the lock before the activity is asked to fetch, so
        // even an immediate first chunk finds its nonce.
        synchronized (this) {
            nonce = UUID.randomUUID().toString();
            id = nonce;
            bytes = new ByteArrayOutputStream();
            done = new CountDownLatch(1);
            wait = done;
            limit = maximum;
            error = null;
        }
        // The activity delivers the response in chunks through receive().
        activity.runOnUiThread(() -> activity.fetchUpdate(id, endpoint, maximum));
        // The wait happens outside the lock so that receive can take it to append data.
        boolean finished = wait.await(90, TimeUnit.SECONDS);
        synchronized (this) {
            // Clearing the nonce first makes any late chunk a no-op. The finally block releases
            // the buffer whether fetch returns or throws.
            nonce = null;
            try {
                if (!finished) throw new IOException("Tempo esgotado na transferência compatível");
                if (error != null) throw new IOException(error);
                return bytes.toByteArray();
            } finally {
                bytes = null;
                done = null;
            }
        }
    }

    public synchronized void receive(String id, String encoded, boolean last, String bridgeError) {
        // Chunks with a stale or unknown id, and any chunk arriving after completion, are ignored.
        if (nonce == null || !nonce.equals(id) || done == null || done.getCount() == 0) return;
        try {
            if (bridgeError != null && !bridgeError.isEmpty())
                throw new IOException("Falha na transferência compatível");
            // At most 65536 base64 characters are accepted per chunk, which is about 49152 decoded
            // bytes.
            if (encoded == null || encoded.length() > 65536)
                throw new IOException("Bloco inválido");
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            // The running total is checked against the caller's maximum before appending.
            if (bytes.size() + data.length > limit)
                throw new IOException("Resposta excedeu o tamanho permitido");
            bytes.write(data);
            if (last) done.countDown();
        } catch (Exception error) {
            // The error message is kept and the latch is released, so fetch wakes at once and
            // rethrows it.
            this.error = error.getMessage();
            done.countDown();
        }
    }
}
