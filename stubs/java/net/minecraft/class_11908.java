// Stand-in for Minecraft's key input (class_11908); not the game's code.
package net.minecraft;

public record class_11908(int comp_4795) {
}
