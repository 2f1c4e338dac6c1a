/*
 * Checks Traffic's rule methods one call at a time on level 1, which the setup loads fresh through
 * Host and plays to state 26. place writes a vehicle straight into a movers row and marks its cell
 * in cellOccupancy. finishMover, updateMovers, scheduleMover and trySpawnMover are then called
 * directly. The last two tests check pixels of the drawn level and back buffer, and, where the JVM
 * has an audio device, the Clips behind SoundPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.Clip;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of play, and the drawing and sound parts, on level 1: a spawner at (4,6)
 * below junction 8 at (4,5), kind 2, which turns vehicles left up to a red light at (3,0) or
 * right up to a blue one at (5,0).
 */
public class RulesTest {
    Traffic traffic;

    @Before
    public void loadLevelOne() throws Exception {
        traffic = Host.menu();
        traffic.handleCommand(50, false);
        Host.loading();
        Host.tickTo(26, 2);
    }

    /** Puts a vehicle of that colour in slot k at (x, y), waiting there, moving in dir. */
    private void place(int k, int x, int y, int dir, int colour) {
        traffic.moverActive[0][k] = true;
        // Paired fields are set alike: x in 0 and 2, y in 1 and 3, direction in 4 and 5.
        traffic.movers[k][0] = traffic.movers[k][2] = (byte) x;
        traffic.movers[k][1] = traffic.movers[k][3] = (byte) y;
        traffic.movers[k][4] = traffic.movers[k][5] = (byte) dir;
        traffic.movers[k][6] = traffic.movers[k][7] = 1;
        traffic.movers[k][8] = 3;
        traffic.movers[k][9] = (byte) colour;
        traffic.movers[k][13] = traffic.movers[k][14] = 0;
        // Occupancy stores slot + 1, so 0 means an empty cell and slot 0 is marked as 1.
        traffic.cellOccupancy[1][y][x] = (byte) (k + 1);
    }

    @Test
    public void laneMasksGiveTheWayOutAndRoadEndsFaceInwards() {
        // getLaneSignal gives a lane's way out for a direction, or -1 where the cell has no such
        // way or lies off the grid.
        assertEquals(0, traffic.getLaneSignal(4, 6, 0));
        assertEquals(-1, traffic.getLaneSignal(4, 6, 1));
        assertEquals(0, traffic.getLaneSignal(3, 5, 3));
        assertEquals(1, traffic.getLaneSignal(3, 5, 2));
        assertEquals(-1, traffic.getLaneSignal(3, 5, 0));
        assertEquals(-1, traffic.getLaneSignal(8, 6, 3));
        assertEquals(-1, traffic.getLaneSignal(-1, -1, 0));
        // Giving cell (8,6) the mask in moveTable[7] opens it, and directions 3 and 2 then map to
        // 3 and 2.
        traffic.laneMasks[6][8] = traffic.moveTable[7];
        assertEquals(3, traffic.getLaneSignal(8, 6, 3));
        assertEquals(2, traffic.getLaneSignal(8, 6, 2));
        // findTurnDir gives 0 at the spawner and 2 at the red light; cell (3,3) gives -1.
        assertEquals(0, traffic.findTurnDir(4, 6));
        assertEquals(2, traffic.findTurnDir(3, 0));
        assertEquals(-1, traffic.findTurnDir(3, 3));
        assertEquals(0, traffic.getSignalAt(5, 0));
    }

    @Test
    public void aJunctionSwitchedWhileTakenTurnsAtOnceOrWaits() {
        Host.countdown();
        // '8' is pressed once a tick until the junction is in state 2.
        while (traffic.signalData[2][7] != 2) {
            traffic.handleKey('8');
            Host.tick(1);
        }
        while (!traffic.signalFlags[0][7]) {
            Host.tick(1);
        }
        // Reserved from below, not yet entered: a kind 2 junction in state 2 turns at once.
        traffic.handleKey('8');
        Host.tick(1);
        assertEquals(3, traffic.signalData[2][7]);
        // The turn takes effect at once: the state becomes 3 and flag row 2 is set.
        assertTrue(traffic.signalFlags[2][7]);
        while (traffic.moverActive[0][0]) {
            Host.tick(1);
        }
        // The vehicle turned with the junction and finished at the light in column 3.
        assertEquals(3, traffic.movers[0][0]);
        // The next vehicle in it: state 3 is not its entry side, so the switch waits for it to leave.
        while (!traffic.signalFlags[0][7] || traffic.signalData[3][7] != 4) {
            Host.tick(1);
        }
        traffic.handleKey('8');
        Host.tick(1);
        assertEquals(3, traffic.signalData[2][7]);
        // The state holds at 3 while flag row 1 is set; when the vehicle leaves, the deferred
        // switch lands on state 0 and the flag clears.
        assertTrue(traffic.signalFlags[1][7]);
        while (traffic.signalFlags[0][7]) {
            Host.tick(1);
        }
        assertEquals(0, traffic.signalData[2][7]);
        assertFalse(traffic.signalFlags[1][7]);
    }

    @Test
    public void lightsScoreByColourAndSpawnersTakeReturnsBack() {
        // Colour 2 at the red light takes 1 from progress, 1 → 0; colour 0 there adds 2, 0 → 2.
        traffic.progress = 1;
        place(19, 3, 0, 0, 2);
        traffic.finishMover(19);
        assertEquals(0, traffic.progress);
        assertFalse(traffic.moverActive[0][19]);
        place(19, 3, 0, 0, 0);
        traffic.finishMover(19);
        assertEquals(2, traffic.progress);
        // Direction 2 at the spawner (4,6) removes the vehicle and takes 2 from progress, 2 → 0.
        place(19, 4, 6, 2, 0);
        traffic.finishMover(19);
        assertEquals(0, traffic.progress);
        assertFalse(traffic.moverActive[0][19]);
        // A spawner heading out in direction 0 and a road cell at (3,3) finish neither vehicle:
        // both stay active and progress stays 0.
        place(19, 4, 6, 0, 0);
        traffic.finishMover(19);
        place(18, 3, 3, 0, 0);
        traffic.finishMover(18);
        assertTrue(traffic.moverActive[0][19] && traffic.moverActive[0][18]);
        assertEquals(0, traffic.progress);
    }

    @Test
    public void vehiclesWaitingOnEachOtherAreRemovedAfterACountdown() {
        // Slots 0 and 1 sit in adjacent cells of column 3 with directions 0 and 2; slot 2 sits at
        // (3,4) with direction 0.
        place(0, 3, 3, 0, 0);
        place(1, 3, 2, 2, 2);
        place(2, 3, 4, 0, 0);
        traffic.updateMovers();
        // Index 14 counts the updates in which the pair block each other; slot 2 stays at 0. On
        // the fourth update the pair are removed and their cells freed, with no change to
        // progress.
        assertEquals(1, traffic.movers[0][14]);
        assertEquals(1, traffic.movers[1][14]);
        assertEquals(0, traffic.movers[2][14]);
        traffic.updateMovers();
        traffic.updateMovers();
        assertTrue(traffic.moverActive[0][0]);
        traffic.updateMovers();
        assertFalse(traffic.moverActive[0][0] || traffic.moverActive[0][1]);
        assertTrue(traffic.moverActive[0][2]);
        assertEquals(0, traffic.cellOccupancy[1][2][3]);
        assertEquals(0, traffic.progress);
    }

    @Test
    public void spawnersReleaseOnScheduleWhenTheirCellIsFree() {
        byte[] spawner = traffic.cellData[6][4];
        traffic.lastTick = 40;
        traffic.scheduleMover(0);
        // The wait is (100 - spawner[0]) × 2 × 7 / 4 ticks in integer arithmetic; with spawner[0]
        // at 60, that is 40 × 2 × 7 / 4 = 140 ticks after lastTick.
        assertEquals(40 + (100 - spawner[0]) * 2 * 7 / 4, traffic.moverDueTimes[0]);
        traffic.scheduleAllMovers();
        // scheduleAllMovers sets spawner 0's first release to tick 5 here, not to 40 plus a wait.
        assertEquals(5, traffic.moverDueTimes[0]);
        spawner[0] = 70;
        spawner[1] = 50;
        for (int i = 0; i < 200; i++) {
            traffic.scheduleMover(0);
            int wait = traffic.moverDueTimes[0] - traffic.lastTick;
            // With spawner[0] at 70 and spawner[1] at 50, every one of 200 random waits stays
            // between 78 and 131 ticks, that is 45 × 7 / 4 to 75 × 7 / 4.
            assertTrue(wait >= 45 * 7 / 4 && wait <= 75 * 7 / 4);
        }
        for (int i = 0; i < 20; i++) {
            traffic.moverActive[0][i] = false;
        }
        // An occupied spawner cell blocks a release.
        traffic.cellOccupancy[1][6][4] = 20;
        assertFalse(traffic.trySpawnMover(0));
        traffic.cellOccupancy[1][6][4] = 0;
        // Spawner bytes 2 to 4 give the colour here: with [3] set the vehicle is colour 1, and
        // with all three at zero it is colour 0.
        spawner[2] = 0;
        spawner[3] = 1;
        spawner[4] = 0;
        assertTrue(traffic.trySpawnMover(0));
        assertEquals(1, traffic.movers[0][9]);
        assertEquals(0, traffic.movers[0][4]);
        // The vehicle takes the first free slot, 0, and marks its cell as 1.
        assertEquals(1, traffic.cellOccupancy[1][6][4]);
        spawner[3] = 0;
        traffic.cellOccupancy[1][6][4] = 0;
        assertTrue(traffic.trySpawnMover(0));
        assertEquals(0, traffic.movers[1][9]);
    }

    @Test
    public void theCountUpAddsWhatSkippingItAdds() {
        int[] seen = new int[7];
        int n = 0;
        // The expected gain is 50 points, plus 175 ticks left, plus 12 progress at 2 each: 1000 +
        // 249 = 1249.
        traffic.points = 50;
        traffic.lastTick = traffic.timeLimit - 175;
        traffic.progress = 12;
        traffic.score = 1000;
        traffic.setGameState(27);
        for (int i = 0; traffic.gameState != 33; i++) {
            assertTrue(i < 500);
            // Each state is recorded on the first tick it appears; 27 to 32 each appear once, and
            // the seventh slot stays 0 because 33 ends the loop.
            if (n == 0 || seen[n - 1] != traffic.gameState) {
                seen[n++] = traffic.gameState;
            }
            Host.tick(1);
        }
        assertEquals(1000 + 50 + 175 + 24, traffic.score);
        assertEquals("[27, 28, 29, 30, 31, 32, 0]", java.util.Arrays.toString(seen));
        traffic.points = 50;
        traffic.lastTick = traffic.timeLimit - 175;
        traffic.progress = 12;
        traffic.score = 1000;
        traffic.setGameState(27);
        // Skipping with '5' partway through the count-up adds the same total.
        Host.tick(9);
        traffic.handleKey('5');
        assertEquals(1000 + 50 + 175 + 24, traffic.score);
    }

    private int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so only the RGB value is compared.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void tilesSpritesAndLightsAreDrawnFromTheirFrames() throws Exception {
        Host.countdown();
        Host.tick(20);
        // Pixels are taken at cell centres (+9) or corners (+1) of a grid of 19-pixel cells
        // starting at (2, 44); (20, 18) and (8, 19) lie above the grid.
        assertEquals(0x6e6e6e, rgb(traffic.levelImage, 2 + 3 * 19 + 9, 44 + 3 * 19 + 9));
        assertEquals(0x3c8c3c, rgb(traffic.levelImage, 2 + 9, 44 + 9));
        assertEquals(0xfe0000, rgb(traffic.levelImage, 2 + 3 * 19 + 1, 44 + 1));
        assertEquals(0x0800f2, rgb(traffic.levelImage, 8 + 12, 9 + 9));
        assertEquals(0x000000, rgb(traffic.levelImage, 8, 9 + 10));
        Image frame = (Image) Host.field(traffic, "backBuffer");
        // The back buffer shows slot 0's vehicle at the spawner cell (4,6): red for colour 0, blue
        // otherwise.
        assertEquals(traffic.movers[0][9] == 0 ? 0xe60000 : 0x003ce6, rgb(frame, 2 + 4 * 19 + 9, 44 + 6 * 19 + 9));
    }

    @Test
    public void soundsPlayAgainAndTheMusicLoops() throws Exception {
        SoundPlayer player = new SoundPlayer();
        player.play(7);
        Object[] players = (Object[]) Host.field(player, "players");
        // Without an audio device, the slot stays null and the test is skipped instead of failed.
        Assume.assumeTrue("a sound device", players[7] != null);
        // The javax.sound Clip behind the MMAPI player is read through its private clip field.
        Clip music = (Clip) Host.field(players[7], "clip");
        // 1.3 s in, the looping music is still running.
        Thread.sleep(1300);
        assertTrue(music.isRunning());
        player.stop(7);
        assertFalse(music.isRunning());
        player.play(7);
        Thread.sleep(300);
        assertTrue(((Clip) Host.field(players[7], "clip")).isRunning());
        player.stop(7);
        player.play(1);
        Clip sound = (Clip) Host.field(players[1], "clip");
        Thread.sleep(400);
        // Playing sound 1 again gives a new running clip, and the first clip has been stopped.
        player.play(1);
        Thread.sleep(100);
        assertTrue(((Clip) Host.field(players[1], "clip")).isRunning());
        assertFalse(sound.isRunning());
    }
}
