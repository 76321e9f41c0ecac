/*
 * Wraps the lcdui items of the shared form FW.form so that callers refer to each item by the int
 * index Form.append returned. The add methods build an item, append it and return that index. The
 * get and set methods cast the item at an index back to its type, so the index must hold an item
 * of the matching class.
 */
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

/**
 * Items of the form in FW.form, each named by the index that Form.append returned. Dates are
 * seconds since the epoch.
 */
public class FS{
	
	public static int addtextfield(String label, String text, int maxSize, int constraints){
		return FW.form.append(new TextField(label, text, maxSize, constraints));
	}
	public static int addchoicegroup(String label, int choiceType){
		return FW.form.append(new ChoiceGroup(label, choiceType));
	}
	public static int addchoice(int item, String text){
		// Returns the new choice's index within the group, not a form index.
		return ((ChoiceGroup) FW.form.get(item)).append(text, null);
	}
	public static int adddatefield(String label, int mode){
		return FW.form.append(new DateField(label, mode));
	}
	/**
	 * The cast to long comes before the multiply, so large second counts do not overflow int.
	 */
	public static void setdate(int item, int seconds){
		((DateField) FW.form.get(item)).setDate(new Date((long) seconds * 1000));
	}
	public static int getdate(int item){
		// Milliseconds are divided down and truncated toward zero, then narrowed to int.
		return (int) (((DateField) FW.form.get(item)).getDate().getTime() / 1000);
	}
	public static String gettext(int item){
		return ((TextField) FW.form.get(item)).getString();
	}
	public static int getselected(int item){
		return ((ChoiceGroup) FW.form.get(item)).getSelectedIndex();
	}
}
