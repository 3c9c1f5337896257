/*
 * Decides whether one player UUID may control a machine tied to another: identical UUIDs always
 * pass, otherwise the two must share a team, given either as a flag or looked up by last known
 * username in a server world, and any null argument denies access.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.UUID;

import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.UsernameCache;

/**
 * 生物模块访问授权逻辑。
 *
 * 持有者始终可以控制自己的机器，持有者队伍成员可以与其共享控制权。
 */
final class BiologicalAuthorization {

    private BiologicalAuthorization() {
    }

    static boolean permits(UUID source, UUID target, boolean sameTeam) {
        return source != null && target != null && (source.equals(target) || sameTeam);
    }

    static boolean permits(UUID source, UUID target, WorldServer world) {
        if (source == null || target == null || world == null) {
            return false;
        }
        if (source.equals(target)) {
            return true;
        }

        String sourceName = UsernameCache.getLastKnownUsername(source);
        String targetName = UsernameCache.getLastKnownUsername(target);
        // A player unknown to UsernameCache can only match themselves, and the final check needs a
        // non-null team, so two players without a team are refused.
        if (sourceName == null || targetName == null) {
            return false;
        }

        ScorePlayerTeam sourceTeam = world.func_96441_U().func_96509_i(sourceName);
        return sourceTeam != null && sourceTeam == world.func_96441_U().func_96509_i(targetName);
    }
}
