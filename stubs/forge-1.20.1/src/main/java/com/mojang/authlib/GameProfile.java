// Stand-in for Mojang authlib: only the members this mod calls.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
