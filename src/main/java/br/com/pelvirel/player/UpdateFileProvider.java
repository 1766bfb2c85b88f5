/*
 * Read-only content provider that exposes the single update APK the updater has recorded as ready,
 * for reading by another app through a content URI. openFile and query both go through resolve,
 * which accepts a path of environment then file name, checks the name against the ready record in
 * that environment's updater preferences and leaves the final file check to
 * UpdatePolicy.sharedFile. Any failure there surfaces as FileNotFoundException, which query turns
 * into a null cursor; insert, delete and update always throw.
 */
package br.com.pelvirel.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public final class UpdateFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    // Serve só o APK registrado em "ready" nas preferências do atualizador.
    // O nome segue {versionCode}-{primeiros 16 hex}.apk e é validado antes
    // de montar o arquivo esperado.
    private File resolve(Uri uri) throws FileNotFoundException {
        try {
            // Exactly two segments are required, e.g. /production/1234-0123456789abcdef.apk; the
            // first picks the environment and its preference file and directory.
            if (uri.getPathSegments().size() != 2) throw new Exception();
            String environment = uri.getPathSegments().get(0);
            String name = uri.getPathSegments().get(1);
            if (!environment.equals("production") && !environment.equals("homologacao"))
                throw new Exception();
            if (!name.matches("[0-9]+-[a-f0-9]{16}\\.apk")) throw new Exception();
            boolean homologacao = environment.equals("homologacao");
            // A missing ready record parses as {}, giving an empty sha256 that fails the 64-hex
            // check.
            JSONObject ready = new JSONObject(getContext().getSharedPreferences(
                    homologacao ? "updater-homologacao-v1" : "updater-v1",
                    Context.MODE_PRIVATE).getString("ready", "{}"));
            String sha256 = ready.optString("sha256");
            // The name must be rebuilt exactly from the record: versionCode 1234 with a sha256
            // starting 0123456789abcdef must give 1234-0123456789abcdef.apk, so any other APK name
            // is refused.
            if (!sha256.matches("[a-f0-9]{64}")
                    || !name.equals(ready.optLong("versionCode") + "-"
                    + sha256.substring(0, 16) + ".apk")) throw new Exception();
            File directory = new File(getContext().getFilesDir(),
                    homologacao ? "apk-updates-homologacao" : "apk-updates")
                    .getCanonicalFile();
            return UpdatePolicy.sharedFile(directory, name,
                    ready.optLong("versionCode"), ready.optLong("bytes"), sha256);
        } catch (Exception reason) {
            // Every failure, including JSON parse errors, is reported as the same
            // FileNotFoundException.
            throw new FileNotFoundException("Atualização não disponível");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted; write and read-write modes are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Somente leitura");
        return ParcelFileDescriptor.open(resolve(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] arguments, String order) {
        try {
            File file = resolve(uri);
            if (columns == null) columns = new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                // The display name is fixed whatever the stored file is called, SIZE is the file's
                // length, and any other requested column is null.
                row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index])
                        ? "PELVIREL-Player.apk"
                        : OpenableColumns.SIZE.equals(columns[index]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException unavailable) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
