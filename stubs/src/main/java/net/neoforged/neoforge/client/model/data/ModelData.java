// Stand-in for NeoForge's class net.neoforged.neoforge.client.model.data.ModelData: extra data a baked model's
// quads may depend on; EMPTY carries none.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
