// Stand-in for Minecraft's ChatFormatting: the style tags the mod puts on its text.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY
}
