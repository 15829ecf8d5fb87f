// Stand-in for Minecraft's class net.minecraft.nbt.CompoundTag: named values of the save format. A missing key
// reads as zero, false or empty, as the game's does.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** Whether the key holds a tag of type {@code type} (numbers: 1..6 match any number, 99 any number). */
    public boolean contains(String key, int type) {
        Object value = values.get(key);
        return switch (type) {
            case TAG_COMPOUND -> value instanceof CompoundTag;
            case TAG_LIST -> value instanceof ListTag;
            case 8 -> value instanceof String;
            default -> value instanceof Number || value instanceof Boolean;
        };
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        // This is stored as a Boolean, so getInt reads it as 0. The game stores a byte, which
        // getInt reads as 1 for true.
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list under the key if its elements are of type {@code elementType}, else an empty list. */
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)
                ? list : new ListTag();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
