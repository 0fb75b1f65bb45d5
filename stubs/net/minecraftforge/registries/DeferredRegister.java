// Stand-in for Forge's DeferredRegister: entries made and registered as <modId>:<name> when it joins a bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.EventBus;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modId;
    private final Map<String, Supplier<? extends T>> suppliers = new LinkedHashMap<>();

    private DeferredRegister(ForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        suppliers.put(modId + ":" + name, supplier);
        return new RegistryObject<>(registry, modId + ":" + name);
    }

    // The game would fire its registry event on this bus; here the entries go in at once.
    public void register(EventBus bus) {
        suppliers.forEach((name, supplier) -> registry.register(name, supplier.get()));
    }
}
