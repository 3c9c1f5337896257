/*
 * Client screen for requesting a batch of one output item. On its first tick it sends a target
 * action, then waits for workbench data whose selection view lists the target first, after which a
 * preview is sent ten ticks after each amount edit. Incoming data is applied only when its
 * snapshot string changes, which clears the pending send; a send with no new snapshot within 100
 * ticks ends with a network problem. At most one action is pending (sentAt), and control states,
 * material slots, detail lines and status all derive from that, the amount's validity and whether
 * data matches the current target and amount.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2.client;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEItemKey;
import appeng.client.gui.AESubScreen;
import appeng.client.gui.style.BackgroundGenerator;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.BatchItemIdentity;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAETerminalMenu;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonAlephSymbol;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonBatchMenuData;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.planning.BatchQuantityInput;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

final class DysonBatchRequestScreen
    extends AESubScreen<DysonAETerminalMenu, DysonAETerminalScreen> {
  private static final int TEXT = 0x303030;
  /**
   * Y offset of the material slot row; the page label, detail box and scroll bounds are all placed
   * relative to it.
   */
  private static final int MATERIAL_TOP = 94;
  private static final int SLOT = 18;

  private final AEItemKey output;
  private final String target;
  private EditBox amount;
  private Button submit;
  private Button refresh;
  private Button previous;
  private Button next;
  private Button orders;
  private DysonBatchMenuData data;
  private List<AEItemKey> materialKeys = List.of();
  /**
   * Last snapshot string applied; data with the same string is ignored.
   */
  private String seenSnapshot;
  private String problem;
  private int ticks;
  /**
   * Tick of the pending send, or -1 when none is pending; most actions are refused while it is
   * set.
   */
  private int sentAt = -1;
  /**
   * Tick at or after which an automatic preview fires, or -1 when none is scheduled.
   */
  private int autoPreviewAt = -1;
  /**
   * Row whose details fill the detail area; it follows the slot under the mouse.
   */
  private int materialIndex;
  private int detailScroll;
  private boolean opened;
  /**
   * Set once the selection view has confirmed the target; until then refreshPlan resends the
   * target instead of previewing.
   */
  private boolean selected;
  private boolean submitted;
  private boolean validAmount;

  DysonBatchRequestScreen(DysonAETerminalScreen parent, AEItemKey output, String target) {
    super(parent, "/screens/dysoncubeproject_batch_request.json");
    this.output = output;
    this.target = target;
  }

  @Override
  protected void m_7856_() {
    // Size is the available space minus 12, clamped: 300 gives 288 and 500 gives 320 for f_97726_,
    // while 100 gives 176.
    f_97726_ = Math.min(320, Math.max(176, f_96543_ - 12));
    f_97727_ = Math.min(272, Math.max(196, f_96544_ - 12));
    super.m_7856_();
    // The edit box is rebuilt each time this runs, so the typed text is carried over, starting at
    // "1".
    var text = amount == null ? "1" : amount.m_94155_();
    int left = getGuiLeft() + 12, top = getGuiTop(), width = f_97726_ - 24;
    amount = m_142416_(new EditBox(f_96547_, left + 3, top + 63, width - 84, 12, text("amount")));
    amount.m_94182_(false);
    amount.m_94199_(BatchQuantityInput.MAX_LENGTH);
    amount.m_94144_(text);
    amount.m_257544_(Tooltip.m_257550_(Component.m_237113_("64 / 1e100 / 1e(1e11)")));
    // Each edit re-validates, clears any submit and problem, and pushes the automatic preview ten
    // ticks ahead, so fast typing sends only one preview.
    amount.m_94151_(
        value -> {
          validAmount = isValid(value);
          submitted = false;
          problem = null;
          autoPreviewAt = ticks + 10;
          updateControls();
        });
    validAmount = isValid(text);
    refresh = button(width - 72, 57, 72, 20, "preview", this::refreshPlan);
    previous = button(width - 58, 79, 16, 13, "previous", () -> page(-1));
    next = button(width - 16, 79, 16, 13, "next", () -> page(1));
    orders =
        button(
            0,
            f_97727_ - 47,
            width,
            18,
            "orders",
            () ->
                switchToScreen(
                    new DysonWorkbenchScreen(
                        getParent(), "orders|0")));
    // Submit and back split the row with a 6 pixel gap; with width 296, submit gets 145 and back
    // gets 145.
    int submitWidth = (width - 6) / 2;
    submit = button(0, f_97727_ - 26, submitWidth, 18, "submit", this::confirm);
    button(submitWidth + 6, f_97727_ - 26, width - submitWidth - 6, 18, "back", this::returnToParent);
    m_264313_(amount);
    updateControls();
  }

  private Button button(int x, int y, int width, int height, String key, Runnable action) {
    return m_142416_(
        Button.m_253074_(text(key), button -> action.run())
            .m_252987_(getGuiLeft() + 12 + x, getGuiTop() + y, width, height)
            .m_253136_());
  }

  /**
   * Valid means BatchQuantityInput.parse accepts the stripped text without throwing
   * IllegalArgumentException.
   */
  private static boolean isValid(String text) {
    try {
      BatchQuantityInput.parse(text.strip());
      return true;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  /**
   * Marks a send as pending before passing the action to the menu, so the controls lock until new
   * data or the timeout.
   */
  private void send(String action) {
    sentAt = ticks;
    problem = null;
    m_6262_().sendWorkbenchAction(action);
    updateControls();
  }

  private void refreshPlan() {
    // Does nothing while a send is pending or the amount is invalid.
    if (validAmount && sentAt < 0) {
      if (!selected) send("target|" + target);
      else {
        submitted = false;
        autoPreviewAt = -1;
        send("preview|" + amount.m_94155_().strip());
      }
    }
  }

  /**
   * Paging requires data for the current input and stays within 0 to pages minus 1, naming the
   * snapshot the pages belong to.
   */
  private void page(int direction) {
    if (matchesCurrentInput() && sentAt < 0) {
      int page = data.page() + direction;
      if (page >= 0 && page < data.pages())
        send("materials|" + data.snapshot() + "|" + page);
    }
  }

  private void confirm() {
    // Shares the button's active state, so a keyboard Enter cannot submit when the button would
    // refuse.
    if (!submit.f_93623_) return;
    submitted = true;
    send("submit|" + data.snapshot());
  }

  /**
   * True only when data exists and its request carries this screen's target and the same stripped
   * amount, so stale plans are never paged, submitted or drawn.
   */
  private boolean matchesCurrentInput() {
    return data != null
        && data.request() != null
        && target.equals(data.request().output())
        && amount.m_94155_().strip().equals(data.request().amount());
  }

  @Override
  public void m_181908_() {
    super.m_181908_();
    ticks++;
    var update = m_6262_().getWorkbenchData();
    // The snapshot present on the first tick is recorded as seen, so only data arriving after the
    // target action is applied.
    if (!opened) {
      opened = true;
      seenSnapshot = update == null ? null : update.snapshot();
      send("target|" + target);
    } else if (update != null && !update.snapshot().equals(seenSnapshot)) {
      seenSnapshot = update.snapshot();
      sentAt = -1;
      data = update;
      materialIndex = 0;
      detailScroll = 0;
      // Keys are resolved in row order, so index i of materialKeys matches row i; a null key is
      // just not drawn.
      materialKeys =
          update.request() == null
              ? List.of()
              : update.rows().stream()
                  .map(row -> BatchItemIdentity.resolve(ResourceLocation.m_135820_(row.item())))
                  .toList();
      // Once the selection view reports the target as first row, schedule the first preview.
      if (!selected
          && update.view().equals("selection")
          && !update.rows().isEmpty()
          && target.equals(update.rows().get(0).item())) {
        selected = true;
        autoPreviewAt = ticks + 10;
      }
    } else if (sentAt >= 0 && ticks - sentAt >= 100) {
      sentAt = -1;
      problem = "network";
      data = null;
      autoPreviewAt = -1;
    }
    // The automatic preview waits until the target is selected, the amount is valid, nothing is
    // submitted or pending and the scheduled tick has come.
    if (selected && validAmount && !submitted && sentAt < 0 && autoPreviewAt >= 0
        && ticks >= autoPreviewAt) refreshPlan();
    updateControls();
  }

  private void updateControls() {
    // Nothing to update until the buttons have been created.
    if (submit == null) return;
    boolean idle = sentAt < 0, matches = matchesCurrentInput();
    // The amount stays editable unless a submit is pending.
    amount.m_94186_(idle || !submitted);
    amount.m_94202_(validAmount ? TEXT : 0xA02020);
    refresh.f_93623_ = idle && validAmount;
    // data.ready() is reached only when matches is true, which implies data is not null; the same
    // holds for the paging buttons below.
    submit.f_93623_ = idle && !submitted && validAmount && matches && data.ready();
    previous.f_93623_ = idle && matches && data.page() > 0;
    next.f_93623_ = idle && matches && data.page() + 1 < data.pages();
    orders.f_93623_ = idle;
  }

  @Override
  public void m_7379_() {
    returnToParent();
  }

  @Override
  public boolean m_7933_(int key, int scan, int modifiers) {
    // Enter and keypad Enter submit only when the submit button is active; otherwise the key goes
    // to the parent class.
    if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && submit.f_93623_) {
      confirm();
      return true;
    }
    return super.m_7933_(key, scan, modifiers);
  }

  @Override
  public void drawBG(GuiGraphics graphics, int left, int top, int mouseX, int mouseY, float partialTickTime) {
    // Sunken boxes behind the output header, the amount field and the material detail area.
    BackgroundGenerator.draw(f_97726_, f_97727_, graphics, left, top);
    inset(graphics, left + 12, top + 24, f_97726_ - 24, 20);
    inset(graphics, left + 12, top + 57, f_97726_ - 106, 20);
    inset(
        graphics,
        left + 12,
        top + MATERIAL_TOP + 23,
        f_97726_ - 24,
        f_97727_ - MATERIAL_TOP - 85);
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.m_88315_(graphics, mouseX, mouseY, partialTick);
    int left = getGuiLeft() + 12, top = getGuiTop(), width = f_97726_ - 24;
    graphics.m_280614_(f_96547_, text("title"), left, top + 8, TEXT, false);
    graphics.m_280614_(
        f_96547_, DysonAlephSymbol.create(), left + width - 16, top + 8, TEXT, false);
    AEKeyRendering.drawInGui(f_96541_, graphics, left + 2, top + 26, output);
    drawClipped(graphics, output.toStack().m_41786_(), left + 24, top + 30, width - 27);
    graphics.m_280614_(f_96547_, text("amount"), left, top + 47, TEXT, false);
    graphics.m_280614_(f_96547_, text("material_plan"), left, top + MATERIAL_TOP - 13, TEXT, false);
    boolean matches = matchesCurrentInput();
    // Page label such as 1/3, shown only for data that matches the current input.
    if (matches)
      graphics.m_280137_(
          f_96547_,
          (data.page() + 1) + "/" + data.pages(),
          left + width - 29,
          top + MATERIAL_TOP - 13,
          TEXT);

    List<Component> tooltip = List.of();
    // Hovering the output header shows the output item's tooltip unless a later hover below
    // replaces it.
    if (mouseX >= left && mouseX < left + width && mouseY >= top + 24 && mouseY < top + 44) {
      tooltip = AEKeyRendering.getTooltip(output);
    }
    // Slot count is width divided by 18, rounded down: width 296 gives 16 slots, and slots past
    // the row count stay empty.
    for (int index = 0; index < width / SLOT; index++) {
      int x = left + index * SLOT, y = top + MATERIAL_TOP;
      inset(graphics, x, y, SLOT, SLOT);
      if (!matches || index >= materialKeys.size()) continue;
      var row = data.rows().get(index);
      var material = row.material();
      var key = materialKeys.get(index);
      if (key != null) AEKeyRendering.drawInGui(f_96541_, graphics, x + 1, y + 1, key);
      if (material != null) {
        // Small corner marker, red when the material is short and green otherwise.
        int color = material.shortage() ? 0xFFB72F2F : 0xFF477C43;
        graphics.m_280509_(x + 13, y + 13, x + 17, y + 17, color);
      }
      // Hovering a slot selects its row for the detail area and restarts its scroll only when the
      // row changes.
      if (mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT) {
        if (materialIndex != index) {
          materialIndex = index;
          detailScroll = 0;
        }
        tooltip = materialLines(key, material);
      }
    }
    if (matches && materialIndex < materialKeys.size()) {
      var material = data.rows().get(materialIndex).material();
      var lines = materialLines(materialKeys.get(materialIndex), material);
      int detailTop = top + MATERIAL_TOP + 25;
      int bottom = top + f_97727_ - 62;
      // Lines start at detailScroll, one every line height plus 1 pixel, and stop before a line
      // would pass bottom.
      for (int line = detailScroll, y = detailTop;
          line < lines.size() && y + f_96547_.f_92714_ <= bottom;
          line++, y += f_96547_.f_92714_ + 1) {
        drawClipped(graphics, lines.get(line), left + 3, y, width - 6);
      }
      if (mouseX >= left && mouseX < left + width && mouseY >= detailTop && mouseY < bottom)
        tooltip = lines;
    }
    // Status precedence: invalid amount, then a pending send or scheduled preview, then a problem,
    // then no data, then the data's own status.
    var status =
        !validAmount
            ? "invalid"
            : sentAt >= 0 || autoPreviewAt >= 0
                ? "calculating"
                : problem != null ? problem : data == null ? "calculating" : data.status();
    drawClipped(graphics, text(status), left, top + f_97727_ - 59, width);
    if (!tooltip.isEmpty()) graphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double wheel) {
    double localY = mouseY - getGuiTop();
    // The wheel scrolls the details only when the mouse is inside the detail box and matching data
    // has a selected row.
    if (wheel != 0
        && matchesCurrentInput()
        && materialIndex < materialKeys.size()
        && mouseX >= getGuiLeft() + 12
        && mouseX < getGuiLeft() + f_97726_ - 12
        && localY >= MATERIAL_TOP + 23
        && localY < f_97727_ - 62) {
      var lines = materialLines(materialKeys.get(materialIndex), data.rows().get(materialIndex).material());
      // Lines that fit: with f_97727_ 272 and line height 9, (272 - 62 - 94 - 25 + 1) / 10 gives
      // 9.
      int visible =
          Math.max(
              1,
              (f_97727_ - 62 - MATERIAL_TOP - 25 + 1) / (f_96547_.f_92714_ + 1));
      // Wheel down moves one line forward, clamped to 0 through size minus visible; 5 lines with 9
      // visible keep the scroll at 0.
      detailScroll =
          Math.max(0, Math.min(lines.size() - visible, detailScroll + (wheel < 0 ? 1 : -1)));
      return true;
    }
    return super.m_6050_(mouseX, mouseY, wheel);
  }

  private static List<Component> materialLines(AEItemKey key, DysonBatchMenuData.Material material) {
    // A missing key or material gives no lines, so neither tooltip nor details appear.
    if (key == null || material == null) return List.of();
    return List.of(
        key.toStack().m_41786_(),
        metric("needed", material.needed()),
        metric("available", material.available()),
        metric("missing", material.missing()),
        metric("craftable", material.craftable()));
  }

  private static Component metric(String key, String value) {
    return Component.m_237110_(
        "gui.dysoncubeproject.workbench.material_" + key, value);
  }

  /**
   * Draws one line of text clipped to a box of the given width and one line's height, so long
   * names do not overflow.
   */
  private void drawClipped(GuiGraphics graphics, Component text, int x, int y, int width) {
    graphics.m_280588_(x, y, x + width, y + f_96547_.f_92714_);
    graphics.m_280614_(f_96547_, text, x, y, TEXT, false);
    graphics.m_280618_();
  }

  /**
   * A white fill, a dark fill one pixel shorter at right and bottom, then a light fill inset by
   * one, leave a dark top-left and white bottom-right edge.
   */
  private static void inset(GuiGraphics graphics, int x, int y, int width, int height) {
    graphics.m_280509_(x, y, x + width, y + height, 0xFFFFFFFF);
    graphics.m_280509_(x, y, x + width - 1, y + height - 1, 0xFF555555);
    graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFE7E7E7);
  }

  private static Component text(String key) {
    return DysonWorkbenchScreen.text(key);
  }
}
