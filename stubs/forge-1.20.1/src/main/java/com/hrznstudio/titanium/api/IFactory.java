// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.api;

/** Makes a new object each time. */
@FunctionalInterface
public interface IFactory<T> {
    T create();
}
