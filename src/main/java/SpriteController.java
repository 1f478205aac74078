import javax.microedition.lcdui.game.Sprite;

/**
 * Animates one sprite. Once started, each update steps the sprite's frame sequence, so a sequence
 * that repeats an index holds that frame for as many updates. The mode is the owner's motion
 * state: 20 while gliding, 80 while climbing.
 */
public final class SpriteController {

    private final Sprite sprite;
    private int mode;
    private boolean started;

    public SpriteController(Sprite sprite, int[] frames, int step, int mode) {
        this.sprite = sprite;
        this.mode = mode;
    }

    public final void start() {
        started = true;
    }

    /**
     * Moves the sprite on one frame; a controller that was never started leaves it alone.
     */
    public final void update(int frameDelta) {
        if (started) {
            sprite.nextFrame();
        }
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
