// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.ShaderLoader: reads a shader's source from
// the class path.
package org.embeddedt.embeddium.impl.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

public class ShaderLoader {
    /** The text of assets/NAMESPACE/shaders/PATH. */
    public static String getShaderSource(ResourceLocation name) {
        String path = "assets/" + name.getNamespace() + "/shaders/" + name.getPath();
        try (InputStream in = ShaderLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new RuntimeException("Shader not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read shader " + path, e);
        }
    }
}
