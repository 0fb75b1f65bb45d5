// Stand-in for Forge's RegistryObject: a registry entry looked up by its name once registered.
package net.minecraftforge.registries;

public class RegistryObject<T> {
    private final ForgeRegistry<? super T> registry;
    private final String name;

    RegistryObject(ForgeRegistry<? super T> registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) registry.getValue(name);
    }
}
