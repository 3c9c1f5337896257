/*
 * Declares the six shaped crafting recipes the addon generates. Each one starts
 * TitaniumShapedRecipeBuilder with a DCPContent block item or item and lays out three
 * three-character rows. It then binds every letter in those rows to an ingredient, with m_206416_
 * given tags and m_126127_ given items, and finally passes consumer to m_176498_. Beams and solar
 * sails are both crafted here and used as ingredients in the packages and the two controllers.
 */
package com.tortevio.dysoncubeprojectaddon.datagen;

import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.hrznstudio.titanium.recipe.generator.TitaniumShapedRecipeBuilder;

import java.util.function.Consumer;

import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.FinishedRecipe;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.Tags;

public class DCPRecipesProvider extends RecipeProvider {
    public DCPRecipesProvider(PackOutput output) {
        super(output);
    }

    @Override
    protected void m_245200_(Consumer<FinishedRecipe> consumer) {
        // Uses one diamond, two redstone dusts, two beams, one copper block and three
        // Items.f_41923_.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Blocks.EM_RAILEJECTOR_CONTROLLER.asItem())
                .m_126130_("DRB")
                .m_126130_("RCB")
                .m_126130_("SSS")
                .m_206416_('D', Tags.Items.GEMS_DIAMOND)
                .m_206416_('R', Tags.Items.DUSTS_REDSTONE)
                .m_126127_('B', DCPContent.Items.BEAM.get())
                .m_206416_('C', Tags.Items.STORAGE_BLOCKS_COPPER)
                .m_126127_('S', Items.f_41923_)
                .m_176498_(consumer);


        // Four colourless glass panes, three copper ingots and two lapis make one sail, which the
        // sail package and ray receiver recipes below consume.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Items.SOLAR_SAIL.get())
                .m_126130_("GCG")
                .m_126130_("GCG")
                .m_126130_("LCL")
                .m_206416_('G', Tags.Items.GLASS_PANES_COLORLESS)
                .m_206416_('C', Tags.Items.INGOTS_COPPER)
                .m_206416_('L', Tags.Items.GEMS_LAPIS)
                .m_176498_(consumer);


        // Eight sails surround one iron block.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Items.SOLAR_SAIL_PACKAGE.get())
                .m_126130_("GGG")
                .m_126130_("GIG")
                .m_126130_("GGG")
                .m_126127_('G', DCPContent.Items.SOLAR_SAIL.get())
                .m_206416_('I', Tags.Items.STORAGE_BLOCKS_IRON)
                .m_176498_(consumer);


        // The only recipe given a count: four iron nuggets, three iron blocks and two
        // Items.f_42025_ make 2 beams.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Items.BEAM.get(), 2)
                .m_126130_("NIN")
                .m_126130_("BIB")
                .m_126130_("NIN")
                .m_206416_('N', Tags.Items.NUGGETS_IRON)
                .m_206416_('I', Tags.Items.STORAGE_BLOCKS_IRON)
                .m_126127_('B', Items.f_42025_)
                .m_176498_(consumer);


        // The spaces leave the corners empty, so four beams surround one copper block.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Items.BEAM_PACKAGE.get())
                .m_126130_(" G ")
                .m_126130_("GIG")
                .m_126130_(" G ")
                .m_126127_('G', DCPContent.Items.BEAM.get())
                .m_206416_('I', Tags.Items.STORAGE_BLOCKS_COPPER)
                .m_176498_(consumer);

        // Uses three sails, two Items.f_41923_, one beam and three iron blocks.
        TitaniumShapedRecipeBuilder.shapedRecipe(DCPContent.Blocks.RAY_RECEIVER_CONTROLLER.asItem())
                .m_126130_("SSS")
                .m_126130_("NBN")
                .m_126130_("III")
                .m_126127_('S', DCPContent.Items.SOLAR_SAIL.get())
                .m_126127_('N', Items.f_41923_)
                .m_206416_('I', Tags.Items.STORAGE_BLOCKS_IRON)
                .m_126127_('B', DCPContent.Items.BEAM.get())
                .m_176498_(consumer);
    }
}
