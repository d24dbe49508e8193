/**
 * One screen of the game: GameScreenCanvas runs the current one, PipeGame.setScreen swaps them.
 */
public interface Screen {
    /** Called when the screen becomes the current one. */
    void init();

    /** Called when the screen stops being the current one. */
    void dispose();

    /** The canvas was hidden. */
    void pause();

    /** The game loop resumed after the canvas was shown again. */
    void resume();

    void update();

    void paint(GraphicsContext g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);
}
