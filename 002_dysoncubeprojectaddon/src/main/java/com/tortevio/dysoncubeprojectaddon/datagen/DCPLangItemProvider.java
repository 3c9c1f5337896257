/*
 * Loads a hand-written language JSON for one mod and locale from the source tree and passes every
 * key/value pair to LanguageProvider.add, so the generated lang file mirrors that source file.
 * addTranslations builds the path from the modId and locale given to the constructor.
 */
package com.tortevio.dysoncubeprojectaddon.datagen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.data.DataGenerator;
import net.minecraftforge.common.data.LanguageProvider;

public final class DCPLangItemProvider extends LanguageProvider
{
    /**
     * Kept so addTranslations can build the source path; for locale en_us it reads
     * <root>/assets/<modId>/lang/en_us.json.
     */
    private final String modId;
    private final String locale;

    public DCPLangItemProvider(DataGenerator generator, String modId, String locale)
    {
        super(generator.getPackOutput(), modId, locale);
        this.modId = modId;
        this.locale = locale;
    }

    @Override
    protected void addTranslations()
    {
        // Source root defaults to src/main/resources and can be overridden via the dcp.datagen.source property.
        Path root = Path.of(System.getProperty("dcp.datagen.source", "src/main/resources"));
        Path source = root.resolve("assets").resolve(this.modId).resolve("lang").resolve(this.locale + ".json");
        try
        {
            JsonObject entries = JsonParser.parseString(Files.readString(source, StandardCharsets.UTF_8)).getAsJsonObject();
            // The top level must be a JSON object, and a nested object value makes getAsString
            // throw.
            entries.entrySet().forEach(entry -> this.add(entry.getKey(), entry.getValue().getAsString()));
        }
        catch (IOException exception)
        {
            // A missing or unreadable file stops data generation instead of producing an empty
            // language file.
            throw new UncheckedIOException("Cannot read locale " + source, exception);
        }
    }
}
