// Stand-in for Minecraft's CompoundTag: named values, a missing one read as 0, false, 0.0 or empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public int m_128451_(String key) {
        // Another value type under the key throws here; Minecraft converts numeric tags and gives
        // 0 otherwise.
        return (Integer) values.getOrDefault(key, 0);
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, value);
    }

    public boolean m_128471_(String key) {
        return (Boolean) values.getOrDefault(key, false);
    }

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    public double m_128459_(String key) {
        return (Double) values.getOrDefault(key, 0.0);
    }

    public void m_128385_(String key, int[] value) {
        values.put(key, value);
    }

    public int[] m_128465_(String key) {
        return (int[]) values.getOrDefault(key, new int[0]);
    }
}
