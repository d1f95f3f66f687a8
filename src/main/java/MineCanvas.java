/*
 * Runs a MIDP minesweeper board on a Canvas. start loads or saves the board size through
 * MinesData, places mines at random tile-aligned pixel positions and shows the canvas; from then
 * on key events drive play. Mine positions live as pixel coordinates in mineCX/mineCY and each
 * cell's visible state in tile, which keyPressed, floodFill and paint all read and write.
 * minesInRange compares a cell's pixel position with every mine to get its count, or -1 for a
 * mine. The first FIRE press starts a timer thread that counts seconds in counter until the game
 * freezes, and a win on a standard size may open a name TextBox whose commands store the time.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Serves as its own timer Runnable and as the listener for the name-entry commands; freeze,
 * timerThread and counter are read by the timer thread and also written by the key handlers.
 */
public class MineCanvas extends Canvas implements Runnable, CommandListener {
	Display display;
	MinesData data;
	Image defaultTile;
	Image noneTile;
	Image oneTile;
	Image twoTile;
	Image threeTile;
	Image fourTile;
	Image fiveTile;
	Image sixTile;
	Image sevenTile;
	Image eightTile;
	Image flagTile;
	Image mineTile;
	Image notMineTile;
	Image touchedMineTile;
	Image unknownTile;
	Image selTile;
	Image clockTopBar;
	Image minesLeftTopBar;
	Image faceTopBar;
	/**
	 * Tile edge in pixels; every mine coordinate and board length is a multiple of it.
	 */
	static int offset = 16;
	/**
	 * Base-2 log of offset, so n << shift turns a cell index into pixels and >> shift turns it
	 * back, e.g. column 3 becomes 48.
	 */
	static int shift = 4;
	int numMines;
	int rows;
	int cols;
	int area;
	/**
	 * Board size in pixels, set in start as rows << shift and cols << shift.
	 */
	int rowsLength, colsLength;
	/**
	 * Selected cell as column and row indexes, not pixels.
	 */
	int selPosX = 0, selPosY = 0;
	/**
	 * Set on a loss so paint draws every mine.
	 */
	boolean showMines;
	/**
	 * Only set inside paint, so it stays 0 until the first paint.
	 */
	int topBarLength;
	int faceY;
	/**
	 * Read once when the canvas is built; a later size change is not picked up.
	 */
	int screenWidth = getWidth(), screenHeight = getHeight();
	int originX = 0, originY = 0;
	/** The drawing scheme is as follows: each 16x16 pixel tile is placed
	*	at the position originX + (tileColumnNumber << 4)
	*	(which is the same as tileColumn * 16), originY + (tileRowNumber << 4).
	*	The originX and originY are moved when scrolling 
	*/
	/** The mine coords consist of the x, y pixel coordinates of each mine's
	*	top-left corner on the board.
	*/
	int[] mineCX, mineCY;
	/** The tile states reflect the values and flags associated with each tile
	*	The following correspond:
	* 0 = 0.png
	* 1 = 1.png
	* 2 = 2.png
	* 3 = 3.png
	* 4 = 4.png
	* 5 = 5.png
	* 6 = 6.png
	* 7 = 7.png
	* 8 = 8.png
	* 9 = flag.png
	* 10 = unknown.png
	* 11 = default.png
	*/
	int[][] tile;
	/**
	 * True once the game is won or lost; it ends the timer loop and stops the selection from
	 * moving.
	 */
	boolean freeze;
	/**
	 * When true, paint hides the board and draws "Paused", and keyPressed ignores every key.
	 */
	boolean showFrozen;
	/**
	 * Names the one timer thread allowed to count; setting it to null makes a running loop exit on
	 * its next pass.
	 */
	Thread timerThread = null;
	/**
	 * Elapsed seconds shown in the clock; reaching 999 ends the game as a loss.
	 */
	int counter = 0;
	/**
	 * Raised when a cell becomes a flag and lowered when it leaves that state; the mines-left
	 * display is numMines minus this.
	 */
	int flagsPlaced = 0;
	int faceState = 0; // 0 = normal, 1 = excitement, 2 = fail, 3 = win
	TextBox playerNameScreen;
	Command doneCommand, backCommand; /** Done and back commands */
	
	/**
	 * Loads the fixed tile and icon images from the resource root; a missing one becomes a
	 * RuntimeException, so the canvas is never built half-loaded. Face images are loaded later, in
	 * paint.
	 */
	public MineCanvas( Display display ) {
		try {
			this.display = display;
			defaultTile = Image.createImage( "/default.png" );
			noneTile = Image.createImage( "/0.png" );
			oneTile = Image.createImage( "/1.png" );
			twoTile = Image.createImage( "/2.png" );
			threeTile = Image.createImage( "/3.png" );
			fourTile = Image.createImage( "/4.png" );
			fiveTile = Image.createImage( "/5.png" );
			sixTile = Image.createImage( "/6.png" );
			sevenTile = Image.createImage( "/7.png" );
			eightTile = Image.createImage( "/8.png" );
			flagTile = Image.createImage( "/flag.png" );
			unknownTile = Image.createImage( "/unknown.png" );
			selTile = Image.createImage( "/selected.png" );
			mineTile = Image.createImage( "/mine.png" );
			touchedMineTile = Image.createImage( "/touchedMine.png" );
			notMineTile = Image.createImage( "/notMine.png" );
			clockTopBar = Image.createImage( "/clock.png" );
			minesLeftTopBar = Image.createImage( "/minesLeft.png" );
		} catch ( IOException ioe ) {
			throw new RuntimeException( "Unable to load image(s)" );
		}
	}
	
	/**
	 * With useDefaultArea the current rows, cols and numMines are saved as area record 1, so those
	 * fields must already hold a size; otherwise they are read back from that record.
	 */
	public void start( boolean useDefaultArea ) {
		this.data = new MinesData( MinesData.MINEAREA_STORE );
		// if this is the first execution, insert the default records
		this.data.insertDefaultRecordsArea();
		if ( useDefaultArea ) {
			this.data.writeRecordsArea( 1, this.rows, this.cols, this.numMines );
		} else {
			this.data.readRecordsArea( 1 );
			this.cols = this.data.cols;
			this.rows = this.data.rows;
			this.numMines = this.data.numMines;
		}
		this.data.close();
		rowsLength = rows << shift;
		colsLength = cols << shift;
		area = cols * rows;
		mineCX = new int[ numMines ];
		mineCY = new int[ numMines ];
		tile = new int[ rows ][ cols ];
		// Centers the board: a 240-pixel screen and 9 columns (144 px) give originX 120 - 72 = 48;
		// originY adds one tile height on top of the centered value.
		originX = (screenWidth >> 1) - (colsLength >> 1);
		originY = (screenHeight >> 1) - (rowsLength >> 1) + offset;
		// Picks the middle cell: for 9 columns, 72 - 16 = 56, plus 8 because 72 is not a multiple
		// of 16, gives 64 >> 4 = column 4; for 16 columns, 128 - 16 = 112 gives column 7.
		selPosX = (colsLength >> 1) - offset;
		selPosY = (rowsLength >> 1) - offset;
		if ( (colsLength >> 1) % offset > 0 ) {
			selPosX += offset >> 1;
		}
		if ( (rowsLength >> 1) % offset > 0 ) {
			selPosY += offset >> 1;
		}
		selPosX >>= shift;
		selPosY >>= shift;
		for ( int y = 0; y < tile.length; y++ ) {
			for ( int x = 0; x < tile[ y ].length; x++ ) {
				// every tile starts untouched
				tile[ y ][ x ] = 11;
			}
		}
		// Must follow the array sizing and the pixel lengths above, since generateMines writes
		// numMines slots and draws positions within colsLength and rowsLength.
		generateMines();
		startCommon( true );
	}
	
	/**
	 * With createCounter, resets face, freeze, flags and clock for a new game. Either way
	 * timerThread is cleared, so a running timer stops and the next FIRE starts a new one that
	 * continues from the kept counter.
	 */
	public void startCommon( boolean createCounter ) {
		if ( createCounter ) {
			faceState = 0;
			freeze = false;
			showFrozen = false;
			showMines = false;
			flagsPlaced = 0;
			counter = 0;
			repaint();
		}
		timerThread = null;
		display.setCurrent( this );
	}
	
	public void run() {
		Thread thread = Thread.currentThread();
		// A stale timer thread returns here, or leaves the loop at the check below.
		if ( thread != timerThread ) {
			return;
		}
		try {
			while ( !freeze ) {
				if ( thread != timerThread ) {
					break;
				}
				// Counts up, then sleeps a second; only the clock area left of the face is
				// repainted.
				counter++;
				Thread.sleep( 1000 );
				// Reaching 999 ends the game as a loss and reveals all mines.
				if ( counter < 999 ) {
					repaint( 0, 0, (screenWidth >> 1) - 12, topBarLength );
				} else {
					freeze = true;
					showMines = true;
					faceState = 2;
					repaint();
					break;
				}
			}
		} catch ( InterruptedException ie ) {
		}
	}
	
	public void repaintFace() {
		// Repaints just the 12x12 face area centered in the top bar, at the faceY computed in
		// paint.
		repaint( (screenWidth >> 1) - 6, faceY, 12, 12 );
	}
	
	/**
	 * Values 0 to 10 count as handled, so numbered, blank, flagged (9) and unknown (10) cells all
	 * block FIRE and flood fill; only 11 is open to play.
	 */
	public boolean tilePushed( int selPosX, int selPosY ) {
		if ( tile[ selPosY ][ selPosX ] >= 0 && tile[ selPosY ][ selPosX ] < 11 ) {
			return true;
		}
		return false;
	}
	
	public void keyReleased( int keyCode ) {
		// restore the normal face once the fire key is released
		if ( faceState != 1 ) {
			return;
		}
		switch ( getGameAction( keyCode ) ) {
			case FIRE:
				faceState = 0;
				repaintFace();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Moves the selection with wrap-around, opens the selected cell on FIRE and cycles marks on
	 * star or pound, then repaints the board area.
	 */
	public void keyPressed( int keyCode ) {
		/** When the board is larger than the screen, the board origin is
		*	scrolled along with the selection.
		*/
		if ( showFrozen ) {
			return;
		}
		switch ( getGameAction( keyCode ) ) {
			case Canvas.UP:
				// Stepping above row 0 wraps to the last row; on a board taller than the screen
				// the origin jumps by rowsLength - offset to bring that row into view, and each
				// ordinary step scrolls one tile.
				if ( selPosY >= 0 && !freeze ) {
					selPosY--;
				}
				if ( selPosY < 0 ) {
					selPosY += rows;
					if ( rowsLength + topBarLength > screenHeight ) {
						originY -= rowsLength - offset;
					}
				} else {
					if ( rowsLength + topBarLength > screenHeight ) {
						originY += offset;
					}
				}
				break;
			case Canvas.DOWN:
				// Mirror of UP: selPosY reaching rows wraps to 0.
				if ( selPosY < rows && !freeze ) {
					selPosY++;
				}
				if ( selPosY == rows ) {
					selPosY -= rows;
					if ( rowsLength + topBarLength > screenHeight ) {
						originY += rowsLength - offset;
					}
				} else {
					if ( rowsLength + topBarLength > screenHeight ) {
						originY -= offset;
					}
				}
				break;
			case Canvas.LEFT:
				if ( selPosX >= 0 && !freeze ) {
					selPosX--;
				}
				if ( selPosX < 0 ) {
					selPosX += cols;
					// Horizontal scrolling compares only colsLength with the screen width, since
					// the top bar takes no width.
					if ( colsLength > screenWidth ) {
						originX -= colsLength - offset;
					}
				} else {
					if ( colsLength > screenWidth ) {
						originX += offset;
					}
				}
				break;
			case Canvas.RIGHT:
				if ( selPosX < cols && !freeze ) {
					selPosX++;
				}
				if ( selPosX == cols ) {
					selPosX -= cols;
					if ( colsLength > screenWidth ) {
						originX += colsLength - offset;
					}
				} else {
					if ( colsLength > screenWidth ) {
						originX -= offset;
					}
				}
				break;
			case Canvas.FIRE:
				// After a win or loss, FIRE starts a new game of the same size.
				if ( freeze ) {
					if ( !showFrozen ) {
						// user has selected to play a new game
						start( true );
						break;
					}
				}
				// The first FIRE of a game starts the timer thread.
				if ( timerThread == null ) {
					timerThread = new Thread( this );
					timerThread.start();
				} else {
					if ( freeze ) {
						break;
					}
				}
				int mines;
				// the tile is already flipped
				if ( tilePushed( selPosX, selPosY ) ) {
					// Returning here also skips the board repaint at the end of the method.
					return;
				}
				// Shows the excited face until keyReleased sees FIRE let go.
				if ( faceState == 0 ) {
					faceState = 1;
					repaintFace();
				}
				mines = minesInRange( selPosX, selPosY );
				// game over...
				if ( mines == -1 ) {
					showMines = true;
					freeze = true;
					if ( faceState != 3 ) {
						faceState = 2;
						repaintFace();
					}
					break;
				} else {
					// A cell with no neighboring mines opens its whole blank region; otherwise
					// only its count is stored.
					if ( mines == 0 ) {
						floodFill( selPosX, selPosY );
					} else {
						tile[ selPosY ][ selPosX ] = mines;
					}
				}
				// Counts opened cells (0 to 8), ignoring flags and unknown marks; the game is won
				// when every non-mine cell is open, e.g. 81 - 10 = 71 on a 9x9 board with 10
				// mines.
				int progress = 0;
				int y = 0;
				while ( y < tile.length ) {
					for ( int x = 0; x < tile[ y ].length; x++ ) {
						if ( tile[ y ][ x ] >= 0 && tile[ y ][ x ] < 9 ) {
							progress++;
						}
					}
					y++;
				}
				if ( progress == area - numMines ) {
					faceState = 3;
					repaintFace();
					freeze = true;
					// check whether the time beats the stored best time
					String playerName = "";
					boolean createPlayerName = true;
					// Custom sizes (difficulty 3) keep no best times.
					if ( returnDifficulty() == 3 ) {
						break;
					}
					this.data = new MinesData( MinesData.BESTTIMES_STORE );
					// With a stored score for this difficulty, the prompt opens only for a lower
					// time, prefilled with the stored name; with no stored score it opens empty.
					if ( this.data.readLastScore( returnDifficulty() ) ) {
						if ( this.data.playerTime > counter ) {
							playerName = this.data.playerName;
						} else {
							createPlayerName = false;
						}
					}
					this.data.close();
					// ask player for a name and send it to the records storage
					if ( createPlayerName ) {
						// Names are limited to 32 characters; constraint 0 is TextField.ANY.
						playerNameScreen = new TextBox( "Enter name", playerName, 32, 0 );
						doneCommand = new Command( "Done", Command.SCREEN, 1 );
						backCommand = new Command( "Back", Command.BACK, 2 );
						playerNameScreen.addCommand( doneCommand );
						playerNameScreen.addCommand( backCommand );
						playerNameScreen.setCommandListener( this );
						display.setCurrent( playerNameScreen );
					}
				}
				break;
		}
		// Runs for every positive key code after the switch, including keys already handled as
		// game actions.
		if ( keyCode > 0 ) {
			// Star and pound cycle a closed tile through untouched (11), flag (9), unknown (10)
			// and back, counting the flags placed.
			if ( keyCode == KEY_STAR || keyCode == KEY_POUND ) {
				if ( tile[ selPosY ][ selPosX ] == 11 ) {
					tile[ selPosY ][ selPosX ] = 9;
					flagsPlaced++;
				} else if ( tile[ selPosY ][ selPosX ] == 9 ) { 
					tile[ selPosY ][ selPosX ] = 10;
					flagsPlaced--;
				} else if ( tile[ selPosY ][ selPosX ] == 10 ) {
					tile[ selPosY ][ selPosX ] = 11;
				}
			}
			// Refreshes the right half of the top bar, where the mines-left count is drawn.
			repaint( screenWidth >> 1, 0, screenWidth >> 1, topBarLength );
		}
		// Redraws the board area below the top bar for every key not stopped earlier.
		repaint( 0, topBarLength, screenWidth, screenHeight - topBarLength );
	}
	
	/**
	 * Marks this cell 0, writes the counts of numbered neighbors, then recurses into all eight
	 * neighbors. Marking before recursing ends the recursion, since tilePushed then blocks a
	 * second visit. Entered only from blank cells, so no cell it reaches holds a mine.
	 */
	public void floodFill( int x, int y ) {
		// A numbered cell borders the region and keeps the value its caller wrote.
		if ( minesInRange(x,y) > 0 && minesInRange( x, y ) < 9 ) {
			return;
		}
		// Together these checks hold x in 0..cols-1 and y in 0..rows-1 before tile is indexed;
		// minesInRange above takes any coordinates because it only compares pixels.
		if ( !(x+1 <= cols) ) {
			return;
		}
		// skip tiles outside the board
		if ( x < 0 || y < 0 ) {
			return;
		}
		if ( x >= 0 || y >= 0 ) {
			if ( x+1 <= cols ) {
				if ( y+1 <= rows ) {
					if ( tilePushed( x, y ) ) {
						return;
					}
					tile[ y ][ x ] = 0;
					// Numbered neighbors are revealed here; blank ones are left to the recursive
					// calls below.
					if ( minesInRange( x+1, y ) > 0 && minesInRange( x+1, y ) < 9 ) {
						if ( x+1 < cols ) {
							tile[ y ][ x+1 ] = minesInRange( x+1, y ); 
						}
					}
					if ( minesInRange( x-1, y ) > 0 && minesInRange( x-1, y ) < 9 ) {
						if ( x-1 >= 0 ) {
							tile[ y ][ x-1 ] = minesInRange( x-1, y );
						}
					}
					if ( minesInRange( x, y+1 ) > 0 && minesInRange( x, y+1 ) < 9 ) {
						if ( y+1 < rows ) {
							tile[ y+1 ][ x ] = minesInRange( x, y+1 );
						}
					}
					if ( minesInRange( x, y-1 ) > 0 && minesInRange( x, y-1 ) < 9 ) {
						if ( y-1 >= 0 ) {
							tile[ y-1 ][ x ] = minesInRange( x, y-1 );
						}
					}
					if ( minesInRange( x+1, y+1 ) > 0 && minesInRange( x+1, y+1 ) < 9 ) {
						if ( x+1 < cols && y+1 < rows ) {
							tile[ y+1 ][ x+1 ] = minesInRange( x+1, y+1 );
						}
					}
					if ( minesInRange( x-1, y-1 ) > 0 && minesInRange( x-1, y-1 ) < 9 ) {
						if ( x-1 >= 0 && y-1 >= 0 ) {
							tile[ y-1 ][ x-1 ] = minesInRange( x-1, y-1 );
						}
					}
					if ( minesInRange( x+1, y-1 ) > 0 && minesInRange( x+1, y-1 ) < 9 ) {
						if ( x+1 < cols && y-1 >= 0 ) {
							tile[ y-1 ][ x+1 ] = minesInRange( x+1, y-1 );
						}
					}
					if ( minesInRange( x-1, y+1 ) > 0 && minesInRange( x-1, y+1 ) < 9 ) {
						if ( x-1 >= 0 && y+1 < rows ) {
							tile[ y+1 ][ x-1 ] = minesInRange( x-1, y+1 );
						}
					}
					repaint( screenWidth >> 1, 0, screenWidth >> 1, topBarLength );
					// Recursion depth grows with the size of the blank region.
					floodFill( x+1, y ); // right
					floodFill( x, y+1 ); // down
					floodFill( x-1, y ); // left
					floodFill( x, y-1 ); // up
					floodFill( x+1, y+1 ); // bottom right
					floodFill( x-1, y-1 ); // top left
					floodFill( x+1, y-1 ); // top right
					floodFill( x-1, y+1 ); // bottom left
				}
			}
		}
	}
	
	/**
	 * Shifts the cell to its top-left pixel and compares each mine with it and its eight neighbors
	 * one tile away. Returns -1 as soon as a mine sits on the cell itself, otherwise the neighbor
	 * count 0 to 8; off-board coordinates are not rejected.
	 */
	public int minesInRange( int x, int y ) {
		int numberOfMines = 0;
		int pixelX = x << shift, pixelY = y << shift;
		for ( int mine = 0; mine < numMines; mine++ ) {
			if ( pixelX == mineCX[ mine ] && pixelY == mineCY[ mine ] ) {
				// mine push loses the game
				return -1;
			}
			// check right top first
			if ( pixelX + offset == mineCX[ mine ] && pixelY - offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// check left top
			if ( pixelX - offset == mineCX[ mine ] && pixelY - offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// check right bottom
			if ( pixelX + offset == mineCX[ mine ] && pixelY + offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// check left bottom
			if ( pixelX - offset == mineCX[ mine ] && pixelY + offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// right side check
			if ( pixelX + offset == mineCX[ mine ] && pixelY == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// left side check
			if ( pixelX - offset == mineCX[ mine ] && pixelY == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// bottom side check
			if ( pixelX == mineCX[ mine ] && pixelY + offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
			// top side check
			if ( pixelX == mineCX[ mine ] && pixelY - offset == mineCY[ mine ] ) {
				numberOfMines++;
			}
		}
		return numberOfMines;
	}
	
	/**
	 * A candidate is written into slot index and compared with all earlier slots; on a duplicate
	 * the loop retries without advancing, so the slot is overwritten. The loop ends only once
	 * numMines distinct tile-aligned positions are stored.
	 */
	public void generateMines() {
		int index = 0, placedIndex = 0;
		boolean duplicate;
		while ( true ) {
			Random random = new Random();
			duplicate = false;
			// A random int modulo the board length lies between -(length-1) and length-1;
			// negatives are flipped, then rounded down to a tile edge, e.g. 37 becomes 37 - 5 =
			// 32, column 2.
			int assignPosX = random.nextInt() % colsLength, assignPosY = random.nextInt() % rowsLength;
			if ( assignPosX < 0 ) assignPosX *= -1;
			if ( assignPosY < 0 ) assignPosY *= -1;
			if ( assignPosX % offset > 0 ) {
				assignPosX -= assignPosX % offset;
			}
			if ( assignPosY % offset > 0 ) {
				assignPosY -= assignPosY % offset;
			}
			mineCX[ index ] = assignPosX;
			mineCY[ index ] = assignPosY;
			placedIndex = 0;
			if ( index > 0 ) {
				while ( placedIndex < index && !duplicate ) {
					if ( mineCX[ placedIndex ] == assignPosX && mineCY[ placedIndex ] == assignPosY ) {
						duplicate = true;
					}
					placedIndex++;
				}
				if ( duplicate ) {
					continue;
				}
			}
			index++;
			if ( index == numMines ) {
				break;
			}
		}
	}
	
	/**
	 * Draws the board first, then the top bar over it. topBarLength and faceY depend on the
	 * current font and are recomputed here, and the timer's and keys' partial repaints use them.
	 */
	public void paint( Graphics g ) {
		int margin;
		int height;
		Font font = g.getFont();
		margin = 2;
		height = font.getHeight();
		topBarLength = height + (margin << 1);
		faceY = (topBarLength >> 1) - 6;
		int x = 0;
		int y = 0;
		Image tileImage = null;
		String clockText = "", minesLeftText = "";
		g.setColor( 0xFFFFFF );
		g.fillRect(0, topBarLength, screenWidth, screenHeight - topBarLength);
		// Walks cells row by row; x reaching cols advances y, and y reaching rows ends the walk.
		while ( true ) {
			if ( x == cols ) {
				x = 0;
				y++;
				if ( y == rows ) {
					break;
				}
			}
			// While paused every cell is drawn blank so the board cannot be read.
			if ( showFrozen ) {
				tileImage = noneTile;
			} else {
				switch ( tile[ y ][ x ] ) {
					case 0:
						tileImage = noneTile;
						break;
					case 1:
						tileImage = oneTile;
						break;
					case 2:
						tileImage = twoTile;
						break;
					case 3:
						tileImage = threeTile;
						break;
					case 4:
						tileImage = fourTile;
						break;
					case 5:
						tileImage = fiveTile;
						break;
					case 6:
						tileImage = sixTile;
						break;
					case 7:
						tileImage = sevenTile;
						break;
					case 8:
						tileImage = eightTile;
						break;
					case 9:
						// After a loss a flag is first drawn as a wrong flag; the mine pass below
						// turns it back into a flag where a mine really is.
						if ( faceState == 2 ) {
							tileImage = notMineTile;
						} else {
							tileImage = flagTile;
						}
						break;
					case 10:
						tileImage = unknownTile;
						break;
					case 11:
						tileImage = defaultTile;
						break;
					default:
						break;
				}
				// reveal the mines after a loss, or show them as flags after a win
				if ( showMines || !showMines && faceState == 3 ) {
					for ( int index = 0; index < numMines; index++ ) {
						if ( mineCX[ index ] == x << shift && mineCY[ index ] == y << shift ) {
							if ( !showMines && faceState == 3 ) {
								tileImage = flagTile;
							} else if ( tileImage != notMineTile ) {
								tileImage = mineTile;
							} else {
								tileImage = flagTile;
							}
						}
					}
				}
			}
			g.drawImage( tileImage, originX + (x << shift), originY + (y << shift), Graphics.LEFT | Graphics.TOP );
			x++;
		}
		// indicate where the selected tile is; a loss at 999 seconds touched no mine
		if ( !showFrozen ) {
			if (faceState == 2 && counter < 999 ) {
				g.drawImage( touchedMineTile, originX + (selPosX << shift), originY + (selPosY << shift), Graphics.LEFT | Graphics.TOP);
			} else if ( faceState != 3 ) {
				g.drawImage( selTile, originX + (selPosX << shift), originY + (selPosY << shift), Graphics.LEFT | Graphics.TOP);
			}
		}
		// clear the top bar
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 1, screenWidth, topBarLength - 2 );
		// gray border lines below and above the top bar
		g.setColor( 0x696969 );
		g.fillRect( 0, topBarLength - 1, screenWidth, 1 );
		g.fillRect( 0, 0, screenWidth, 1 );
		// choose right image 
		try {
			// The face image is loaded on every paint, chosen by faceState 0 to 3.
			faceTopBar = Image.createImage( "/face" + String.valueOf( faceState ) + ".png" );
		} catch( IOException ioe ) {
			throw new RuntimeException( "Unable to load image: face" + faceState );
		}
		// draw the face, clock and mines-left icons
		g.drawImage( faceTopBar, screenWidth >> 1, faceY, Graphics.HCENTER | Graphics.TOP );
		g.drawImage( clockTopBar, margin, faceY, Graphics.LEFT | Graphics.TOP );
		g.drawImage( minesLeftTopBar, screenWidth - margin, faceY, Graphics.RIGHT | Graphics.TOP );
		g.setColor( 0 );
		// The clock text starts 16 px right of the margin, past the clock icon.
		clockText = "" + counter;
		g.drawString( clockText, margin + 16, margin, Graphics.LEFT | Graphics.TOP );
		// Can go negative when more flags than mines are placed; the text ends 14 px left of the
		// right margin.
		minesLeftText = "" + ( numMines - flagsPlaced );
		g.drawString( minesLeftText, screenWidth - margin - 14, margin, Graphics.RIGHT | Graphics.TOP );
		// draw paused text if necessary
		if ( showFrozen ) {
			g.setColor( 0xFFFFFF );
			g.fillRect( 0, screenHeight >> 1, screenWidth, height );
			g.setColor( 0 );
			// Shift binds looser than minus, so x is (screenWidth - text width) / 2, which centers
			// the text.
			g.drawString( "Paused", screenWidth - font.stringWidth( "Paused" ) >> 1, screenHeight >> 1, Graphics.LEFT | Graphics.TOP );
		}
	}
	
	/**
	 * Only the three standard sizes map to 0, 1 and 2: 9x9 with 10 mines, 16x16 with 40, and 30
	 * rows by 16 columns with 99. Anything else is 3, which keyPressed treats as having no best
	 * times.
	 */
	public int returnDifficulty() {
		int difficulty;
		if ( rows == 9 && cols == 9 && numMines == 10 ) {
			difficulty = 0;
		} else if ( rows == 16 && cols == 16 && numMines == 40 ) {
			difficulty = 1;
		} else if ( rows == 30 && cols == 16 && numMines == 99 ) {
			difficulty = 2;
		} else {
			difficulty = 3;
		}
		return difficulty;
	}
	
	/**
	 * Handles the name prompt opened after a win: Done stores counter as the time for the current
	 * difficulty under the entered name, Back discards it, and both return to the canvas.
	 */
	public void commandAction( Command c, Displayable d ) {
		if ( c == doneCommand ) {
			// store the new best time under the entered name
			this.data = new MinesData( MinesData.BESTTIMES_STORE );
			int difficulty = returnDifficulty();
			this.data.writeScore( 0, difficulty, playerNameScreen.getString(), counter );
			this.data.close();
			display.setCurrent( this );
		} else if ( c == backCommand ) {
			display.setCurrent( this );
		}
	}
}
