/*
 * Game canvas with twelve screen slots sharing one Assets object: indices 0..10 build a MenuScreen
 * and 11 a GameplayScreen. The constructor opens the initial scene and centres the play area with
 * background colour 0; setMode decides whether setScreen frees the old screen and builds a new
 * one.
 */
import javax.microedition.midlet.MIDlet;

public class PipeGame
  extends GameScreenCanvas
{
  private Assets assets;
  private byte mode = 0;
  
  public PipeGame(MIDlet midlet, byte initialScene, short imageCount, short soundCount)
  {
    super(midlet, imageCount, soundCount);
    
    this.assets = new Assets();
    this.screens = new Screen[12];
    setScreen(initialScene); 
    setLayout(true, 0);
  }
  
  /**
   * In mode 2 no screen is built, so screens[index] must already hold one; mode 1 keeps the old
   * object in its slot.
   */
  public synchronized void setScreen(byte index)
  {
    if (this.screens[this.screenIndex] != null)
      this.screens[this.screenIndex].dispose();
    if (this.mode != 1)
    {
      this.screens[this.screenIndex] = null;
      System.gc();
    }
    this.screenIndex = index;
    if (this.mode != 2) {
      switch (index)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
        this.screens[index] = new MenuScreen(this, this.assets); 
        break;
      case 11: 
        this.screens[index] = new GameplayScreen(this, this.assets); 
        break;
      }
    }
    this.screens[index].init(); 
  }
  
  public void setMode(byte mode)
  {
    this.mode = mode;
  }
  
  public int getMode()
  {
    return this.mode;
  }
  
  public MenuScreen getMenuScreen()
  {
    return MenuScreen.instance;
  }
}
