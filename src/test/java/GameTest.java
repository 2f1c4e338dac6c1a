/*
 * Plays the whole MIDlet through Host, starting from the main menu. Before each test, the menu is
 * restored with empty record stores, sound on and a fixed random seed. Tests select list items or
 * press commands, then tick the game by hand. They check gameState, the four-byte records read
 * through Host, and the sound log, where "+n" is a play and "-n" a stop. Record store 1 holds the
 * high score, 2 the running score, 3 the highest level reached and 4 the next level to play, both
 * zero-based.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What a player does, one test each, played from the main menu.
 */
public class GameTest {
    Traffic traffic;

    @Before
    public void menu() throws Exception {
        traffic = Host.menu();
    }

    @Test
    public void startShowsSplashThenTitleThenMenu() {
        // Host.start recorded the screens in the order shown: two different GameCanvas instances,
        // then the menu list.
        assertEquals(3, Host.started.size());
        assertTrue(Host.started.elementAt(0) instanceof GameCanvas);
        assertTrue(Host.started.elementAt(1) instanceof GameCanvas);
        assertNotSame(Host.started.elementAt(0), Host.started.elementAt(1));
        assertEquals("Traffic", ((List) Host.started.elementAt(2)).getTitle());
    }

    @Test
    public void menuItemsAndBackKeepTheChoice() throws Exception {
        List menu = (List) Host.current();
        String[] items = {"Play", "High score", "Settings", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
        Host.select("Help");
        assertEquals("Help", Host.current().getTitle());
        Host.press("Back");
        // Help is item 3, so after Back the menu still has Help selected instead of the first
        // item.
        assertEquals(3, ((List) Host.current()).getSelectedIndex());
    }

    @Test
    public void highScoreShowsRecordsAndResetAsksFirst() throws Exception {
        // Level reached is stored zero-based, so a stored 5 is shown as level 6.
        Host.write(1, 70000);
        Host.write(3, 5);
        Host.select("High score");
        assertTrue(Host.text().indexOf("High score: 70000\n") >= 0);
        assertTrue(Host.text().indexOf("Level reached: 6") >= 0);
        Host.press("Reset");
        assertEquals("Are you sure?", Host.text());
        // No returns to the records with nothing erased; only Yes zeroes stores 1 and 3.
        Host.press("No");
        assertTrue(Host.text().indexOf("High score: 70000\n") >= 0);
        Host.press("Reset");
        Host.press("Yes");
        assertTrue(Host.text().indexOf("High score: 0\n") >= 0);
        assertTrue(Host.text().indexOf("Level reached: 1") >= 0);
        assertEquals(0, Host.read(1));
        assertEquals(0, Host.read(3));
    }

    @Test
    public void soundSettingIsStoredAndSilencesTheGame() throws Exception {
        Host.select("Settings");
        List settings = (List) Host.current();
        assertEquals("Sound", settings.getString(0));
        assertTrue(settings.isSelected(0));
        settings.setSelectedIndex(0, false);
        Host.press("Back");
        // A fresh Traffic is built on its own thread before the flag is checked, so the off
        // setting must outlast the Back that stored it.
        Thread restart = new Thread() {
            public void run() {
                new Traffic();
            }
        };
        restart.start();
        restart.join();
        assertFalse(Traffic.optionFlags[0]);
        // soundPlayer is static, so the recorder is set back before play and the empty log covers
        // the whole game.
        Traffic.soundPlayer = Host.sounds;
        Host.select("Play");
        Host.loading();
        Host.countdown();
        traffic.handleKey('0');
        traffic.handleKey('1');
        Host.tickTo(21, 2000);
        // With sound on, reaching state 21 logs "-7+3", as in the time-out test; with sound off,
        // nothing at all is logged.
        assertEquals("", Host.sounds.log.toString());
    }

    @Test
    public void helpAndAboutShowTheirText() throws Exception {
        Host.select("Help");
        String help = Host.text();
        assertTrue(help.startsWith(Traffic.getString(17)));
        assertTrue(help.indexOf("\n0: Pause") >= 0);
        assertTrue(help.indexOf("\nRight soft key: Exit") >= 0);
        Host.press("Back");
        Host.select("About");
        Alert about = (Alert) Host.current();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().endsWith("\n1.0.0"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.select("Exit");
        // After Exit, the bridge no longer reports this MIDlet as the current one.
        assertNotSame(traffic, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void playWithNoProgressLoadsLevelOneIntoItsCountdown() throws Exception {
        Host.select("Play");
        Host.loading();
        assertSame(Host.canvas(), Host.current());
        // level is zero-based, so the first level is 0.
        assertEquals(0, traffic.level);
        // Within two ticks the load reaches state 26; the first level has one spawner and two
        // lights.
        Host.tickTo(26, 2);
        assertEquals(1, traffic.spawnerCount);
        assertEquals(2, traffic.lightCount);
        Host.tick(5);
        // After five ticks, '5' takes stage to 3 and plays sound 6 once; the music, sound 7,
        // starts only when state 18 is reached.
        traffic.handleKey('5');
        assertEquals(3, traffic.stage);
        assertEquals("+6", Host.sounds.log.toString());
        Host.tickTo(18, 11);
        assertEquals("+6+7", Host.sounds.log.toString());
    }

    @Test
    public void aVehicleRoutedByItsJunctionKeyScoresAtItsLight() throws Exception {
        Host.select("Play");
        Host.loading();
        Host.tickTo(26, 2);
        // The seed makes the run repeatable: with it, slot 0 holds a vehicle in row 6 after the
        // countdown and 20 ticks.
        traffic.random = new java.util.Random(6144);
        Host.countdown();
        Host.tick(20);
        int k = 0;
        // Host.route sends colour 0 to the light in column 3 and every other colour to column 5.
        int light = traffic.movers[k][9] == 0 ? 3 : 5;
        assertTrue(traffic.moverActive[0][k]);
        assertEquals(6, traffic.movers[k][1]);
        assertEquals(0, traffic.progress);
        while (traffic.moverActive[0][k]) {
            Host.route();
            Host.tick(1);
        }
        assertEquals(light, traffic.movers[k][0]);
        assertEquals(0, traffic.movers[k][1]);
        // Reaching the matching light adds 2 to progress; the slot keeps its last cell, with x at
        // the light and y at 0.
        assertEquals(2, traffic.progress);
    }

    @Test
    public void aClearedLevelSavesRecordsCountsUpAndGoesOn() throws Exception {
        // This run continues from level index 1, with 300 already scored and a high score the
        // level cannot beat.
        Host.write(1, 1000000);
        Host.write(2, 300);
        Host.write(3, 1);
        Host.write(4, 1);
        Host.select("Play");
        Host.select("Continue");
        Host.loading();
        Host.countdown();
        Host.clear(3000);
        assertEquals(20, traffic.gameState);
        // Clearing the level stops the music and plays sound 1.
        assertTrue(Host.sounds.log.toString().endsWith("-7+1"));
        Host.tick(3);
        // The expected total is the stored 300, plus 2 × 50, plus the ticks left before timeLimit,
        // plus 2 per progress point; the count-up must reach the same value.
        int total = 300 + 2 * 50 + traffic.timeLimit - traffic.lastTick + traffic.progress * 2;
        // The high score of 1000000 stays because it is larger; the level reached and the next
        // level both move to 2.
        assertEquals(1000000, Host.read(1));
        assertEquals(total, Host.read(2));
        assertEquals(2, Host.read(3));
        assertEquals(2, Host.read(4));
        Host.tickTo(19, 25);
        traffic.handleKey('5');
        Host.tick(8);
        // '5' during the count-up jumps to state 33 with the whole total already added to score.
        assertEquals(28, traffic.gameState);
        traffic.handleKey('5');
        assertEquals(33, traffic.gameState);
        assertEquals(total, traffic.score);
        traffic.handleKey('5');
        // A further '5' starts the next level, index 2.
        Host.tickTo(26, 2);
        assertEquals(2, traffic.level);
    }

    @Test
    public void clearingLevel33ShowsAllLevelsDoneThenTheMenu() throws Exception {
        Host.write(3, 32);
        Host.select("Play");
        // With store 3 at 32, the list offers levels 1 to 33, so the last level can be picked.
        Host.select("Level 33");
        Host.loading();
        Host.countdown();
        // Setting progress to its target clears the level at the next check without routing any
        // vehicle.
        traffic.progress = traffic.progressTarget;
        Host.tickTo(19, 30);
        traffic.handleKey('5');
        traffic.handleKey('5');
        traffic.handleKey('5');
        // Three presses reach state 24 and play sound 2; store 3 becomes 33 and store 4 goes back
        // to 0.
        assertEquals(24, traffic.gameState);
        assertTrue(Host.sounds.log.toString().endsWith("+2"));
        assertEquals(33, Host.read(3));
        assertEquals(0, Host.read(4));
        Host.tickTo(23, 40);
        traffic.handleKey('5');
        Host.settle();
        assertEquals("Traffic", Host.current().getTitle());
    }

    @Test
    public void timeOutEndsTheGameAndZeroesTheRunningRecords() throws Exception {
        Host.write(2, 500);
        Host.write(3, 2);
        Host.write(4, 2);
        Host.select("Play");
        Host.select("Continue");
        Host.loading();
        Host.countdown();
        Host.tickTo(21, 2000);
        // Time-out stops the music and plays sound 3. Stores 2 and 4 are zeroed, and the score of
        // 500 becomes the high score because store 1 started empty.
        assertTrue(Host.sounds.log.toString().endsWith("-7+3"));
        assertEquals(0, Host.read(2));
        assertEquals(0, Host.read(4));
        assertEquals(500, Host.read(1));
        Host.tickTo(22, 40);
        traffic.handleKey('5');
        Host.settle();
        assertEquals("Traffic", Host.current().getTitle());
    }

    @Test
    public void pauseResumeAndLeaveTheGame() throws Exception {
        Host.select("Play");
        Host.loading();
        Host.countdown();
        GameCanvas game = Host.canvas();
        Host.sounds.log.setLength(0);
        // While paused in state 25, ticks leave lastTick unchanged; '3' resumes play in state 18.
        traffic.handleKey('0');
        int tick = traffic.lastTick;
        Host.tick(10);
        assertEquals(25, traffic.gameState);
        assertEquals(tick, traffic.lastTick);
        traffic.handleKey('3');
        assertEquals(18, traffic.gameState);
        // Key code -7 opens the Exit confirmation; No returns to the same canvas, still running.
        traffic.handleKey(-7);
        Host.settle();
        assertEquals("Exit", Host.current().getTitle());
        Host.press("No");
        assertSame(game, Host.current());
        assertTrue(game.running);
        // Pause and the Exit prompt each stop the music and start it again on return.
        assertEquals("-7+7-7+7", Host.sounds.log.toString());
        Host.tick(1);
        assertEquals(tick + 1, traffic.lastTick);
        traffic.handleKey(-7);
        Host.settle();
        Host.press("Yes");
        assertEquals("Traffic", Host.current().getTitle());
        // Yes drops Traffic's gameCanvas reference and clears the canvas's visible flag, which
        // ends its frame loop.
        assertNull(Host.canvas());
        assertFalse(game.visible);
    }

    @Test
    public void continueAndAPickedLevelStartThatLevel() throws Exception {
        Host.write(2, 400);
        Host.write(3, 5);
        Host.write(4, 3);
        Host.select("Play");
        assertEquals("Play", Host.current().getTitle());
        Host.select("Continue");
        Host.loading();
        Host.tickTo(26, 2);
        assertEquals(3, traffic.level);
        assertEquals(400, traffic.score);
        // setScreen(4) goes back to the main menu, as Host.menu does.
        traffic.setScreen(4);
        Host.settle();
        Host.select("Play");
        Host.select("Select level");
        List levels = (List) Host.current();
        // Store 3 at 5 lists six levels.
        assertEquals(6, levels.size());
        assertEquals("Level 6", levels.getString(5));
        Host.select("Level 5");
        Host.loading();
        Host.tickTo(26, 2);
        assertEquals(4, traffic.level);
        // Picking a level stores its index as the next level and zeroes the running score.
        assertEquals(4, Host.read(4));
        assertEquals(0, Host.read(2));
    }

    @Test
    public void everyLevelFileLoadsAndAMissingOneEndsTheGame() throws Exception {
        for (int level = 0; level <= 33; level++) {
            // Command 50 + n loads level index n directly; after the last level, 50 + 33 ends the
            // game in state 22.
            traffic.handleCommand(50 + level, false);
            Host.loading();
            Host.tick(2);
            if (level == 33) {
                assertEquals(22, traffic.gameState);
                break;
            }
            assertEquals("level " + (level + 1), 26, traffic.gameState);
            assertTrue(traffic.spawnerCount > 0 && traffic.lightCount > 0);
            for (int i = 0; i < traffic.spawnerCount; i++) {
                int x = traffic.spawnPoints[0][i][0];
                int y = traffic.spawnPoints[0][i][1];
                // Byte 5 of a spawner cell is its direction; the cell it faces must be a lane open
                // that way, or a junction.
                int dir = traffic.cellData[y][x][5];
                int[] next = traffic.neighbourCell(x, y, dir);
                assertTrue(traffic.getLaneSignal(next[0], next[1], dir) > -1 || traffic.isJunction(next[0], next[1]));
            }
            for (int i = 0; i < traffic.lightCount; i++) {
                // Every light cell must give a turn direction.
                assertTrue(traffic.findTurnDir(traffic.spawnPoints[1][i][0], traffic.spawnPoints[1][i][1]) > -1);
            }
            traffic.setScreen(4);
        }
    }
}
