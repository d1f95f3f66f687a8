/*
 * Runs the mine game as a MIDlet. It builds a MineCanvas, attaches the main commands to it, and
 * listens for commands from the canvas and from every secondary screen it builds. commandAction
 * branches on which Command object fired. The difficulty presets and the custom form write
 * canvas.rows, cols and numMines and then call canvas.start(true); New Game without a difficulty
 * change calls canvas.start(false). Best times come through MinesData from the best-times store,
 * and the pause command reuses pauseApp to toggle the canvas freeze flags.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Mines extends MIDlet implements CommandListener {

	MineCanvas canvas;
	MinesData data;
	/**
	 * Field initializers run before the constructor body, so the display already exists when it is
	 * handed to the MineCanvas.
	 */
	Display display = Display.getDisplay(this);

	/**
	 * Only backCommand is created here, and it is shared by all four secondary screens, so one
	 * branch in commandAction returns to the canvas from any of them; customDifficultyCommand is
	 * created in displayCustomDifficultyScreen.
	 */
	Command startCommand, pauseCommand, difficultyCommand, bestTimesCommand, aboutCommand, helpCommand, exitCommand,
			confirmedDifficultyCommand, customDifficultyCommand, backCommand = new Command("Back", Command.BACK, 2);

	List difficultyScreen;
	Form customDifficultyScreen, bestTimesScreen, aboutScreen, helpScreen;
	TextField tRows, tCols, tNumMines;

	/**
	 * Commands go on the canvas only; each secondary screen adds its own Back (and Set) command
	 * and sets this object as its listener.
	 */
	public Mines() {
		canvas = new MineCanvas(display);
		startCommand = new Command("New Game", Command.SCREEN, 1);
		pauseCommand = new Command("Pause/resume", Command.SCREEN, 3);
		difficultyCommand = new Command("Difficulty", Command.SCREEN, 3);
		bestTimesCommand = new Command("Best times", Command.SCREEN, 3);
		helpCommand = new Command("Help", Command.SCREEN, 3);
		aboutCommand = new Command("About", Command.SCREEN, 3);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		canvas.addCommand(startCommand);
		canvas.addCommand(pauseCommand);
		canvas.addCommand(bestTimesCommand);
		canvas.addCommand(difficultyCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
	}

	/**
	 * The platform calls this on first start and again after a resume, and each time it starts the
	 * canvas with false.
	 */
	public void startApp() {
		canvas.start(false);
	}

	public void displayDifficultyScreen() {
		// The list is rebuilt on every visit; as an IMPLICIT list, choosing an item fires
		// List.SELECT_COMMAND, and its item order 0 to 3 must match the isSelected checks in
		// commandAction.
		difficultyScreen = new List("Difficulty", List.IMPLICIT);
		difficultyScreen.append("Beginner", null);
		difficultyScreen.append("Intermediate", null);
		difficultyScreen.append("Expert", null);
		difficultyScreen.append("Custom", null);
		difficultyScreen.addCommand(backCommand);
		difficultyScreen.setCommandListener(this);
		display.setCurrent(difficultyScreen);
	}

	public void displayCustomDifficultyScreen() {
		customDifficultyScreen = new Form("Custom Difficulty");
		// Each field is prefilled with the canvas's current value, and a maximum size of 2 limits
		// input to 99.
		tRows = new TextField("Rows", canvas.rows + "", 2, TextField.NUMERIC);
		tCols = new TextField("Columns", canvas.cols + "", 2, TextField.NUMERIC);
		tNumMines = new TextField("Mines", canvas.numMines + "", 2, TextField.NUMERIC);
		customDifficultyScreen.append(tRows);
		customDifficultyScreen.append(tCols);
		customDifficultyScreen.append(tNumMines);
		customDifficultyCommand = new Command("Set", Command.SCREEN, 1);
		customDifficultyScreen.addCommand(backCommand);
		customDifficultyScreen.addCommand(customDifficultyCommand);
		customDifficultyScreen.setCommandListener(this);
		display.setCurrent(customDifficultyScreen);
	}

	// Combines pause and resume functionalities
	public void pauseApp() {
		// Nothing happens when faceState is 2 or 3. Otherwise, if both flags are clear, both are
		// set; if either is set, both are cleared. The platform also calls pauseApp, so a system
		// pause runs the same toggle.
		if (canvas.faceState != 2 && canvas.faceState != 3) {

			if (!canvas.freeze && !canvas.showFrozen) {
				canvas.freeze = true;
				canvas.showFrozen = true;
			} else {
				canvas.freeze = false;
				canvas.showFrozen = false;
			}
			canvas.startCommon(false);
			canvas.repaint();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable s) {

		// SELECT_COMMAND can only come from the difficulty list, because it is the one implicit
		// List this class sets a listener on.
		if (c == startCommand || c == List.SELECT_COMMAND) {
			if (c == List.SELECT_COMMAND) {

				// Presets, for example Intermediate gives 16 by 16 with 40 mines.
				if (difficultyScreen.isSelected(0)) {
					canvas.rows = 9;
					canvas.cols = 9;
					canvas.numMines = 10;
				} else if (difficultyScreen.isSelected(1)) {
					canvas.rows = 16;
					canvas.cols = 16;
					canvas.numMines = 40;
				} else if (difficultyScreen.isSelected(2)) {
					canvas.rows = 30;
					canvas.cols = 16;
					canvas.numMines = 99;
				} else if (difficultyScreen.isSelected(3)) {
					// Returning here skips start(true), so the board stays as it is until Set
					// passes validation.
					displayCustomDifficultyScreen();
					return;
				}
				canvas.start(true);
			} else if (!canvas.showFrozen) {
				canvas.start(false);
			}
		}
		else if (c == backCommand) {
			display.setCurrent(canvas);
		}
		else if (c == customDifficultyCommand) {
			// A NUMERIC field can still be empty; that field and those after it stay 0, so the
			// validation below answers it with an alert.
			int newRows = 0, newCols = 0, newMines = 0;
			try {
				newRows = Integer.parseInt(tRows.getString());
				newCols = Integer.parseInt(tCols.getString());
				newMines = Integer.parseInt(tNumMines.getString());
			} catch (NumberFormatException nfe) {
			}
			Alert alert = null;
			// Input validation
			if (newRows < 1 || newCols < 1 || newMines < 1) {
				alert = new Alert("Input Error", "Number smaller than 1", null, AlertType.ERROR);
			} else if (newMines >= newRows * newCols) {
				alert = new Alert("Input Error", "Number of mines is greater than or equal to rows and columns", null,
						AlertType.ERROR);
			} else if (newRows > 40 || newCols > 40) {
				alert = new Alert("Input Error", "Too many rows or columns", null, AlertType.ERROR);
			}

			if (alert != null) {
				alert.setTimeout(2000);
				// The alert has no next screen set, so after its 2 second timeout the custom form
				// is shown again for correction.
				display.setCurrent(alert);
			} else {
				canvas.rows = newRows;
				canvas.cols = newCols;
				canvas.numMines = newMines;
				canvas.start(true);
			}
		}
		else if (c == bestTimesCommand) {
			// The store is opened for each visit and closed after the three lists are built.
			data = new MinesData(MinesData.BESTTIMES_STORE);
			bestTimesScreen = new Form("Best times");
			bestTimesScreen.append("Beginner: ");
			int numScores = data.getNumScores();
			// Record IDs run from numScores down to 1, so newer entries come first. Each of the
			// three loops covers the same range for one difficulty (0, 1, 2), and a matching
			// readScore leaves that record's name and time in data's fields.
			for (int i = numScores; i > 0; i--)
				if (data.readScore(i, 0)) {
					bestTimesScreen
							.append("\n - " + data.playerName + " - " + data.playerTime + "s");
				}
			bestTimesScreen.append("\nIntermediate: ");
			for (int i = numScores; i > 0; i--)
				if (data.readScore(i, 1)) {
					bestTimesScreen
							.append("\n - " + data.playerName + " - " + data.playerTime + "s");
				}
			bestTimesScreen.append("\nExpert: ");
			for (int i = numScores; i > 0; i--)
				if (data.readScore(i, 2)) {
					bestTimesScreen
							.append("\n - " + data.playerName + " - " + data.playerTime + "s");
				}
			data.close();
			bestTimesScreen.addCommand(backCommand);
			bestTimesScreen.setCommandListener(this);
			display.setCurrent(bestTimesScreen);
		}
		else if (c == aboutCommand) {
			Image image = null;
			// The form title and version line come from the MIDlet-Name and MIDlet-Version
			// application properties.
			aboutScreen = new Form(getAppProperty("MIDlet-Name"));

			try {
				image = Image.createImage("/logo.png");
			} catch (IOException ioe) {
				// A missing or unreadable logo ends the command with an unchecked exception
				// instead of showing the form without it.
				throw new RuntimeException("Unable to load logo image");
			}

			aboutScreen.append(image);
			aboutScreen.append("\nVersion " + getAppProperty("MIDlet-Version"));
			aboutScreen.append("\nMade by Jordan Example");
			aboutScreen.addCommand(backCommand);
			aboutScreen.setCommandListener(this);
			display.setCurrent(aboutScreen);
		} else if (c == helpCommand) {
			helpScreen = new Form("Help");
			helpScreen
					.append("Numbers on each tile resemble the adjacent mines.\nA game will be won if all mines are avoided; similarly, if a mine is touched, the game will end.\nTiles which are suspected to have mines can be marked with flags using the * or # key.");
			helpScreen.addCommand(backCommand);
			helpScreen.setCommandListener(this);
			display.setCurrent(helpScreen);
		} else if (c == pauseCommand) {
			pauseApp();
		} else if (c == difficultyCommand) {
			displayDifficultyScreen();
		}
		else if (c == exitCommand) {
			// destroyApp does nothing here; notifyDestroyed tells the platform the MIDlet has
			// finished.
			destroyApp(false);
			notifyDestroyed();
		}
	}
}
