// Stand-in for Minecraft's client player (class_746), moved by Waydot's launcher; not the game's code.
package net.minecraft;

public class class_746 {
    public double x;
    public double y = 64.0;
    public double z;
    public float yaw;
    public float pitch;
    public boolean dead;

    public boolean method_29504() {
        return dead;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
