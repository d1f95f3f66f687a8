/*
 * Runs the Mines MIDlet headless and checks its game rules, screens and stored data. Each test
 * starts it fresh in start, which picks up the canvas. The test then plants mines by writing tile
 * coordinates into the canvas's mine arrays and sends key presses through keyPressed and
 * keyReleased. It checks the canvas fields, the colours painted at tile centres, the screen on
 * show, and the records read back through MinesData.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the Mines MIDlet as MicroEmulator loads it with no window, on an empty record store. */
public class MinesTest {
	/** Beginner mines: the whole top row and the bottom right corner; FIRE in the middle wins. */
	static final int[] TOP_ROW = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 8, 8 };
	/** Beginner mines: column 6 and the bottom right corner; FIRE in the middle opens columns 0 to 5. */
	static final int[] COLUMN = { 6, 0, 6, 1, 6, 2, 6, 3, 6, 4, 6, 5, 6, 6, 6, 7, 6, 8, 8, 8 };

	Mines mines;
	MineCanvas canvas;

	@Before
	public void start() throws Exception {
		// The manifest serves as the descriptor and the system class loader loads the MIDlet, so
		// the cast below works and the test can reach the MIDlet's fields directly.
		Headless.main(new String[] { "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
				"--appclassloader", "system", "Mines" });
		mines = (Mines) MIDletBridge.getCurrentMIDlet();
		canvas = mines.canvas;
		// Every test assumes the board is the screen on show when it begins.
		assertSame(canvas, shown());
	}

	@Test
	public void startShowsTheStoredBeginnerBoard() throws Exception {
		assertEquals(9, canvas.rows);
		assertEquals(9, canvas.cols);
		assertEquals(4, canvas.selPosX);
		assertEquals(4, canvas.selPosY);
		assertEquals(0, canvas.counter);
		// The remaining-mine readout is numMines minus flagsPlaced, which is 10 while no flags are
		// placed.
		assertEquals(10, canvas.numMines - canvas.flagsPlaced);
		assertEquals(0, canvas.faceState);
		assertEquals(art("default"), seen(0, 0));
		// The board size is already saved at start-up.
		assertArea(9, 9, 10);
	}

	@Test
	public void arrowsMoveWrapAndScrollALargeBoard() throws Exception {
		int originX = canvas.originX;
		// Five LEFT presses from column 4 go 3, 2, 1, 0 and then wrap to the last column, 8.
		for (int i = 0; i < 5; i++)
			press(Canvas.LEFT);
		assertEquals(8, canvas.selPosX);
		press(Canvas.DOWN);
		assertEquals(5, canvas.selPosY);
		// A 9 by 9 board fits the screen, so moving never scrolls it.
		assertEquals(originX, canvas.originX);

		choose(2);
		int originY = canvas.originY, selPosY = canvas.selPosY;
		press(Canvas.DOWN);
		assertEquals(selPosY + 1, canvas.selPosY);
		// On the 30-row board one DOWN press scrolls it up by one 16-pixel tile.
		assertEquals(originY - 16, canvas.originY);
		// These presses carry the selection past row 29, so it wraps to row 0. The expected origin
		// folds every scroll step and the jump back into one sum over the 480-pixel board.
		for (int i = selPosY + 1; i < 30; i++)
			press(Canvas.DOWN);
		assertEquals(0, canvas.selPosY);
		assertEquals(originY - 16 * (selPosY + 1) + 480 - 16, canvas.originY);
	}

	@Test
	public void fireStartsTheClockShowsCountsAndOpensTheEmptyRegion() throws Exception {
		mines(COLUMN);
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		// FIRE at (5,4) touches the mines at (6,3), (6,4) and (6,5), so it shows 3. A closed tile
		// holds 11.
		assertEquals(3, canvas.tile[4][5]);
		assertEquals(11, canvas.tile[4][4]);
		// The clock runs on another thread, so this polls for up to 2 seconds until it ticks.
		for (int i = 0; i < 100 && canvas.counter == 0; i++)
			Thread.sleep(20);
		assertTrue(canvas.counter > 0);

		press(Canvas.LEFT);
		// Opening (4,4), which has no mine neighbours, opens the empty region. Column 5 then shows
		// 2 on the edge rows and 3 elsewhere, and column 7, behind the mines, stays closed.
		press(Canvas.FIRE);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 5; x++)
				assertEquals(0, canvas.tile[y][x]);
			assertEquals(y == 0 || y == 8 ? 2 : 3, canvas.tile[y][5]);
			assertEquals(11, canvas.tile[y][7]);
		}
		assertFalse(canvas.freeze);
		assertEquals(0, canvas.faceState);
	}

	@Test
	public void aMineEndsTheGameAndShowsTheMines() throws Exception {
		mines(COLUMN);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		// Star flags (7,4), which holds no mine. FIRE then lands on the mine at (6,4).
		key(Canvas.KEY_STAR);
		press(Canvas.LEFT);
		press(Canvas.FIRE);
		assertEquals(2, canvas.faceState);
		assertTrue(canvas.freeze);
		assertEquals(art("mine"), seen(6, 0));
		// The wrong flag is drawn as notMine. The mine that was hit gets its own art, and the
		// other mines show plainly.
		assertEquals(art("notMine"), seen(7, 4));
		assertEquals(art("touchedMine"), seen(6, 4));
		press(Canvas.LEFT);
		// Keys no longer move the selection on a lost board.
		assertEquals(6, canvas.selPosX);
	}

	@Test
	public void starAndPoundCycleTheMarkWhichRefusesFire() throws Exception {
		mines(TOP_ROW);
		// On the closed tile (4,4) the marks go 11, then 9 with star, then 10 with pound, then 11
		// with star. Only 9 counts as a flag, and FIRE opens neither 9 nor 10.
		key(Canvas.KEY_STAR);
		assertEquals(9, canvas.numMines - canvas.flagsPlaced);
		press(Canvas.FIRE);
		assertEquals(9, canvas.tile[4][4]);
		key(Canvas.KEY_POUND);
		assertEquals(10, canvas.numMines - canvas.flagsPlaced);
		press(Canvas.FIRE);
		assertEquals(10, canvas.tile[4][4]);
		key(Canvas.KEY_STAR);
		assertEquals(11, canvas.tile[4][4]);
		assertEquals(10, canvas.numMines - canvas.flagsPlaced);
		assertEquals(0, canvas.faceState);
	}

	@Test
	public void aWinFreezesShowsFlagsAndStoresTheNamedTime() throws Exception {
		mines(TOP_ROW);
		// (4,1) borders the mined top row, so it opens alone and starts the clock. The FIRE at
		// (4,2) then opens the rest and wins.
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.UP);
		press(Canvas.FIRE);
		for (int i = 0; i < 100 && canvas.counter == 0; i++)
			Thread.sleep(20);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(3, canvas.faceState);
		assertTrue(canvas.freeze);
		// A win draws every mine as a flag.
		assertEquals(art("flag"), seen(0, 0));
		TextBox prompt = (TextBox) shown();
		assertEquals("Enter name", prompt.getTitle());
		assertEquals("", prompt.getString());
		prompt.setString("Ann");
		canvas.commandAction(canvas.doneCommand, prompt);
		assertSame(canvas, shown());
		Thread.sleep(1100);
		MinesData data = new MinesData(MinesData.BESTTIMES_STORE);
		assertTrue(data.readLastScore(0));
		assertEquals("Ann", data.playerName);
		// The stored time is the counter as frozen by the win.
		assertEquals(canvas.counter, data.playerTime);
	}

	@Test
	public void theNamePromptFollowsTheStoredBestTime() throws Exception {
		MinesData data = new MinesData(MinesData.BESTTIMES_STORE);
		// A stored best of 500 is beaten by the instant win below, so the prompt offers the stored
		// name.
		data.writeScore(0, 0, "Bob", 500);
		mines(TOP_ROW);
		press(Canvas.FIRE);
		TextBox prompt = (TextBox) shown();
		assertEquals("Bob", prompt.getString());
		// Back discards the entry, and the store still holds one time.
		canvas.commandAction(canvas.backCommand, prompt);
		assertSame(canvas, shown());
		data = new MinesData(MinesData.BESTTIMES_STORE);
		assertEquals(1, data.getNumScores());

		// A stored best of 0 cannot be beaten by a 0-second win. The FIRE on the finished board
		// deals a fresh one, which gets mines again, and its win shows no prompt.
		data.writeScore(0, 0, "Cy", 0);
		press(Canvas.FIRE);
		mines(TOP_ROW);
		press(Canvas.FIRE);
		assertEquals(3, canvas.faceState);
		Thread.sleep(300);
		assertSame(canvas, shown());
	}

	@Test
	public void aCustomBoardHasNoBestTime() throws Exception {
		mines.commandAction(mines.difficultyCommand, canvas);
		choose(3);
		mines.tNumMines.setString("11");
		mines.commandAction(mines.customDifficultyCommand, mines.customDifficultyScreen);
		// Eleven mines: (0,8), the top row and the bottom right corner.
		mines(0, 8, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 8, 8);
		press(Canvas.FIRE);
		assertEquals(3, canvas.faceState);
		Thread.sleep(300);
		assertSame(canvas, shown());
	}

	@Test
	public void theClockEndsTheGameAsALossAt999() throws Exception {
		mines(COLUMN);
		press(Canvas.FIRE);
		// The clock ticks from 998 to 999 within 2.5 seconds. At 999 it stops and the game counts
		// as lost.
		canvas.counter = 998;
		Thread.sleep(2500);
		assertEquals(999, canvas.counter);
		assertEquals(2, canvas.faceState);
		assertTrue(canvas.freeze);
	}

	@Test
	public void newGameAndFireOnAFinishedGameStartAFreshBoard() throws Exception {
		mines(COLUMN);
		press(Canvas.FIRE);
		mines.commandAction(mines.startCommand, canvas);
		// A new game closes (4,4) again and keeps the 9 by 9 size.
		assertEquals(11, canvas.tile[4][4]);
		assertEquals(9, canvas.rows);

		mines(COLUMN);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		// Column 6 holds a mine, so this FIRE loses.
		press(Canvas.FIRE);
		assertEquals(2, canvas.faceState);
		// A person's next FIRE comes later than the clock thread's first step.
		Thread.sleep(100);
		press(Canvas.FIRE);
		assertEquals(0, canvas.faceState);
		assertFalse(canvas.freeze);
		assertEquals(0, canvas.counter);
		assertEquals(11, canvas.tile[4][6]);
	}

	@Test
	public void pauseHidesTheBoardAndStopsClockAndKeys() throws Exception {
		mines(COLUMN);
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		mines.commandAction(mines.pauseCommand, canvas);
		// While paused, tiles show the art named 0 in place of the closed tile. FIRE, arrows and
		// the clock are all ignored.
		assertEquals(art("0"), seen(8, 0));
		int counter = canvas.counter;
		press(Canvas.FIRE);
		press(Canvas.LEFT);
		Thread.sleep(1200);
		assertEquals(counter, canvas.counter);
		assertEquals(0, canvas.faceState);
		assertEquals(6, canvas.selPosX);

		mines.commandAction(mines.pauseCommand, canvas);
		assertEquals(art("default"), seen(8, 0));
		press(Canvas.FIRE);
		// Pausing a finished game leaves it frozen and sets no pause state.
		mines.commandAction(mines.pauseCommand, canvas);
		assertTrue(canvas.freeze);
		assertFalse(canvas.showFrozen);
	}

	@Test
	public void difficultyStartsThatBoardAndKeepsItsSize() throws Exception {
		mines.commandAction(mines.difficultyCommand, canvas);
		// Back from the difficulty list returns to the board unchanged.
		mines.commandAction(mines.backCommand, shown());
		assertSame(canvas, shown());
		choose(1);
		assertSame(canvas, shown());
		assertEquals(40, canvas.numMines);
		assertArea(16, 16, 40);
		// Calling startApp again, as on resume, keeps the size just chosen.
		mines.startApp();
		assertEquals(16, canvas.rows);
		assertEquals(16, canvas.cols);
	}

	@Test
	public void customDifficultyStartsValidBoardsAndAlertsOnBadInput() throws Exception {
		mines.commandAction(mines.difficultyCommand, canvas);
		choose(3);
		// The custom form is filled in from the current board.
		assertEquals("9", mines.tRows.getString());
		assertEquals("10", mines.tNumMines.getString());
		// Zero rows, mines filling all 81 tiles, 41 rows and an empty field are each refused.
		String[][] bad = { { "0", "9", "10" }, { "9", "9", "81" }, { "41", "9", "10" }, { "", "9", "10" } };
		for (int i = 0; i < bad.length; i++) {
			mines.tRows.setString(bad[i][0]);
			mines.tCols.setString(bad[i][1]);
			mines.tNumMines.setString(bad[i][2]);
			mines.commandAction(mines.customDifficultyCommand, mines.customDifficultyScreen);
			assertEquals("Input Error", ((Alert) shown()).getTitle());
			assertEquals(9, canvas.rows);
		}
		mines.tRows.setString("10");
		mines.tCols.setString("12");
		mines.tNumMines.setString("20");
		mines.commandAction(mines.customDifficultyCommand, mines.customDifficultyScreen);
		assertEquals(12, canvas.cols);
		assertArea(10, 12, 20);
	}

	@Test
	public void bestTimesListsTheStoredTimesByLevel() throws Exception {
		MinesData data = new MinesData(MinesData.BESTTIMES_STORE);
		data.writeScore(0, 0, "Ann", 12);
		// The second argument selects the level: 0 is Beginner and 2 is Expert.
		data.writeScore(0, 2, "Eve", 300);
		mines.commandAction(mines.bestTimesCommand, canvas);
		// The screen text is every StringItem joined in order. A level with no time shows only its
		// heading.
		assertEquals("Beginner: \n - Ann - 12s\nIntermediate: \nExpert: \n - Eve - 300s", text(shown()));
		mines.commandAction(mines.backCommand, shown());
		assertSame(canvas, shown());
	}

	@Test
	public void aboutHelpAndExit() throws Exception {
		mines.commandAction(mines.aboutCommand, canvas);
		Form about = (Form) shown();
		assertEquals("Mines", about.getTitle());
		assertNotNull(((ImageItem) about.get(0)).getImage());
		assertTrue(text(about).startsWith("\nVersion 1.0.0\nMade by "));
		mines.commandAction(mines.backCommand, about);
		assertSame(canvas, shown());

		mines.commandAction(mines.helpCommand, canvas);
		assertTrue(text(shown()).contains("* or # key"));

		mines.commandAction(mines.exitCommand, canvas);
		// Exit ends the MIDlet, so it is no longer the current one.
		assertNotSame(mines, MIDletBridge.getCurrentMIDlet());
	}

	/** Puts the mines on the given tiles, x and y in turn, of the board that has started. */
	void mines(int... xy) {
		for (int i = 0; i < xy.length / 2; i++) {
			// Shifting by 4 turns a tile index into a pixel coordinate for 16-pixel tiles, so tile
			// 6 becomes 96. Only the first xy.length / 2 mines are moved.
			canvas.mineCX[i] = xy[2 * i] << 4;
			canvas.mineCY[i] = xy[2 * i + 1] << 4;
		}
	}

	void press(int gameAction) {
		// The key code is mapped from the game action, so keyPressed sees what a real key would
		// send.
		key(canvas.getKeyCode(gameAction));
	}

	void key(int keyCode) {
		// Each key is released after it is pressed, as a real key would be.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** Picks an item of the difficulty list as a person would: 0 Beginner to 3 Custom. */
	void choose(int index) {
		if (mines.difficultyScreen == null)
			mines.displayDifficultyScreen();
		mines.difficultyScreen.setSelectedIndex(index, true);
		mines.commandAction(List.SELECT_COMMAND, mines.difficultyScreen);
	}

	/** The screen on show, once the last setCurrent has taken effect. */
	Displayable shown() throws InterruptedException {
		// The first pause lets a setCurrent that is still pending take effect. The loop then waits
		// up to 2 seconds while nothing is shown.
		Thread.sleep(100);
		for (int i = 0; i < 100 && mines.display.getCurrent() == null; i++)
			Thread.sleep(20);
		return mines.display.getCurrent();
	}

	String text(Displayable screen) {
		Form form = (Form) screen;
		StringBuffer text = new StringBuffer();
		// Only StringItems add text, so image items are skipped.
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** The colour a person sees in the middle of tile (x, y). */
	int seen(int x, int y) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		// The 8-pixel offset hits the tile centre. With origin (0,0), tile (6,4) is read at
		// (104,72).
		return pixel(screen, canvas.originX + (x << 4) + 8, canvas.originY + (y << 4) + 8);
	}

	int art(String name) throws Exception {
		// Each tile picture is sampled at its centre, so one pixel identifies which art was
		// painted.
		return pixel(Image.createImage("/" + name + ".png"), 8, 8);
	}

	int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	void assertArea(int rows, int cols, int numMines) {
		MinesData data = new MinesData(MinesData.MINEAREA_STORE);
		// Record 1 of the area store holds the board size.
		data.readRecordsArea(1);
		// All three values are compared as one string, so a failure shows them together.
		assertEquals(rows + "x" + cols + "/" + numMines, data.rows + "x" + data.cols + "/" + data.numMines);
	}
}
