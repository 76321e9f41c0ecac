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
	public static List L;
	public static Form F;
	public static Displayable CD;
	// Set by the host's event thread, read and cleared by M's thread.
	public static volatile Command LC;
	
	/**
	 * Starts M's thread only on the first call; a call after pauseApp leaves it running.
	 */
	public void startApp(){
		if(fw != this){
			fw = this;
			M.T = new M();
			M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
			M.G = M.I.getGraphics();
			Display.getDisplay(this).setCurrent(M.T);
			CD = M.T;
			new Thread(M.T).start();
		}
	}
	public void pauseApp(){
	}
	public void destroyApp(boolean unconditional){
		notifyDestroyed();
	}
	public void commandAction(Command c, Displayable d){
		LC = c;
	}
}
