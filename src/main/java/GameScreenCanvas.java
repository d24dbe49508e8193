import com.alcatelonetouchx.CanvasPlus;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreenCanvas extends CanvasPlus implements Runnable {
	/**
     * Game screen index value.
     */
    protected byte screenIndex;
    /**
     * Array of game screens.
     */
    protected Screen[] screens;
    /**
     * Graphics Context for image and text rendering.
     */
    private GraphicsContext sprites;
    /**
     * Shared random number generator.
     */
    private static Random random;
    /**
     * Holds the duration of one frame of the game (in milliseconds).
     */
    private int frameDelay = 100;
    /**
     * Holds a reference to the MIDlet controlling this GameCanvas instance.
     */
    private MIDlet midlet;
    /**
     * Game loop stopped, paused and resume pending flags.
     */
    protected boolean stopped, paused, resumePending;
    /**
     * Game center smallest screen height and width (in pixels).
     */
    private final static int GAME_CENTER_AREA = 240;
    /**
     * Set this flag to true to center the game area on a larger screen.
     */
    private boolean centered = true;
    /**
     * Number of extra screen updates per frame drawn (used to speed up the game).
     */
    private int extraUpdates;
    /**
     * Main game font used for rendering text.
     */
    protected final static Font font = CanvasPlus.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * X,Y offset of smaller screen display area (values other then zero when game area is less than screen area).
     */
    private int offsetX, offsetY;
    private int backgroundColor;
	private Image topImage = null;
	private Image bottomImage = null;
 
    /**
     * Creates the canvas and its common resources.
     */
    public GameScreenCanvas(MIDlet midlet, short imageCount, short soundCount) {
        this.midlet = midlet;
        
		setFullScreenMode(true);
                
        // create common resources
        sprites = new GraphicsContext(imageCount);
        new SoundManager(soundCount, Display.getDisplay(midlet));
		loadImages();
    }
	private void loadImages() {
		// A missing or unreadable image leaves the field null, and paint then fills that bar
		// instead.
		try {
			topImage = Image.createImage("/t.png");
		} catch (Exception e) {
			topImage = null;
		}
		try {
			bottomImage = Image.createImage("/b.png");
		} catch (Exception e) {
			bottomImage = null;
		}
	}

    /**
     * Begins the game loop (calls run method) in a new thread.
     * This should be invoked by the MIDlet when it has initialized everything and is ready to start.
     */
    public void start() {
        // begin the game loop thread
        (new Thread(this)).start();
        // set current displayable
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Notifies the current screen that the canvas was hidden.
     */
	protected synchronized void onHide() {
        screens[screenIndex].pause();
    }

    /**
     * Notifies the current screen that the game loop resumed.
     */
	protected synchronized void onShow() {
        screens[screenIndex].resume();
    }

    /**
     * Handles all user graphics.
     * This should always be invoked by the game loop when the application requires the screen to be updated.
     */
    protected synchronized void paint(Graphics g) {
        g.setFont(font);
        sprites.setGraphics(g);
        
	        sprites.translate(offsetX, offsetY);
	        screens[screenIndex].paint(sprites);
	        
	        // Undo the game-area translation and widen the clip so the background and bars can
	        // cover the whole canvas.
	        if ((offsetY > 0) || (offsetX > 0)) {
		        sprites.translate(-offsetX, -offsetY);
		        sprites.setClip(0, 0, getWidth(), getHeight());
				sprites.drawBackground(backgroundColor);
			}
			if (offsetY > 0)  {
				if (topImage != null) {
					// Anchored at its bottom edge, so the image ends exactly where the game area
					// begins.
					g.drawImage(topImage, 0, offsetY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					sprites.fillRect(0, 0, getWidth(), offsetY);
				}
				if (bottomImage != null) {
					g.drawImage(bottomImage, 0, GAME_CENTER_AREA + offsetY, Graphics.TOP | Graphics.LEFT);
				} else {
					// Height offsetY + 1 covers the row lost when an odd margin is halved: 321
					// rows give a 40-row top bar and a 41-row bottom bar.
					sprites.fillRect(0, GAME_CENTER_AREA + offsetY, getWidth(), offsetY + 1);
				}
			}
			if (offsetX > 0)  {
				sprites.fillRect(0, offsetY, offsetX, GAME_CENTER_AREA);
				// The right bar is one pixel wider for the same reason.
				sprites.fillRect(offsetX + GAME_CENTER_AREA, offsetY, offsetX + 1, GAME_CENTER_AREA);
			}
    }

    /**
     * Handles user key action.
     * This should always be invoked by the game loop when a key is released.
     */
    protected synchronized void keyReleased(int key) {
        screens[screenIndex].keyReleased(key);
    }

    /**
     * Handles user key action.
     * This should always be invoked by the game loop when a key is pressed.
     */
    protected synchronized void keyPressed(int key) {
        screens[screenIndex].keyPressed(key);
    }

    /**
     * Smoothly updates as often as possible.
     */
    protected synchronized void updateScreen() {
        // update game screen objects
        screens[screenIndex].update();
    }
    
    /* Handles the game loop/timer operation for this GameCanvas. */
    public void run() {
        // Each pass targets frameDelay * (extraUpdates + 1) ms and updates extraUpdates + 1 times
        // per repaint. With 100 and one extra update, that is two updates and one repaint per 200
        // ms. stop() ends the loop after the current pass.
        while (!stopped) {
            // target duration of this frame
            int frameTime = frameDelay * (extraUpdates + 1);
            // get initial time
            long time = System.currentTimeMillis();
            if (!paused) {
                // check if game resumed
                if (resumePending) {
                    // onShow runs here on the loop thread rather than in showNotify, so the screen
                    // resumes just before its next update.
                    onShow();
                    resumePending = false;
                }
                	// operate extra updates
                    for (int i = 0; i <= extraUpdates; i++) {
	                    updateScreen();
	                }

                // redraw game screen objects
                repaint();
                // force screen update
                serviceRepaints();
            }
            
            // compensate time difference
            if ((time = System.currentTimeMillis() - time) < frameTime) {
                // A pass that overran its target is not slept, and no time is carried into the
                // next pass.
                try {
                    Thread.sleep(frameTime - time);
                } catch (Exception e) {
                }
            }
        }
        // the game loop is exiting so tell the MIDlet to destroy the application
        midlet.notifyDestroyed();
    }

    public GraphicsContext getSprites() {
        return sprites;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    /**
     * Returns a random value from 0 to mod - 1.
     */
    public static int randomInt(int mod) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // Draws fall in 0..mod and zero is rejected, so x is 1..mod and the result is 0..mod - 1:
        // for mod 3, draws of 1, 2, 3 give 0, 1, 2. mod must be at least 1, because with 0 every
        // draw is 0 and the loop never ends.
        int x = 0;
        while (x == 0) {
            x = Math.abs(random.nextInt()) % (mod + 1);
        }
        return x - 1;
    }

    public void stop() {
        stopped = true;
    }

	protected void hideNotify() {
        // pause the game loop
        paused = true;
        onHide();
    }

	protected void showNotify() {
	    if (paused) {
	        // resume the game loop
	        resumePending = true;
	        // unpause the game loop
	        paused = false;
	    } else {
			// Only on a show without a pause are the offsets recomputed from the canvas size at
			// that moment.
			setLayout(centered, backgroundColor);
	    }
    }
	
	public void setLayout(boolean centered, int backgroundColor) {
		this.centered = centered;

		if (this.centered) {
			// Centres the 240-pixel area. A 240x321 canvas gives offsetX 0 and offsetY 40, with
			// the odd row falling below. On a smaller canvas the offsets go negative and paint
			// draws no bars.
			offsetX = (getWidth() - GAME_CENTER_AREA) >> 1;
			offsetY = (getHeight() - GAME_CENTER_AREA) >> 1;
			
			this.backgroundColor = backgroundColor;
		} else {
			offsetX = 0;
			offsetY = 0;
		}
	}
}
