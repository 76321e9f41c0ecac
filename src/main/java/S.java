/**
 * String helpers.
 */
public class S{
	
	public static int gc(String s, int index){
		return s.charAt(index);
	}
	public static int parseInt(String s){
		return Integer.parseInt(s);
	}
}
