/*
 * Registers a command that arms the next cosmic heart on one sphere and suggests sphere ids on tab
 * completion; it needs permission level 4. The sphere is either named in the arguments or, for a
 * player, found through that player's subscription in the saved progress data. The sphere's
 * celestial state is prepared, read and armed. Only when arming succeeds is that state persisted
 * back and the saved data marked dirty.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;

/** 为指定星球（未给出时为玩家订阅的星球）预置下一次宇宙之心 */
public final class CosmicHeartCommand extends CommandBase {

  private static final String ACTION = "force_next_cosmic_heart";
  private static final String LANGUAGE = "commands.dysoncubeproject.force_cosmic_heart.";

  @Override
  public String func_71517_b() {
    return "dysoncubeproject";
  }

  @Override
  public int func_82362_a() {
    return 4;
  }

  @Override
  public String func_71518_a(ICommandSender sender) {
    return "/dysoncubeproject force_next_cosmic_heart [sphereId]";
  }

  @Override
  public void func_71515_b(ICommandSender sender, String[] args) {
    // Only the action word, with an optional sphere id after it, is accepted; any other first word
    // or argument count reports the usage string.
    if (args.length < 1 || args.length > 2 || !ACTION.equals(args[0])) {
      throw new WrongUsageException(func_71518_a(sender));
    }
    // Without an id the sphere comes from the sender's subscription, which needs a player UUID, so
    // console and other non-player senders must name a sphere.
    if (args.length == 1 && !(sender instanceof EntityPlayer)) {
      sender.func_145747_a(
          new ChatComponentTranslation(LANGUAGE + "console_requires_sphere"));
      return;
    }

    DysonSphereProgressSavedData progress =
        DysonSphereProgressSavedData.get(sender.func_130014_f_());
    // The cast to a player below is reached only when the sender is a player, because the console
    // case has already returned.
    String sphereId = args.length == 2
        ? args[1]
        : progress.getSubscribedFor(((EntityPlayer) sender).func_110124_au().toString());
    DysonSphereStructure sphere = progress.getSphere(sphereId);
    if (sphere == null) {
      sender.func_145747_a(new ChatComponentTranslation(LANGUAGE + "not_found", sphereId));
      return;
    }

    CelestialLifecycle.prepareSphere(sphere);
    CelestialProgress state = CelestialLifecycle.readSphere(sphere);
    // A false result sends the already-armed message and returns before anything is persisted, so
    // repeating the command leaves the saved data untouched.
    if (!state.armHeart()) {
      sender.func_145747_a(
          new ChatComponentTranslation(LANGUAGE + "already_armed", sphereId));
      return;
    }

    CelestialLifecycle.persist(sphere, state);
    // Persisting writes the armed state into the sphere; marking the progress dirty makes the
    // saved data write it to disk.
    progress.markProgressDirty();
    sender.func_145747_a(new ChatComponentTranslation(LANGUAGE + "success", sphereId));
  }

  @Override
  public List func_71516_a(ICommandSender sender, String[] args) {
    if (args.length == 1) {
      return func_71530_a(args, new String[] {ACTION});
    }
    // The second argument completes to every known sphere id, sorted so the suggestions come out
    // in a stable order.
    if (args.length == 2 && ACTION.equals(args[0])) {
      List<String> ids = new ArrayList<>();
      DysonSphereProgressSavedData.get(sender.func_130014_f_())
          .forEachSphere((id, sphere) -> ids.add(id));
      Collections.sort(ids);
      return func_71530_a(args, ids.toArray(new String[ids.size()]));
    }
    return Collections.emptyList();
  }
}
