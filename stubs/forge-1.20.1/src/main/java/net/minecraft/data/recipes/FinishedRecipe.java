// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

/** A recipe made in a data run, ready to be written as JSON. */
public interface FinishedRecipe {
    void m_7917_(JsonObject json);

    /** The whole recipe file: {"type": ..., plus the recipe's own data}. */
    default JsonObject m_125966_() {
        JsonObject json = new JsonObject();
        json.addProperty("type", m_6637_().toString());
        m_7917_(json);
        return json;
    }

    ResourceLocation m_6445_();

    /** The recipe serializer's id. */
    ResourceLocation m_6637_();
}
