/*
 * Turns one profile into a JSON envelope marked with a format string and a version, and parses
 * such files back. Both directions cap the data at 64 KiB. decode also rejects names that are
 * blank or contain line breaks, and destinations that fail the SRT or VDO check, and returns the
 * profile with a trimmed name.
 */
package dk.selrelin.mediepartisan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Versioned JSON transport for one profile. */
final class ProfileFile {
    static final String MIME_TYPE = "application/json";
    static final String FILENAME = "mediepartisan-profil.json";

    private static final int MAX_BYTES = 64 * 1024;
    private static final String FORMAT = "dk.selrelin.mediepartisan.profile";
    private static final int VERSION = 1;

    private ProfileFile() {}

    static byte[] encode(ProfileStore.Profile profile) throws JSONException, IOException {
        JSONObject document = new JSONObject()
                .put("format", FORMAT)
                .put("version", VERSION)
                .put("profile", profile.toJson());
        // Pretty-printed with a two-space indent; the cap applies to the encoded UTF-8 bytes.
        byte[] bytes = document.toString(2).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Profilen er for stor til at eksportere");
        }
        return bytes;
    }

    static ProfileStore.Profile decode(InputStream input) throws IOException, JSONException {
        if (input == null) throw new IOException("Profilfilen kunne ikke læses");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before each write, so the buffer never holds more than 65,536 bytes.
            // Example: with 63,000 bytes held, a 4,096-byte read exceeds the 2,536 remaining and
            // fails.
            if (read > MAX_BYTES - output.size()) {
                throw new IOException("Profilfilen er for stor");
            }
            output.write(buffer, 0, read);
        }
        JSONObject document = new JSONObject(
                new String(output.toByteArray(), StandardCharsets.UTF_8));
        if (!FORMAT.equals(document.optString("format"))) {
            throw new IOException("Vælg en Mediepartisan-profilfil");
        }
        // A missing version reads as -1 and is rejected like any other mismatch.
        if (document.optInt("version", -1) != VERSION) {
            throw new IOException("Profilfilens version understøttes ikke");
        }

        JSONObject encoded = document.getJSONObject("profile");
        ProfileStore.Output pairedOutput =
                ProfileStore.Output.valueOf(encoded.getString("output"));
        ProfileStore.Profile profile = ProfileStore.Profile.fromJson(encoded);
        String name = profile.name.trim();
        if (name.isEmpty() || name.contains("\n") || name.contains("\r")) {
            throw new IOException("Profilnavnet er ugyldigt");
        }
        if (pairedOutput == ProfileStore.Output.SRT
                && !SrtStream.validDestination(profile.destination)) {
            throw new IOException("Profilen har et ugyldigt SRT-link");
        }
        if (pairedOutput == ProfileStore.Output.VDO
                && !VdoStream.validToken(profile.destination)) {
            throw new IOException("Profilen har en ugyldig VDO.Ninja-nøgle");
        }
        // Only the name is replaced, by its trimmed form; NDI profiles pass with no destination
        // check.
        return profile.withName(name);
    }
}
