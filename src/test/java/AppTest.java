/*
 * Drives the app from the outside, as the host does: start launches FW headless and waits, and
 * press delivers a command and waits again. Each wait runs until M's thread has taken the command
 * and is sleeping. Assertions read the static fields of FW and M and the record stores directly.
 * stop backs out of any form and quits, so each test ends with the app thread gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * One test a job: MicroEmulator starts FW without a window, with empty memory record stores, and
 * each command is pressed as the host presses it, through FW.fw.commandAction.
 */
public class AppTest{
	
	/**
	 * The month argument is zero-based, so 2 is the month that view prints as 3.
	 */
	static final long WHEN = new GregorianCalendar(2026, 2, 5, 14, 7).getTimeInMillis();
	Thread app;
	
	@Before
	public void start() throws Exception{
		// FW is named as the MIDlet class and loaded through the system class loader, so these
		// tests read the same static FW and M fields that the app writes.
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "FW"});
		settle();
	}
	@After
	public void stop() throws Exception{
		// app stays null if no app thread was ever found, and a test that already quit leaves a
		// dead thread, so both skip this step.
		if(app != null && app.isAlive()){
			if(FW.displayed == FW.form){
				press(M.cmdback);
			}
			quit();
		}
	}
	
	/**
	 * Waits until M's thread has taken the last command and sleeps in one of its polling loops,
	 * twice in a row over more than one poll: the add form sleeps once more before it closes.
	 */
	void settle() throws Exception{
		// idle counts back-to-back idle samples, and two are needed. After the first one the sleep
		// grows from 10 to 200 ms, so the second sample falls after another poll. t caps the loop
		// at 500 rounds, so a hung app fails the test rather than blocking it.
		for(int t = 0, idle = 0; idle < 2; t++){
			assertTrue("the app does not answer", t < 500);
			Thread.sleep(idle > 0 ? 200 : 10);
			idle = idle() ? idle + 1 : 0;
		}
	}
	boolean idle(){
		// The thread with an M.mainloop frame is the app thread, and it is stored in app for quit
		// to join.
		for(Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()){
			StackTraceElement[] s = e.getValue();
			for(StackTraceElement f : s){
				if(f.getClassName().equals("M") && f.getMethodName().equals("mainloop")){
					app = e.getKey();
					// Idle means the last command was cleared and the top frame is sleep. Only the
					// first matching thread is checked.
					return FW.lastcommand == null && s[0].getMethodName().equals("sleep");
				}
			}
		}
		return false;
	}
	void press(Command c) throws Exception{
		// commandAction is called directly with the current screen, as the host's event thread
		// would call it.
		FW.fw.commandAction(c, FW.displayed);
		settle();
	}
	void quit() throws Exception{
		FW.fw.commandAction(M.cmdquit, FW.displayed);
		// The join waits up to 5 s, and the assertion then fails if the thread has not ended.
		app.join(5000);
		assertFalse(app.isAlive());
	}
	static TextField text(int item){
		return (TextField) FW.form.get(item);
	}
	/**
	 * type is a choice index, and custom is the text shown for the last choice (6) in view.
	 */
	void add(String name, String who, int type, String custom) throws Exception{
		press(M.cmdadd);
		text(M.discfield).setString(name);
		text(M.whofield).setString(who);
		((ChoiceGroup) FW.form.get(M.disctypefield)).setSelectedIndex(type, true);
		text(M.customtypefield).setString(custom);
		((DateField) FW.form.get(M.datefield)).setDate(new Date(WHEN));
		press(M.cmdok);
	}
	void add3() throws Exception{
		add("Матрица", "Петя", 0, "");
		add("Alien", "Вася", 2, "");
		add("Дюна", "Коля", 6, "Blu-ray");
	}
	static String names(){
		String s = "";
		for(int i = 0; i < FW.list.size(); i++){
			s += (i > 0 ? "," : "") + FW.list.getString(i);
		}
		return s;
	}
	void select(int row, Command c) throws Exception{
		FW.list.setSelectedIndex(row, true);
		press(c);
	}
	String view(int row) throws Exception{
		select(row, M.cmdsel);
		// The title confirms that cmdsel opened the info form, and item 0 holds its text.
		assertEquals("Инфо о диске", FW.form.getTitle());
		String info = ((StringItem) FW.form.get(0)).getText();
		press(M.cmdback);
		assertSame(FW.list, FW.displayed);
		return info;
	}
	static String record(String store, int id) throws Exception{
		// false means the store is not created, so a missing store throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] b = rs.getRecord(id);
		rs.closeRecordStore();
		return b == null ? "" : new String(b);
	}
	
	@Test
	public void startShowsEmptyListWithCommands() throws Exception{
		assertSame(FW.list, FW.displayed);
		assertEquals("Список дисков", FW.list.getTitle());
		assertEquals(0, FW.list.size());
		// The command set is read through the declared getCommands by reflection, which returns a
		// Vector.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		TreeSet<String> labels = new TreeSet<String>();
		for(Object c : (Vector<?>) commands.invoke(FW.list)){
			labels.add(((Command) c).getLabel());
		}
		// Compared as sets, so the order in which the commands were added does not matter.
		assertEquals(new TreeSet<String>(Arrays.asList("Добавить", "Выбор", "Удалить", "Сортировать",
			"В начало", "В конец", "Вверх", "Вниз", "О программе", "Выход")), labels);
	}
	@Test
	public void addAppendsAndSelectsOnlyWithNameAndBorrower() throws Exception{
		add3();
		assertEquals("Матрица,Alien,Дюна", names());
		// The last added entry becomes the selected row.
		assertEquals(2, FW.list.getSelectedIndex());
		// OK with an empty name, then with an empty borrower, leaves the form open, and back
		// discards the entry.
		press(M.cmdadd);
		text(M.whofield).setString("Петя");
		press(M.cmdok);
		assertSame(FW.form, FW.displayed);
		text(M.discfield).setString("Ёжик");
		text(M.whofield).setString("");
		press(M.cmdok);
		assertSame(FW.form, FW.displayed);
		text(M.whofield).setString("Петя");
		press(M.cmdback);
		assertSame(FW.list, FW.displayed);
		assertEquals("Матрица,Alien,Дюна", names());
	}
	@Test
	public void viewShowsNameTypeBorrowerAndDate() throws Exception{
		add3();
		assertEquals("Матрица\nПетя\n5.3.2026\n14:7", view(0));
		assertEquals("Alien (DVD)\nВася\n5.3.2026\n14:7", view(1));
		assertEquals("Дюна (Blu-ray)\nКоля\n5.3.2026\n14:7", view(2));
	}
	@Test
	public void deleteRemovesSelected() throws Exception{
		add3();
		select(1, M.cmddel);
		assertEquals("Матрица,Дюна", names());
		// The M arrays run from 1 to M.count. Deleting row 1 shifts the third entry down to index
		// 2.
		assertEquals("Коля", M.who[2]);
	}
	@Test
	public void sortOrdersByNameAndKeepsEntriesWhole() throws Exception{
		add("Дюна", "Коля", 0, "");
		add("Alien", "Вася", 1, "");
		add("Дюна", "Петя", 6, "Blu-ray");
		add("Матрица", "Оля", 2, "");
		add("Alien", "Аня", 3, "");
		press(M.cmdsort);
		assertEquals("Alien,Alien,Дюна,Дюна,Матрица", names());
		assertEquals(0, FW.list.getSelectedIndex());
		TreeSet<String> entries = new TreeSet<String>();
		// Entries are compared as a set, so the order of the duplicate names is not checked, only
		// that each name keeps its borrower and type.
		for(int i = 1; i <= M.count; i++){
			entries.add(M.disc[i] + "/" + M.who[i] + "/" + M.disctype[i]);
		}
		// Type 0 is kept as an empty string, other choices as their index, and the custom choice
		// as its text.
		assertEquals(new TreeSet<String>(Arrays.asList("Дюна/Коля/", "Alien/Вася/1", "Дюна/Петя/Blu-ray",
			"Матрица/Оля/2", "Alien/Аня/3")), entries);
	}
	@Test
	public void toStartMovesSelectedToTop() throws Exception{
		add3();
		select(2, M.cmdtostart);
		assertEquals("Дюна,Матрица,Alien", names());
		assertEquals(0, FW.list.getSelectedIndex());
	}
	@Test
	public void toEndMovesSelectedToBottom() throws Exception{
		add3();
		select(0, M.cmdtoend);
		assertEquals("Alien,Дюна,Матрица", names());
		assertEquals(2, FW.list.getSelectedIndex());
		// Entry 1 moved to the end, so it now sits at index 3 of 3.
		assertEquals("Петя", M.who[3]);
	}
	@Test
	public void upAndDownSwapWithNeighbourAndStopAtEnds() throws Exception{
		add3();
		// Row 1 moves up to 0, up again is a no-op at the top, down returns it to 1, and down from
		// the last row is a no-op.
		select(1, M.cmdmovup);
		assertEquals("Alien,Матрица,Дюна", names());
		assertEquals(0, FW.list.getSelectedIndex());
		press(M.cmdmovup);
		assertEquals("Alien,Матрица,Дюна", names());
		press(M.cmdmovdown);
		assertEquals("Матрица,Alien,Дюна", names());
		assertEquals(1, FW.list.getSelectedIndex());
		select(2, M.cmdmovdown);
		assertEquals("Матрица,Alien,Дюна", names());
		assertEquals(2, FW.list.getSelectedIndex());
	}
	@Test
	public void aboutShowsTextAndBackReturns() throws Exception{
		press(M.cmdabout);
		assertEquals("О программе", FW.form.getTitle());
		assertTrue(((StringItem) FW.form.get(0)).getText().contains("Программа для учета взятых у вас дисков"));
		press(M.cmdback);
		assertSame(FW.list, FW.displayed);
	}
	@Test
	public void quitSavesAndNextStartLoadsSameList() throws Exception{
		add3();
		add("Ёжик", "Оля", 1, "");
		quit();
		// Store Count holds the entry count as text. Each entry has a store named by its position,
		// holding the name, the borrower, the date in seconds and the type as records 1 to 4.
		assertEquals("4", record("Count", 1));
		assertEquals("1025|1078|1080|1082|", record("4", 1));
		assertEquals("1054|1083|1103|", record("4", 2));
		assertEquals(WHEN / 1000 + "", record("4", 3));
		// Entry 1 was added with type 0, so its type record is empty.
		assertEquals("", record("1", 4));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		settle();
		assertEquals("Матрица,Alien,Дюна,Ёжик", names());
		assertEquals("Blu-ray", M.disctype[3]);
		assertEquals("Оля", M.who[4]);
		select(0, M.cmddel);
		select(0, M.cmddel);
		quit();
		assertEquals("2", record("Count", 1));
		// After two deletes the former fourth entry is first.
		assertEquals("Ёжик", M.codetostring(record("2", 1)));
		// Stores above the new count are gone, leaving one per entry plus Count.
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "Count")),
			new TreeSet<String>(Arrays.asList(RecordStore.listRecordStores())));
	}
}
