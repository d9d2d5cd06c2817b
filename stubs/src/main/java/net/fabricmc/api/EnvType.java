/* Stand-in for the Fabric loader API: the side a mod runs on. */
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
