// Stand-in for Fabric Loader's sides, for Waydot's launcher; not Fabric's code.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
