/*
 * Draws one mission as a line of cells: an optional tick, then texts and repeated icons placed
 * left to right. The constructor decides whether the mission shows in full or compact form and
 * picks a font. It then lays the line out with layOutPopup for popups or layOutRow for list rows,
 * and sizes the widget from the result. Each layout stores cell j in cells[0][j] and writes the x
 * where the next cell starts into positions[0][j+1][0], so each cell begins where the previous one
 * ends. update paints the non-null cells at their positions, animating the tick of a completed
 * popup, and release frees the resources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.kulki.M;

public final class GoalView extends Widget {
    private final Skill goal;
    private final boolean popup;
    private final boolean completed;
    private final boolean unknown;
    /**
     * labelFont for popups, textFont for rows; its height becomes lineHeight.
     */
    private AdBanner font;
    private final int lineHeight;
    /**
     * cells[row][j] holds a String, Image or FrameAnimation; positions[row][j] holds that cell's
     * {x, y}.
     */
    private Object[][] cells;
    private final int rowCount;
    private int[][][] positions;
    /**
     * Set from outside; while it is true, a completed popup's tick is drawn without advancing, so
     * the animation and the vibration wait until it is false.
     */
    public boolean slidingIn;
    private boolean notified;
    private final boolean compact;

    private GoalView(final Skill goalRef, final GameView view, final Skill goalData, final boolean popup, final boolean compact) {
        super(view, MessageDialog.dialogWidth(), goalRef.game.textFont.height);
        this.goal = goalRef;
        this.popup = popup;
        // Only state 10 counts as completed; it adds the tick cell and forces the full form.
        switch (goalData.state) {
            case 10: {
                this.completed = true;
                break;
            }
            default: {
                this.completed = false;
                break;
            }
        }
        this.unknown = goalData.locked;
        // Completed missions always show in full. On level 3, slots 1 and 2 show in full once
        // after unlockOthers, and the flag is cleared on goalData so later views follow the
        // compact argument.
        if (this.completed) {
            this.compact = false;
        }
        else if (goalData.showFullOnce && goalRef.game.levelNumber == 3 && (goalData.slot == 1 || goalData.slot == 2)) {
            goalData.showFullOnce = false;
            this.compact = false;
        }
        else {
            this.compact = compact;
        }
        if (!this.popup) {
            this.font = goalRef.game.textFont;
        }
        else {
            this.font = goalRef.game.labelFont;
        }
        this.lineHeight = this.font.height;
        // Popups reserve two rows of twelve cells, but both layouts fill only row 0, so row 1
        // stays null and update skips it.
        this.rowCount = (this.popup ? 2 : 1);
        this.cells = new Object[this.rowCount][12];
        this.positions = new int[this.rowCount][12][2];
        int[] size;
        if (this.popup) {
            size = this.layOutPopup(goalData);
        }
        else {
            size = this.layOutRow(goalData);
        }
        // Height follows the layout; width shrinks to the layout's but never grows: with a dialog
        // width of 200, a 150-wide line gives 150 while a 230-wide line keeps 200.
        final int oldHeight = this.height;
        final int oldWidth = this.width;
        if (size[1] != oldHeight) {
            this.height = size[1];
        }
        if (size[0] <= oldWidth) {
            this.width = size[0];
        }
    }

    /**
     * Delegates to the private constructor with the same arguments.
     */
    GoalView(final Skill goalRef, final GameView view, final Skill goalData, final boolean popup, final boolean compact, final byte access) {
        this(goalRef, view, goalData, popup, compact);
    }

    /**
     * Must not run after release, which nulls cells and positions; the returned flag is the
     * inherited dirty state.
     */
    public final boolean update() {
        final Graphics g = this.graphics;
        this.pushClip();
        // Clips to the widget, so a line wider than the widget is cut at its width rather than
        // drawn past it.
        g.clipRect(0, 0, this.width, this.height);
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < 12; ++j) {
                if (this.cells[i][j] != null) {
                    final Object cell = this.cells[i][j];
                    if (cell instanceof String) {
                        this.font.drawString(g, (String)cell, this.positions[i][j][0], this.positions[i][j][1], 0);
                    }
                    else if (cell instanceof Image) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so positions are top-left
                        // corners.
                        g.drawImage((Image)cell, this.positions[i][j][0], this.positions[i][j][1], 20);
                    }
                    else if (cell instanceof FrameAnimation && this.completed && this.popup) {
                        if (!this.slidingIn) {
                            ((FrameAnimation)cell).advance(this.goal.game.elapsedDelta);
                            // notified makes the vibration happen once per view, on the first
                            // frame that advances.
                            if (!this.notified) {
                                this.notified = true;
                                this.goal.game.game.vibrate(M.missionVibration);
                            }
                        }
                        ((FrameAnimation)cell).draw(g);
                    }
                }
            }
        }
        this.popClip();
        return this.dirty;
    }

    private Image getIcon(final byte kind) {
        switch (kind) {
            default: {
                return null;
            }
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // Kinds 1 to 3 use stone images 0 to 2, kind 5 uses Listener.JOKER, kinds 6 and 7
                // use Listener.BOMB, and kinds 8 and 9 use images 3 and 4.
                return this.goal.game.getStoneImage(kind == 0 ? 0 : (kind == 1 ? 0 : (kind == 2 ? 1 : (kind == 3 ? 2 : (kind == 4 ? 0 : (kind == 5 ? Listener.JOKER : (kind == 6 ? Listener.BOMB : (kind == 7 ? Listener.BOMB : (kind == 8 ? 3 : (kind == 9 ? 4 : 0))))))))));
            }
            case 4: {
                // Rows use the scaled points image, popups the full-size one.
                return this.popup == false ? this.goal.game.pointsImageScaled : this.goal.game.pointsImage;
            }
            case 0: {
                return null;
            }
        }
    }

    /**
     * How many copies of the kind's icon are drawn side by side: 5, 6 and 7 for kinds 1 to 3, one
     * for kinds 4 to 9, none otherwise.
     */
    private static int iconCount(final byte kind) {
        switch (kind) {
            default: {
                return 0;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 6;
            }
            case 3: {
                return 7;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                return 1;
            }
            case 0: {
                return 0;
            }
        }
    }

    /**
     * Target text after the icons: kind 5 with required 2 gives " x2", kind 4 with required 250
     * gives " 250"; kind 0 and unknown kinds give an empty string.
     */
    private static String countLabel(final byte kind, final int required) {
        final StringBuffer sb = new StringBuffer();
        switch (kind) {
            default:
            case 0: {
                return "";
            }
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                sb.append(" x").append(required);
                return sb.toString();
            }
            case 4: {
                sb.append(" ").append(required);
                return sb.toString();
            }
        }
    }

    /**
     * Progress text as done, separator, required: required 10 with 4 remaining gives "6 z 10";
     * kind 0 and unknown kinds give an empty string.
     */
    private static String rangeLabel(final byte kind, final int remaining, final int required) {
        final StringBuffer sb = new StringBuffer();
        switch (kind) {
            default: {
                return "";
            }
            case 0: {
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                sb.append(required - remaining).append(" z ").append(required);
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Returns {width, height}: width is the x after the last cell and height is the tallest item
     * placed.
     */
    private int[] layOutPopup(final Skill goalData) {
        int index = 0;
        int x = 0;
        int height = 0;
        this.positions[0][0][0] = 0;
        this.positions[0][0][1] = 0;
        if (this.completed) {
            FrameAnimation tick = null;
            // Both conditions already hold here, since completed means state 10 and this layout
            // runs only for popups, so tick is not null below.
            if (goalData.state == 10 && this.popup) {
                tick = new FrameAnimation(this.goal.game.tickAnimImage, this.goal.game.tickAnimWidth, this.goal.game.tickAnimImage.getHeight(), 0, 0, 3, StoneLevelScreen.MISSION_VIBRATION, false);
            }
            this.cells[0][0] = tick;
            // The next cell starts after the animation frame plus one space.
            this.positions[0][1][0] = (x += tick.frameWidth + this.font.charWidth(' '));
            height = Math.max(height, tick.frameHeight);
            ++index;
        }
        // Full form: a verb cell, kept even when the verb is empty (zero width), so the icons
        // always start after it.
        if (!this.compact) {
            String verb;
            switch (Skill.kindOf(goalData)) {
                case 1:
                case 2:
                case 3: {
                    verb = "U\u0142\u00f3\u017c ";
                    break;
                }
                case 4: {
                    verb = "Zdob\u0105d\u017a ";
                    break;
                }
                case 5:
                case 6: {
                    verb = "Utw\u00f3rz ";
                    break;
                }
                case 7:
                case 8:
                case 9: {
                    verb = "Zbij ";
                    break;
                }
                default: {
                    verb = "";
                    break;
                }
            }
            this.cells[0][index] = verb;
            this.positions[0][index + 1][0] = (x += this.font.stringWidth(verb));
            height = Math.max(height, this.lineHeight);
            // Vertical centring against the tallest item so far: height 16 and line height 12 give
            // y 2; items placed earlier are not moved when a later one is taller.
            this.positions[0][index][1] = height - this.lineHeight >> 1;
            ++index;
        }
        final int iconCount = iconCount(Skill.kindOf(goalData));
        final Image icon = this.getIcon(Skill.kindOf(goalData));
        for (int i = 0; i < iconCount; ++i) {
            this.cells[0][i + index] = icon;
            // Icons overlap by one pixel: three 10-pixel icons from x 40 start at 40, 49 and 58,
            // leaving x at 67 before the increment below.
            this.positions[0][i + index + 1][0] = (x += icon.getWidth() - 1);
            height = Math.max(height, icon.getHeight());
            this.positions[0][i + index][1] = height - icon.getHeight() >> 1;
        }
        // One pixel of gap after the last icon, undoing the last overlap.
        ++x;
        int next = index + iconCount;
        if (!this.compact) {
            final String countText = countLabel(Skill.kindOf(goalData), goalData.required);
            this.cells[0][next] = countText;
            this.positions[0][next + 1][0] = (x += this.font.stringWidth(countText));
            height = Math.max(height, this.lineHeight);
            this.positions[0][next][1] = height - this.lineHeight >> 1;
            ++next;
        }
        // Compact, unfinished missions show progress instead of the target: a word cell, then
        // rangeLabel's text.
        if (!this.completed && this.compact) {
            String pastVerb;
            switch (Skill.kindOf(goalData)) {
                case 1: {
                    pastVerb = " u\u0142o\u017cono ";
                    break;
                }
                case 2:
                case 3: {
                    pastVerb = " ";
                    break;
                }
                case 4: {
                    pastVerb = " zdobyto ";
                    break;
                }
                case 5:
                case 6: {
                    pastVerb = " utworzono ";
                    break;
                }
                case 7:
                case 8:
                case 9: {
                    pastVerb = " zbito ";
                    break;
                }
                default: {
                    pastVerb = "";
                    break;
                }
            }
            this.cells[0][next] = pastVerb;
            this.positions[0][next + 1][0] = (x += this.font.stringWidth(pastVerb));
            height = Math.max(height, this.lineHeight);
            this.positions[0][next][1] = height - this.lineHeight >> 1;
            ++next;
            final String rangeText = rangeLabel(Skill.kindOf(goalData), goalData.remaining, goalData.required);
            this.cells[0][next] = rangeText;
            this.positions[0][next + 1][0] = (x += this.font.stringWidth(rangeText));
            height = Math.max(height, this.lineHeight);
            this.positions[0][next][1] = height - this.lineHeight >> 1;
        }
        return new int[] { x, height };
    }

    /**
     * Builds a list row: a tick column, the slot label, then either "?" for a locked mission or
     * its verb, icons and target or progress; returns {width, height}.
     */
    private int[] layOutRow(final Skill goalData) {
        int index = 0;
        int height = 0;
        int x;
        this.positions[0][0][0] = 0;
        this.positions[0][0][1] = 0;
        if (this.completed) {
            Image tick;
            switch (goalData.state) {
                case 10: {
                    tick = (this.popup == false) ? this.goal.game.tickImageScaled : this.goal.game.tickImage;
                    break;
                }
                default: {
                    tick = null;
                    break;
                }
            }
            this.cells[0][0] = tick;
            // The width uses the scaled tick even when the full-size one is drawn.
            this.positions[0][1][0] = x = this.goal.game.tickImageScaled.getWidth() + this.font.charWidth(' ');
            height = Math.max(0, tick.getHeight());
        }
        else {
            // Unfinished rows reserve the same width and leave the cell empty, so labels line up
            // across rows.
            this.positions[0][1][0] = x = this.goal.game.tickImageScaled.getWidth() + this.font.charWidth(' ');
        }
        ++index;
        this.cells[0][1] = Skill.label(goalData.slot);
        // the widest slot label is measured once and cached for all views
        if (Skill.getLabelWidth() == -1) {
            int widest = 0;
            for (byte slot = 0; slot < 3; slot++) {
                widest = Math.max(widest, this.font.stringWidth(Skill.label(slot)) + this.font.charWidth(' '));
            }
            Skill.setLabelWidth(widest);
        }
        // Advancing by the cached widest label aligns the following cells in all three rows.
        this.positions[0][2][0] = (x += Skill.getLabelWidth());
        height = Math.max(height, this.lineHeight);
        ++index;
        // A locked mission shows only "?" and none of its details.
        if (this.unknown) {
            this.cells[0][2] = "?";
            this.positions[0][3][0] = (x += this.font.stringWidth("?"));
            height = Math.max(height, this.lineHeight);
        }
        else {
            if (!this.compact) {
                String verb;
                switch (Skill.kindOf(goalData)) {
                    case 4: {
                        verb = "Zdob\u0105d\u017a ";
                        break;
                    }
                    case 5:
                    case 6: {
                        verb = "Utw\u00f3rz ";
                        break;
                    }
                    case 7:
                    case 8:
                    case 9: {
                        verb = "Zbij ";
                        break;
                    }
                    default: {
                        verb = "";
                        break;
                    }
                }
                // Kinds 1 to 3 get no verb, and an empty verb takes no cell, so the icons start at
                // cell 2 instead of 3.
                if (!verb.equals("")) {
                    this.cells[0][2] = verb;
                    this.positions[0][3][0] = (x += this.font.stringWidth(verb));
                    height = Math.max(height, this.lineHeight);
                    ++index;
                }
            }
            final int iconCount = iconCount(Skill.kindOf(goalData));
            final Image icon = this.getIcon(Skill.kindOf(goalData));
            for (int i = 0; i < iconCount; ++i) {
                this.cells[0][i + index] = icon;
                this.positions[0][i + index + 1][0] = (x += icon.getWidth() - 1);
                // Icons are centred against the height before their own is counted; text cells in
                // this layout keep y 0.
                this.positions[0][i + index][1] = height - icon.getHeight() >> 1;
            }
            ++x;
            if (icon != null) {
                height = Math.max(height, icon.getHeight());
            }
            int next = index + iconCount;
            // The full form ends with countLabel's target; the compact form shows a word cell and
            // rangeLabel's progress instead.
            if (!this.compact) {
                final String countText = countLabel(Skill.kindOf(goalData), goalData.required);
                this.cells[0][next] = countText;
                this.positions[0][next + 1][0] = (x += this.font.stringWidth(countText));
                height = Math.max(height, this.lineHeight);
            }
            else {
                String pastVerb;
                switch (Skill.kindOf(goalData)) {
                    case 1: {
                        pastVerb = " ";
                        break;
                    }
                    case 2:
                    case 3: {
                        pastVerb = " ";
                        break;
                    }
                    case 4: {
                        pastVerb = " ";
                        break;
                    }
                    case 5:
                    case 6: {
                        pastVerb = " utworzono ";
                        break;
                    }
                    case 7:
                    case 8:
                    case 9: {
                        pastVerb = " zbito ";
                        break;
                    }
                    default: {
                        pastVerb = "";
                        break;
                    }
                }
                this.cells[0][next] = pastVerb;
                this.positions[0][next + 1][0] = (x += this.font.stringWidth(pastVerb));
                height = Math.max(height, this.lineHeight);
                ++next;
                final String rangeText = rangeLabel(Skill.kindOf(goalData), goalData.remaining, goalData.required);
                this.cells[0][next] = rangeText;
                this.positions[0][next + 1][0] = (x += this.font.stringWidth(rangeText));
                height = Math.max(height, this.lineHeight);
            }
        }
        return new int[] { x, height };
    }

    /**
     * Drops the font, the arrays and any animation's image; the view cannot be drawn afterwards.
     */
    @Override
    public final void release() {
        this.font = null;
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < 12; ++j) {
                Object cell;
                if (this.cells[i][j] != null && !((cell = this.cells[i][j]) instanceof String) && !(cell instanceof Image)
                        && cell instanceof FrameAnimation) {
                    ((FrameAnimation)cell).image = null;
                }
            }
        }
        this.cells = null;
        this.positions = null;
    }
}
