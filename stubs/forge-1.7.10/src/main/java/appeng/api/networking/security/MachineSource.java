// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.security;

public class MachineSource extends BaseActionSource {
    public MachineSource(IActionHost via) {}
}
