// Stand-in for Forge's registry: entries by name, and the name of an entry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

public class ForgeRegistry<T> {
    private final Map<String, T> entries = new LinkedHashMap<>();

    public void register(String name, T entry) {
        entries.put(name, entry);
    }

    public T getValue(String name) {
        return entries.get(name);
    }

    public String getKey(T entry) {
        for (Map.Entry<String, T> named : entries.entrySet()) if (named.getValue() == entry) return named.getKey();
        return null;
    }
}
