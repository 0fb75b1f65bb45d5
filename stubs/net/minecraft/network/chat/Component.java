// Stand-in for Minecraft's Component: literal and translatable text parts, read back with getString().
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component m_237113_(String text) {
        return new Component(text, false);
    }

    public static Component m_237115_(String key) {
        return new Component(key, true);
    }

    public Component m_6881_() {
        Component copy = new Component(text, translatable);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public Component m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    // Styles only change how text is drawn, and nothing is drawn here.
    public Component m_130940_(ChatFormatting style) {
        return this;
    }

    public String getString() {
        StringBuilder result = new StringBuilder(translatable ? translate(text) : text);
        for (Component sibling : siblings) result.append(sibling.getString());
        return result.toString();
    }

    // Keys read enchantment.<namespace>.<path>..., so the namespace picks the lang file.
    private static String translate(String key) {
        String[] parts = key.split("\\.");
        // Only the en_us file named by the key's second segment is read, on every call; the game
        // looks keys up in its loaded language.
        if (parts.length < 2) return key;
        InputStream in = Component.class.getResourceAsStream("/assets/" + parts[1] + "/lang/en_us.json");
        if (in == null) return key;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject lang = JsonParser.parseReader(reader).getAsJsonObject();
            return lang.has(key) ? lang.get(key).getAsString() : key;
        } catch (java.io.IOException e) {
            return key;
        }
    }
}
