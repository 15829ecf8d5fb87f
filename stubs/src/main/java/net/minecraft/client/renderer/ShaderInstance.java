// Stand-in for Minecraft's class net.minecraft.client.renderer.ShaderInstance: a core shader read from
// shaders/core/<name>.json (whose vertex and fragment programs must exist): its name, its uniforms by name and the
// samplers set on it. The host has no GPU: there is no program to link, and applying or clearing it draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class ShaderInstance implements Shader, AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final Map<String, Object> samplerMap = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(),
                "shaders/core/" + shaderLocation.getPath() + ".json");
        try (Reader reader = open(resourceProvider, file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            requireProgram(resourceProvider, member(json, "vertex", file).getAsString(), ".vsh");
            requireProgram(resourceProvider, member(json, "fragment", file).getAsString(), ".fsh");
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = element.getAsJsonObject();
                    String uniformName = member(uniform, "name", file).getAsString();
                    // The game also starts each uniform with the json's values; this stub ignores
                    // them.
                    uniformMap.put(uniformName, new Uniform(uniformName,
                            Uniform.getTypeFromString(member(uniform, "type", file).getAsString()),
                            member(uniform, "count", file).getAsInt(), this));
                }
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            throw new IOException("Invalid shader " + file + ": " + e, e);
        }
    }

    private static JsonElement member(JsonObject json, String key, ResourceLocation file) throws IOException {
        if (!json.has(key)) throw new IOException("Invalid shader " + file + ": no " + key);
        return json.get(key);
    }

    private static Reader open(ResourceProvider resourceProvider, ResourceLocation file) throws IOException {
        return resourceProvider.getResource(file).orElseThrow(() -> new FileNotFoundException(file.toString())).openAsReader();
    }

    /** A program named "namespace:path" lives at shaders/core/path with its extension, in that namespace. */
    private static void requireProgram(ResourceProvider resourceProvider, String program, String extension)
            throws IOException {
        ResourceLocation id = ResourceLocation.parse(program);
        open(resourceProvider, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + extension))
                .close();
    }

    public String getName() {
        return name;
    }

    /** There is no linked GL program in this host, so the program id is 0. */
    @Override
    public int getId() {
        return 0;
    }

    @Override
    public void markDirty() {
    }

    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    public void setSampler(String name, Object texture) {
        samplerMap.put(name, texture);
    }

    /**
     * The game also sets screen size, colour modulator, fog, game time and samplers; here only the
     * two matrices are set.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
            Window window) {
        Uniform modelView = getUniform("ModelViewMat");
        if (modelView != null) modelView.set(modelViewMatrix);
        Uniform projection = getUniform("ProjMat");
        if (projection != null) projection.set(projectionMatrix);
    }

    public void apply() {
        uniformMap.values().forEach(Uniform::upload);
    }

    public void clear() {
    }

    @Override
    public void close() {
        samplerMap.clear();
    }
}
