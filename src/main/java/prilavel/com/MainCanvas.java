/*
 * Settings screen that draws a shared menu over a cached background and edits values held in
 * AppConfig. On the first paint it renders the background and title into app.mainMenu.buffer while
 * advancing the loading indicator. Every later paint copies that buffer and adds either the menu
 * or a slider dialog. Key presses drive a small state machine in mode: the main list opens the
 * two-entry list, a slider, or a TitleCanvas, and the back keys step back to the main list or,
 * from it, save and return to the screen given to the constructor. Pointer gestures are turned
 * into the same key codes and sent through keyPressed.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings canvas with these modes: 1 main list, 2 two-entry list, 3 speed slider (1..10), 5
 * backlight slider (0..100 in steps of 10).
 */
public final class MainCanvas extends Canvas {
  private JameolAhkam app;
  /**
   * The menu object is shared with the rest of the app (app.selectOption), and rebuildMenu
   * re-initialises it each time this canvas switches between list modes.
   */
  private SelectMenu menu;
  private EmptyHolder screen;
  private FontSizeScreen subScreen;
  /**
   * While true, keyPressed ignores input. It is set back to true before opening a TitleCanvas, so
   * that returning here rebuilds the background buffer.
   */
  private boolean firstPaint = true;
  /**
   * Set during the first-paint build, so a paint that arrives meanwhile only draws the loading
   * indicator instead of starting the build again.
   */
  private boolean busy = false;
  private boolean pendingRepaint = false;
  /**
   * This is the screen shown again when the main list is left with a back key; it is cast to
   * ImageGridCanvas at that point.
   */
  private Object returnScreen;
  private byte mode = 1;
  // menu entry ids; the label of an entry is at index id - 2
  private byte[] menuIds;
  /**
   * This is the row confirmed last in the main list. Because it changes only on a confirm key, it
   * still names the entry that opened a sub-mode when that sub-mode is left.
   */
  private short selected = 0;

  public MainCanvas(JameolAhkam display, Object canvas) {
    this.setFullScreenMode(true);
    this.app = display;
    this.returnScreen = canvas;
    this.menu = this.app.selectOption;
  }

  public final void paint(Graphics graphics) {
    if (this.firstPaint) {
      // A repaint triggered by the loading indicator during the build lands here.
      if (this.busy) {
        this.app.loading.drawLoading(graphics);
      } else {
        this.busy = true;
        // The loading indicator gets restarted with the count 3, and is then advanced once after
        // each of the three build steps below.
        this.app.loading.restart(this, 3);
        this.app.loading.advance();
        Graphics bufferGraphics = this.app.mainMenu.buffer.getGraphics();
        this.app.mainMenu.drawBackground(bufferGraphics, false);
        this.app.headerfooter.drawTitle(bufferGraphics, 9);
        this.app.loading.advance();
        this.rebuildMenu();
        this.app.loading.advance();
        this.busy = false;
        this.firstPaint = false;
        // The build drew only into the off-screen buffer, so a second paint is needed to show it.
        this.repaint();
      }
    } else {
      if (this.menu.isChanged()) {
        // When only the highlighted row changed, just the selection is repainted and the full
        // redraw is skipped.
        this.menu.paintSelection(graphics);
      } else {
        graphics.drawImage(this.app.mainMenu.buffer, 0, 0, 0);

        // Slider modes draw a 90-pixel-high rounded box centred on the screen over the copied
        // background.
        if (this.mode == 3 || this.mode == 5) {
          int boxWidth;
          int step;
          int barWidth;
          int barX;
          int barY;
          if (this.mode == 3) {
            // The box is inset by four margins in total, two on each side. For example, with
            // screenWidth 240 and margin 5 the box is 220 wide at x 10.
            boxWidth = (AppConfig.screenWidth - (AppConfig.margin << 2));
            graphics.setColor(AppConfig.colorWarm);
            graphics.fillRoundRect(((AppConfig.screenWidth - boxWidth) / 2),
                ((AppConfig.screenHeight - 90) / 2), boxWidth, 90, 15, 15);
            graphics.setColor(AppConfig.colorTint);
            graphics.drawRoundRect(((AppConfig.screenWidth - boxWidth) / 2)
                + 2, ((AppConfig.screenHeight - 90) / 2) + 2, boxWidth - 4, 86, 15, 15);

            Image arr = AppConfig.app.selectOption.getSelectedArrow();
            // Values 1..10 give 10 arrow positions and 9 gaps. For example, with screenWidth 240
            // and a 10-pixel arrow, step is (240 - 40 - 20) / 9 = 20, barWidth is 190 and barX is
            // 25, so autoPlaySeconds 4 puts the arrow at x 85.
            step = (((AppConfig.screenWidth - 20 * 2 - arr
                .getWidth() * 2)) / 9);
            barWidth = (step * 9) + arr.getWidth();
            graphics.setColor(AppConfig.colorTint);
            barX = ((AppConfig.screenWidth - barWidth) / 2);
            // The 2-pixel bar sits at the vertical middle of the box, and the arrow is centred on
            // it.
            barY = (((AppConfig.screenHeight - 90) / 2) + 45);
            graphics.fillRect(barX, barY, barWidth, 2);
            graphics.drawImage(arr, barX + step * (AppConfig.autoPlaySeconds - 1), barY
                - (arr.getHeight() / 2) + 1, 0);

            // This title line is drawn just above the box, one line height over its top edge.
            byte[] buffer = new byte[] { 21, 11, 4, -33, 61, 21, 1, 23, -33,
                54, 13, 102, 41, -33, 21, 6, 112, -33 };

            // The value line is prefix, digits of AppConfig.autoPlaySeconds, then suffix.
            byte[] buffer1;
            byte[] buffer3 = new byte[] { -57, -33 };
            byte[] buffer4 = ByteUtil.toDigits(AppConfig.autoPlaySeconds);
            byte[] buffer5 = new byte[] { -33, 44, 1, 24, 33, 113, -33, -58 };

            buffer1 = new byte[buffer3.length + buffer4.length
                + buffer5.length];
            System.arraycopy(buffer3, 0, buffer1, 0, buffer3.length);
            System.arraycopy(buffer4, 0, buffer1, buffer3.length,
                buffer4.length);
            System.arraycopy(buffer5, 0, buffer1, buffer3.length
                + buffer4.length, buffer5.length);

            // Each line is measured with pageCodec.textWidth and centred horizontally.
            // setLineWidth gets the same width, so the line fits on the single allowed line.
            short width = AppConfig.app.pageCodec.textWidth(buffer, 0,
                buffer.length);
            int baseX = (AppConfig.screenWidth - width) / 2;

            AppConfig.app.titrFont.setGraphics(graphics);
            AppConfig.app.titrFont.setMaxLines(1);
            AppConfig.app.titrFont.setText(buffer, 0, buffer.length);
            AppConfig.app.titrFont.setLineWidth(width);
            AppConfig.app.titrFont.setOrigin(baseX, (((AppConfig.screenHeight - 90) / 2))
                - AppConfig.app.titrFont.lineHeight);
            AppConfig.app.titrFont.draw();

            width = AppConfig.app.pageCodec.textWidth(buffer1, 0,
                buffer1.length);
            baseX = (AppConfig.screenWidth - width) / 2;

            AppConfig.app.titrFont.setText(buffer1, 0, buffer1.length);
            AppConfig.app.titrFont.setLineWidth(width);
            // The value line sits one line height above the bar, inside the box.
            AppConfig.app.titrFont.setOrigin(baseX, barY
                - AppConfig.app.titrFont.lineHeight);
            AppConfig.app.titrFont.draw();
          } else {
            boxWidth = (AppConfig.screenWidth - (AppConfig.margin << 2));
            graphics.setColor(AppConfig.colorWarm);
            graphics.fillRoundRect(((AppConfig.screenWidth - boxWidth) / 2),
                ((AppConfig.screenHeight - 90) / 2), boxWidth, 90, 15, 15);
            graphics.setColor(AppConfig.colorTint);
            graphics.drawRoundRect(((AppConfig.screenWidth - boxWidth) / 2)
                + 2, ((AppConfig.screenHeight - 90) / 2) + 2, boxWidth - 4, 86, 15, 15);

            Image arr = AppConfig.app.selectOption.getSelectedArrow();
            // Eleven tab positions (0, 10, ... 100) leave 10 gaps, and the arrow index is
            // backlightLevel / 10.
            step = (((AppConfig.screenWidth - 20 * 2 - arr
                .getWidth() * 2)) / 10);
            barWidth = (step * 10) + arr.getWidth();
            graphics.setColor(AppConfig.colorTint);
            barX = ((AppConfig.screenWidth - barWidth) / 2);
            barY = (((AppConfig.screenHeight - 90) / 2) + 45);
            graphics.fillRect(barX, barY, barWidth, 2);
            graphics.drawImage(arr, barX + step * (AppConfig.backlightLevel / 10), barY
                - (arr.getHeight() / 2) + 1, 0);

            byte[] buffer = new byte[] { 21, 33, 62, 0, 23, -33, 12, 26, 68,
                25, 1, 32, 31, -33, 72, 95, 55, 113 };

            byte[] buffer1;
            byte[] buffer3 = new byte[] { -57, -33 };
            byte[] buffer5 = new byte[] { -33, 10, 12, 72, 11, -33, -58, -33 };

            // At level 0 a fixed line without digits replaces the prefix, number and suffix line.
            if (AppConfig.backlightLevel == 0) {
              buffer1 = new byte[] { -57, -33, 91, 33, 13, 18, 88, 1, 108,
                  -33, -58 };
            } else {
              byte[] buffer4 = ByteUtil.toDigits(AppConfig.backlightLevel);

              buffer1 = new byte[buffer3.length + buffer4.length
                  + buffer5.length];
              System.arraycopy(buffer3, 0, buffer1, 0, buffer3.length);
              System.arraycopy(buffer4, 0, buffer1, buffer3.length,
                  buffer4.length);
              System.arraycopy(buffer5, 0, buffer1, buffer3.length
                  + buffer4.length, buffer5.length);
            }

            short width = AppConfig.app.pageCodec.textWidth(buffer, 0,
                buffer.length);
            int baseX = (AppConfig.screenWidth - width) / 2;

            AppConfig.app.titrFont.setGraphics(graphics);
            AppConfig.app.titrFont.setMaxLines(1);
            AppConfig.app.titrFont.setText(buffer, 0, buffer.length);
            AppConfig.app.titrFont.setLineWidth(width);
            AppConfig.app.titrFont.setOrigin(baseX, (((AppConfig.screenHeight - 90) / 2))
                - AppConfig.app.titrFont.lineHeight);
            AppConfig.app.titrFont.draw();

            width = AppConfig.app.pageCodec.textWidth(buffer1, 0,
                buffer1.length);
            baseX = (AppConfig.screenWidth - width) / 2;
            AppConfig.app.titrFont.setText(buffer1, 0, buffer1.length);
            AppConfig.app.titrFont.setLineWidth(width);
            AppConfig.app.titrFont.setOrigin(baseX, barY
                - AppConfig.app.titrFont.lineHeight);
            AppConfig.app.titrFont.draw();
          }
        } else {
          // List modes draw their own footer labels and the menu, then return early and skip the
          // slider footer below.
          this.app.headerfooter.drawLabels(graphics, (byte) 5, (byte) 0,
              (byte) 3);
          this.menu.paint(graphics);
          return;
        }

        // This footer applies only to the slider modes.
        this.app.headerfooter.drawLabels(graphics, (byte) 0, (byte) 0, (byte) 3);
      }
    }
  }

  protected final void keyPressed(int keyCode) {
    if (this.firstPaint) {
      return;
    }
    boolean changed = false;
    // In a slider mode, -4 raises and -3 lowers the value within its range. A key that cannot
    // change the value, including one already at a bound, falls through to the general handling
    // below, where -3 and -4 have no case and do nothing.
    if (this.mode == 5) {
      if (keyCode == -4) {
        if (AppConfig.backlightLevel < 100) {
          // Steps of 10 keep the level on the 0..100 grid that paint divides by 10.
          AppConfig.backlightLevel += 10;
          changed = true;
        }
      } else if (keyCode == -3 && AppConfig.backlightLevel > 0) {
        AppConfig.backlightLevel -= 10;
        changed = true;
      }
      if (changed) {
        this.repaint();
        return;
      }
    } else if (this.mode == 3) {
      if (keyCode == -4) {
        if (AppConfig.autoPlaySeconds < 10) {
          AppConfig.autoPlaySeconds++;
          changed = true;
        }
      } else if (keyCode == -3 && AppConfig.autoPlaySeconds > 1) {
        AppConfig.autoPlaySeconds--;
        changed = true;
      }
      if (changed) {
        this.repaint();
        return;
      }
    }

    if (keyCode == -1) {
      this.menu.moveUp();
      this.repaint();
    } else if (keyCode == -2) {
      this.menu.moveDown();
      this.repaint();
    } else if (keyCode == -5 || keyCode == -6 || keyCode == -21) {
      // Any pending menu scroll task is cancelled before the selected row is read, so the row
      // cannot move after it has been taken.
      this.menu.cancelScrollTask();
      this.selected = this.menu.getSelectedIndex();
      if (this.mode == 1) {
        // menuIds maps the visible row to its entry id, since entry 5 appears only while
        // AppConfig.backlightSupported.
        switch (this.menuIds[this.selected]) {
        case 2:
          this.mode = 2;
          this.rebuildMenu();
          this.repaint();
          break;
        case 3:
          this.mode = 3;
          this.subScreen = new FontSizeScreen();
          this.repaint();
          break;
        case 5:
          this.mode = 5;
          this.screen = new EmptyHolder();
          this.repaint();
          break;
        case 4:
          // Resetting firstPaint makes this canvas rebuild its buffer and ignore keys until that
          // is done, when it is shown again.
          this.firstPaint = true;
          // The new TitleCanvas receives this canvas, presumably as the screen to go back to.
          TitleCanvas titleCanvas = new TitleCanvas(AppConfig.app, this);
          AppConfig.app.setCurrent(titleCanvas);
          break;
        }
      } else {
        if (this.mode == 2) {
          // The confirmed row index is stored as the setting, and the entry list is rebuilt with
          // its selection on row 0, the entry that opens this list.
          AppConfig.menuState = (byte) this.selected;
          this.selected = 0;
          this.mode = 1;
          this.rebuildMenu();
          this.repaint();
        }
      }
    } else if (keyCode == -7 || keyCode == -22 || keyCode == -11) {
      this.menu.cancelScrollTask();
      if (this.mode == 1) {
        // Leaving the main list saves data through app.saveData and then shows returnScreen.
        this.app.saveData();
        this.app.setCurrent((ImageGridCanvas) this.returnScreen);
      } else {
        // Leaving a sub-mode drops its helper objects. rebuildMenu then restores the main list
        // with the highlight on selected, the entry that opened the sub-mode.
        this.subScreen = null;
        this.screen = null;
        this.mode = 1;
        this.rebuildMenu();
        this.repaint();
      }
    }
  }

  protected final void keyRepeated(int keyCode) {
    // Held keys repeat the press, so sliders and lists keep stepping while the key is down.
    this.keyPressed(keyCode);
  }

  protected final void pointerPressed(int x, int y) {
    // Only the press is recorded here; the gesture is resolved on release or drag.
    this.app.pointerManager.pressed(x, y);
  }

  /**
   * Release gestures are mapped onto key codes so that touch input shares the keyPressed logic.
   */
  protected final void pointerReleased(int x, int y) {
    this.app.pointerManager.released(x, y);
    byte gesture = this.app.pointerManager.getGesture();
    switch (gesture) {
    case 20:
      int selIndex = this.menu.getSelectedIndex();
      int tapIndex = this.menu.indexAt(x, y);
      // A tap on the highlighted row confirms it. A tap on another row only repaints, and a tap
      // outside any row (-1) does nothing.
      if (tapIndex != -1) {
        if (tapIndex == selIndex) {
          keyPressed(-5);
        } else {
          this.repaint();
        }
      }
      break;
    case 32:
      this.keyPressed(-5);
      break;
    case 31:
      this.keyPressed(-6);
      break;
    case 33:
      this.keyPressed(-7);
      break;
    default:
      break;
    }
  }

  /**
   * Drag gestures map to -2, -1, -3 and -4, which move the list or the slider value the same way
   * the keys do.
   */
  protected final void pointerDragged(int x, int y) {
    this.app.pointerManager.dragged(x, y);
    byte gesture = this.app.pointerManager.getGesture();
    switch (gesture) {
    case 21:
      this.keyPressed(-2);
      break;
    case 23:
      this.keyPressed(-1);
      break;
    case 24:
      this.keyPressed(-3);
      break;
    case 22:
      this.keyPressed(-4);
      break;
    default:
      break;
    }
  }

  /**
   * The colours are set in every mode, but only modes 1 and 2 rebuild the item list. Slider modes
   * keep the main list that was already loaded.
   */
  private void rebuildMenu() {
    this.menu.setBackColor(AppConfig.colorWarm);
    this.menu.setBorderColor(AppConfig.colorTint);
    if (this.mode == 1) {
      byte[][] labels = { { 50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 113, -33,
          102, 110, 33, 11 },
          { 61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12,
              -33, -33, 21, 6, 112 },
          { 24, 27, 85, -33, 98, 110, 111 },
          { 5, 25, 17, 33, 111, -33, 24, 27, 12, -33, 72, 95, 55, 113, -33, 24,
              22, 1, 32, 16 } };

      // There are three entries, or four while AppConfig.backlightSupported. When count is 3, menuIds[3] stays 0
      // and is never read.
      int count = labels.length - 1;
      // menuIds always has four slots, although only count of them are read.
      this.menuIds = new byte[labels.length];
      this.menuIds[0] = 2;
      this.menuIds[1] = 3;
      this.menuIds[2] = 4;
      if (AppConfig.backlightSupported) {
        count++;
        this.menuIds[3] = 5;
      }

      byte[][] tempLabels = new byte[count][];

      for (int i = 0; i < count; i++) {
        // Each visible row takes the label at its id minus 2. For example, with backlight
        // supported, row 3 has id 5 and takes labels[3].
        tempLabels[i] = labels[this.menuIds[i] - 2];
      }

      // initGrid gets the row count before setItemBytes supplies the labels.
      this.menu.initGrid(this, tempLabels.length, false, true, false);
      this.menu.setItemBytes(tempLabels);
      this.menu.setSelected(this.selected);
    } else if (this.mode == 2) {
      byte[][] flist = { { 24, 27, 102, 33, 1 },
          { 15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23 } };
      this.menu.initGrid(this, flist.length, false, true, false);
      this.menu.setItemBytes(flist);
      // The highlight starts on the row confirmed last in this list, which keyPressed stored in
      // AppConfig.menuState.
      this.menu.setSelected(AppConfig.menuState);
    }
  }
}
