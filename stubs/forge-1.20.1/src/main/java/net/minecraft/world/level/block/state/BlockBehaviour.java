// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block.state;

/** Base of blocks: their build properties. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public boolean isAir() {
        return properties.air;
    }

    boolean requiresCorrectToolForDrops() {
        return properties.requiresTool;
    }

    /** How a block is built (hardness, resistance, tool need); kept, not simulated. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean requiresTool;
        boolean air;

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties of() {
            return m_284310_();
        }

        public static Properties m_60926_(BlockBehaviour block) {
            // Only hardness, resistance and tool need are copied, while vanilla's copy also
            // carries the block's other settings, such as its sound and light level.
            Properties copy = new Properties();
            copy.destroyTime = block.properties.destroyTime;
            copy.explosionResistance = block.properties.explosionResistance;
            copy.requiresTool = block.properties.requiresTool;
            return copy;
        }

        public static Properties copy(BlockBehaviour block) {
            return m_60926_(block);
        }

        public Properties m_60913_(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = resistance;
            return this;
        }

        public Properties m_60999_() {
            this.requiresTool = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            return this;
        }
    }
}
