// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.config;

/** A named machine setting with enum values. */
public final class Setting<T extends Enum<T>> {
    private final String name;
    private final Class<T> type;

    Setting(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getEnumClass() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
