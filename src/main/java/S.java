/**
 * String helpers.
 */
public class S{
	
	/**
	 * Returns the UTF-16 code unit at index, widened to int.
	 */
	public static int charcode(String s, int index){
		return s.charAt(index);
	}
	public static int parseInt(String s){
		return Integer.parseInt(s);
	}
}
