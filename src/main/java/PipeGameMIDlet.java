import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the game on the sound prompt (scene 0) and starts its loop.
 */
public class PipeGameMIDlet extends MIDlet {
    private PipeGame game;

    protected void startApp() {
        if (game == null) {
            // 29 images ("/0.png" to "/28.png") and 8 sounds ("/0.mid" to "/7.mid")
            game = new PipeGame(this, (byte) 0, (short) 29, (short) 8);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
