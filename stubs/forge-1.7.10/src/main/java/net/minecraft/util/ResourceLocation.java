// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.util;

public class ResourceLocation {
    private final String domain;
    private final String path;

    /**
     * A null or empty domain is stored as given; Minecraft uses "minecraft" instead.
     */
    public ResourceLocation(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.domain = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.path = colon < 0 ? location : location.substring(colon + 1);
    }

    /** getResourcePath */
    public String func_110623_a() { return path; }
    /** getResourceDomain */
    public String func_110624_b() { return domain; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.domain.equals(domain) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * domain.hashCode() + path.hashCode(); }
    @Override public String toString() { return domain + ":" + path; }
}
