/*
 * Client-only modal screen that asks the player to pick one of three options for a pending
 * primordial qi award. Everything is drawn on a fixed 620×340 canvas that is translated to a
 * centred origin and scaled down to fit the window. Wheel and button hit-testing use the scaled
 * screen rectangles computed in init. A button click sends its id through
 * PrimordialQiNetwork.choose and closes the screen. Enter keys are swallowed, and the game keeps
 * running underneath.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
final class PrimordialQiChoiceScreen extends GuiScreen {

  private static final String TEXT = "gui.dysoncubeproject.primordial_qi.";
  private static final int CANVAS_WIDTH = 620;
  private static final int CANVAS_HEIGHT = 340;
  private static final int LORE_X = 16;
  private static final int LORE_Y = 48;
  private static final int LORE_WIDTH = 366;
  private static final int LORE_HEIGHT = 270;
  private static final int OPTION_X = 400;
  private static final int OPTION_WIDTH = 200;
  private static final int GOLD = 0xFFFFAA00;

  /**
   * Display string received from the server; it is inserted into the title and the lore.
   */
  private final String count;
  private List<String> lore;
  private int left;
  private int top;
  /**
   * Index of the first visible lore line, clamped to 0..maxScroll on every frame and every wheel
   * step.
   */
  private int scroll;
  private int visibleLines;
  private float scale;

  private PrimordialQiChoiceScreen(String count) {
    this.count = count;
  }

  static void open(String count) {
    Minecraft minecraft = Minecraft.func_71410_x();
    // The lambda is handed to the client to run. It does nothing when there is no player or when
    // this screen is already open, so repeated prompts never stack screens.
    minecraft.func_152344_a(() -> {
      if (minecraft.field_71439_g == null || minecraft.field_71462_r instanceof PrimordialQiChoiceScreen) {
        return;
      }
      minecraft.func_147108_a(new PrimordialQiChoiceScreen(count));
    });
  }

  @Override
  public void func_73866_w_() {
    // Fits the canvas inside the window with a 4-pixel margin on each side and never enlarges it.
    // A 428×300 window gives min(420/620, 292/340), about 0.677.
    scale = Math.min(1.0F, Math.min((field_146294_l - 8.0F) / CANVAS_WIDTH,
        (field_146295_m - 8.0F) / CANVAS_HEIGHT));
    // Centres the scaled canvas. These values must be set before the buttons below are created,
    // because their screen bounds use them.
    left = (field_146294_l - scaled(CANVAS_WIDTH)) / 2;
    top = (field_146295_m - scaled(CANVAS_HEIGHT)) / 2;
    // The count fills three slots. Literal backslash-n sequences in the translated text become
    // real line breaks before wrapping, with 24 pixels left for padding.
    lore = field_146289_q.func_78271_c(tr("lore", count, count, count, tr("awakening_pending"))
        .replace("\\n", "\n"), LORE_WIDTH - 24);
    // With a 9-pixel font, (270 - 30) / 9 = 26 lines fit.
    visibleLines = (LORE_HEIGHT - 30) / field_146289_q.field_78288_b;
    // Button ids 0 to 2 are sent as the choice index, which the server checks against its three
    // choices; the y values are in canvas units.
    field_146292_n.add(new ChoiceButton(0, 104, tr("choice_root"), 0xFF64D5E8));
    field_146292_n.add(new ChoiceButton(1, 146, tr("choice_law"), 0xFFFFC96B));
    field_146292_n.add(new ChoiceButton(2, 188, tr("choice_vein"), 0xFFB6A2FF));
  }

  @Override
  public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    // This dimming fill is drawn in real screen coordinates, before the canvas transform is
    // applied.
    func_73734_a(0, 0, field_146294_l, field_146295_m, 0xB0080D13);
    GL11.glPushMatrix();
    GL11.glTranslatef(left, top, 0.0F);
    GL11.glScalef(scale, scale, 1.0F);
    // The finally block pops the matrix even if drawing throws, which keeps the GL matrix stack
    // balanced.
    try {
    panel(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, 0xCC111111, GOLD);

    String title = tr("title") + tr("layer", count);
    field_146289_q.func_78276_b(title,
        (CANVAS_WIDTH - field_146289_q.func_78256_a(title)) / 2, 10, GOLD);
    panel(LORE_X, LORE_Y, LORE_WIDTH, LORE_HEIGHT, 0xE60B1218, 0xFF8B6CFF);
    field_146289_q.func_78276_b(tr("lore_heading"), LORE_X + 12, LORE_Y + 8, 0xFFBDA6FF);

    scroll = Math.max(0, Math.min(maxScroll(), scroll));
    for (int row = 0; row < visibleLines && scroll + row < lore.size(); ++row) {
      field_146289_q.func_78276_b(lore.get(scroll + row), LORE_X + 12,
          LORE_Y + 27 + row * field_146289_q.field_78288_b, 0xFFE0E4E8);
    }
    drawScrollbar();

    panel(OPTION_X - 10, LORE_Y, 220, LORE_HEIGHT, 0xB8182028, 0xFF526575);
    field_146289_q.func_78279_b(tr("desc"), OPTION_X, LORE_Y + 9, OPTION_WIDTH, 0xFFCDD5DB);
    field_146289_q.func_78276_b(StatCollector.func_74838_a("gui.dysoncubeproject.close_esc"),
        OPTION_X + 10, 318, 0xFF888888);
    } finally {
      GL11.glPopMatrix();
    }
    // Buttons are drawn after the pop, because each one applies its own translate and scale.
    super.func_73863_a(mouseX, mouseY, partialTicks);
  }

  private void drawScrollbar() {
    int maximum = maxScroll();
    if (maximum == 0) {
      return;
    }
    int trackTop = LORE_Y + 27;
    int trackHeight = LORE_HEIGHT - 36;
    // The thumb height follows the visible fraction, with a minimum of 14. For example, a
    // 234-pixel track showing 26 of 52 lines gives 117.
    int barHeight = Math.max(14, trackHeight * visibleLines / lore.size());
    // The thumb moves linearly along the track and reaches the bottom when scroll equals the
    // maximum.
    int barTop = trackTop + (trackHeight - barHeight) * scroll / maximum;
    func_73734_a(LORE_X + LORE_WIDTH - 7, trackTop, LORE_X + LORE_WIDTH - 4,
        trackTop + trackHeight, 0xFF263541);
    func_73734_a(LORE_X + LORE_WIDTH - 8, barTop, LORE_X + LORE_WIDTH - 3,
        barTop + barHeight, GOLD);
  }

  @Override
  public void func_146274_d() {
    super.func_146274_d();

    int wheel = Mouse.getEventDWheel();
    // Converts raw mouse positions (display pixels, origin at the bottom left) into GUI
    // coordinates with the origin at the top left.
    int mouseX = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
    int mouseY = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
    // Only wheel events over the lore panel's scaled screen area scroll. Each notch moves two
    // lines, and wheeling up moves toward the start.
    if (wheel != 0 && mouseX >= left + scaled(LORE_X) && mouseX < left + scaled(LORE_X + LORE_WIDTH)
        && mouseY >= top + scaled(LORE_Y) && mouseY < top + scaled(LORE_Y + LORE_HEIGHT)) {
      scroll = Math.max(0, Math.min(maxScroll(), scroll - 2 * Integer.signum(wheel)));
    }
  }

  @Override
  protected void func_73869_a(char character, int key) {
    // LWJGL key codes 28 and 156 are Return and numpad Enter; all other keys, Escape included, get
    // the default handling.
    if (key != 28 && key != 156) {
      super.func_73869_a(character, key);
    }
  }

  @Override
  protected void func_146284_a(GuiButton button) {
    PrimordialQiNetwork.choose(button.field_146127_k);
    field_146297_k.func_147108_a(null);
  }

  @Override
  public boolean func_73868_f() {
    return false;
  }

  private int maxScroll() {
    return Math.max(0, lore.size() - visibleLines);
  }

  private int scaled(int value) {
    return Math.round(value * scale);
  }

  private static String tr(String key, Object... args) {
    return args.length == 0 ? StatCollector.func_74838_a(TEXT + key)
        : StatCollector.func_74837_a(TEXT + key, args);
  }

  private static void panel(int x, int y, int width, int height, int fill, int border) {
    func_73734_a(x, y, x + width, y + height, fill);
    func_73734_a(x, y, x + width, y + 1, border);
    func_73734_a(x, y + height - 1, x + width, y + height, border);
    func_73734_a(x, y, x + 1, y + height, border);
    func_73734_a(x + width - 1, y, x + width, y + height, border);
  }

  private final class ChoiceButton extends GuiButton {

    private final int accent;

    ChoiceButton(int id, int y, String title, int accent) {
      // Bounds are in screen pixels so the inherited hit test matches where the button is drawn.
      // This needs left, top and scale to be set first.
      super(id, left + scaled(OPTION_X), top + scaled(y), scaled(OPTION_WIDTH), scaled(30), title);
      this.accent = accent;
    }

    @Override
    public void func_146112_a(Minecraft minecraft, int mouseX, int mouseY) {
      if (!field_146125_m) {
        return;
      }
      boolean focused = field_146124_l && func_146116_c(minecraft, mouseX, mouseY);
      GL11.glPushMatrix();
      // Drawing uses canvas units from the button's screen origin, matching the rest of the
      // layout.
      GL11.glTranslatef(field_146128_h, field_146129_i, 0.0F);
      GL11.glScalef(scale, scale, 1.0F);
      try {
      panel(0, 0, OPTION_WIDTH, 30,
          focused ? 0xFF263B4A : 0xFF1A2630,
          focused ? accent : 0xFF344B5A);
      if (focused) {
        func_73734_a(0, 0, 3, 30, accent);
      }
      // The label is trimmed to 188 pixels, leaving about 6 pixels on each side of the 200-wide
      // button.
      String label = field_146289_q.func_78269_a(field_146126_j, 188);
      field_146289_q.func_78276_b(label,
          (OPTION_WIDTH - field_146289_q.func_78256_a(label)) / 2,
          (30 - field_146289_q.field_78288_b) / 2, 0xFFE8F0F3);
      } finally {
        GL11.glPopMatrix();
      }
    }
  }
}
