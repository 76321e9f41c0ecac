/*
 * Static helpers forward selection calls to FW.list and silently discard any exception thrown.
 */
import javax.microedition.lcdui.Command;

public class Listfor20
{

	public static void listsetselected(int p)
	{
		try{
			FW.list.setSelectedIndex(p, true);
		}catch(Exception e){}
	}
	
	public static void listsetselectcommand(Command p)
	{
		try{
			FW.list.setSelectCommand(p);
		}catch(Exception e){}
	}
}
