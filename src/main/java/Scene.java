/**
 * The play clock: counts the frames of play while the scene is active and not paused. Table's
 * timed steps read it, so a paused game never loses time.
 */
public final class Scene {

    public GameCanvas host;
    public boolean active = false;
    public int frames = 0;

    public Scene(GameCanvas host) {
        this.host = host;
    }

    public final void update(boolean paused) {
        // Frames stand still while paused or inactive, so a wait measured in frames resumes where
        // it stopped.
        if (this.active && !paused) {
            this.frames++;
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
