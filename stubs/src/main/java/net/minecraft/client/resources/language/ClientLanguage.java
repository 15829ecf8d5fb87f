// Stand-in for Minecraft's class net.minecraft.client.resources.language.ClientLanguage: the client's language, read
// from the lang/<code>.json of every namespace in its resources (later packs over earlier ones) over the game's own.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private ClientLanguage(Map<String, String> storage) {
        super(storage);
    }

    /**
     * The defaultRightToLeft argument is ignored in this stub, while the game's ClientLanguage
     * keeps it as the language's text direction.
     */
    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        TreeSet<String> namespaces = new TreeSet<>();
        resourceManager.listPacks().forEach(pack -> namespaces.addAll(pack.getNamespaces()));
        for (String code : codes) {
            // The game's own pack, in its jar, lies under the others.
            try (InputStream in = Language.class.getResourceAsStream("/assets/minecraft/lang/" + code + ".json")) {
                if (in != null) {
                    Language.loadFromJson(in, storage);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String namespace : namespaces) {
                for (Resource resource : resourceManager.getResourceStack(
                        ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + code + ".json"))) {
                    try (InputStream in = resource.open()) {
                        Language.loadFromJson(in, storage);
                    } catch (IOException e) {
                        // A lang file that fails to read stops the whole load here, unlike the
                        // game, which logs a warning and skips that file.
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return new ClientLanguage(storage);
    }
}
