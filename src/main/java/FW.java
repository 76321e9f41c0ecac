import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it hands the M canvas its offscreen image and thread, and keeps
 * the screens and the last pressed command for M to read.
 */
public class FW extends MIDlet implements CommandListener{
	
	public static FW fw;
	public static List list;
	public static Form form;
	public static Displayable displayed;
	// Set by the host's event thread, read and cleared by M's thread.
	public static volatile Command lastcommand;
	
	/**
	 * Starts M's thread only on the first call; a call after pauseApp leaves it running.
	 */
	public void startApp(){
		if(fw != this){
			fw = this;
			M.canvas = new M();
			M.image = Image.createImage(M.canvas.getWidth(), M.canvas.getHeight());
			M.graphics = M.image.getGraphics();
			Display.getDisplay(this).setCurrent(M.canvas);
			displayed = M.canvas;
			new Thread(M.canvas).start();
		}
	}
	public void pauseApp(){
	}
	public void destroyApp(boolean unconditional){
		notifyDestroyed();
	}
	public void commandAction(Command c, Displayable d){
		lastcommand = c;
	}
}
