/*
 * MIDlet entry point that keeps a static reference to itself and, on its first start only, creates
 * the game canvas, shows it and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SC3
  extends MIDlet
{
  public static SC3 instance;
  public static GameScreen canvas;
  
  public SC3()
  {
    instance = this;
  }
  
  public final void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameScreen();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }
  
  public final void pauseApp()
  {
    notifyPaused();
  }
  
  public final void destroyApp(boolean cond)
  {
    notifyDestroyed();
  }
}
