/*
 * A MIDP program that keeps a list of discs lent to other people: the disc name, who took it,
 * when, and the disc type. Four parallel static arrays hold the discs at indices 1 to count, and
 * slot 0 is scratch space for moves. The run thread loads every disc from record stores, then
 * polls the command that the UI callback leaves in FW.lastcommand every 150 ms and sends it to the
 * add, view, delete, reorder or sort handlers. Each handler rebuilds the list screen through
 * showlist, and quitting saves everything back before the app is destroyed.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class M extends Canvas implements Runnable{
	
	public static Random RNG;
	public static Image image;
	public static M canvas;
	public static Graphics graphics;
	public static int lastkey;
	public static int heldkey;
	
	/**
	 * Resets all shared state and fills every array slot from 0 to 1000 with an empty string, so
	 * reads and shifts never see null. The command loop takes FW.lastcommand and then clears it,
	 * so each command is handled once. current is derived from the list selection on every pass;
	 * for an empty list getSelectedIndex gives -1, so current becomes 0.
	 */
	public static void mainloop() throws Exception{
		RNG = new Random();
		counters = new int[25];
		lastkey = 0;
		heldkey = 0;
		count = 0;
		startcount = 0;
		current = 0;
		discfield = 0;
		whofield = 0;
		datefield = 0;
		disctypefield = 0;
		customtypefield = 0;
		i = 0;
		j = 0;
		disc = new String[1001];
		counters[0] = 0;
		// Only counters[0] is used, as the index for these fill loops.
		do{
			disc[counters[0]] = new String();
			counters[0] += 1;
		}while(counters[0] <= 1000);
		who = new String[1001];
		counters[0] = 0;
		do{
			who[counters[0]] = new String();
			counters[0] += 1;
		}while(counters[0] <= 1000);
		disctype = new String[1001];
		counters[0] = 0;
		do{
			disctype[counters[0]] = new String();
			counters[0] += 1;
		}while(counters[0] <= 1000);
		date = new int[1001];
		result = new String();
		character = new String();
		swap = new String();
		pivot = new String();
		cmdok = new Command("OK", Command.OK, 1);
		cmdback = new Command("Назад", Command.BACK, 1);
		cmdadd = new Command("Добавить", Command.SCREEN, 1);
		cmdsel = new Command("Выбор", Command.OK, 1);
		cmddel = new Command("Удалить", Command.ITEM, 1);
		cmdsort = new Command("Сортировать", Command.ITEM, 2);
		cmdtostart = new Command("В начало", Command.ITEM, 3);
		cmdtoend = new Command("В конец", Command.ITEM, 4);
		cmdmovup = new Command("Вверх", Command.ITEM, 5);
		cmdmovdown = new Command("Вниз", Command.ITEM, 6);
		cmdabout = new Command("О программе", Command.ITEM, 7);
		cmdquit = new Command("Выход", Command.BACK, 8);
		
		readrecords();
		showlist();
		do{
			Thread.sleep(150);
			clicked = FW.lastcommand;
			FW.lastcommand = null;
			current = FW.list.getSelectedIndex() + 1;
			if(clicked == cmdadd){
				adddisc();
			}else if(clicked == cmdsel
				& count > 0){
				viewdisc();
			}else if(clicked == cmddel){
				deldisc(-1);
			}else if(clicked == cmdsort){
				// sort uses current as a swap temporary for dates, so current is reset to 1 after
				// it.
				sort(1, count);
				current = 1;
				showlist();
			}else if(clicked == cmdtostart){
				movetostart();
			}else if(clicked == cmdtoend){
				// deldisc(0) rotates the current disc to the end instead of deleting it.
				deldisc(0);
			}else if(clicked == cmdmovup){
				moveup();
			}else if(clicked == cmdmovdown){
				movedown();
			}else if(clicked == cmdabout){
				showabout();
			}
		}while(clicked != cmdquit);
		writerecords();
		FW.fw.destroyApp(true);
	}
	
	
	/**
	 * Draws the off-screen image that readrecords and writerecords render their progress text
	 * into.
	 */
	public void paint(Graphics gr){
		gr.drawImage(
			image, 
			0, 
			0, 
			Graphics.TOP | 
			Graphics.LEFT
		);
	}
	/**
	 * Runs on its own thread; any exception is printed and the app is shut down, skipping the save
	 * in mainloop.
	 */
	public void run(){
		try{
			mainloop();
		}catch(Exception e){
			e.printStackTrace();
			FW.fw.destroyApp(true);
		}
	}
	
	/**
	 * lastkey keeps the last key pressed; heldkey is nonzero only while a key is held.
	 */
	public void keyPressed(int keyCode){
		M.lastkey = keyCode;
		M.heldkey = keyCode;
	}
	public void keyReleased(int keyCode){
		M.heldkey = 0;
	}
	
	// Encodes each character as its numeric code followed by '|'
	public static String stringtocode(String entered) throws Exception{
		// Uses the shared static i as its index, which is why readrecords and writerecords loop on
		// j instead.
		result = "";
		i = 0;
		while(entered.length() - 1 >= i){
			result = result + S.charcode(entered, i) + '|';
			i += 1;
		}
		return result;
	}
	/**
	 * Reverses stringtocode: it collects characters up to each '|', parses them as a number and
	 * appends that char. An empty code gives an empty string, and every code must end with '|' or
	 * the inner scan runs past the end.
	 */
	public static String codetostring(String code) throws Exception{
		i = 0;
		result = "";
		while(i < code.length()){
			character = "";
			while(S.charcode(code, i) != '|'){
				character = character + (char) S.charcode(code, i);
				i += 1;
			}
			i += 1;
			result = result + (char) S.parseInt(character);
		}
		return result;
	}
	public static void showlist() throws Exception{
		// A new List is built on every call, so the displayed entries always match disc[1..count].
		FW.list = new List("Список дисков", List.IMPLICIT);
		Display.getDisplay(FW.fw).setCurrent(FW.list);
		FW.displayed = FW.list;
		FW.list.setCommandListener(FW.fw);
		FW.displayed.addCommand(cmdadd);
		FW.displayed.addCommand(cmdsel);
		FW.displayed.addCommand(cmddel);
		FW.displayed.addCommand(cmdsort);
		FW.displayed.addCommand(cmdtostart);
		FW.displayed.addCommand(cmdtoend);
		FW.displayed.addCommand(cmdmovup);
		FW.displayed.addCommand(cmdmovdown);
		FW.displayed.addCommand(cmdabout);
		FW.displayed.addCommand(cmdquit);
		Listfor20.listsetselectcommand(cmdsel);
		if(count > 0){
			j = 1;
			do{
				i = FW.list.append(disc[j - 0], null);
				j += 1;
			}while(count >= j);
			// Clamps current into 1..count; for example, after deleting the last of three discs,
			// current 3 becomes 2.
			if(current < 1){
				current = 1;
			}else if(current > count){
				current = count;
			}
			// The list index is 0-based while current is 1-based.
			Listfor20.listsetselected(current - 1);
		}
	}
	/**
	 * Slot count+1 is the draft: the form fields are copied into it on every 150 ms pass. count
	 * only grows on OK with a non-empty name and borrower. Back leaves the draft in that unused
	 * slot.
	 */
	public static void adddisc() throws Exception{
		FW.form = new Form(new String());
		FW.form.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.form);
		FW.displayed = FW.form;
		FW.displayed.addCommand(cmdback);
		FW.displayed.addCommand(cmdok);
		FW.form.setTitle("Добавить диск");
		discfield = FS.addtextfield("Название диска", "", 128, TextField.ANY);
		disctypefield = FS.addchoicegroup("Тип диска", Choice.EXCLUSIVE);
		customtypefield = FS.addtextfield("другой тип", "", 64, TextField.ANY);
		whofield = FS.addtextfield("Кто взял", "", 128, TextField.ANY);
		datefield = FS.adddatefield("Когда взял", DateField.DATE_TIME);
		// Choice indices matter: 0 means no type, 1 to 5 are stored as digit strings, and 6 stores
		// the custom text.
		i = FS.addchoice(disctypefield, "не использовать");
		i = FS.addchoice(disctypefield, "CD");
		i = FS.addchoice(disctypefield, "DVD");
		i = FS.addchoice(disctypefield, "аудио");
		i = FS.addchoice(disctypefield, "видео");
		i = FS.addchoice(disctypefield, "дискета");
		i = FS.addchoice(disctypefield, "другой тип");
		// Dates are kept as int seconds since the epoch, starting at the current time.
		FS.setdate(datefield, (int) (new Date().getTime() / 1000));
		do{
			clicked = FW.lastcommand;
			FW.lastcommand = null;
			disc[count + 1 - 0] = FS.gettext(discfield);
			who[count + 1 - 0] = FS.gettext(whofield);
			date[count + 1 - 0] = FS.getdate(datefield);
			i = FS.getselected(disctypefield);
			if(i < 6){
				disctype[count + 1 - 0] = i + "";
			}
			if(i == 6){
				disctype[count + 1 - 0] = FS.gettext(customtypefield);
			}
			// Overrides the "0" stored just above, so an unused type is the empty string that
			// viewdisc checks for.
			if(i == 0){
				disctype[count + 1 - 0] = new String();
			}
			if(clicked == cmdok
				& disc[count + 1 - 0].compareTo("") != 0
				& who[count + 1 - 0].compareTo("") != 0){
				count += 1;
				current = count;
				break;
			}
			Thread.sleep(150);
		}while(clicked != cmdback);
		showlist();
	}
	public static void viewdisc() throws Exception{
		// Digit codes 1 to 5 map back to the labels chosen in adddisc; any other non-empty value
		// is shown as custom text in parentheses.
		if(disctype[current - 0].compareTo("") == 0){
				result = new String();
		}else if(disctype[current - 0].compareTo("1") == 0){
				result = " (CD)";
		}else if(disctype[current - 0].compareTo("2") == 0){
				result = " (DVD)";
		}else if(disctype[current - 0].compareTo("3") == 0){
				result = " (аудио)";
		}else if(disctype[current - 0].compareTo("4") == 0){
				result = " (видео)";
		}else if(disctype[current - 0].compareTo("5") == 0){
				result = " (дискета)";
		}else{
				result = " (" + disctype[current - 0] + ")";
		}
		
		FW.form = new Form(new String());
		FW.form.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.form);
		FW.displayed = FW.form;
		FW.displayed.addCommand(cmdback);
		FW.form.setTitle("Инфо о диске");
		// dates are stored as seconds since the epoch
		Calendar taken = Calendar.getInstance();
		// The int is cast to long before multiplying by 1000, so the millisecond value does not
		// overflow int.
		taken.setTime(new Date((long) date[current - 0] * 1000));
		discfield = FW.form.append(disc[current - 0] + result + '\n' + who[current - 0] + '\n' + taken.get(Calendar.DAY_OF_MONTH) + '.' +(taken.get(Calendar.MONTH) + 1) + '.' + taken.get(Calendar.YEAR)  + '\n' + taken.get(Calendar.HOUR_OF_DAY) + ':' + taken.get(Calendar.MINUTE));
		Command command;
		do{
			Thread.sleep(150);
			command = FW.lastcommand;
			FW.lastcommand = null;
		}while(command != cmdback);
		showlist();
	}
	// del == -1 removes the current disc, 0 moves it to the end of the list;
	// slot 0 of the arrays serves as scratch space
	public static void deldisc(int del) throws Exception{
		if(count > 0){
			// ~del is 0 only when del is -1, so only the move-to-end case saves the current disc
			// into slot 0.
			if(~del != 0){
				disc[0 - 0] = disc[current - 0];
				who[0 - 0] = who[current - 0];
				date[0 - 0] = date[current - 0];
				disctype[0 - 0] = disctype[current - 0];
			}
			// Shifts the entries after current down by one; at i equal to count it pulls slot
			// count+1, which is always an initialized string.
			i = current;
			while(count >= i){
				disc[i - 0] = disc[i + 1 - 0];
				who[i - 0] = who[i + 1 - 0];
				date[i - 0] = date[i + 1 - 0];
				disctype[i - 0] = disctype[i + 1 - 0];
				i += 1;
			}
			// For del 0 with count 3 and current 1: slot 1 goes to slot 0, slots 2..4 shift to
			// 1..3, and slot 0 returns to slot 3, which becomes current.
			if(del != 0){
				count -= 1;
			}else{
					disc[count - 0] = disc[0 - 0];
					who[count - 0] = who[0 - 0];
					date[count - 0] = date[0 - 0];
					disctype[count - 0] = disctype[0 - 0];
					current = count;
			}
			showlist();
		}
	}
	/**
	 * The "Count" store holds the disc count in its first record, and an empty value means no
	 * discs. Each disc k lives in a store named k with records 1 to 4: encoded name, encoded
	 * borrower, date seconds and encoded type.
	 */
	public static void readrecords() throws Exception{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(255, 255, 255);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.drawString("Загрузка", (image.getWidth() / 2 - graphics.getFont().stringWidth("Загрузка") / 2), (image.getHeight() / 2 - graphics.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
		canvas.repaint();
		canvas.serviceRepaints();
		recstore = RS.open("Count");
		if(RS.getrecord(recstore, 1).compareTo("") == 0){
			count = 0;
		}else{
			count = S.parseInt(RS.getrecord(recstore, 1));
		}
		RS.close(recstore);
		// Remembered so writerecords can remove stores beyond a count that shrank.
		startcount = count;
		if(count > 0){
			j = 1;
			do{
				graphics.setColor(0, 0, 0);
				// Only the lower half is cleared, keeping the heading drawn above and replacing
				// just the j/count progress line.
				graphics.fillRect(0, image.getHeight() / 2, image.getWidth(), image.getHeight());
				graphics.setColor(255, 255, 255);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				graphics.drawString( j + "/" + count, (image.getWidth() / 2 - graphics.getFont().stringWidth(j + "/" + count) / 2), (image.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
				canvas.repaint();
				canvas.serviceRepaints();
				recstore = RS.open(j + "");
				disc[j - 0] = codetostring(RS.getrecord(recstore, 1));
				who[j - 0] = codetostring(RS.getrecord(recstore, 2));
				date[j - 0] = S.parseInt(RS.getrecord(recstore, 3));
				disctype[j - 0] = codetostring(RS.getrecord(recstore, 4));
				RS.close(recstore);
				j += 1;
			}while(count >= j);
		}
	}
	public static void writerecords() throws Exception{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(255, 255, 255);
		graphics.drawString("Сохранение", (image.getWidth() / 2 - graphics.getFont().stringWidth("Сохранение") / 2), (image.getHeight() / 2 - graphics.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
		Display.getDisplay(FW.fw).setCurrent(canvas);
		FW.displayed = canvas;
		canvas.repaint();
		canvas.serviceRepaints();
		
		j = 1;
		while(count >= j){
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, image.getHeight() / 2, image.getWidth(), image.getHeight());
			graphics.setColor(255, 255, 255);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.drawString( j + "/" + count, (image.getWidth() / 2 - graphics.getFont().stringWidth(j + "/" + count) / 2), (image.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
			canvas.repaint();
			canvas.serviceRepaints();
			// The store is deleted before reopening so the four records are added to an empty
			// store, in the order readrecords reads them.
			RS.delete(j + "");
			recstore = RS.open(j + "");
			i = RS.addrecord(recstore, stringtocode(disc[j - 0]));
			i = RS.addrecord(recstore, stringtocode(who[j - 0]));
			i = RS.addrecord(recstore, date[j - 0] + "");
			i = RS.addrecord(recstore, stringtocode(disctype[j - 0]));
			RS.close(recstore);
			j += 1;
		}
		// The count is written after the disc stores.
		RS.delete("Count");
		recstore = RS.open("Count");
		i = RS.addrecord(recstore, count + "");
		RS.close(recstore);
		// drop stores left over from discs deleted since loading
		if(count < startcount){
			// For example, loading 5 discs and saving 3 deletes stores "4" and "5".
			i = 1 + count;
			do{
				RS.delete(i + "");
				i += 1;
			} while(startcount >= i);
		}
	}
	/**
	 * A Hoare-style quicksort on disc names, case-sensitive via String.compareTo, over indices
	 * minval..maxval inclusive. The pivot index is minval plus a non-negative random value modulo
	 * maxval-minval; for 1..4 that gives an offset of 0 to 2, so index 1 to 3. Swaps move all four
	 * arrays together so each record stays whole.
	 */
	public static void sort(int minval, int maxval) throws Exception{
		if(minval < maxval){
			RNG = new Random();
			pivot = disc[minval + ((RNG.nextInt() & Integer.MAX_VALUE) % (maxval - minval)) - 0];
			i = minval - 1;
			j = maxval + 1;
			do{
				do{
					i += 1;
				}while(disc[i - 0].compareTo(pivot) < 0);
				do{
					j -= 1;
				}while(disc[j - 0].compareTo(pivot) > 0);
				if(i < j){
					swap = disc[i - 0];
					disc[i - 0] = disc[j - 0];
					disc[j - 0] = swap;
					swap = who[i - 0];
					who[i - 0] = who[j - 0];
					who[j - 0] = swap;
					swap = disctype[i - 0];
					disctype[i - 0] = disctype[j - 0];
					disctype[j - 0] = swap;
					// current serves as the int temporary for dates here; mainloop resets it after
					// sorting.
					current = date[i - 0];
					date[i - 0] = date[j - 0];
					date[j - 0] = current;
				}
			}while(i < j);
			// j is static and the first call overwrites it, so the split is kept for the second.
			int split = j;
			sort(minval, split);
			sort(split + 1, maxval);
		}
	}
	/**
	 * Saves the current disc in slot 0, shifts the entries above it down by one, and places it at
	 * index 1. Nothing happens if it is already first.
	 */
	public static void movetostart() throws Exception{
		if(count > 0
			& current > 1){
			disc[0 - 0] = disc[current - 0];
			who[0 - 0] = who[current - 0];
			date[0 - 0] = date[current - 0];
			disctype[0 - 0] = disctype[current - 0];
			i = current;
			do{
				disc[current - 0] = disc[current - 1 - 0];
				who[current - 0] = who[current - 1 - 0];
				date[current - 0] = date[current - 1 - 0];
				disctype[current - 0] = disctype[current - 1 - 0];
				current -= 1;
			}while(current != 1);
			disc[1 - 0] = disc[0 - 0];
			who[1 - 0] = who[0 - 0];
			date[1 - 0] = date[0 - 0];
			disctype[1 - 0] = disctype[0 - 0];
			current = 1;
			showlist();
		}
	}
	public static void movedown() throws Exception{
		// Swaps the current disc with the next one through slot 0. The guard rules out the last
		// entry and an empty list (current 0, count 0).
		if(current < count){
			disc[0 - 0] = disc[current + 1 - 0];
			who[0 - 0] = who[current + 1 - 0];
			date[0 - 0] = date[current + 1 - 0];
			disctype[0 - 0] = disctype[current + 1 - 0];
			disc[current + 1 - 0] = disc[current - 0];
			who[current + 1 - 0] = who[current - 0];
			date[current + 1 - 0] = date[current - 0];
			disctype[current + 1 - 0] = disctype[current - 0];
			disc[current - 0] = disc[0 - 0];
			who[current - 0] = who[0 - 0];
			date[current - 0] = date[0 - 0];
			disctype[current - 0] = disctype[0 - 0];
			current += 1;
			showlist();
		}
	}
	public static void moveup() throws Exception{
		// Swaps the current disc with the previous one through slot 0, and follows it by
		// decrementing current.
		if(current > 1){
			disc[0 - 0] = disc[current - 1 - 0];
			who[0 - 0] = who[current - 1 - 0];
			date[0 - 0] = date[current - 1 - 0];
			disctype[0 - 0] = disctype[current - 1 - 0];
			disc[current - 1 - 0] = disc[current - 0];
			who[current - 1 - 0] = who[current - 0];
			date[current - 1 - 0] = date[current - 0];
			disctype[current - 1 - 0] = disctype[current - 0];
			disc[current - 0] = disc[0 - 0];
			who[current - 0] = who[0 - 0];
			date[current - 0] = date[0 - 0];
			disctype[current - 0] = disctype[0 - 0];
			current -= 1;
			showlist();
		}
	}
	/**
	 * Shows static program info and blocks, polling for cmdback the same way viewdisc does, before
	 * rebuilding the list.
	 */
	public static void showabout() throws Exception{
		FW.form = new Form(new String());
		FW.form.setCommandListener(FW.fw);
		Display.getDisplay(FW.fw).setCurrent(FW.form);
		FW.displayed = FW.form;
		FW.displayed.addCommand(cmdback);
		FW.form.setTitle("О программе");
		i = FW.form.append(
			"cdDolgBase v1.0.2"+
			 '\n' + 
			"(c) A. Sample 2006"+
			 '\n' + 
			"Программа для учета взятых у вас дисков"+
			 '\n' + 
			 '\n' + 
			"a.sample@mail.example" 
		);
		Command command;
		do{
			Thread.sleep(150);
			command = FW.lastcommand;
			FW.lastcommand = null;
		}while(command != cmdback);
		showlist();
	}

	public static int[] counters;
	public static RecordStore recstore;
	/**
	 * Number of discs; valid entries are at indices 1..count.
	 */
	public static int count;
	public static Command cmdquit;
	public static Command cmdabout;
	public static Command clicked;
	public static String character;
	public static Command cmdok;
	public static Command cmdback;
	public static Command cmdadd;
	public static Command cmddel;
	public static Command cmdmovup;
	public static Command cmdmovdown;
	public static Command cmdsel;
	public static Command cmdsort;
	public static Command cmdtostart;
	public static Command cmdtoend;
	/**
	 * 1-based index of the selected disc, kept in step with the list selection and clamped by
	 * showlist.
	 */
	public static int current;
	/**
	 * The form field identifiers returned by FS and passed back to FS to read values.
	 */
	public static int discfield;
	public static int datefield;
	public static int customtypefield;
	public static int[] date;
	public static String[] disc;
	public static int disctypefield;
	public static String[] disctype;
	public static int i;
	public static int j;
	public static String pivot;
	/**
	 * Disc count at load time, used to delete leftover stores on save.
	 */
	public static int startcount;
	public static String result;
	public static String swap;
	public static int whofield;
	public static String[] who;
}
