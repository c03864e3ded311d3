/*
 * Keeps the profile list with its selected index, and per-camera Sony logins, in private shared
 * preferences. Each value is encrypted with one AES-256-GCM key held in the Android keystore. save
 * and saveSonyLogin serialise to JSON, encrypt and commit synchronously, throwing when the commit
 * fails; load and loadSonyLogin read, decrypt and parse the data back. Each stored value is Base64
 * of a 12-byte IV followed by ciphertext and tag. Only encryption may create the key, so reading
 * data when the key is missing fails instead of yielding an empty store.
 */
package dk.selrelin.mediepartisan;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores the profiles as one AES-GCM encrypted document in shared preferences. */
final class ProfileStore {
    /**
     * Decryption looks the key up by this alias and fails if it is absent, so data written under
     * one alias cannot be read under another.
     */
    private static final String KEY_ALIAS = "mediepartisan-profiles-v1";
    private static final String DATA = "encrypted_profiles_v1";
    /**
     * The standard GCM IV length. encrypt rejects any other length the cipher picks, and decrypt
     * splits the stored value at this offset.
     */
    private static final int IV_BYTES = 12;

    private final SharedPreferences preferences;

    ProfileStore(Context context) {
        preferences = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    State load() throws Exception {
        String encrypted = preferences.getString(DATA, null);
        List<Profile> profiles = new ArrayList<>();
        // When nothing has been saved yet, load returns an empty list with selected -1, meaning
        // there is no current profile.
        if (encrypted == null) {
            return new State(profiles, -1);
        }
        JSONObject root = new JSONObject(decrypt(encrypted));
        JSONArray saved = root.getJSONArray("profiles");
        for (int i = 0; i < saved.length(); i++) {
            profiles.add(Profile.fromJson(saved.getJSONObject(i)));
        }
        int selected = root.getInt("selected");
        // A stored index outside the list falls back to the first profile, or to -1 for an empty
        // list, so current() stays in range. For example, selected 5 with 3 profiles becomes 0.
        if (selected < 0 || selected >= profiles.size()) {
            selected = profiles.isEmpty() ? -1 : 0;
        }
        return new State(profiles, selected);
    }

    void save(State state) throws Exception {
        JSONArray profiles = new JSONArray();
        for (Profile profile : state.profiles) {
            profiles.put(profile.toJson());
        }
        JSONObject root = new JSONObject()
            .put("profiles", profiles)
            .put("selected", state.selected);
        // commit writes synchronously and reports failure, and a failure becomes an exception so
        // callers know the profiles were not stored.
        if (!preferences.edit().putString(DATA, encrypt(root.toString())).commit()) {
            throw new IOException("Profile write failed");
        }
    }

    /** Loads the saved login for the camera with the given key fingerprint. */
    SonyWifiInput.Login loadSonyLogin(String address, String fingerprint) throws Exception {
        // Each camera's login is a separate preference entry keyed by its fingerprint. A missing
        // entry returns null, meaning no login is saved for that camera.
        String encrypted = preferences.getString("sony_login:" + fingerprint, null);
        if (encrypted == null) {
            return null;
        }
        JSONObject entry = new JSONObject(decrypt(encrypted));
        // The fingerprint is also stored inside the encrypted entry and compared here, so an entry
        // placed under another fingerprint's key is rejected.
        if (!fingerprint.equals(entry.getString("fingerprint"))) {
            throw new IOException("Sony camera key mismatch");
        }
        // The address comes from the caller and is not stored, so a saved login is matched to the
        // camera by fingerprint alone.
        return new SonyWifiInput.Login(
            address,
            entry.getString("username"),
            entry.getString("password"),
            fingerprint);
    }

    void saveSonyLogin(SonyWifiInput.Login login) throws Exception {
        JSONObject entry = new JSONObject()
            .put("fingerprint", login.fingerprint)
            .put("username", login.username)
            .put("password", login.password);
        if (!preferences.edit().putString("sony_login:" + login.fingerprint,
            encrypt(entry.toString())).commit()) {
            throw new IOException("Sony login write failed");
        }
    }

    private String decrypt(String encrypted) throws Exception {
        byte[] value = Base64.decode(encrypted, Base64.NO_WRAP);
        // The value must hold at least the IV plus the 16-byte (128-bit) GCM tag, so even an empty
        // plaintext takes 28 bytes.
        if (value.length < IV_BYTES + 16) {
            throw new IOException("Incomplete profile data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV. doFinal authenticates and decrypts the rest, and throws
        // if the data or tag was altered or the key differs.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
            new GCMParameterSpec(128, Arrays.copyOf(value, IV_BYTES)));
        return new String(cipher.doFinal(value, IV_BYTES, value.length - IV_BYTES),
            StandardCharsets.UTF_8);
    }

    private String encrypt(String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore cipher generates a fresh random one on each call. GCM
        // needs a new IV for every encryption under the same key.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) {
            throw new IOException("Unexpected IV size");
        }
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // The layout is the IV followed by the ciphertext with its appended tag, which is the
        // split that decrypt expects.
        byte[] value = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried; there is no
        // password or stream, so null is passed.
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        // Reads never create a key, because a new key could not decrypt data written under an
        // earlier one.
        if (!create) {
            throw new IOException("Profile key unavailable");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used by encrypt and decrypt.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * Pairs the profile list with the index of the current profile, where -1 means none. load
     * keeps the index within the list.
     */
    static final class State {
        final List<Profile> profiles;
        final int selected;

        State(List<Profile> profiles, int selected) {
            this.profiles = profiles;
            this.selected = selected;
        }

        Profile current() {
            return selected < 0 ? null : profiles.get(selected);
        }
    }

    enum Output {
        SRT("SRT"),
        NDI("NDI"),
        VDO("VDO.Ninja");

        final String label;
        Output(String label) {
            this.label = label;
        }

        /**
         * A profile without an output field is read from the ndi boolean: true means NDI,
         * otherwise SRT. An unknown output name makes valueOf throw IllegalArgumentException, and
         * that makes load fail.
         */
        static Output fromStored(JSONObject profile) {
            String value = profile.optString("output");
            if (value.isEmpty()) {
                return profile.optBoolean("ndi", false) ? NDI : SRT;
            }
            return Output.valueOf(value);
        }
    }

    static final class Profile {
        /**
         * Only these bitrates, in kbps, are allowed. The constructor replaces any other value with
         * the default.
         */
        static final int[] VIDEO_RATES = {500, 750, 1_000, 1_500, 2_000, 2_500, 3_000};
        static final int DEFAULT_VIDEO_KBPS = 1_500;
        /**
         * Index 3 of VIDEO_RATES is 1,500, which equals DEFAULT_VIDEO_KBPS, so the two defaults
         * agree.
         */
        private static final int DEFAULT_RATE_INDEX = 3;

        final String name;
        final String destination;
        final boolean cameraAudio;
        final boolean widescreen;
        final boolean hevc;
        final int videoKbps;
        final Output output;

        Profile(String name, String destination, boolean cameraAudio, boolean widescreen,
                boolean hevc, int videoKbps, Output output) {
            this.name = name;
            this.destination = destination;
            this.cameraAudio = cameraAudio;
            this.widescreen = widescreen;
            this.hevc = hevc;
            // The bitrate is normalised here. For example, 1,200 is not in the table and is stored
            // as 1,500, while 2,000 is kept.
            this.videoKbps = VIDEO_RATES[videoRateIndex(videoKbps)];
            this.output = output;
        }

        /**
         * name, destination, cameraAudio and widescreen are required, and a missing one throws
         * JSONException. hevc, videoKbps and output have defaults, so entries without them still
         * load.
         */
        static Profile fromJson(JSONObject profile) throws JSONException {
            return new Profile(
                profile.getString("name"),
                profile.getString("destination"),
                profile.getBoolean("cameraAudio"),
                profile.getBoolean("widescreen"),
                profile.optBoolean("hevc", false),
                profile.optInt("videoKbps", DEFAULT_VIDEO_KBPS),
                Output.fromStored(profile));
        }

        /**
         * The ndi flag is written alongside output so that it agrees with the boolean that
         * fromStored falls back to when output is absent.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("name", name)
                .put("destination", destination)
                .put("cameraAudio", cameraAudio)
                .put("widescreen", widescreen)
                .put("hevc", hevc)
                .put("videoKbps", videoKbps)
                .put("output", output.name())
                .put("ndi", output == Output.NDI);
        }

        /** "SRT · Studie", as the mixer lists destinations. */
        String protocolAndName() {
            return output.label + " · " + name;
        }

        Profile withName(String name) {
            return new Profile(name, destination, cameraAudio, widescreen, hevc, videoKbps, output);
        }

        /**
         * Performs a linear search for an exact match. A rate that does not match any entry maps
         * to the default index.
         */
        static int videoRateIndex(int videoKbps) {
            for (int i = 0; i < VIDEO_RATES.length; i++) {
                if (VIDEO_RATES[i] == videoKbps) {
                    return i;
                }
            }
            return DEFAULT_RATE_INDEX;
        }
    }
}
