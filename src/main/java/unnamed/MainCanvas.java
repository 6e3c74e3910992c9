/*
 * Draws the controller's state and turns keys into controller calls. A prompt, when set, replaces
 * the list: paint shows only its wrapped text and FIRE goes to onMainAction. Otherwise rows run
 * from firstIndex, -1 for the teaser row when the controller has an active item, to the last
 * shortcut; UP and DOWN move the focus, refresh clamps it and FIRE selects. Each time the canvas
 * is shown it asks the controller to save and update.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lorvozo.globallauncher.Controller;

/**
 * The launcher's main screen: the teaser strip on top and the shortcuts below, or a prompt.
 */
public final class MainCanvas extends Canvas {
    /** 0 the list, 2 delete mode. */
    public int mode;
    /** The prompt's kind: 0 an entry's text before it opens, 1 the list-full notice. */
    public int subMode;
    /** The focused entry; -1 is the teaser. */
    public int input;
    private String prompt;
    private int scroll;
    private final Controller controller;

    public MainCanvas(Controller controller) {
        this.controller = controller;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        repaint();
    }

    public final void showPrompt(String text, int subMode) {
        prompt = text;
        this.subMode = subMode;
        repaint();
    }

    /** Closes the prompt. */
    public final void commit() {
        prompt = null;
        repaint();
    }

    /** Keeps the focus on an entry that is there. */
    public final void refresh() {
        // With a teaser and 3 items the range is -1 to 2, so 5 becomes 2 and -3 becomes -1; with
        // no teaser and no items input ends at 0 though no row exists, which is why keyPressed
        // checks itemCount before selecting.
        input = Math.max(firstIndex(), Math.min(input, controller.state.itemCount() - 1));
    }

    private int firstIndex() {
        return controller.hasActiveItem() ? -1 : 0;
    }

    private ContentElement element(int index) {
        return index == -1 ? controller.state.activeTeaser.content : controller.state.getItem(index);
    }

    /**
     * Adds 4 pixels for the 2-pixel margin above and below; a 16-pixel font with a 24-pixel image
     * gives 28.
     */
    private static int height(ContentElement element, Font font) {
        int height = font.getHeight();
        if (element != null && element.image != null) {
            height = Math.max(height, element.image.getHeight());
        }
        return height + 4;
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0);
        if (prompt != null) {
            paintPrompt(g, font, width);
            return;
        }
        int first = firstIndex();
        int count = controller.state.itemCount();
        int top = 0;
        // First pass: finds the focused row's top and moves scroll just enough to show all of it;
        // screen 100, row top 120, height 28 and scroll 0 give max(min(0, 120), 120 + 28 - 100) =
        // 48.
        for (int i = first; i < count; i++) {
            int height = height(element(i), font);
            if (i == input) {
                scroll = Math.max(Math.min(scroll, top), top + height - getHeight());
            }
            top += height;
        }
        int y = -scroll;
        for (int i = first; i < count; i++) {
            ContentElement element = element(i);
            int height = height(element, font);
            if (i == input) {
                // Reddish focus in delete mode, bluish otherwise.
                g.setColor(mode == 2 ? 0xFF9090 : 0x9090FF);
                g.fillRect(0, y, width, height);
            }
            g.setColor(0);
            int x = 2;
            if (element != null && element.image != null) {
                g.drawImage(element.image, x, y + 2, Graphics.TOP | Graphics.LEFT);
                x += element.image.getWidth() + 4;
            }
            if (element != null && element.label != null) {
                g.drawString(element.label, x, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            // i >= 0 skips the teaser row; only items that are not locked get the delete mark.
            if (mode == 2 && i >= 0 && !controller.state.getItem(i).locked) {
                g.drawString("X", width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
            y += height;
        }
    }

    /** The prompt's text, broken into lines at spaces. */
    private void paintPrompt(Graphics g, Font font, int width) {
        int y = 2;
        int start = 0;
        // Each line takes the first word even when it is too wide, then adds words while the
        // trimmed text fits in width - 4; for aa bb cc with room for aa bb, the first line is aa
        // bb and the next starts at the space before cc, which trim drops. Lines past the bottom
        // are not shown.
        while (start < prompt.length()) {
            int end = prompt.indexOf(' ', start + 1);
            int fit = end < 0 ? prompt.length() : end;
            while (end >= 0) {
                int next = prompt.indexOf(' ', end + 1);
                next = next < 0 ? prompt.length() : next;
                if (font.stringWidth(prompt.substring(start, next).trim()) > width - 4) {
                    break;
                }
                fit = next;
                end = next < prompt.length() ? next : -1;
            }
            g.drawString(prompt.substring(start, fit).trim(), 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = fit;
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (prompt != null) {
            if (action == FIRE) {
                controller.onMainAction();
            }
        } else if (action == UP || action == DOWN) {
            input += action == UP ? -1 : 1;
            refresh();
            repaint();
        } else if (action == FIRE && input < controller.state.itemCount()) {
            controller.selectItem(input);
        }
    }

    /**
     * Runs on every return to this screen, not only the first.
     */
    protected final void showNotify() {
        controller.saveAndUpdate();
    }
}
