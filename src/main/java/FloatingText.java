/*
 * Runs one reusable on-screen effect as a small state machine. showNumber and showText put it into
 * state 1, a popup rising above a unit, and showAnimation puts it into state 2, a sheet animation
 * at a fixed position. update advances the motion or frame once per call and returns state to 0
 * when done, and draw renders the active state relative to the camera. A popup reads its unit from
 * world.actors by targetIndex on every draw, so that index must stay valid while state is 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Floating damage numbers, text popups and one-shot effect animations.
 */
public final class FloatingText {
    private static byte KIND_NUMBER = 0;
    private static byte KIND_CRIT_NUMBER = 1;
    public static byte KIND_TEXT = 2;
    private World world;
    public byte state;// 0=unused, 1=number/text popup, 2=animation
    private byte lifetime;
    private byte remaining;
    private int value;
    private String text;
    private int digitCount;
    private SpriteSheet sheet;
    private int frameCount;
    private short currentFrame;
    private int sequence;
    private int position;
    private int x, y;
    private short tick; // animation tick
    private short targetIndex; // index of the unit this follows
    private int kind; // 0=damage, 1=crit, 2=text

    public FloatingText(World w) {
        world = w;
        state = 0;
        sheet = world.effectSheet;
    }

    public final void update() {
        if (state == 1) {
            // A popup lasts lifetime updates after showNumber or showText, and ends on the update
            // that finds remaining at 0.
            if (remaining == 0) {
                state = 0;
                return;
            }
            // Text rises a steady 3 pixels per update. Numbers rise 7 while more than 8 updates
            // remain, then 5, 4, 3, 2, 1 for remaining 8 down to 4, and at 3 jump to the end. With
            // lifetime 10 a number rises 29 pixels and is gone after the ninth update.
            if (kind == KIND_TEXT) y -= 3;
            else if (remaining > 8) {y -= 7;}
            else if (remaining > 3) {y -= (remaining - 3);}
            else if (remaining > 2) {
                remaining = 1;
            }
            remaining = (byte) (remaining - 1);
        } else if (state == 2) {
            // The effect ends in the same update that reaches the last frame index, and tick and
            // frame are reset for reuse.
            tick = (short) (tick + 1);
            currentFrame = sheet.frameAt(sequence, position, tick);
            if (currentFrame >= frameCount - 1) {
                tick = 0;
                currentFrame = 0;
                state = 0;
            }
        }
    }

    /**
     * Any style other than the two number kinds only gets lifetime 6.
     */
    public final void showNumber(int fromIndex, int value, int style) {
        state = 1;
        targetIndex = (short) fromIndex;
        kind = style;
        y = world.actors[targetIndex].y;
        if (style == KIND_NUMBER || style == KIND_CRIT_NUMBER) {
            this.value = value;
            lifetime = (byte) (Draw.random(4) + 10);
            // Counts decimal digits by repeated division: 0 gives 1, 1234 gives 4, and negatives
            // give 1.
            digitCount = 1;
            int temp = value;
            while (temp / 10 > 0) {
                temp /= 10;
                digitCount++;
            }
            // The digit image is a strip of ten glyphs, so its width / 10 is one digit. The number
            // is centred on the unit by half its total width, then jittered by -10 plus
            // Draw.random(20).
            x = world.actors[targetIndex].x - (
                    (ImageBank.images[(style == KIND_NUMBER ? ImageIds.damageDigits : ImageIds.critDigits)].getWidth() / 10 * digitCount) >> 1
            ) - 10 + Draw.random(20);
        } else {
            lifetime = 6;
        }
        remaining = lifetime;
    }

    public final void showText(int fromIndex, String text, int style) {
        state = 1;
        targetIndex = (short) fromIndex;
        kind = style;
        // Non-text styles keep y = 10, while KIND_TEXT replaces it with a point 24 pixels above
        // the unit and a random horizontal offset from -20.
        y = 10;
        if (style == KIND_TEXT) {
            x = world.actors[fromIndex].x - 20 + Draw.random(40);
            y = world.actors[fromIndex].y - 24;
            this.text = text;
            // 14 updates at 3 pixels each lift the text 42 pixels before it ends.
            lifetime = 14;
            digitCount = 1;
        } else {
            lifetime = 6;
        }
        remaining = lifetime;
    }

    public final void draw(Graphics g, int cam_x, int cam_y) {
        if (state == 1) {
            if (kind == KIND_NUMBER || kind == KIND_CRIT_NUMBER) {
                // Without the digit image the number is drawn in red with the system font,
                // anchored HCENTER|BOTTOM (33) over the unit's own x rather than the jittered x.
                if (ImageBank.images[ImageIds.damageDigits] == null) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(0xFF0000);
                    g.drawString("" + value, world.actors[targetIndex].x - cam_x, y - cam_y - world.actors[targetIndex].height - 2, 33);
                } else if (value >= 0) {
                    if (kind == KIND_NUMBER) {
                        Draw.drawNumber(g, ImageIds.damageDigits, value, x - cam_x, y - cam_y - world.actors[targetIndex].height - 8, ImageBank.images[ImageIds.damageDigits].getWidth() / 10, 1, 0, 20);
                    } else {
                        Draw.drawNumber(g, ImageIds.critDigits, value, x - cam_x, y - cam_y - world.actors[targetIndex].height - 8, ImageBank.images[ImageIds.critDigits].getWidth() / 10, 1, 0, 20);
                    }
                }
            } else if (kind == KIND_TEXT) {
                g.setClip(0, 0, 320, 240);
                int textX = x;
                // mapWidth << 4 (times 16) is the right bound in pixels.
                int textW = World.mapWidth << 4;
                // keep the text inside the map horizontally
                int half = GameCanvas.font.stringWidth(text) / 2;
                // startX is the centre for anchor 17 (HCENTER|TOP), clamped to [half, textW -
                // half]; with half 30 and x 10 it becomes 30, so the text starts at the left edge.
                int startX = half;
                if (textX >= half) {
                    startX = (textX > textW - half) ? (textW - half) : textX;
                }
                Draw.drawText(g, text, startX - cam_x, y - cam_y, 17, 0xFFFFFF, 0);
            }
        } else if (state == 2) {
            sheet.draw(g, x - cam_x, y - cam_y, sequence, position, currentFrame);
        }
    }

    public final void showAnimation(short animId, int subId, int screenX, int screenY) {
        state = 2;
        // In state 2, kind only holds the animation id and is not read, and targetIndex -1 marks
        // that no unit is followed.
        kind = animId;
        targetIndex = -1;
        sequence = sheet.animationIndex(animId);
        position = sheet.actionIndex(sequence, subId);
        frameCount = sheet.frameCount(sequence, position);
        // With tick at -1, the first update steps to the frame for tick 0.
        tick = -1;
        currentFrame = 0;
        x = screenX;
        y = screenY;
    }
}
