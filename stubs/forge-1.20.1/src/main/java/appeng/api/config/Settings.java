// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.config;

public final class Settings {
    public static final Setting<OperationMode> OPERATION_MODE = new Setting<>("operation_mode", OperationMode.class);

    private Settings() {
    }
}
