// Stand-in for Minecraft's class net.minecraft.client.OptionInstance: one setting's current value.
package net.minecraft.client;

/**
 * Unlike the game's class, set here checks no allowed range and calls no change callback.
 */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
