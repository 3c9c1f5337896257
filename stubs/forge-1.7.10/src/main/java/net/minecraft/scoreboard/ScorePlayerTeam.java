// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.scoreboard;

public class ScorePlayerTeam {
    private final String name;

    public ScorePlayerTeam(String name) { this.name = name; }
}
