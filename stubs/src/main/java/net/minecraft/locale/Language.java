// Stand-in for Minecraft's class net.minecraft.locale.Language: the texts of the translation keys in the language in
// use; at first the game's own English file (in the game's jar), on the client the one loaded from its resources.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

public class Language {
    private static volatile Language instance = loadDefault();

    private final Map<String, String> storage;

    public Language(Map<String, String> storage) {
        this.storage = Map.copyOf(storage);
    }

    private static Language loadDefault() {
        Map<String, String> storage = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json")) {
            if (in != null) {
                loadFromJson(in, storage);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new Language(storage);
    }

    /** Reads a language file's key-text pairs into the map. */
    public static void loadFromJson(InputStream in, Map<String, String> output) {
        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                .forEach(entry -> output.put(entry.getKey(), entry.getValue().getAsString()));
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
