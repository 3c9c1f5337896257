// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teamOfPlayer = new HashMap<>();

    /** getPlayersTeam: null when teamless */
    public ScorePlayerTeam func_96509_i(String player) { return teamOfPlayer.get(player); }
}
