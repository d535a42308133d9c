// Stand-in for Minecraft's mouse click (class_11909); not the game's code.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799) {
}
