/*
 * Runs a MIDlet game in which coloured vehicles travel from spawner cells to light cells on a 9x7
 * grid of 19-pixel cells, routed by lane masks that the digit keys switch at nine junctions.
 * Menus, forms and alerts are assembled from the packed screenTable by buildScreen, and
 * handleCommand decodes the codes their commands carry into navigation or game actions. On screen
 * 11, each updateGame call advances a state machine: load /data/<level>.ted (17), count down (26),
 * play (18), then count the remaining time and progress into the score (27-33), with handleKey
 * skipping or continuing these steps. Vehicles occupy 20 fixed slots in movers and claim lanes in
 * cellOccupancy; frames are drawn into backBuffer over the static levelImage and copied out by
 * paintScreen. Scores and levels persist as four-byte little-endian records in ByteStorage1-4 and
 * options in BooleanStorage1, and text comes from lang/en.lng.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Traffic extends MIDlet implements CommandListener {

    // screen definitions as pairs of (descriptor, screen id and flags)
    private int[] screenTable = {
        49152032, 1025, 49152064, 1026, 274, 4, -16743979, 4, -16694987, 1028, -16678523, 1028,
        -16662267, 1028, -16646139, 2052, -16760411, 4, 7442, 14, -16596907, 14, -16580155, 14, 16842803, 1038,
        7186, 15, 16842803, 1039, 305, 5, 16842803, 1029, 33718339, 1029, 65, 10, -16777179, 10, 33669923, 10,
        16859507, 1034, 6194, 6, -16776779, 6, 16842803, 1030, 257, 7, -16776939, 7, 16842803, 1031, 786438, 8, 0,
        4107, 417, 12, -16777179, 12, -972946653, 12, 16990579, 12, 0, 4109
    };
    /**
     * Three tile layers indexed [layer][row 0..6][column 0..8]. Layer 0 is the ground from the
     * level file, and layer 1 holds the lane tiles (-1 none, -2 a cell that chooseLane puts on
     * lane 0 when no other rule applies). Layer 2 is the overlay that updateSignal changes and
     * drawVehicles draws every frame. Layers 0 and 1 are baked into levelImage when a level
     * starts.
     */
    int[][][] tileCells;
    /**
     * Handed unchanged to the TileRenderer constructor together with tileLinks and tileRoutes;
     * nothing else in this class reads these three tables.
     */
    private int[][] tileTypes = new int[][]{
        {0, 0, 0, 1, 1, 1, 0, 92, 34, 1},
        {1, 0, 0, 1, 1, 1, 0, 176, 208, 2},
        {2, 0, 1, 40, 8, 5, 1, 19, 19, 11},
        {3, 0, 1, 13, 13, 1, 1, 19, 19, 11},
        {6, 0, 2, 8, 1, 8, 0, 13, 13, 11},
        {4, 0, 2, 8, 1, 8, 0, 13, 13, 11},
        {5, 0, 2, 8, 1, 8, 0, 13, 13, 11},
        {7, 0, 0, 1, 1, 1, 0, 58, 19, 11},
        {8, 0, 0, 1, 1, 1, 0, 13, 13, 11},
        {9, 0, 0, 1, 1, 1, 0, 58, 19, 11},
        {10, 0, 0, 1, 1, 1, 0, 13, 10, 11},
        {11, 0, 0, 1, 1, 1, 0, 13, 13, 11},
        {13, 0, 0, 1, 1, 1, 0, 40, 40, 11},
        {12, 0, 0, 1, 1, 1, 0, 40, 40, 11},
        {14, 0, 0, 1, 1, 1, 0, 40, 40, 11},
        {15, 0, 2, 3, 1, 3, 0, 13, 13, 11}
    };
    private int[][] tileLinks = new int[][]{
        {0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {3, 3, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {2, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 10, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 11, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {6, 12, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {7, 13, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 14, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {9, 15, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {10, 16, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {11, 17, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {12, 19, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {13, 20, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {14, 21, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {15, 12, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0},
        {16, 22, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    private int[][][] tileRoutes = new int[][][]{
        {{0, 0, 0, 0, 0}, {0}},
        {{1, 1, 0, 0, 0}, {0}},
        {{10, 4, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 7}},
        {{11, 5, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 7}},
        {{12, 6, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 7}},
        {{13, 7, 0, 0, 0}, {0}},
        {{14, 8, 0, 0, 0}, {0}},
        {{15, 9, 0, 0, 0}, {0}},
        {{16, 10, 0, 0, 0}, {0}},
        {{17, 11, 0, 0, 0}, {0}},
        {{19, 13, 0, 0, 0}, {0}},
        {{20, 12, 0, 0, 0}, {0}},
        {{21, 14, 0, 0, 0}, {0}},
        {{2, 2, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39}},
        {{3, 3, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}},
        {{22, 15, 0, 0, 0}, {0, 1, 2}}
    };
    /**
     * True while levelImage is being rebuilt. While it is set, drawScreen skips the play frame and
     * shows the loading text in the scoring states. State 17 also uses it as a one-tick gate, so
     * the loading text is drawn before the level file is read.
     */
    private boolean redrawing = false;
    /**
     * When set during play, the next updateGame tick moves to the paused state 25 and clears it.
     * activateScreen also clears it whenever the game screen is shown, and command 13 uses it to
     * decide whether to restart sound 7.
     */
    public boolean canvasHidden = false;
    boolean pathClear = true;
    /**
     * Ticks allowed for the level, read from the level file; lastTick counts up toward it, and
     * passing it ends the game through state 21.
     */
    int timeLimit;
    int timeBarWidth;
    /**
     * Digit key 1-9 pressed during play. handleKey stores it and the next play tick consumes it as
     * resolveCell(digit - 1) before vehicles move. 0 means none, and a second press before that
     * tick replaces the first.
     */
    byte pendingDigit = 0;
    /**
     * Progress needed to clear the level; the bar widths in drawScreen divide by it.
     */
    int progressTarget;
    /**
     * One row of 15 bytes per vehicle slot: 0-1 current cell x,y; 2-3 next cell x,y; 4 heading in
     * the current cell and 5 heading for the next; 6-7 the lane layer (0..2) held in the current
     * and next cell; 8 animation step 0..6; 9 colour 0..2; 13 the blocking vehicle's index + 1; 14
     * the removal countdown. Headings are 0 up, 1 right, 2 down, 3 left, as neighbourCell moves.
     */
    byte[][] movers = new byte[20][15];
    /**
     * Row 0 marks the slots in use: trySpawnMover takes the first free one and releaseMover frees
     * it.
     */
    boolean[][] moverActive = new boolean[2][20];
    Random random = new Random(System.currentTimeMillis());
    /**
     * [0] marks spawner cells and [1] light cells, indexed [row][column]; finishMover checks them
     * when a vehicle can go no further.
     */
    boolean[][][] cellFlags = new boolean[2][7][9];
    /**
     * Per-cell parameters indexed [row][column][field]. Fields 0 and 1 feed scheduleMover's spawn
     * gap and jitter. Fields 2-4 are one flag per colour, 1 meaning the spawner may emit that
     * colour or the light accepts it. Field 5 is the spawner's heading and 6 its lane kind, both
     * written through findTurnDir.
     */
    byte[][][] cellData = new byte[7][9][7];
    /**
     * [0] holds spawner x,y and [1] light x,y, in load order. spawnerCount and lightCount give the
     * filled length, at most 20 each.
     */
    byte[][][] spawnPoints = new byte[2][20][2];
    byte spawnerCount = 0;
    byte lightCount = 0;
    /**
     * Indexed by spawner, not by vehicle slot: the lastTick value at which that spawner next tries
     * to emit.
     */
    int[] moverDueTimes = new int[20];
    /**
     * Points being counted at the end of a level. They start as the level award, remaining time
     * and progress are moved into them, and drainScore moves them on into score.
     */
    int points = 0;
    int score = 0;
    /**
     * Best total; compared with the score and written to record 1 when a level loads and when a
     * level is cleared.
     */
    int highScore = 0;
    /**
     * Zero-based level number. It selects /data/<level>.ted, and a value above 32 after a clear
     * ends the game with state 24.
     */
    int level = 0;
    /**
     * A correctly coloured arrival adds 2; reaching progressTarget clears the level.
     */
    int progress = 0;
    /**
     * Countdown stage 0..3, set by advanceStage (or by a key skip) and drawn by drawScreen in
     * state 26.
     */
    byte stage = 0;
    /**
     * Tick counter of the current timed state, reset to 0 on entering most of them. It is a byte,
     * and the longest count used is 59.
     */
    byte stateTicks = 0;
    /**
     * Level a continued game restarts at. Command 2 reads it from record 4 and command 11 uses it.
     */
    int resumeLevel = 0;
    /**
     * Per junction 0..8, in row-major order over the 3x3 junction grid: [0] signal kind 0..3 from
     * the level file, 0 meaning none; [1] the second level byte, used as a base by kind 3; [2] the
     * current setting; [3] the heading of the vehicle now entering, 4 when none.
     */
    byte[][] signalData = new byte[4][9];
    /**
     * Per junction: [0] a vehicle is inside, [1] a key press waits until that vehicle leaves, [2]
     * the junction switched under a vehicle, which must then recompute its exit.
     */
    boolean[][] signalFlags = new boolean[3][9];
    /**
     * Per cell, four 2-bit fields. The field at bit position 2*s holds the exit heading for
     * traffic that entered from side s; getLaneSignal reads it and treats an exit equal to s as no
     * way on.
     */
    byte[][] laneMasks = new byte[7][9];
    /**
     * Per lane layer, row and column: the slot index + 1 of the vehicle holding that lane of the
     * cell, 0 when free. Because 0 means free, every writer stores index + 1.
     */
    byte[][][] cellOccupancy = new byte[3][7][9];
    /**
     * Pixel offsets along a curve, indexed by animation step 0..6; getOffset uses them for both
     * axes.
     */
    byte[] dirOffsets = new byte[7];
    public boolean levelStarting = true;
    /**
     * Ticks elapsed in the current level; moverDueTimes and timeLimit are compared against it.
     */
    int lastTick = 0;
    /**
     * Lane-mask values indexed by the raw lane byte of the level file, and by setting + 1 in
     * updateSignal. Its 23 entries bound the lane bytes a level file may use.
     */
    byte[] moveTable;
    /**
     * Static board picture: ground, lane tiles and lights, plus the bar frames and sprites added
     * by drawSnapshot. Play frames start by drawing it into backBuffer.
     */
    Image levelImage;
    private Displayable currentDisplayable;
    /**
     * Id of the shown screen, -1 until startApp runs; 11 is the game screen and 13 the loading
     * screen.
     */
    private int screenId;
    private List optionList;
    private Form form;
    /**
     * Codes of the list entries, parallel to the list's indices; commandAction looks up the
     * selected one.
     */
    private Vector optionIds;
    /**
     * Remembered list selections, one int per screen packed as screen << 8 | index.
     */
    private Vector menuEntries;
    /**
     * Screen ids pushed by commands carrying the 0x400 flag and popped by a BACK command with code
     * 6.
     */
    private Vector screenStack;
    /**
     * Descriptor of the last form, list or canvas built; leaveScreen reads its kind (bits 0-3) and
     * list subtype (bits 4-7).
     */
    private int currentScreenDef;
    /**
     * Language file contents after its two length bytes. Byte 0 selects the encoding, and
     * getString reads 16-bit offsets from the bytes after it.
     */
    public static byte[] strings;
    private GameCanvas gameCanvas;
    /**
     * Off-screen 176x208 image that drawScreen draws the game into; paintScreen copies it out on
     * screen 11.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Alert shown in front of the next screen. setScreenWithAlert sets it only for the duration of
     * activateScreen.
     */
    private String alertTitle;
    private String alertText;
    /**
     * When true, activateScreen shows loading screen 13 and starts an IntroThread, while the
     * requested screen stays in nextScreen. It is cleared only through setShowThread.
     */
    private boolean showThread;
    private int nextScreen;
    /**
     * Game state 16..33. setGameState runs the exit and entry hooks, while some paths assign it
     * directly and skip them.
     */
    public int gameState;
    /**
     * Option flags loaded from BooleanStorage1 and bound to the options list; [0] turns sound on
     * throughout this class.
     */
    public static boolean[] optionFlags;
    public static SoundPlayer soundPlayer;
    private TileRenderer renderer;

    /**
     * Builds the renderer, loads the English strings before anything calls getString, and reads
     * the saved options. It then allocates the 176x208 back buffer and level image and fills
     * moveTable and dirOffsets. tileCells must exist before any level loads.
     */
    public Traffic() {
        System.out.println("Compiled on 03/23/04 13:27:21");
        renderer = new TileRenderer(tileTypes, tileLinks, tileRoutes);
        loadLanguage("en");
        screenId = -1;
        gameState = 16;
        screenStack = new Vector();
        menuEntries = new Vector();
        optionFlags = readFlags(1, 3);
        try {
            // Light 0 is set to level 0; any exception is ignored, so a device without this
            // control still starts.
            DeviceControl.setLights(0, 0);
        }
        catch (Exception exception) {
        }
        try {
            backBuffer = Image.createImage(176, 208);
        }
        catch (Exception exception1) {
        }
        backGraphics = backBuffer.getGraphics();
        soundPlayer = new SoundPlayer();
        levelImage = Image.createImage(176, 208);
        signalData[2][0] = 3;
        moveTable = new byte[23];
        moveTable[0] = -28;
        moveTable[1] = 39;
        moveTable[2] = -31;
        moveTable[3] = -40;
        moveTable[4] = -76;
        moveTable[5] = -58;
        moveTable[6] = 108;
        moveTable[7] = 78;
        moveTable[8] = 78;
        moveTable[9] = 78;
        moveTable[10] = 78;
        moveTable[11] = 39;
        moveTable[12] = -31;
        moveTable[13] = -40;
        moveTable[14] = -76;
        moveTable[15] = -58;
        moveTable[16] = 108;
        moveTable[17] = 78;
        moveTable[18] = 78;
        moveTable[19] = 108;
        moveTable[20] = 108;
        moveTable[21] = -58;
        moveTable[22] = -58;
        dirOffsets[0] = 0;
        dirOffsets[1] = 0;
        dirOffsets[2] = 1;
        dirOffsets[3] = 2;
        dirOffsets[4] = 4;
        dirOffsets[5] = 6;
        dirOffsets[6] = 8;
        tileCells = new int[3][7][9];
    }

    /**
     * Only the first start, while screenId is still -1, opens screen 1; a restart after pauseApp
     * keeps the current screen.
     */
    protected void startApp() {
        if (screenId == -1) {
            setScreen(1);
        }
    }
 
    protected void pauseApp() { // pause event
    }

    protected void destroyApp(boolean flag) {// close event
        notifyDestroyed();
    }

	/**
	 * Events from a screen that is no longer current are dropped. A list selection runs the code
	 * stored for the selected entry. Other commands carry their code in the priority, where
	 * masking with 0x3fff keeps the flags in bits 10-13 and the target in bits 0-9.
	 */
	public void commandAction(Command c, Displayable d) {// handle event
		if (d != currentDisplayable) {
			return;
		} else if (c == List.SELECT_COMMAND) {
			handleCommand(((Integer) optionIds.elementAt(optionList
					.getSelectedIndex())).intValue()
					& 0x3fff, false);
		} else {
			// BACK commands pass true, which handleCommand needs for the pop on code 6.
			handleCommand(c.getPriority() & 0x3fff,
					c.getCommandType() == Command.BACK);
		}
	}

    /**
     * Linear search of menuEntries for the entry whose upper bits equal the screen id; -1 when
     * that screen has none.
     */
    private int findMenuIndex(int i) {
        for (int j = 0; j < menuEntries.size(); j++) {
            if (((Integer) menuEntries.elementAt(j)).intValue() >>> 8 == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Stores or replaces the remembered index; e.g. screen 15 with index 2 is stored as 15 << 8 |
     * 2 = 3842. getMenuValue keeps only the low 8 bits, so indices above 255 do not round-trip.
     */
    private void setMenuEntry(int screen, int i) {
        int j = i | screen << 8;
        int k = findMenuIndex(screen);
        if (k == -1) {
            menuEntries.addElement(new Integer(j));
        } else {
            menuEntries.setElementAt(new Integer(j), k);
        }
    }

    /**
     * A screen with no stored entry gives 0, the first row.
     */
    private int getMenuValue(int screen) {
        int i = findMenuIndex(screen);
        if (i == -1) {
            return 0;
        }
        return ((Integer) menuEntries.elementAt(i)).intValue() & 0xff;
    }

    public void pushScreen(int screen) {
        screenStack.addElement(new Integer(screen));
    }

    /**
     * Removes and returns the last pushed id. The stack must not be empty, since
     * Vector.lastElement throws then.
     */
    private int popScreen() {
        int i = ((Integer) screenStack.lastElement()).intValue();
        screenStack.removeElementAt(screenStack.size() - 1);
        return i;
    }

    /**
     * The old state's exit hook runs before the new value is stored and the entry hook after, so
     * exitGameState sees the state being left.
     */
    public void setGameState(int state) {
        exitGameState();
        gameState = state;
        enterGameState();
    }

    /**
     * leaveScreen must run while screenId and currentScreenDef still describe the old screen,
     * because it saves that screen's selection and options.
     */
    public void setScreen(int screen) {
        leaveScreen();
        screenId = screen;
        activateScreen();
    }

    /**
     * The alert strings live only while activateScreen runs and are cleared afterwards, so later
     * screens show no alert. Every caller here passes flag = true, which routes through loading
     * screen 13 with the requested id kept in nextScreen.
     */
    public void setScreenWithAlert(int screen, String title, String text, boolean flag) {
        leaveScreen();
        alertTitle = title;
        alertText = text;
        showThread = flag;
        nextScreen = screen;
        screenId = screen;
        activateScreen();
        alertTitle = null;
        alertText = null;
    }

    /**
     * Scans the whole table and applies each pair owned by id in order. Forms, lists and canvases
     * replace obj and currentScreenDef, alerts replace obj, commands attach to obj, and entries go
     * to the open form or list. The result is the last container built, or null when the id has
     * none.
     */
    private Displayable buildScreen(int id) {
        Object obj = null;
        for (int i = 0; i < screenTable.length; i += 2) {
            int j = screenTable[i];
            int k = screenTable[i + 1];
			if (id != (k & 0x3ff)) {
				continue;
			}
			switch (j & 0xf) {//分发动作
			case 1:
				// Form title: string id in bits 4-13.
				form = new Form(getString(j >> 4 & 0x3ff));
				obj = form;
				((Displayable) obj).setCommandListener(this);
				currentScreenDef = j;
				break;

			case 0:
				// The canvas gets bits 14 and up as its first argument, and the owner flags
				// combined with bits 4-13 as its second.
				obj = new GameCanvas(this, j >>> 14, k & 0x3c00 | j >> 4 & 0x3ff);
				currentScreenDef = j;
				break;

			case 2:
				int l;
				// Subtype 1, the implicit list, is also the value activateScreen and leaveScreen test
				// to restore and save the selection.
				switch (j >> 4 & 0xf) {
				case 1:
					l = Choice.IMPLICIT;
					break;

				case 2:
					l = Choice.EXCLUSIVE;
					break;

				case 3:
					l = Choice.MULTIPLE;
					break;

				default:
					l = 0;
					break;
				}
				// List title: string id in bits 8-17, above the subtype nibble in bits 4-7.
				optionList = new List(getString(j >> 8 & 0x3ff), l);
				optionIds = new Vector();
				obj = optionList;
				((Displayable) obj).setCommandListener(this);
				currentScreenDef = j;
				break;

			// Command: label id in bits 4-13, and bit 24 selects BACK over SCREEN. The priority
			// packs bits 25-31 from bit 13 up, the owner flags into bits 10-13 and the target code
			// from bits 14-23 into bits 0-9. A command pair must follow its container, since obj
			// is used as is.
			case 3:
				((Displayable) obj)
						.addCommand(new Command(
								getString(j >> 4 & 0x3ff),
								(j >> 24 & 1) != 1 ? Command.SCREEN
										: Command.BACK,
								j >>> 25 << 13 | (k & 0x3c00)
										| j >> 14 & 0x3ff));
				break;

			// A form gets plain text. Otherwise a list gets an entry, and its code (bits 14-23
			// plus the owner flags) is appended to optionIds at the same index. With neither open,
			// the pair is ignored.
			case 5:
				if (form != null) {
					form.append(getString(j >> 4 & 0x3ff));
				} else if (optionList != null) {
					optionList.append(getString(j >> 4 & 0x3ff), null);
					optionIds.addElement(new Integer(j >> 14 & 0x3ff
							| k & 0x3c00));
				}
				break;

			case 6:
				// Screen 8's alert text gets the MIDlet-Version property on a new line.
				Alert alert = new Alert(getString(j >> 4 & 0x3ff));
				if (id == 8) {
					alert.setString(getString(j >> 14 & 0x3ff) + "\n"
							+ getAppProperty("MIDlet-Version"));
				} else {
					alert.setString(getString(j >> 14 & 0x3ff));
				}
				// Bits 24-31 give the timeout in 50 ms units, e.g. 20 gives 1000 ms. 0 gives
				// Alert.FOREVER.
				int i1 = (j >>> 24) * 50;
				alert.setTimeout(i1 != 0 ? i1 : Alert.FOREVER);
				obj = alert;
				break;

			default:
				break;
			}
		}
		return (Displayable) obj;
	}

    /**
     * Shows a screen without changing screenId or currentDisplayable, so commandAction ignores any
     * command it raises.
     */
    private void showDisplayable(int id) {
        Display display = Display.getDisplay(this);
        Displayable displayable = buildScreen(id);
        display.setCurrent(displayable);
    }

	/**
	 * Reads record 1 of ByteStorage<name>.
	 */
	private byte[] readStorageRecord(int name) {
		byte abyte0[] = null;
		try {
			RecordStore recordstore = RecordStore.openRecordStore(
					"ByteStorage" + name, false);
			abyte0 = recordstore.getRecord(1);
			recordstore.closeRecordStore();
		} catch (Exception e) {
			// Missing store or record: a single zero byte, which the callers' length checks read
			// as 0.
			abyte0 = new byte[1];
			abyte0[0] = 0;
		}
		return abyte0;
	}

	/**
	 * Writes data as record 1 of ByteStorage<name>, creating the store when needed; failures are
	 * ignored.
	 */
	private void writeStorageRecord(byte data[], int name) {
		try {
			String rmsname = "ByteStorage" + name;
			RecordStore recordstore = RecordStore.openRecordStore(rmsname,
					true);
			// A new store first gets a one-byte placeholder, so record id 1 exists for setRecord
			// to overwrite with the full data.
			if (recordstore.getNumRecords() < 1) {
				recordstore.addRecord(data, 0, 1);
			}
			recordstore.setRecord(1, data, 0, data.length);
			recordstore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private boolean[] readFlags(int file, int numFlags) {
		boolean ret[] = new boolean[numFlags];
		try {
			RecordStore r = null;
			String rmsname = "BooleanStorage" + file;
			r = RecordStore.openRecordStore(rmsname, false);
			byte flags[] = r.getRecord(file);
			for (int k = 0; k < numFlags; k++) {
				if (flags[k] == 0) {
					ret[k] = true;
				}
			}
			r.closeRecordStore();
			return ret;
		} catch (Exception e) {
			for (int k = 0; k < numFlags; k++) {
				ret[k] = true;
			}
		}
		return ret;
	}

	/**
	 * Inverse of readFlags: true is stored as 0 and false as 1, in record number file.
	 */
	private void writeFlags(boolean flags[], int file) {
		byte data[] = new byte[flags.length];
		for (int i = 0; i < flags.length; i++) {
			data[i] = (byte) (flags[i] ? 0 : 1);
		}
		try {
			RecordStore recordstore = null;
			String rmsname = "BooleanStorage" + file;
			recordstore = RecordStore.openRecordStore(rmsname, true);
			// Makes sure at least one record exists before setRecord.
			while (recordstore.getNumRecords() < 1) {
				recordstore.addRecord(data, 0, 1);
			}
			recordstore.setRecord(file, data, 0, data.length);
			recordstore.closeRecordStore();
		} catch (Exception e) {
		}
	}

    /**
     * Loads lang/<lang>.lng into strings. Any failure, including a missing resource, leaves
     * strings as it was.
     */
    private void loadLanguage(String lang) {
        try {
            Class thisClass = getClass();
            String path = "lang/"+lang+".lng";
            InputStream inputstream = thisClass.getResourceAsStream(path);
            try {
                byte byte0[] = new byte[2];
                inputstream.read(byte0, 0, 2);
                // Little-endian total length that counts these two bytes; e.g. bytes 0x10, 0x02
                // give 0x0210 = 528, so 526 bytes follow.
                int length = ((byte0[1]+256)%256 << 8 | (byte0[0]+256)%256) - 2;
                byte abyte1[] = new byte[length];
                // A short read leaves strings unchanged (null on the first load).
                if (inputstream.read(abyte1) == length) {
                    strings = abyte1;
                }
            } finally {
                inputstream.close();
            }
        }
        catch (Exception exception) {
        }
    }

	/**
	 * Looks up string n. Its start offset is the little-endian 16-bit value at bytes 2n+3 and 2n+4
	 * of strings, and its end is the next entry at 2n+5 and 2n+6; for n = 0 that is bytes 3-4 and
	 * 5-6. Byte 0 picks the decoding, and carriage returns become newlines. An unknown encoding or
	 * a readUTF failure returns null.
	 */
	public static String getString(int i) {
		i++;
		int j = (strings[2 * i + 4] + 256) % 256 << 8
				| (strings[2 * i + 3] + 256) % 256;
		int k = (strings[2 * i + 2] + 256) % 256 << 8
				| (strings[2 * i + 1] + 256) % 256;
		byte abyte0[] = new byte[j - k];
		System.arraycopy(strings, k, abyte0, 0, abyte0.length);
		switch (strings[0]) {
		// Encoding 0: bytes decoded with the platform default charset.
		case 0:
			return new String(abyte0, 0, abyte0.length).replace('\r', '\n');

		case 1:
			// Encoding 1: UTF-16 little-endian, two bytes per char; an odd trailing byte is
			// dropped.
			StringBuffer stringbuffer = new StringBuffer(abyte0.length / 2);
			for (int l = 0; l < abyte0.length - 1; l += 2) {
				stringbuffer
						.append((char) ((abyte0[l + 1] + 256) % 256 << 8 | (abyte0[l] + 256)
								% 256));
			}

			return stringbuffer.toString().replace('\r', '\n');

		case 2:
			// Encoding 2: readUTF expects a big-endian 2-byte length first, so one is prepended to
			// the raw bytes.
			byte abyte1[] = new byte[abyte0.length + 2];
			abyte1[0] = (byte) (abyte0.length >>> 8);
			abyte1[1] = (byte) (abyte0.length >>> 0);
			System.arraycopy(abyte0, 0, abyte1, 2, abyte0.length);
			try {
				return new DataInputStream(new ByteArrayInputStream(abyte1))
						.readUTF().replace('\r', '\n');
			} catch (Exception e) {
				break;
			}
		}
		return null;
	}

    /**
     * For each light cell, splits a 19-pixel strip into equal parts, one per accepted colour, and
     * fills them red, yellow and blue in that order. The strip lies on the cell edge chosen by
     * getSignalAt: 0 top, 1 right, 2 bottom, 3 left. Cells are 19 pixels with the grid origin at
     * (2, 44). A light that accepts no colour draws nothing.
     */
    public void drawSignalLights(Graphics g) {
        for(int i=0; i < lightCount; i++) {
            int colours = 0;
            for(int j=0;j<3;j++) {
                if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][2+j] == 1) colours++;
            }
            if(colours > 0) {
                // E.g. three accepted colours give 19 / 3 = 6 pixels each; the running index r
                // places each colour after the previous one.
                int l = 19/colours;
                int signal = getSignalAt(spawnPoints[1][i][0], spawnPoints[1][i][1]);
                int r = 0;
                switch(signal) {
                    case 0:
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][2] == 1) {
                            g.setColor(254, 0, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+l*0+2, spawnPoints[1][i][1]*19+44, l, 5);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][3] == 1) {
                            g.setColor(236, 254, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+l*r+2, spawnPoints[1][i][1]*19+44, l, 5);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][4] == 1) {
                            g.setColor(17, 0, 254);
                            g.fillRect(spawnPoints[1][i][0]*19+l*r+2, spawnPoints[1][i][1]*19+44, l, 5);
                            r++;
                        }
                        break;
                        
                    case 1:
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][2] == 1) {
                            g.setColor(255, 0, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+14+2, spawnPoints[1][i][1]*19+l*0+44, 5, l);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][3] == 1) {
                            g.setColor(255, 255, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+14+2, spawnPoints[1][i][1]*19+l*r+44, 5, l);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][4] == 1) {
                            g.setColor(0, 0, 255);
                            g.fillRect(spawnPoints[1][i][0]*19+14+2, spawnPoints[1][i][1]*19+l*r+44, 5, l);
                            r++;
                        }
                        break;
                        
                    case 2:
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][2] == 1) {
                            g.setColor(255, 0, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+l*0+2, spawnPoints[1][i][1]*19+14+44, l, 5);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][3] == 1) {
                            g.setColor(255, 255, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+l*r+2, spawnPoints[1][i][1]*19+14+44, l, 5);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][4] == 1) {
                            g.setColor(0, 0, 255);
                            g.fillRect(spawnPoints[1][i][0]*19+l*r+2, spawnPoints[1][i][1]*19+14+44, l, 5);
                            r++;
                        }
                        break;
                    
                    case 3:
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][2] == 1) {
                            g.setColor(255, 0, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+2, spawnPoints[1][i][1]*19+l*0+44, 5, l);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][3] == 1) {
                            g.setColor(255, 255, 0);
                            g.fillRect(spawnPoints[1][i][0]*19+2, spawnPoints[1][i][1]*19+l*r+44, 5, l);
                            r++;
                        }
                        if(cellData[spawnPoints[1][i][1]][spawnPoints[1][i][0]][4] == 1) {
                            g.setColor(0, 0, 255);
                            g.fillRect(spawnPoints[1][i][0]*19+2, spawnPoints[1][i][1]*19+l*r+44, 5, l);
                            r++;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows screen screenId, after calling renderer.load with the new id. With showThread set,
     * loading screen 13 is shown instead, and an IntroThread starts only after that screen is
     * current. Screen 11 is not rebuilt here: the existing canvas is reused, so a paused game
     * resumes. Per-screen setup follows, then an implicit list gets back its remembered selection,
     * and an alert is shown in front if one is pending.
     */
    private void activateScreen() {
        renderer.load(screenId);
        Object obj = null;
        Thread thread = null;
        if (showThread) {
            thread = new IntroThread(this);
            screenId = 13;
            obj = buildScreen(screenId);
            ((GameCanvas) obj).init(false, true);
        } else if (screenId != 11) {
            obj = buildScreen(screenId);
        }
        switch (screenId) {
        case 1:
            if (optionFlags[0]) {
                soundPlayer.play(0);
            }
            ((GameCanvas) obj).init(true, true);
            break;

        case 2:
            ((GameCanvas) obj).init(true, true);
            break;

		// Returning to screen 4 resets level, points and gameState directly, without running the
		// state hooks.
		case 4:
			level = 0;
			points = 0;
			gameState = 16;
			break;

        // Statistics form: best score from record 1 and highest level from record 3, capped at 32
        // and shown 1-based.
        case 5:
            byte arrbyte[] = readStorageRecord(1);
            int l = 0;
            if (arrbyte.length >= 3) {
				l = (arrbyte[3] + 256) % 256 << 24
						| (arrbyte[2] + 256) % 256 << 16
						| (arrbyte[1] + 256) % 256 << 8
						| (arrbyte[0] + 256) % 256;
            } else {
                l = 0;
            }
			byte arrbyte1[] = readStorageRecord(3);
			int i1 = 0;
			if (arrbyte1.length >= 3) {
				i1 = (arrbyte1[3] + 256) % 256 << 24
						| (arrbyte1[2] + 256) % 256 << 16
						| (arrbyte1[1] + 256) % 256 << 8
						| (arrbyte1[0] + 256) % 256;
			} else {
                i1 = 0;
            }
            if (l < 1)
            {
                l = 0;
            }
			if (i1 > 32) {
				i1 = 32;
			}
			Form form1 = (Form) obj;
			form1.append("\n");
			form1.append("  " + getString(19) + ": " + l + "\n");
			form1.append("  " + getString(18) + ": " + (i1 + 1));
			break;

        case 6:
            optionList.setSelectedFlags(optionFlags);
            break;

		case 7:
			form.append("\n" + getString(6));
			form.append("\n" + getString(30) + ": " + getString(47));
			form.append("\n" + getString(41) + ": " + getString(26));
			form.append("\n\n" + getString(22));
			break;

        case 11:
          canvasHidden = false;
          backGraphics.setClip(0, 0, 176, 208);
          backGraphics.setColor(0, 0, 0);
          backGraphics.fillRect(0, 0, 176, 208);
          // The canvas is created once and reused; a resumed one only has running set again.
          if (gameCanvas == null) {
              gameCanvas = (GameCanvas)buildScreen(screenId);
              gameCanvas.init(true, true);
          } else {
              gameCanvas.running = true;
          }
          obj = gameCanvas;
          break;

        // Level select lists levels 1..level+1, with level capped at 32, under codes 50 + i, and
        // handleCommand starts level i for those codes. E.g. level 2 gives three entries with
        // codes 50-52.
        case 15:
          int j = level;
          if (j > 32) {
              j = 32;
          }
          for (int i = 0; i <= j; i++)
          {
              optionList.append(getString(20) + " " + (i + 1), null);
              optionIds.addElement(new Integer(50 + i));
          }

          break;
        }
        if (obj != null) {
            // Restores the remembered index for an implicit list, clamped to the last row; a
            // failure here is ignored.
            if ((obj instanceof List) && ((currentScreenDef >> 4) & 0xf) == 1 && ((List)obj).size() > 0) {
                int k = getMenuValue(screenId);
                if (k >= ((List)obj).size()) {
                    k = ((List)obj).size() - 1;
                }
                try {
                    ((List)obj).setSelectedIndex(k, true);
                }
                catch (Exception exception) { }
            }
            // With both alert strings set, the alert is shown first and the screen follows once it
            // is dismissed.
            if (alertTitle != null && alertText != null) {
                Alert alert = new Alert(alertTitle);
                alert.setString(alertText);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(alert, (Displayable)obj);
            } else {
                Display.getDisplay(this).setCurrent((Displayable)obj);
            }
            currentDisplayable = (Displayable)obj;
        }
		if (thread != null) {
			thread.start();
		}
	}

    /**
     * Saves and releases what the outgoing screen owns: splash screens clear the renderer, the
     * options screen stores its flags in BooleanStorage1, and the game screen is repainted. A form
     * is dropped. An implicit list's selection is remembered before the list and its codes are
     * dropped.
     */
    private void leaveScreen() {
        switch (screenId) {
        case 1:
            renderer.clear();
            break;

        case 2:
            renderer.clear();
            break;

        case 6:
            optionList.getSelectedFlags(optionFlags);
            try {
                DeviceControl.setLights(0, 0);
            }
            catch (Exception exception1) {
            }
            writeFlags(optionFlags, 1);
            break;

        case 11:
            gameCanvas.repaint();
            break;
        }
        switch (currentScreenDef & 0xf) {
        case 1:
            form = null;
            break;

        case 2:
            if ((currentScreenDef >> 4 & 0xf) == 1) {
                setMenuEntry(screenId, optionList.getSelectedIndex());
            }
            optionList = null;
            optionIds = null;
            break;
        }
    }

	/**
	 * Decodes a command code. 0x400 pushes the current screen and opens the target in bits 0-9,
	 * and 0x800 shows the target without navigation. BACK with code 6 returns to the pushed
	 * screen. Otherwise bits 0-9 select an action, and codes 50 and up also start a level.
	 */
	public void handleCommand(int command, boolean backAction) {
		if ((command & 0x400) != 0) {
			pushScreen(screenId);
			setScreen(command & 0x3ff);
			return;
		}
		if ((command & 0x800) != 0) {
			showDisplayable(command & 0x3ff);
			return;
		}
		if (backAction && command == 6) {
			setMenuEntry(screenId, 0);
			// Clearing the subtype bits keeps leaveScreen from saving the current selection over
			// the 0 just stored, so the screen reopens at its first row.
			currentScreenDef &= ~0xf0;
			setScreen(popScreen());
			return;
		}
		byte abyte1[];
		byte abyte3[];
		byte abyte4[];
		byte abyte6[];
		switch (command & 0x3ff) {
		case 1:
			destroyApp(true);
			break;

		// New game or continue. level is read from record 3 (highest level reached). If it is
		// above 0, record 4 decides between the continue screen 14 and level select 15; otherwise
		// level 0 starts at once through the loading screen.
		case 2:
			level = 0;
			highScore = 0;
			points = 0;
			score = 0;
			byte abyte2[] = readStorageRecord(3);
			if (abyte2.length >= 3) {
				level = (abyte2[3] + 256) % 256 << 24
						| (abyte2[2] + 256) % 256 << 16
						| (abyte2[1] + 256) % 256 << 8
						| (abyte2[0] + 256) % 256;
			} else {
				level = 0;
			}
			if (level > 0) {
				abyte6 = readStorageRecord(4);
				if (abyte6.length >= 3) {
					resumeLevel = (abyte6[3] + 256) % 256 << 24
							| (abyte6[2] + 256) % 256 << 16
							| (abyte6[1] + 256) % 256 << 8
							| (abyte6[0] + 256) % 256;
				} else {
					resumeLevel = 0;
				}
				if (resumeLevel < 0)
				{
					resumeLevel = 0;
				}
				if (resumeLevel > 0) {
					setScreen(14);
				} else {
					points = 0;
					setScreen(15);
				}
			} else {
				levelStarting = true;
				setScreenWithAlert(11, null, null, true);
			}
			break;

		// Reset statistics: records 1, 3 and 4 are zeroed, then the statistics screen shows the
		// new values.
		case 7:
			highScore = 0;
			points = 0;

			level = 0;

			abyte1 = new byte[4];
			abyte1[0] = 0;
			abyte1[1] = 0;
			abyte1[2] = 0;
			abyte1[3] = 0;
			writeStorageRecord(abyte1, 1);

			abyte3 = new byte[4];
			abyte3[0] = 0;
			abyte3[1] = 0;
			abyte3[2] = 0;
			abyte3[3] = 0;
			writeStorageRecord(abyte3, 3);

			abyte4 = new byte[4];
			abyte4[0] = 0;
			abyte4[1] = 0;
			abyte4[2] = 0;
			abyte4[3] = 0;
			writeStorageRecord(abyte4, 4);

			setScreen(5);
			break;

		// Quit the game: the canvas is stopped and dropped, so the next game builds a new one.
		case 8:
			try {
				gameCanvas.running = false;
			} catch (Exception exception) {
			}

			gameCanvas.visible = false;
			gameCanvas = null;
			setScreen(4);
			break;

		// Continue: score comes back from record 2, and the level from resumeLevel, which command
		// 2 read just before.
		case 11:
			byte abyte0[] = readStorageRecord(2);
			if (abyte0.length >= 3) {
				score = (abyte0[3] + 256) % 256 << 24
						| (abyte0[2] + 256) % 256 << 16
						| (abyte0[1] + 256) % 256 << 8
						| (abyte0[0] + 256) % 256;
			} else {
				score = 0;
			}
			level = resumeLevel;
			levelStarting = true;
			setScreenWithAlert(11, null, null, true);
			break;

		case 12:
			setScreen(15);
			break;

		// Resume play on the game screen, restarting sound 7 if the canvas had been hidden.
		case 13:
			if (canvasHidden && optionFlags[0]) {
				soundPlayer.play(7);
			}
			setScreen(11);
			break;
        }
		// Runs after the switch for every code, so action codes must stay below 50. Level n starts
		// with the saved score cleared and record 4 set to n; e.g. code 53 starts zero-based level
		// 3.
		if ((command & 0x3ff) >= 50) {
			points = 0;

			byte abyte2_in[] = new byte[4];
			abyte2_in[0] = 0;
			abyte2_in[1] = 0;
			abyte2_in[2] = 0;
			abyte2_in[3] = 0;
			writeStorageRecord(abyte2_in, 2);

			level = (command & 0x3ff) - 50;

			// Records store ints little-endian, with byte 0 the lowest.
			byte abyte3_in[] = new byte[4];
			abyte3_in[0] = (byte) (level & 0xff);
			abyte3_in[1] = (byte) (level >>> 8 & 0xff);
			abyte3_in[2] = (byte) (level >>> 16 & 0xff);
			abyte3_in[3] = (byte) (level >>> 24 & 0xff);
			writeStorageRecord(abyte3_in, 4);
			levelStarting = true;
			setScreenWithAlert(11, null, null, true);
		}
	}

    /**
     * Entry hooks. States 18, 20, 21 and 24 start a sound when sound is on, and the timed states
     * reset stateTicks. Entering 21 also zeroes records 2 and 4, so the game cannot be continued.
     * Entering 26 builds the level's static picture and schedules the first spawns.
     */
    private void enterGameState() {
        switch (gameState) {
        case 18:
            if (optionFlags[0]) {
                soundPlayer.play(7);
            }
            break;

        case 20:
            stateTicks = 0;
            if (optionFlags[0]) {
                soundPlayer.play(1);
            }
            break;

        case 21:
            stateTicks = 0;
            if (optionFlags[0]) {
                soundPlayer.play(3);
            }

            points = 0;

            byte abyte2[] = new byte[4];
            abyte2[0] = 0;
            abyte2[1] = 0;
            abyte2[2] = 0;
            abyte2[3] = 0;
            writeStorageRecord(abyte2, 2);

			resumeLevel = 0;

			byte abyte3[] = new byte[4];
			abyte3[0] = 0;
			abyte3[1] = 0;
			abyte3[2] = 0;
			abyte3[3] = 0;
			writeStorageRecord(abyte3, 4);

			break;

		case 24:
			stateTicks = 0;
			if (optionFlags[0]) {
				soundPlayer.play(2);
			}
			break;

		// The static picture: a black screen, the red play area at (1, 43), the ground and lane
		// layers at offset (2, 44), then the lights. redrawing stays set while it is drawn, so
		// drawScreen skips play frames.
		case 26:
            redrawing = true;
            Graphics graphics = levelImage.getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(229, 0, 27);
            graphics.fillRect(1, 43, 173, 135);
            renderer.selectLayer(2);
            renderer.layerData = tileCells[0];
            renderer.drawLayer(graphics, 2, 44);
            renderer.selectLayer(3);
            renderer.layerData = tileCells[1];
            renderer.drawLayer(graphics, 2, 44);
            graphics.setClip(0, 0, 176, 208);
            drawSignalLights(graphics);
            stage = 0;
            stateTicks = 0;
            scheduleAllMovers(); //新关卡车辆重置！
            redrawing = false;
            drawScreen();
            break;

        case 27:
            stateTicks = 0;
            break;

        case 29:
            stateTicks = 0;
            break;

        case 31:
            stateTicks = 0;
            break;

        // Scores the rest of the level at once: remaining ticks at 1 point each and progress at 2
        // each, the same rates drainTimer and drainProgress use. Skipping the count-up therefore
        // gives the same total.
        case 33:
            points += timeLimit - lastTick;
            points += progress * 2;
            score += points;
            progress = 0;
            lastTick = timeLimit;
            if (score > highScore && optionFlags[0]) {
            soundPlayer.play(4);
            }
            points = 0;
            break;
        }
    }

    /**
     * Only state 18 has an exit hook, and it stops sound 7.
     */
    private void exitGameState() {
        switch (gameState) {
        case 18:
            if (optionFlags[0]) {
                soundPlayer.stop(7);
            }
            break;
        }
    }

   /**
    * Rebuilds levelImage as state 26 does, then adds the frames of both bars, blacks the time
    * bar's interior, and places sprites 10 and 11 beside the bars. advanceStage runs it at the end
    * of the countdown, just before play.
    */
   private void drawSnapshot() {
       redrawing = true;
       Graphics graphics = levelImage.getGraphics();
       graphics.setColor(0, 0, 0);
       graphics.fillRect(0, 0, 176, 208);
       graphics.setColor(229, 0, 27);
       graphics.fillRect(1, 43, 173, 135);
       renderer.selectLayer(2);
       renderer.layerData = tileCells[0];
       renderer.drawLayer(graphics, 2, 44);
       renderer.selectLayer(3);
       renderer.layerData = tileCells[1];
       renderer.drawLayer(graphics, 2, 44);
       graphics.setClip(0, 0, 176, 208);
       drawSignalLights(graphics);
       graphics.setColor(0xff, 0xf7, 0xf7);
       graphics.drawRect(28, 29, 144, 7);
       graphics.drawRect(28, 9, 144, 7);
       graphics.setColor(0, 0, 0);
       graphics.fillRect(29, 30, 143, 6);
       renderer.setOrigin(0, 0);
       int i = renderer.addSprite(10);
       renderer.sprites[i][5] = 8;
       renderer.sprites[i][6] = 9;
       renderer.drawSprite(graphics, i);
       i = renderer.addSprite(11);
       renderer.sprites[i][5] = 8;
       renderer.sprites[i][6] = 26;
       renderer.drawSprite(graphics, i);
       redrawing = false;
   }
   //游戏的运行动作
   public void updateGame()
    {
          // Advances the game one tick, on screen 11 only: the switch does the current state's
          // work, then a frame is drawn.
          switch(screenId)
          {
			   case 11:
                   switch(gameState) {
                       //关卡初始化！
                     case 17:

						// The first tick in state 17 only sets the gate, so the loading text is
						// drawn; the next tick does the load.
						if (!redrawing) {
							redrawing = true;
							break;
						}
						byte abyte0[];
						// Before loading the next level, a new best score goes to record 1, and a
						// non-zero score to record 2, which command 11 reads when continuing.
						if (score > highScore) {
							highScore = score;

							abyte0 = new byte[4];
							abyte0[0] = (byte) (highScore & 0xff);
							abyte0[1] = (byte) (highScore >>> 8 & 0xff);
							abyte0[2] = (byte) (highScore >>> 16 & 0xff);
							abyte0[3] = (byte) (highScore >>> 24 & 0xff);
							writeStorageRecord(abyte0, 1);
						}

						if (score > 0) {
							abyte0 = new byte[4];
							abyte0[0] = (byte) (score & 0xff);
							abyte0[1] = (byte) (score >>> 8 & 0xff);
							abyte0[2] = (byte) (score >>> 16 & 0xff);
							abyte0[3] = (byte) (score >>> 24 & 0xff);
							writeStorageRecord(abyte0, 2);
						}

						renderer.selectLayer(3);
						// Level file layout, read in this order: 63 ground bytes, 63 lane bytes,
						// one marker per cell with its extra bytes, 9 signal byte pairs, then the
						// time byte and the target byte. Grid blocks are stored column by column,
						// each column top to bottom. A missing resource gives a null stream, whose
						// first read throws into the catch below.
						InputStream inputstream = getClass().getResourceAsStream(
								"/data/" + level + ".ted");
						try {
							spawnerCount = 0;
                            lightCount = 0;
                            lastTick = 0;
                            progress = 0;
                            // Every slot starts free.
                            for(int l1 = 0; l1 < 20; l1++) {
                                moverActive[0][l1] = false;
                                moverActive[1][l1] = true;
                            }

                            for(int i2 = 0; i2 < 20; i2++) {
                                spawnPoints[0][i2][0] = 0;
                                spawnPoints[0][i2][1] = 0;
                                spawnPoints[1][i2][0] = 0;
                                spawnPoints[1][i2][1] = 0;
                            }

                            // Clears each cell's spawner and light flags and all three lane
                            // occupancies; layers 1 and 2 start empty (-1).
                            for(int k2 = 0; k2 < 9; k2++) {
                                for(int j3 = 0; j3 < 7; j3++) {
                                    cellFlags[0][j3][k2] = false;
                                    cellFlags[1][j3][k2] = false;
                                    cellOccupancy[0][j3][k2] = 0;
                                    cellOccupancy[1][j3][k2] = 0;
                                    cellOccupancy[2][j3][k2] = 0;
                                    tileCells[2][j3][k2] = -1;
                                    tileCells[1][j3][k2] = -1;
                                    // read() returns -1 at end of file instead of throwing; a
                                    // truncated file reaches the catch once a -1 lane byte indexes
                                    // moveTable.
                                    int read = inputstream.read();
                                    tileCells[0][j3][k2] = read - 22;
								}
							}

							for (int k1 = 0; k1 < 9; k1++) {
								for (int i3 = 0; i3 < 7; i3++) {
									int j2 = inputstream.read();
									// The raw byte picks the lane mask and is then decremented to
									// a tile code.
									laneMasks[i3][k1] = moveTable[j2];
									j2--;
									// Codes 18-19 put tile 5, and codes 20 and up tile 4, on layer
									// 1, with overlay code - 12. Codes 6 and 7 put tiles 4 and 5
									// on the two layers, 8 and 9 set only the overlay, and 10-17
									// mark the cell -2 with no overlay. The rest (0-5, or -1 for
									// byte 0) become layer-1 tiles as they are. E.g. byte 21 gives
									// code 20: tile 4 with overlay 8.
									if (j2 > 17) {
										if (j2 < 20) {
                                           tileCells[1][i3][k1] = 5;
										} else {
                                           tileCells[1][i3][k1] = 4;
										}
                                       tileCells[2][i3][k1] = j2 - 12;
									} else {
                                       tileCells[1][i3][k1] = j2;
									}
									if (j2 == 6) {
                                       tileCells[1][i3][k1] = 4;
                                       tileCells[2][i3][k1] = 5;
									}
									if (j2 == 7) {
                                       tileCells[1][i3][k1] = 5;
                                       tileCells[2][i3][k1] = 4;
									}
									if (j2 == 8) {
                                       tileCells[2][i3][k1] = 5;
                                       tileCells[1][i3][k1] = -2;
									}
									if (j2 == 9) {
                                       tileCells[2][i3][k1] = 4;
                                       tileCells[1][i3][k1] = -2;
									}
									if (j2 > 9 && j2 < 18) {
                                       tileCells[1][i3][k1] = -2;
                                       tileCells[2][i3][k1] = -1;
									}
								}

							}

							for (int l2 = 0; l2 < 9; l2++) {
								for (int k3 = 0; k3 < 7; k3++) {
									// Cell markers: 1 is a spawner followed by five bytes (the
									// timing pair and three colour flags), and 2 is a light
									// followed by three colour flags. Any other value carries no
									// extra bytes. Positions are appended to spawnPoints in read
									// order, and it holds at most 20 of each.
									switch (inputstream.read()) {
									case 1:
										cellFlags[0][k3][l2] = true;
										cellData[k3][l2][0] = (byte) inputstream
												.read();
										cellData[k3][l2][1] = (byte) inputstream
												.read();
										cellData[k3][l2][2] = (byte) inputstream
												.read();
										cellData[k3][l2][3] = (byte) inputstream
												.read();
										cellData[k3][l2][4] = (byte) inputstream
												.read();
										spawnPoints[0][spawnerCount][0] = (byte) l2;
										spawnPoints[0][spawnerCount][1] = (byte) k3;
										spawnerCount++;
										break;

									case 2:
										cellFlags[1][k3][l2] = true;
										cellData[k3][l2][2] = (byte) inputstream
												.read();
										cellData[k3][l2][3] = (byte) inputstream
												.read();
										cellData[k3][l2][4] = (byte) inputstream
												.read();
										spawnPoints[1][lightCount][0] = (byte) l2;
										spawnPoints[1][lightCount][1] = (byte) k3;
										lightCount++;
										break;
									}
								}

							}

							// Runs only after all lane masks are loaded, because findTurnDir
							// inspects neighbouring cells. A spawner with no match keeps whatever
							// heading its cellData already held.
							for (int l3 = 0; l3 < spawnerCount; l3++) {
								int j4 = findTurnDir(spawnPoints[0][l3][0],
										spawnPoints[0][l3][1]);
								if (j4 > -1) {
									cellData[spawnPoints[0][l3][1]][spawnPoints[0][l3][0]][5] = (byte) j4;
								}
							}

							// Nine byte pairs, one per junction in row-major order; junction (row
							// r, column c) sits on cell x = 3c + 1, y = 2r + 1.
							for (int i4 = 0; i4 < 3; i4++) {
								for (int k4 = 0; k4 < 3; k4++) {
									int byte0 = inputstream.read();
									int byte1 = inputstream.read();
									signalData[0][3 * i4 + k4] = (byte) byte0;
									signalData[1][3 * i4 + k4] = (byte) byte1;
									signalFlags[0][3 * i4 + k4] = false;
									signalFlags[1][3 * i4 + k4] = false;
									signalFlags[2][3 * i4 + k4] = false;
									// Initial setting by kind: 0 fixed at 0, 1 and 3 a random 0 or
									// 1, 2 a random 0..3 built from two random bits.
									switch (signalData[0][3 * i4 + k4]) {
									case 0:
										signalData[2][3 * i4 + k4] = 0;
										break;

									case 1:
										signalData[2][3 * i4 + k4] = randomBit();
										break;

									case 2:
										signalData[2][3 * i4 + k4] = (byte) (2
												* randomBit() + randomBit());
										break;

									case 3:
										signalData[2][3 * i4 + k4] = randomBit();
										break;
									}
									// No vehicle is inside any junction at load.
									signalData[3][3 * i4 + k4] = 4;
									// Junction cells with a signal get layer-1 tile 10;
									// updateSignal then writes the overlay tile and lane mask for
									// the chosen setting.
									if (byte0 > 0) {
                                        tileCells[1][i4 * 2 + 1][k4 * 3 + 1] = 10;
									} else {
                                        tileCells[1][i4 * 2 + 1][k4 * 3 + 1] = -1;
									}
									updateSignal(3 * i4 + k4);
								}

							}

                            // The time limit in ticks is (byte + 1) * 10 * 7/4, e.g. 9 gives 175.
                            // The target is progressTarget = byte * 2 + 2, e.g. 4 gives 10, which
                            // is five correctly delivered vehicles.
                            timeLimit = ((inputstream.read() + 1) * 10) * 7 / 4;
                            progressTarget = inputstream.read() * 2 + 2;
						} catch (Exception exception) {
                            setGameState(22);
							return;
						} finally {
							try {
								inputstream.close();
							} catch (Exception exception) {
							}
						}
                        // Reached only after a complete load; entering 26 bakes levelImage and
                        // schedules the first spawns.
                        setGameState(26);
						break;

					  case 18: 
						
                        // A hidden canvas pauses the game (state 25), and the flag is cleared so
                        // that one hide pauses once.
                        if (canvasHidden)
                        {
                            gameState = 25;
                            canvasHidden = false;
							return;
                        }
						if (gameCanvas.running) {
							// The queued junction key is applied before vehicles move, so a
							// vehicle reaching that junction this tick already sees the new
							// setting.
							if (pendingDigit > 0) {
								resolveCell(pendingDigit - 1);
								pendingDigit = 0;
							}
							tickMovers();
							updateMovers();
						}
						break;

						//关卡结束！
					case 20: 
						// Level-clear sequence: 28 ticks, then state 19, the result view.
						stateTicks++;
						// At tick 3 the final total is computed as if all counting had finished:
						// award + remaining ticks + 2 per progress unit. It is saved to records 1
						// and 2 before the count-up, so leaving during the count-up keeps it. E.g.
						// award 50, 75 ticks left and progress 10 give 50 + 75 + 20 = 145 on top
						// of score.
						if (stateTicks == 3) {
							int levelPoints = points + (timeLimit - lastTick)
									+ progress * 2;
							int total = levelPoints + score;

							if (total > highScore) {
								highScore = total;
								byte[] abyte7 = new byte[4];
								abyte7[0] = (byte) (highScore & 0xff);
								abyte7[1] = (byte) (highScore >>> 8 & 0xff);
								abyte7[2] = (byte) (highScore >>> 16 & 0xff);
								abyte7[3] = (byte) (highScore >>> 24 & 0xff);
								writeStorageRecord(abyte7, 1);
							}
							byte[] abyte8 = new byte[4];
							abyte8[0] = (byte) (total & 0xff);
							abyte8[1] = (byte) (total >>> 8 & 0xff);
							abyte8[2] = (byte) (total >>> 16 & 0xff);
							abyte8[3] = (byte) (total >>> 24 & 0xff);
							writeStorageRecord(abyte8, 2);

							// Advances level and saves the resume record 4: the next level, or 0
							// once levels 0..32 are all done. Record 3 keeps the highest level
							// reached.
							if (level <= 32) {
								level++;
								byte[] abyte9;

								if (level > 32) {
									resumeLevel = 0;

									abyte9 = new byte[4];
									abyte9[0] = (byte) (resumeLevel & 0xff);
									abyte9[1] = (byte) (resumeLevel >>> 8 & 0xff);
									abyte9[2] = (byte) (resumeLevel >>> 16 & 0xff);
									abyte9[3] = (byte) (resumeLevel >>> 24 & 0xff);
									writeStorageRecord(abyte9, 4);
								} else {
									abyte9 = new byte[4];
									abyte9[0] = (byte) (level & 0xff);
									abyte9[1] = (byte) (level >>> 8 & 0xff);
									abyte9[2] = (byte) (level >>> 16 & 0xff);
									abyte9[3] = (byte) (level >>> 24 & 0xff);
									writeStorageRecord(abyte9, 4);
								}

								byte[] abyte6 = readStorageRecord(3);
								int j5;

								if (abyte6.length >= 3) {
									j5 = (abyte6[3] + 256) % 256 << 24
											| (abyte6[2] + 256) % 256 << 16
											| (abyte6[1] + 256) % 256 << 8
											| (abyte6[0] + 256) % 256;
								} else {
									j5 = 0;
								}
                                if (level > j5)
                                {

									byte[] abyte10 = new byte[4];
									abyte10[0] = (byte) (level & 0xff);
									abyte10[1] = (byte) (level >>> 8 & 0xff);
									abyte10[2] = (byte) (level >>> 16 & 0xff);
									abyte10[3] = (byte) (level >>> 24 & 0xff);
									writeStorageRecord(abyte10, 3);
								}
							} else {
								byte[] abyte11 = new byte[4];
								abyte11[0] = 33;
								abyte11[1] = 0;
								abyte11[2] = 0;
								abyte11[3] = 0;
								writeStorageRecord(abyte11, 3);
							}

						}

                        if (stateTicks == 28) {
                            stateTicks = 0;
                            setGameState(19);
                        }
                        break;

					//游戏结束！
					case 21: 
						stateTicks++;
						// Game over shows for 36 ticks, then state 22 waits for a key.
						if (stateTicks == 36) {
							stateTicks = 0;
							setGameState(22);
						}
						break;

					//恭喜通关！
					case 24: 
						// Final screen after the last level, also 36 ticks, then state 23.
						stateTicks++;

						if (stateTicks == 36) {
							stateTicks = 0;
							setGameState(23);
						}
						break;

					//开始准备！
					case 26: 
						// The countdown and the count-up states act only while gameCanvas.busy is
						// false; otherwise that tick does nothing and draws nothing.
						if (!gameCanvas.busy) {
							advanceStage();
							// From stage 3 (tick 48) traffic already moves during the last
							// countdown ticks, before state 18 accepts junction keys.
							if (stage == 3) {
								tickMovers();
								updateMovers();
							}
						}
						break;

					// States 27, 29 and 31 are five-tick pauses before draining time, progress and
					// points in 28, 30 and 32.
					case 27: 
						if (!gameCanvas.busy) {
							stateTicks++;
							if (stateTicks == 5) {
								setGameState(28);
							}
						}
						break;

					case 28: 
						if (!gameCanvas.busy) {
							drainTimer();
						}
						break;

					case 29: 
						if (!gameCanvas.busy) {
							stateTicks++;
							if (stateTicks == 5) {
								setGameState(30);
							}
						}
						break;

					case 30: 
						if (!gameCanvas.busy) {
							drainProgress();
						}
						break;

					case 31: 
						if (!gameCanvas.busy) {
							stateTicks++;
							if (stateTicks == 5) {
								setGameState(32);
							}
						}
						break;

					case 32: 
						if (!gameCanvas.busy) {
							drainScore();
						}
						break;

				  }
                // Each updateGame call on the game screen ends with a new frame in backBuffer
                // unless the canvas is busy.
                if (!gameCanvas.busy) {
                    drawScreen();
                }
			   break;

			default:
				break;
          }
    }

    /**
     * Moves the remaining time into points, 1 point per tick, in steps that shrink as less
     * remains. E.g. 175 left runs as four 20s, seven 10s, four 5s, one 2 and three 1s, adding 175
     * points, then state 29. With no time left it goes to 29 at once.
     */
    public void drainTimer() {
        if(timeLimit-lastTick > 0) {
            if(timeLimit-lastTick > 299) {
                points += 50;
                lastTick += 50;
            } else if(timeLimit-lastTick > 99) {
                points += 20;
                lastTick += 20;
            } else if(timeLimit-lastTick > 29) {
                points += 10;
                lastTick += 10;
            } else if(timeLimit-lastTick > 9) {
                points += 5;
                lastTick += 5;
            } else if(timeLimit-lastTick > 4) {
                points += 2;
                lastTick += 2;
            } else {
                points++;
                lastTick++;
                if(timeLimit-lastTick == 0)
                    setGameState(29);
            }
        } else {
            setGameState(29);
        }
    }

    /**
     * Each progress unit is worth 2 points, e.g. 20 units give 40.
     */
    public void drainProgress() {
        // E.g. progress 10 runs 10 → 8 → 6 in steps of 2, then six single steps, adding 20 points
        // before state 31.
        if(progress > 0) {
            if(progress > 99) {
                points += 40;
                progress -= 20;
            } else if(progress > 39) {
                points += 20;
                progress -= 10;
            } else if(progress > 19) {
                points += 10;
                progress -= 5;
            } else if(progress > 6) {
                points += 4;
                progress -= 2;
            } else {
                points += 2;
                progress--;
                if(progress == 0)
                    setGameState(31);
            }
        }
    }

    /**
     * Moves points into score 1:1; at 0 it enters state 33.
     */
    public void drainScore() {
        // Steps shrink as points run low; e.g. 145 leaves as three 20s, six 10s, four 5s, two 2s
        // and a final 1.
        if(points > 0) {
            if(points > 299) {
                score += 50;
                points -= 50;
            } else if(points > 99) {
                score += 20;
                points -= 20;
            } else if(points > 29) {
                score += 10;
                points -= 10;
            } else if(points > 9) {
                score += 5;
                points -= 5;
            } else if(points > 2) {
                score += 2;
                points -= 2;
            } else {
                score++;
                points--;
                if(points == 0)
                    setGameState(33);
            }
        }
    }

    /**
     * Reverse heading; any value outside 0..3 gives -1.
     */
    public int oppositeDir(int i) {
        switch(i) {
        case 0:
            return 2;

        case 1:
            return 3;

        case 2:
            return 0;

        case 3:
            return 1;
        }
        return -1;
    }

    /**
     * Emits one vehicle from spawner j if the lane it starts on is free. The first free slot is
     * used, both of its cells are set to the spawner so the next step 4 computes the real next
     * cell, and the step starts at 1. Returns false when the lane is taken or all 20 slots are
     * busy, and tickMovers then retries on the next tick.
     */
    public boolean trySpawnMover(int j) {
        boolean flag = false;
        byte byte0;
        // Start lane: 2 when findTurnDir marked the cell with kind 2, 0 when the cell has no
        // layer-1 tile, otherwise 1.
        if(cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][6] == 2)
            byte0 = 2;
        else
        if(tileCells[1][spawnPoints[0][j][1]][spawnPoints[0][j][0]] < 0)
            byte0 = 0;
        else
            byte0 = 1;
        if(cellOccupancy[byte0][spawnPoints[0][j][1]][spawnPoints[0][j][0]] == 0)
        {
            for(int l = 0; l < 20; l++)
                if(!moverActive[0][l])
                {
                    moverActive[0][l] = true;
                    flag = true;
                    int k = l;
                    movers[k][4] = cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][5];
                    movers[k][5] = cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][5];
                    movers[k][2] = spawnPoints[0][j][0];
                    movers[k][3] = spawnPoints[0][j][1];
                    movers[k][0] = spawnPoints[0][j][0];
                    movers[k][1] = spawnPoints[0][j][1];
                    movers[k][13] = 0;
                    movers[k][14] = 0;
                    movers[k][8] = 1;
                    // Setting l to 20 ends the slot search after the first free slot.
                    l = 20;
                    // Colour weights: each colour gets flag * 1023 / sum, e.g. flags 1,1,0 give
                    // 511, 511, 0.
                    int i1 = cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][2] + cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][3] + cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][4];
                    int j1 = 0;
                    int k1 = 0;
                    int l1 = 0;
                    if(i1 > 0)
                    {
                        j1 = (cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][2] * 1023) / i1;
                        k1 = (cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][3] * 1023) / i1;
                        l1 = (cellData[spawnPoints[0][j][1]][spawnPoints[0][j][0]][4] * 1023) / i1;
                    }
                    int i2 = 0;
                    // nextInt() / 2^22 lies in -512..511, so the draw is 0..1023. Subtracting the
                    // weights in turn picks the colour: with 511, 511, 0, a draw of 300 stays
                    // colour 0, while 700 leaves 189 after the first weight and picks colour 1.
                    // The clamp to at least 1 keeps a zero-weight colour 0 from winning a draw of
                    // 0; with no flags set, colour 0 is used.
                    int j2 = random.nextInt()/4194304+512;
                    if(j2 < 1)
                        j2 = 1;
                    j2 -= j1;
                    if(j2 > 0 && k1 > 0)
                        i2 = 1;
                    j2 -= k1;
                    if(j2 > 0 && l1 > 0)
                        i2 = 2;
                    movers[k][9] = (byte)i2;
                    movers[k][7] = byte0;
                    movers[k][6] = byte0;
                    // Records the slot in the spawner cell's lane, so later spawns and arriving
                    // vehicles wait for it.
                    cellOccupancy[byte0][movers[k][1]][movers[k][0]] = (byte)(k + 1);
                }

        }
        return flag;
    }

    /**
     * Roughly even odds; a draw of exactly 0 counts as 0.
     */
    public byte randomBit() {
        if(random.nextInt() > 0)
            return 1;
        else
            return 0;
    }

    /**
     * Clears only occupancy entries that still hold this slot, so a cell already claimed by
     * another vehicle is left alone, and it clears the junction occupied flags of both its cells.
     */
    public void releaseMover(int i) {
        if(cellOccupancy[movers[i][6]][movers[i][1]][movers[i][0]] == i + 1)
            cellOccupancy[movers[i][6]][movers[i][1]][movers[i][0]] = 0;
        if(cellOccupancy[movers[i][7]][movers[i][3]][movers[i][2]] == i + 1)
            cellOccupancy[movers[i][7]][movers[i][3]][movers[i][2]] = 0;
        if(isJunction(movers[i][0], movers[i][1]))
            signalFlags[0][cellIndex(movers[i][0], movers[i][1])] = false;
        if(isJunction(movers[i][2], movers[i][3]))
            signalFlags[0][cellIndex(movers[i][2], movers[i][3])] = false;
        moverActive[0][i] = false;
        movers[i][14] = 0;
    }

    /**
     * E.g. heading 1 (right) enters from side 3 and reads bits 6-7: a value of 2 returns 2 (turn
     * down), a value of 3 returns -1. Negative coordinates, as neighbourCell gives off the grid,
     * return -1.
     */
    public int getLaneSignal(int x, int y, int dir) {
        int i = oppositeDir(dir);
        int j = -1;
        if(x > -1 && y > -1)
            j = (laneMasks[y][x] >> i * 2) & 3;
        if(j != i && j > -1)
            return j;
        else
            return -1;
    }

    /**
     * Sets spawner i's next due tick. The base gap is (100 - field 0) * 2, field 1 below 100 adds
     * jitter of about ±base * (100 - field 1) / 200, and the sum is scaled by 7/4. E.g. field 0 =
     * 50 and field 1 = 0 give base 100, jitter about -50..50, and a gap of 87..262 ticks.
     */
    public void scheduleMover(int i) {
        int j = 0;
        byte byte0 = cellData[spawnPoints[0][i][1]][spawnPoints[0][i][0]][1];
        int k = (100 - cellData[spawnPoints[0][i][1]][spawnPoints[0][i][0]][0]) * 2;
        if(byte0 < 100)
            j = ((random.nextInt()/(Integer.MAX_VALUE/(100-byte0)))*(k))/200;
        int l = (k + j)*7/4;
        moverDueTimes[i] = lastTick + l;
        // A negative gap is replaced by 6 ticks.
        if(moverDueTimes[i] < lastTick)
            moverDueTimes[i] = lastTick + 6;
    }

    /**
     * Schedules every spawner, then shifts all due ticks so that the earliest falls on tick 5
     * while their spacing is kept; e.g. 40 and 90 become 5 and 55. It runs at level start, when
     * lastTick is 0.
     */
    public void scheduleAllMovers() {
        int j = 1000000;
        for(int i = 0; i < spawnerCount; i++) {
            scheduleMover(i);
            if(moverDueTimes[i] < j)
                j = moverDueTimes[i];
        }

        for(int k = 0; k < spawnerCount; k++)
            moverDueTimes[k] -= j - 5;

    }

    /**
     * One play tick: advances lastTick, lets each due spawner try to emit, and reschedules only on
     * success, so a blocked spawner tries again every tick.
     */
    public void tickMovers() {
        lastTick++;
        for(int i = 0; i < spawnerCount; i++)
            if(lastTick >= moverDueTimes[i] && trySpawnMover(i))
                scheduleMover(i);

        // Time is checked before the target, so reaching the target on the tick the time runs out
        // still ends the game.
        if(lastTick > timeLimit)
            setGameState(21);
        // Level cleared, unless the time ran out first. The final board is drawn and copied into
        // levelImage so the result screens show it. The award is (level + 1) * 50, e.g. 50 for
        // level 0.
        else if(progress >= progressTarget)
        {
            progress = progressTarget;
            drawScreen();
            Graphics graphics = levelImage.getGraphics();
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            points = (level + 1) * 50;
            setGameState(20);
        }
    }

    /**
     * Countdown driven by stateTicks: stages 1, 2 and 3 at ticks 16, 32 and 48, each with a sound,
     * and play at tick 59 after drawSnapshot. Only these exact values act. The skip in handleKey
     * therefore sets 48 and plays the stage-3 sound itself, since the next call here starts from
     * 49.
     */
    public void advanceStage() {
        stateTicks++;
        switch(stateTicks) {
        case 16:
            stage = 1;
            if(optionFlags[0])
                soundPlayer.play(5);
            break;

        case 32:
            stage = 2;
            if(optionFlags[0])
                soundPlayer.play(5);
            break;

        case 48:
            stage = 3;
            if(optionFlags[0])
                soundPlayer.play(6);
            break;

        case 59:
            //关卡开始！
            drawSnapshot();
            setGameState(18);
            break;
        }
    }

    /**
     * Junction cells are columns 1, 4, 7 and rows 1, 3, 5 of the grid, nine in all.
     */
    public boolean isJunction(int x, int y) {
        return (x - 1) % 3 == 0 && (y - 1) % 2 == 0;
    }

    /**
     * Side of a light cell on which drawSignalLights draws its strip, derived from the heading
     * findTurnDir finds there.
     */
    public int getSignalAt(int x, int y) {
        return getLaneSignal(x, y, oppositeDir(findTurnDir(x, y)));
    }

    /**
     * Finds the heading a spawner or light cell faces by scanning directions 0..3 and returning
     * the first that qualifies. Along the way it writes a lane kind into cellData field 6.
     */
    public int findTurnDir(int j, int k) {
        int i = 0;
        for(int l = 0; l < 2; l++)
            while(i < 4)
            {
                int ai[] = neighbourCell(j, k, i);
                // Neighbour i must be on the grid, and traffic entering this cell from side i must
                // have an exit.
                if(ai[0] > -1 && getLaneSignal(j, k, oppositeDir(i)) > -1)
                {
                    int ai1[] = neighbourCell(j, k, getLaneSignal(j, k, oppositeDir(i)));
                    // The cell beyond that exit must give no way on (off the grid counts), and
                    // neighbour i must carry traffic heading i or be a junction.
                    if(getLaneSignal(ai1[0], ai1[1], getLaneSignal(j, k, oppositeDir(i))) == -1 && (getLaneSignal(ai[0], ai[1], i) > -1 || isJunction(ai[0], ai[1])))
                        if(laneMasks[k][j] == 78)
                        {
                            // On a cell whose lane mask is 78, the overlay decides the kind:
                            // overlay 4 with a vertical heading, or overlay 5 with a horizontal
                            // one, gives 2, and anything else gives 1. On other cells, kind 1 is
                            // written to neighbour i's cell rather than this one.
                            if(tileCells[2][k][j] == 4 && (i == 0 || i == 2))
                            {
                                cellData[k][j][6] = 2;
                                return i;
                            }
                            if(tileCells[2][k][j] == 5 && (i == 3 || i == 1))
                            {
                                cellData[k][j][6] = 2;
                                return i;
                            }
                            cellData[k][j][6] = 1;
                            return i;
                        } else
                        {
                            cellData[ai[1]][ai[0]][6] = 1;
                            return i;
                        }
                }
                i++;
            }

        // -1 when no direction qualifies.
        return -1;
    }

    /**
     * Maps a junction cell to its 0..8 index, e.g. (4, 3) gives 1 + 1 * 3 = 4; other cells give
     * -1.
     */
    public int cellIndex(int x, int y) {
        if(isJunction(x, y))
            return (x - 1) / 3 + ((y - 1) / 2) * 3;
        else
            return -1;
    }

    /**
     * Advances each active vehicle one step. Step 0 releases the cell it left and settles the
     * junction bookkeeping. Step 4 moves next into current and claims the cell ahead, or finishes
     * the vehicle when nothing lies ahead.
     */
    public void updateMovers() {
        for(int i = 0; i < 20; i++)
            if(moverActive[0][i])
            {
                // Removal countdown from a mutual wait. For three more ticks the mover stays
                // pinned (next cell = current cell), then it is removed without changing
                // progress.
                if(movers[i][14] > 0)
                {
                    movers[i][14]++;
                    if(movers[i][14] > 3)
                        releaseMover(i);
                    else
                    {
                        movers[i][2] = movers[i][0];
                        movers[i][3] = movers[i][1];
                        movers[i][8] = 3;
                    }
                } else
                {
                    // Each cell takes seven ticks, steps 0..6. drawLaneVehicles draws steps 0-3 in
                    // the next cell and steps 4-6 in the current one, so step 0 is where the mover
                    // crosses the border.
                    movers[i][8] = (byte)((movers[i][8] + 1) % 7);
                    if(movers[i][8] == 0)
                    {
                        // The lane of the cell just left is freed.
                        cellOccupancy[movers[i][6]][movers[i][1]][movers[i][0]] = 0;
                        int j = cellIndex(movers[i][0], movers[i][1]);
                        if(j > -1)
                        {
                            // Leaving a junction clears its occupied flag and entering heading,
                            // and applies a key press that was deferred while the vehicle was
                            // inside.
                            signalFlags[0][j] = false;
                            signalData[3][j] = 4;
                            if(signalFlags[1][j])
                            {
                                cycleSignal(j);
                                signalFlags[1][j] = false;
                            }
                        }
                        // Entering a junction that switched under this vehicle re-reads its exit
                        // from the new lane mask.
                        int k = cellIndex(movers[i][2], movers[i][3]);
                        if(k > -1)
                        {
                            signalData[3][k] = 4;
                            if(signalFlags[2][k])
                            {
                                movers[i][5] = (byte)getLaneSignal(movers[i][2], movers[i][3], movers[i][4]);
                                signalFlags[2][k] = false;
                            }
                        }
                    }
                    if(movers[i][8] == 4)
                    {
                        if(movers[i][6] == 2 && movers[i][7] == 1)
                            moverActive[1][i] = true;
                        // Looks up the cell ahead along the planned heading and the exit it would
                        // give.
                        int ai[] = neighbourCell(movers[i][2], movers[i][3], movers[i][5]);
                        int l = getLaneSignal(ai[0], ai[1], movers[i][5]);
                        movers[i][6] = movers[i][7];
                        movers[i][4] = movers[i][5];
                        movers[i][0] = movers[i][2];
                        movers[i][1] = movers[i][3];
                        // Off the grid, or no exit ahead: finishMover scores or holds the vehicle.
                        if(ai[0] > -1)
                            if(l > -1)
                            {
                                movers[i][2] = (byte)ai[0];
                                movers[i][3] = (byte)ai[1];
                                int i1 = chooseLane(i);
                                // A free lane is claimed: any recorded blocker is cleared, the new
                                // exit heading is taken, and a junction records that it is
                                // occupied and by which heading.
                                if(cellOccupancy[i1][ai[1]][ai[0]] == 0)
                                {
                                    movers[i][13] = 0;
                                    cellOccupancy[i1][ai[1]][ai[0]] = (byte)(i + 1);
                                    movers[i][7] = (byte)i1;
                                    movers[i][5] = (byte)l;
                                    if(movers[i][7] == 1 && tileCells[2][movers[i][3]][movers[i][2]] > -1)
                                        moverActive[1][i] = false;
                                    int j1 = cellIndex(ai[0], ai[1]);
                                    if(j1 > -1)
                                    {
                                        signalFlags[0][j1] = true;
                                        signalData[3][j1] = movers[i][4];
                                    }
                                } else
                                if(cellOccupancy[i1][ai[1]][ai[0]] - 1 != i)
                                {
                                    pathClear = false;
                                    movers[i][13] = cellOccupancy[i1][ai[1]][ai[0]];
                                    // If that vehicle is blocked by this one, neither can move, so
                                    // both start the removal countdown.
                                    if(movers[cellOccupancy[i1][ai[1]][ai[0]] - 1][13] == i + 1)
                                    {
                                        if(movers[i][14] == 0)
                                            movers[i][14] = 1;
                                        if(movers[cellOccupancy[i1][ai[1]][ai[0]] - 1][14] == 0)
                                            movers[cellOccupancy[i1][ai[1]][ai[0]] - 1][14] = 1;
                                    } else
                                    {
                                        // Otherwise the vehicle waits in place: next cell =
                                        // current cell, the current lane is claimed again, and
                                        // step 3 makes the next tick retry step 4.
                                        movers[i][2] = movers[i][0];
                                        movers[i][3] = movers[i][1];
                                        cellOccupancy[movers[i][6]][movers[i][1]][movers[i][0]] = (byte)(i + 1);
                                        movers[i][8] = 3;
                                    }
                                }
                            } else
                            {
                                finishMover(i);
                            }
                        else
                            finishMover(i);
                    }
                }
            }

        pathClear = true;
    }

    /**
     * Called when the cell ahead is off the grid or has no way on. At a light: +2 to progress if
     * the light accepts this colour ([2 + colour] == 1), otherwise -1, and the vehicle is removed.
     * Arriving at a spawner in a direction other than its own costs 2 and removes the vehicle.
     * Anywhere else the vehicle waits: step 3 retries next tick.
     */
    public void finishMover(int i) {
        if(cellFlags[1][movers[i][1]][movers[i][0]])
        {
            if(cellData[movers[i][1]][movers[i][0]][2 + movers[i][9]] == 1)
                addProgress(2);
            else
                addProgress(-1);
            releaseMover(i);
        } else
        if(cellFlags[0][movers[i][1]][movers[i][0]])
        {
            if(cellData[movers[i][1]][movers[i][0]][5] != movers[i][4])
            {
                addProgress(-2);
                releaseMover(i);
            } else
            {
                movers[i][8] = 3;
            }
        } else
        {
            movers[i][8] = 3;
        }
    }

    /**
     * Progress never drops below 0.
     */
    public void addProgress(int i) {
        progress += i;
        if(progress < 0)
            progress = 0;
    }

    /**
     * Neighbour in heading j (0 up, 1 right, 2 down, 3 left) on the 9x7 grid, {-1, -1} past the
     * edge; any other j returns the cell itself.
     */
    public int[] neighbourCell(int x, int y, int j) {
        switch(j)
        {
        case 0:
            y--;
            break;

        case 1:
            x++;
            break;

        case 2:
            y++;
            break;

        case 3:
            x--;
            break;
        }
        if(x < 0 || x >= 9 || y < 0 || y >= 7)
            return new int[] {
                    -1, -1
            };
        else
            return new int[] {
                x, y
            };
    }

    /**
     * Applies junction i's setting to its cell at row 2*(i/3)+1, column 3*(i%3)+1, e.g. junction 5
     * at row 3, column 7. It writes the overlay tile in layer 2 and the lane mask that vehicles
     * follow; kind 0 changes nothing.
     */
    public void updateSignal(int i) {
        int j = 2 * (i / 3) + 1;
        int k = 3 * (i % 3) + 1;
        switch(signalData[0][i]) {
        case 1:
            if(signalData[2][i] == 0) {
                tileCells[2][j][k] = 4;
                laneMasks[j][k] = -58;
            } else {
                tileCells[2][j][k] = 5;
                laneMasks[j][k] = 108;
            }
            break;

        case 2:
            tileCells[2][j][k] = signalData[2][i];
            laneMasks[j][k] = moveTable[signalData[2][i] + 1];
            break;

        case 3:
            // Kind 3 offsets the setting by the level's second byte and wraps 4 to 0; e.g. 3 + 1 =
            // 4 becomes 0, giving mask moveTable[1].
            tileCells[2][j][k] = signalData[1][i] + signalData[2][i];
            if(tileCells[2][j][k] == 4)
                tileCells[2][j][k] = 0;
            laneMasks[j][k] = moveTable[tileCells[2][j][k] + 1];
            break;
        }
    }

    /**
     * Decides whether junction i may switch with a vehicle inside: kind 2 when its current
     * setting, and kind 3 when its base byte, equals the reverse of the entering heading; kind 1
     * never. resolveCell defers the switch otherwise.
     */
    public boolean isSignalSatisfied(int i) {
        boolean flag = false;
        switch(signalData[0][i])
        {
        case 1:
            break;

        case 2:
            if(signalData[2][i] == oppositeDir(signalData[3][i]))
                flag = true;
            break;

        case 3:
            if(signalData[1][i] == oppositeDir(signalData[3][i]))
                flag = true;
            break;
        }
        return flag;
    }

    /**
     * Handles a key for junction i. A free junction switches at once. An occupied one switches
     * only if isSignalSatisfied, and then flags the vehicle inside to re-read its exit. Otherwise
     * the switch waits until that vehicle leaves, when updateMovers applies it at step 0.
     */
    public void resolveCell(int i) {
        if(!signalFlags[0][i])
            cycleSignal(i);
        else
        if(isSignalSatisfied(i))
        {
            cycleSignal(i);
            signalFlags[2][i] = true;
        } else
        {
            signalFlags[1][i] = true;
        }
    }

    /**
     * Kinds 1 and 3 toggle between 0 and 1 and kind 2 steps 0 → 1 → 2 → 3 → 0; kind 0 ignores the
     * key. The tile and lane mask are then refreshed.
     */
    public void cycleSignal(int i)
    {
        if(signalData[0][i] > 0)
        {
            switch(signalData[0][i])
            {
            case 1:
                if(signalData[2][i] == 0)
                    signalData[2][i] = 1;
                else
                    signalData[2][i] = 0;
                break;

            case 2:
                signalData[2][i]++;
                if(signalData[2][i] == 4)
                    signalData[2][i] = 0;
                break;

            case 3:
                if(signalData[2][i] == 0)
                    signalData[2][i] = 1;
                else
                    signalData[2][i] = 0;
                break;
            }
            updateSignal(i);
        }
    }

    /**
     * Handles key codes on the game screen only, by state. During play the digits queue a
     * junction, 0 pauses and key -7 leaves to screen 12; in the other states keys skip or continue
     * the sequence.
     */
    public void handleKey(int i)
    {
        if(screenId == 11) {
            switch(gameState) {
            case 18:
                switch(i) {
                case 49: // '1'
                    pendingDigit = 1;
                    break;

                case 50: // '2'
                    pendingDigit = 2;
                    break;

                case 51: // '3'
                    pendingDigit = 3;
                    break;

                case 52: // '4'
                    pendingDigit = 4;
                    break;

                case 53: // '5'
                    pendingDigit = 5;
                    break;

                case 54: // '6'
                    pendingDigit = 6;
                    break;

                case 55: // '7'
                    pendingDigit = 7;
                    break;

                case 56: // '8'
                    pendingDigit = 8;
                    break;

                case 57: // '9'
                    pendingDigit = 9;
                    break;

                // Pause by direct assignment after stopping sound 7; any later key other than -7
                // resumes through setGameState(18).
                case 48: // '0'
					if (optionFlags[0]) {
						soundPlayer.stop(7);
					}
					gameState = 25;
					break;
                // Key -7 stops the canvas and the play sound and leaves to screen 12.
                case -7:
					try {
						gameCanvas.running = false;
					} catch (Exception exception2) {
					}
					if (optionFlags[0]) {
						soundPlayer.stop(7);
					}
					setScreen(12);
					return;
				}
                break;
            //关卡开始！开始游戏。
			case 26:
				switch (i) {
				case -7:
					if (!redrawing) {
						if (gameCanvas != null) {
							gameCanvas.running = false;
						}
                        if (optionFlags[0])
                        {
                            soundPlayer.stop(7);
                        }
                        setScreen(12);
						return;
					}
					break;
				}
				// Any other key in the first 30 countdown ticks jumps to tick 48 (stage 3, with
				// its sound), so traffic starts moving on the next tick.
				if (stateTicks < 30) {
					stateTicks = 48;

					stage = 3;

					if (optionFlags[0]) {
						soundPlayer.play(6);
					}
				}

                break;
            //恭喜闯关！
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            // Any key during the count-up except -7 jumps to state 33, which scores the rest at
            // once.
            switch(i) {
			case -7:
				try {
					gameCanvas.running = false;
				} catch (Exception exception4) {
				}

                if (optionFlags[0])
                {
                    soundPlayer.stop(7);
                }
                setScreen(12);
				return;
						
                default:
                    setGameState(33);
                    return;
                }
            //计分！
            case 33:
                switch(i) {
					case -7:
						try {
							gameCanvas.running = false;
						} catch (Exception exception5) {
						}

                        if (optionFlags[0])
                        {
                            soundPlayer.stop(7);
                        }
                        setScreen(12);
						return;
                         
                    default:
                        // After scoring, a key loads the next level (state 17), or shows the final
                        // screen once level has passed 32.
                        if (level <= 32)
                        {
                            setGameState(17);
                            break;
                        }
                        setGameState(24);
                        break;
                    }
                    break;
                // On the level result (19), a key starts the count-up; on the final and game-over
                // screens (23, 22), a key returns to screen 4.
                case 19:
                    setGameState(27);
                    break;
                case 23:
                    setScreen(4);
                    break;
                case 22:
                    //游戏结束
                    setScreen(4);
                    break;
                case 25:
                    //中断游戏
                    switch(i) {
					case -7:
						try {
							gameCanvas.running = false;
						} catch (Exception exception6) {
						}

                        if (optionFlags[0])
                        {
                            soundPlayer.stop(7);
                        }
                        setScreen(12);
						return;
                                            
					default:
						setGameState(18);
						return;
                    }
                default:
                    break;
            }
        }
    }

    public void onIdle(int i)
    {
    }

	/**
	 * Rotation adjustment for vehicle frames on curve tiles 0..3: ±2 at steps 0-1, ±1 at steps
	 * 2-4, 0 at steps 5-6, negative when the curve is travelled one way. Other tiles give 0, and
	 * no tile gives 100, which drawLaneVehicles skips.
	 */
	private int getFrameTurn(int tileType, int step, int dir) {
		int turn = 100;
		if (tileType > -1) {
			int sign = 1;
			switch (tileType) {
			case 0: // '\0'
				if (dir == 3) {
					sign = -1;
				}
				break;

			case 1: // '\001'
				if (dir == 0) {
					sign = -1;
				}
				break;

			case 2: // '\002'
				if (dir == 1) {
					sign = -1;
				}
				break;

			case 3: // '\003'
				if (dir == 2) {
					sign = -1;
				}
				break;
			}
			if (tileType < 4) {
				switch (step) {
				case 0: // '\0'
				case 1: // '\001'
					turn = 2 * sign;
					break;

				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
					turn = sign;
					break;

				case 5: // '\005'
				case 6: // '\006'
					turn = 0;
					break;
				}
			} else {
				turn = 0;
			}
		}
		return turn;
	}

    /**
     * Pixel offset of a vehicle inside its cell for tile i at step j with heading k. Curve tiles
     * 0-3 use dirOffsets, mirroring the step for one heading so a vehicle can run the curve from
     * either end. Tile 4 moves vertically from -8 to 8 and tile 5 horizontally. Other tiles, and
     * -1, give {100, 100}, which drawLaneVehicles treats as not drawn. E.g. tile 0 gives (-8, 0)
     * at step 0 and (0, -8) at step 6.
     */
    private int[] getOffset(int i, int j, int k) {
        int ai[] = new int[2];
        ai[0] = 100;
        ai[1] = 100;
        if(i > -1) {
            switch(i)
            {
            case 0: // '\0'
                if(k == 3)
                    j = 6 - j;
                ai[0] = -dirOffsets[6 - j];
                ai[1] = -dirOffsets[j];
                break;

            case 1: // '\001'
                if(k == 1)
                    j = 6 - j;
                ai[0] = dirOffsets[6 - j];
                ai[1] = -dirOffsets[j];
                break;

            case 2: // '\002'
                if(k == 1)
                    j = 6 - j;
                ai[0] = dirOffsets[6 - j];
                ai[1] = dirOffsets[j];
                break;

            case 3: // '\003'
                if(k == 3)
                    j = 6 - j;
                ai[0] = -dirOffsets[6 - j];
                ai[1] = dirOffsets[j];
                break;

            // Heading 0 (up) reverses the step, so the vehicle starts at the bottom (+8) and ends
            // at the top.
            case 4: // '\004'
                if(k == 0)
                    j = 6 - j;
                ai[0] = 0;
                switch(j) {
                case 0: // '\0'
                    ai[1] = -8;
                    break;

                case 1: // '\001'
                    ai[1] = -5;
                    break;

                case 2: // '\002'
                    ai[1] = -3;
                    break;

                case 3: // '\003'
                    ai[1] = 0;
                    break;

                case 4: // '\004'
                    ai[1] = 3;
                    break;

                case 5: // '\005'
                    ai[1] = 5;
                    break;

                case 6: // '\006'
                    ai[1] = 8;
                    break;
                }
                break;

            case 5: // '\005'
                if(k == 3)
                    j = 6 - j;
                switch(j) {
                case 0: // '\0'
                    ai[0] = -8;
                    break;

                case 1: // '\001'
                    ai[0] = -5;
                    break;

                case 2: // '\002'
                    ai[0] = -3;
                    break;

                case 3: // '\003'
                    ai[0] = 0;
                    break;

                case 4: // '\004'
                    ai[0] = 3;
                    break;

                case 5: // '\005'
                    ai[0] = 5;
                    break;

                case 6: // '\006'
                    ai[0] = 8;
                    break;
                }
                ai[1] = 0;
                break;
            }
        }
        return ai;
    }

    /**
     * Lane for the cell the vehicle is about to claim (movers 2-3), using the heading it enters
     * with (movers[5]).
     */
    private int chooseLane(int mover) {
        int byte0 = 1;
        // Lane 2 on overlay 4 when heading vertically, on overlay 5 when heading horizontally, and
        // on every junction.
        if(tileCells[2][movers[mover][3]][movers[mover][2]] == 4 && (movers[mover][5] == 0 || movers[mover][5] == 2))
            byte0 = 2;
        if(byte0 == 1 && tileCells[2][movers[mover][3]][movers[mover][2]] == 5 && (movers[mover][5] == 3 || movers[mover][5] == 1))
            byte0 = 2;
        if(byte0 == 1 && isJunction(movers[mover][2], movers[mover][3]))
            byte0 = 2;
        // Lane 0 on a cell marked -2 on layer 1; otherwise lane 1.
        if(byte0 == 1 && tileCells[1][movers[mover][3]][movers[mover][2]] == -2)
            byte0 = 0;
        return byte0;
    }

	/**
	 * Draws the frame for the current game state into backBuffer, and paintScreen shows it. Play
	 * and pause frames start from levelImage and add the time bar (red, y 30) and the progress bar
	 * (blue, y 10), each up to 143 pixels wide.
	 */
	private void drawScreen() {
		backGraphics.setClip(0, 0, 176, 208);
		switch (gameState) {
		// Loading text centred on the 176x208 screen, whose centre is (88, 104).
		case 17:
			String s5 = getString(25);
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(0, 0, 176, 208);
			backGraphics.setColor(0xff, 0xff, 0xff);
			backGraphics.drawString(s5,
					88 - Font.getDefaultFont().stringWidth(s5) / 2,
					104 - Font.getDefaultFont().getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 18:
			if (redrawing) {
				break;
			}
			backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// E.g. timeLimit 175 and lastTick 100 give 75 * 143 / 175 = 61 pixels.
			timeBarWidth = ((timeLimit - lastTick) * 143) / timeLimit;
			if (timeBarWidth > 143) {
				timeBarWidth = 143;
            }
            // Progress toward progressTarget on the upper bar, capped at full width.
            int i2 = (progress * 143) / progressTarget;
            if (i2 > 143)
            {
                i2 = 143;
            }
            backGraphics.setColor(0xff, 15, 22);
            backGraphics.fillRect(29, 30, timeBarWidth, 6);
            backGraphics.setColor(8, 0, 0xf2);
            backGraphics.fillRect(29, 10, i2, 6);
            drawVehicles();
            backGraphics.setClip(0, 0, 176, 208);
            backGraphics.setColor(0xff, 0xff, 0xff);
            break;

		case 20:
		case 19:
			// Level result: levelImage with the result sprite centred.
			backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			renderer.setOrigin(0, 0);
            int j2 = renderer.addSprite(13);
            renderer.sprites[j2][5] = 88 - renderer.sizes[12][7] / 2;
            renderer.sprites[j2][6] = 104 - renderer.sizes[12][8] / 2;
            renderer.drawSprite(backGraphics, j2);
            break;

		case 22:
		case 21:
            // Game over and the screen after it draw only the sprite, over whatever backBuffer
            // already held.
            renderer.setOrigin(0, 0);
            int k2 = renderer.addSprite(12);
            renderer.sprites[k2][5] = 88 - renderer.sizes[13][7] / 2;
            renderer.sprites[k2][6] = 104 - renderer.sizes[13][8] / 2;
            renderer.drawSprite(backGraphics, k2);
            break;

		// Final screen: both bars are emptied before the sprite.
		case 23:
		case 24:
			backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(29, 30, 143, 6);
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(29, 10, 143, 6);
            renderer.setOrigin(0, 0);
            int l2 = renderer.addSprite(14);
            renderer.sprites[l2][5] = 88 - renderer.sizes[14][7] / 2;
            renderer.sprites[l2][6] = 104 - renderer.sizes[14][8] / 2;
            renderer.drawSprite(backGraphics, l2);
            break;

		// Paused: the same bars and vehicles as play, then strings 31-39 as labels for junctions
		// 0-8.
		case 25:
			backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			timeBarWidth = ((timeLimit - lastTick) * 143) / timeLimit;
			if (timeBarWidth > 143) {
				timeBarWidth = 143;
			}
			int k1 = (progress * 143) / progressTarget;
			if (k1 > 143) {
				k1 = 143;
			}
			backGraphics.setColor(0xff, 15, 22);
			backGraphics.fillRect(29, 30, timeBarWidth, 6);
			backGraphics.setColor(8, 0, 0xf2);
			backGraphics.fillRect(29, 10, k1, 6);
			//车辆的位置
			drawVehicles();
			backGraphics.setClip(0, 0, 176, 208);
			backGraphics.setColor(0xff, 0xff, 0xff);
			// label each signal-controlled junction with its key, drawn with a shadow
			if (signalData[0][0] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(31), 30, 68, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(31), 29, 67, 0);
			}
			if (signalData[0][1] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(32), 87, 68, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(32), 86, 67, 0);
			}
			if (signalData[0][2] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(33), 144, 68, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(33), 143, 67, 0);
			}
			if (signalData[0][3] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(34), 30, 106, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(34), 29, 105, 0);
			}
			if (signalData[0][4] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(35), 87, 106, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(35), 86, 105, 0);
			}
			if (signalData[0][5] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(36), 144,106, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(36), 143,105, 0);
			}
			if (signalData[0][6] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(37), 30, 144, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(37), 29, 143, 0);
			}
			if (signalData[0][7] > 0) {
				backGraphics.setColor(0, 0, 0);
                backGraphics.drawString(getString(38), 87, 144, 0);
				backGraphics.setColor(0xff, 0xff, 200);
                backGraphics.drawString(getString(38), 86, 143, 0);
			}
			if (signalData[0][8] > 0) {
				backGraphics.setColor(0, 0, 0);
				backGraphics.drawString(getString(39), 144, 144, 0);
				backGraphics.setColor(0xff, 0xff, 200);
				backGraphics.drawString(getString(39), 143, 143, 0);
			}

			break;

		// Countdown: sprite 7 near the bottom right, then stage markers: one or two copies of
		// sprite 8 for stages 1 and 2, and sprite 9 alone for stage 3. Vehicles are drawn because
		// traffic runs from stage 3.
		case 26:
			backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			renderer.setOrigin(0, 0);
			int l1 = renderer.addSprite(7);
			renderer.sprites[l1][5] = 115;
			renderer.sprites[l1][6] = 184;
			renderer.drawSprite(backGraphics, l1);
			switch (stage) {
			case 1:
				int j1 = renderer.addSprite(8);
				renderer.sprites[j1][5] = 119;
				renderer.sprites[j1][6] = 187;
				renderer.drawSprite(backGraphics, j1);
				break;

			case 2:
				int i1 = renderer.addSprite(8);
				renderer.sprites[i1][5] = 119;
				renderer.sprites[i1][6] = 187;
				renderer.drawSprite(backGraphics, i1);
				renderer.sprites[i1][5] = 138;
				renderer.sprites[i1][6] = 187;
				renderer.drawSprite(backGraphics, i1);
				break;

			case 3:
				int k = renderer.addSprite(9);
				renderer.sprites[k][5] = 156;
				renderer.sprites[k][6] = 187;
                renderer.drawSprite(backGraphics, k);
                break;
				
            }
            drawVehicles();
            break;

        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            // Count-up panel: both bars are redrawn from the draining lastTick and progress, then
            // a framed box holds the numbers.
            if(redrawing)
            {
                String s4 = getString(25);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, 176, 208);
                backGraphics.setColor(0xff, 0xff, 0xff);
                backGraphics.drawString(s4, 88 - Font.getDefaultFont().stringWidth(s4) / 2, 104 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            } else
            {
                backGraphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(29, 30, 143, 6);
                // Not clamped here; drainTimer stops once lastTick reaches timeLimit, which leaves
                // an empty bar.
                int j = ((timeLimit - lastTick) * 143) / timeLimit;
                backGraphics.setColor(0xff, 15, 22);
                backGraphics.fillRect(29, 30, j, 6);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(29, 10, 143, 6);
                int l = (progress * 143) / progressTarget;
                backGraphics.setColor(8, 0, 0xf2);
                backGraphics.fillRect(29, 10, l, 6);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(43, 74, 90, 60);
                backGraphics.setColor(0xff, 0, 34);
                backGraphics.drawRect(43, 74, 90, 60);
                // Points being counted (red) are shown above the running score (white).
                String s = String.valueOf(points);
                backGraphics.setColor(0xff, 0, 34);
                backGraphics.drawString(s, 88 - Font.getDefaultFont().stringWidth(s) / 2, (104 - Font.getDefaultFont().getHeight() / 2) - 10, Graphics.TOP | Graphics.LEFT);
                String s2 = String.valueOf(score);
                backGraphics.setColor(0xff, 0xff, 0xff);
                backGraphics.drawString(s2, 88 - Font.getDefaultFont().stringWidth(s2) / 2, (104 - Font.getDefaultFont().getHeight() / 2) + 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
    }

    // draws the signal layer and the vehicles on top of the level image
    public void drawVehicles() {
    	// Overlay layer first, then lane-1 vehicles, then overlay tiles redrawn over the cells of
    	// vehicles not on lane 2 so that those vehicles pass under them, and lane-2 vehicles last,
    	// on top.
    	renderer.selectLayer(3);
        renderer.layerData = tileCells[2];
        renderer.drawLayer(backGraphics, 2, 44);
        drawLaneVehicles(1, false);
        for (int j = 0; j < 20; j++) {
            if (moverActive[0][j]) {
                int k = renderer.addSprite(3);
                for (int i = 0; i < 2; i++) {
                    // For each of the vehicle's two cells, unless it is on lane 2 there.
                    if (movers[j][6 + i] != 2 && tileCells[2][movers[j][1 + i * 2]][movers[j][0 + i * 2]] > -1) {
                        int l = tileCells[2][movers[j][1 + i * 2]][movers[j][0 + i * 2]];
                        // Overlay tiles 4 and 5 are drawn as frames 11 and 12 here.
                        if (l == 4 || l == 5) {
                            l += 7;
                        }
                        renderer.sprites[k][4] = l;
                        renderer.placeSprite(k, movers[j][0 + i * 2] * 19 + 2, movers[j][1 + i * 2] * 19 + 44);
                        renderer.drawSprite(backGraphics, k);
                    }
                }
                // A vehicle moving between lane 0 and a raised lane gets its lane-0 cell fully
                // redrawn, all three layers, on top of it.
                if ((movers[j][6]) == 0 && movers[j][7] > 0 || movers[j][7] == 0
                        && movers[j][6] > 0) {
                    for (int i = 0; i < 2; i++) {
                        if (movers[j][6 + i] == 0) {
                            for (int im = 0; im < 3; im++) {
                                int ri;
                                if (im == 0) {
                                    ri = renderer.addSprite(2);
                                } else {
                                    ri = renderer.addSprite(3);
                                }
                                int l = tileCells[im][movers[j][1 + i * 2]][movers[j][0 + i * 2]];

                                if (l > -1) {
                                    renderer.sprites[ri][4] = l;
                                    renderer.placeSprite(ri, movers[j][0 + i * 2] * 19 + 2, movers[j][1 + i * 2] * 19 + 44);
                                    renderer.drawSprite(backGraphics, ri);
                                }
                            }
                        }
                    }
                }
            }
        }
        drawLaneVehicles(2, false);
    }

    // draws the vehicles that are on the given lane layer
    public void drawLaneVehicles(int layer, boolean flag) {
        for (int i = 0; i < 20; i++) {
            if (moverActive[0][i]) {
                // k = 1 selects the next cell and k = 0 the current one, by step.
                int k = 0;
                if (movers[i][8] < 4) {
                    k = 1;
                }
                if (movers[i][6 + k] == layer) {
                    int l = tileCells[movers[i][6 + k]][movers[i][1 + 2 * k]][movers[i][0 + 2 * k]];
                    // Offset within the cell for this tile, step and heading; 100 means the tile
                    // has no drawable path.
                    int ai[] = getOffset(l, movers[i][8], movers[i][4 + k]);
                    if (ai[0] != 100) {
                        int i1 = getFrameTurn(l, movers[i][8], movers[i][4 + k]);
                        if (i1 != 100) {
                            // Sprite set 4 + colour, so colours 0..2 use sets 4..6.
                            int j1 = 4 + movers[i][9];
                            int k1 = renderer.addSprite(j1);
                            // Eight rotation frames, two per direction. (dir + 3) * 2 is at least
                            // 6, so adding getFrameTurn (-2..2) never goes negative. Example:
                            // direction 1 with +2 gives 10 % 8 = 2.
                            int l1 = ((movers[i][4 + k] + 3) * 2 + i1) % 8;
                            renderer.sprites[k1][4] = l1;
                            renderer.placeSprite(k1, movers[i][0 + 2 * k] * 19 + 2
                                    + ai[0]+3, movers[i][1 + 2 * k] * 19 + 44
                                    + ai[1]+3);
                            renderer.drawSprite(backGraphics, k1);
                            // A vehicle in the removal countdown gets sprite 16 on top, frame
                            // countdown - 1, so 0..2.
                            if (movers[i][14] > 0) {
                                int i2 = renderer.addSprite(16);
                                int j2 = movers[i][14] - 1;
                                renderer.sprites[i2][4] = j2;
                                renderer.placeSprite(i2, movers[i][0 + 2 * k] * 19 + 2
                                        + ai[0]+3, movers[i][1 + 2 * k] * 19 + 44
                                        + ai[1]+3);
                                renderer.drawSprite(backGraphics, i2);
                            }
                        }
                    }
                }
            }
        }

    }

	//启动画面、欢迎画面等...
	public void paintScreen(Graphics g) {
		g.setClip(0, 0, 176, 208);
		switch (screenId) {
		case 13:
			String s = getString(25);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0xff, 0xff, 0xff);
			g.drawString(s, 88 - Font.getDefaultFont().stringWidth(s) / 2,
					104 - Font.getDefaultFont().getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            renderer.setOrigin(0, 0);
            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(0, 0, 176, 208);
            int i = renderer.addSprite(0);
            renderer.sprites[i][5] = 88 - renderer.sizes[0][7] / 2 + 1;
            renderer.sprites[i][6] = 104 - renderer.sizes[0][8] / 2;
            renderer.drawSprite(g, i);
            break;

        case 2:
            renderer.setOrigin(0, 0);
            int j = renderer.addSprite(1);
            renderer.sprites[j][5] = 0;
            renderer.sprites[j][6] = 0;
            renderer.drawSprite(g, j);
            break;

        case 11:
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    /**
     * Static accessors that give other classes access to the private nextScreen, showThread and
     * record reader.
     */
    static int getNextScreen(Traffic traffic)
    {
        return traffic.nextScreen;
    }

	static byte[] readStorage(Traffic traffic, int filename) {
		return traffic.readStorageRecord(filename);
	}

    static boolean setShowThread(Traffic traffic, boolean flag)
    {
        return traffic.showThread = flag;
    }

    static int setNextScreen(Traffic traffic, int i)
    {
        return traffic.nextScreen = i;
    }
}
