// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teams = new HashMap<>();
    private final Map<String, ScorePlayerTeam> teamOfPlayer = new HashMap<>();

    /** createTeam */
    public ScorePlayerTeam func_96527_f(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        ScorePlayerTeam team = new ScorePlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** func_151392_a (addPlayerToTeam) */
    public boolean func_151392_a(String player, String team) {
        ScorePlayerTeam found = teams.get(team);
        if (found == null) return false;
        teamOfPlayer.put(player, found);
        return true;
    }

    /** getPlayersTeam: null when teamless */
    public ScorePlayerTeam func_96509_i(String player) { return teamOfPlayer.get(player); }
}
