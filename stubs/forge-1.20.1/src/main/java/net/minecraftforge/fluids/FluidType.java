// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fluids;

/** What a fluid is like, shared by its still and flowing forms: here, its translation key. */
public class FluidType {
    private final String descriptionId;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public static final class Properties {
        private String descriptionId;

        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }
    }
}
