/*
 * Drives the real game through MicroEmulator's headless host, launched once per JVM on its own
 * thread, and shares the one running GameScreen among all tests through static fields. Helpers act
 * only as a player would, by key presses and soft commands, or by writing the game's fields
 * directly to pin balls and sparks in place. Where a change can be seen in the game's state, they
 * poll for it with waitFor instead of sleeping a fixed time. The first screen, splash time and
 * first menu index are captured inside start, so startShowsSplashesThenMenu can check them after
 * other tests have moved on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Solbenex.XMain;

/**
 * One test a job of the game, run through the MIDlet in MicroEmulator's headless host, started
 * once for the JVM. Each test brings the game to the main menu first; exit ends the MIDlet, so
 * its test is named to run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  /**
   * Codes passed to keyPressed for the directions and fire; digit keys are sent as their
   * characters, such as '5'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  /**
   * Used to fire soft commands through commandAction.
   */
  static XMain midlet;
  /**
   * Non-null once start has run, so it also marks the host as launched.
   */
  static GameScreen game;
  /**
   * Taken once during start, before any test changes the screen or menu.
   */
  static int firstScreen;
  static long splashMillis;
  static int screenAfterOtherKey;
  static int menuIndexAtStart;

  /**
   * A condition that waitFor polls.
   */
  interface Check {
    boolean done();
  }

  /**
   * The synchronized null check makes the launch happen once, even when CutPolygonTest's setUp
   * also calls start.
   */
  static synchronized void start() throws Exception {
    if (game != null)
      return;
    // Taken before the launch, so splashMillis covers the time from launch to screen 0.
    long begin = System.currentTimeMillis();
    new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--usesystemclassloader", "Solbenex.XMain"});
      }
    }).start();
    // The && order means Display.getDisplay runs only after the MIDlet and its display access both
    // exist.
    waitFor(new Check() {
      public boolean done() {
        // Display.getDisplay would make a second display if it ran before the MIDlet's own call.
        return MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
      }
    });
    midlet = (XMain) MIDletBridge.getCurrentMIDlet();
    game = (GameScreen) Display.getDisplay(midlet).getCurrent();
    // Read at once, before awaiting screen 0; the first test expects 8 here.
    firstScreen = game.screen;
    awaitScreen(0);
    splashMillis = System.currentTimeMillis() - begin;
    // A key other than fire is pressed on screen 0 to record that it stays there; fire then leads
    // to the main menu, screen 3.
    key(LEFT);
    screenAfterOtherKey = game.screen;
    key(FIRE);
    awaitScreen(3);
    menuIndexAtStart = game.menuIndex;
  }

  /**
   * Interruption is rethrown unchecked, so the helpers need no throws clause.
   */
  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Polls up to 1000 times, 10 ms apart, and then checks once more, so a late success still passes
   * and a timeout fails as "timed out".
   */
  static void waitFor(Check check) {
    for (int i = 0; i < 1000 && !check.done(); i++)
      pause(10);
    assertTrue("timed out", check.done());
  }

  static void awaitScreen(final int screen) {
    waitFor(new Check() {
      public boolean done() {
        return game.screen == screen;
      }
    });
  }

  /**
   * Press and release are each followed by 60 ms, giving the game loop time to see both, so one
   * call acts as one key step.
   */
  static void key(int code) {
    game.keyPressed(code);
    pause(60);
    game.keyReleased(code);
    pause(60);
  }

  /**
   * Calls commandAction as the soft key would, then waits 100 ms for the game to act.
   */
  static void soft(Command command) {
    midlet.commandAction(command, game);
    pause(100);
  }

  /**
   * Read by reflection with setAccessible, so the test does not depend on the field's access.
   */
  static int lives() throws Exception {
    Field field = GameScreen.class.getDeclaredField("lives");
    field.setAccessible(true);
    return field.getInt(game);
  }

  /** Places a ball or spark at x,y and stops it there. */
  static void pin(MovingBody body, int x, int y) {
    // The game thread may move the body between writes, so the loop rewrites it and checks again
    // after 50 ms, up to five times. i == 0 forces one write even when the body is already there.
    // The fixed coordinates are in thousandths: x 40 becomes 40000.
    for (int i = 0; i < 5 && (i == 0 || body.posX != x || body.posY != y); i++) {
      body.stepX = 0;
      body.stepY = 0;
      body.fixedX = x * 1000;
      body.fixedY = y * 1000;
      body.posX = x;
      body.posY = y;
      pause(50);
    }
  }

  /** Keeps the sparks in the bottom right corner, away from the cursor's paths. */
  static void parkSparks() {
    for (int i = 0; i < game.sparks.length; i++)
      pin(game.sparks[i], 120, 88);
  }

  /** Keeps the balls at the right end of the rectangle and the sparks in the bottom corner. */
  static void pinAll() {
    for (int i = 0; i < game.balls.length; i++)
      pin(game.balls[i], 114, 46);
    parkSparks();
  }

  /** Clears the spark grace with a key and puts the sparks on the cursor until a life goes. */
  static void loseLife() throws Exception {
    int before = lives();
    // Each round presses '1', then pins every spark on the cursor's tile. It stops when a life is
    // gone, when the screen leaves play (2), or after 20 rounds.
    for (int i = 0; i < 20 && lives() == before && game.screen == 2; i++) {
      key('1');
      for (int j = 0; j < game.sparks.length; j++)
        pin(game.sparks[j], game.cursor.tileX, game.cursor.tileY);
    }
    // Moves the sparks off the cursor so they cost no further lives.
    parkSparks();
  }

  static void toMainMenu() throws Exception {
    start();
    // Up to 30 steps, each chosen by the current screen. On 0 or 7 it presses fire; in play it
    // loses lives while any are left; on 4 or 5 it goes back. On 6 it moves up and presses fire
    // once entry 0 is chosen. Any other screen, such as the splash, is just waited out.
    for (int i = 0; i < 30 && game.screen != 3; i++) {
      if (game.screen == 0 || game.screen == 7)
        key(FIRE);
      else if (game.screen == 2 && lives() > 0)
        loseLife();
      else if (game.screen == 4)
        soft(midlet.helpBackCommand);
      else if (game.screen == 5)
        soft(midlet.backCommand);
      else if (game.screen == 6) {
        key(UP);
        if (game.menuIndex == 0)
          key(FIRE);
      } else
        pause(100);
    }
    awaitScreen(3);
  }

  static void pick(int index) {
    // Up to eight down presses; the menu wraps, so this reaches any entry.
    for (int i = 0; i < 8 && game.menuIndex != index; i++)
      key(DOWN);
    assertEquals(index, game.menuIndex);
  }

  static void stepLevelTo(int level, int code) {
    // Up to eight steps with the given key; levels wrap, so LEFT from level 2 passes 1 first.
    for (int i = 0; i < 8 && game.level != level; i++)
      key(code);
    assertEquals(level, game.level);
  }

  /** From the main menu, opens level select and starts the level it shows. */
  static void newGame() throws Exception {
    toMainMenu();
    // Entry 1 opens level select (screen 5); stepping left to level 1 and pressing fire starts
    // play on screen 2.
    pick(1);
    key(FIRE);
    awaitScreen(5);
    stepLevelTo(1, LEFT);
    key(FIRE);
    awaitScreen(2);
    pinAll();
  }

  /** Moves the cursor with code until it has reached x or y, within one pixel, or passed it. */
  static void moveUntil(final int code, final int x, final int y) {
    key(code);
    waitFor(new Check() {
      public boolean done() {
        int dx = game.cursor.tileX - x, dy = game.cursor.tileY - y;
        // RIGHT is done once tileX >= x - 1, so moveUntil(RIGHT, 30, -1) ends at tileX 29 or
        // beyond. The coordinate not being moved on is ignored.
        return code == RIGHT ? dx >= -1 : code == LEFT ? dx <= 1 : code == DOWN ? dy >= -1 : dy <= 1;
      }
    });
  }

  static void awaitStill() {
    waitFor(new Check() {
      public boolean done() {
        return game.cursor.isDxIdle() && game.cursor.isDyIdle();
      }
    });
  }

  /** Moves right along the top to x, stops on the top edge and starts a cut downwards. */
  static void enterAt(int x) {
    moveUntil(RIGHT, x, -1);
    // The first DOWN stops the cursor at y 9, just above the top edge; the second one starts the
    // cut, which sets tracing[0].
    key(DOWN);
    awaitStill();
    key(DOWN);
    waitFor(new Check() {
      public boolean done() {
        return game.tracing[0];
      }
    });
  }

  /** Waits until the open cut has ended, by closing or by a lost life. */
  static void awaitCutEnd() {
    waitFor(new Check() {
      public boolean done() {
        return !game.tracing[0];
      }
    });
  }

  /** Waits for a cleared level to raise the stage, before a key may continue. */
  static void awaitStage(final int stage) {
    waitFor(new Check() {
      public boolean done() {
        return game.stage == stage;
      }
    });
  }

  /** Cuts from the top edge to the bottom at x 101, leaving the strip the balls sit in. */
  static void cutToStrip() {
    enterAt(101);
    awaitCutEnd();
  }

  static int resultPixel() {
    // Paints a 128 by 128 image and reads the pixel at (60, 50) without its alpha. While that
    // pixel is white it retries, up to 50 times 20 ms apart, and returns -1 if it never changes.
    for (int i = 0; i < 50; i++) {
      Image image = Image.createImage(128, 128);
      game.needsRepaint = true;
      game.paint(image.getGraphics());
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, 60, 50, 1, 1);
      if ((rgb[0] & 0xffffff) != 0xffffff)
        return rgb[0] & 0xffffff;
      pause(20);
    }
    return -1;
  }

  @Test
  public void startShowsSplashesThenMenu() throws Exception {
    start();
    // The splash is screen 8 and lasts at least five seconds, and the main menu opens on entry 1.
    assertEquals(8, firstScreen);
    assertTrue(splashMillis >= 5000);
    assertEquals(0, screenAfterOtherKey);
    assertEquals(1, menuIndexAtStart);
  }

  @Test
  public void mainMenuWrapsAndSelects() throws Exception {
    toMainMenu();
    pick(1);
    // UP from 1 lands on 3 and DOWN from 3 on 1, so the wrap skips entry 0; '8' moves down and '5'
    // selects entry 2, help (screen 4).
    key(UP);
    assertEquals(3, game.menuIndex);
    key(DOWN);
    assertEquals(1, game.menuIndex);
    key('8');
    assertEquals(2, game.menuIndex);
    key('5');
    awaitScreen(4);
    soft(midlet.helpBackCommand);
    awaitScreen(3);
    soft(midlet.selectCommand);
    awaitScreen(4);
  }

  @Test
  public void helpReturnsToTheMenuItCameFrom() throws Exception {
    toMainMenu();
    pick(2);
    key(FIRE);
    awaitScreen(4);
    soft(midlet.helpBackCommand);
    awaitScreen(3);
    newGame();
    soft(midlet.menuCommand);
    awaitScreen(6);
    // In the in-game menu, help is entry 2; its back command returns to screen 6, not to the main
    // menu.
    key(DOWN);
    key(DOWN);
    key(FIRE);
    awaitScreen(4);
    soft(midlet.helpBackCommand);
    awaitScreen(6);
  }

  @Test
  public void levelSelectStepsScrollsAndStarts() throws Exception {
    toMainMenu();
    pick(1);
    key(FIRE);
    awaitScreen(5);
    stepLevelTo(1, RIGHT);
    // LEFT from level 1 wraps to 7, and '6' steps right from 7 back to 1.
    key(LEFT);
    assertEquals(7, game.level);
    key('6');
    assertEquals(1, game.level);
    // Held right: after 700 ms it has made one step, to 2; after 1500 ms it has repeated to at
    // least 4, and after release the level stays put.
    game.keyPressed(RIGHT);
    pause(700);
    assertEquals(2, game.level);
    pause(800);
    game.keyReleased(RIGHT);
    pause(100);
    int held = game.level;
    assertTrue(held >= 4);
    pause(500);
    assertEquals(held, game.level);
    soft(midlet.backCommand);
    awaitScreen(3);
    key(FIRE);
    awaitScreen(5);
    stepLevelTo(5, RIGHT);
    // Level 5 starts with four lives, three obstacle slots and three sparks.
    soft(midlet.startCommand);
    awaitScreen(2);
    assertEquals(4, lives());
    assertEquals(3, game.obstacleCount);
    assertEquals(3, game.sparkCount);
  }

  @Test
  public void cursorStaysInFieldAndStopsShortOfAnEdge() throws Exception {
    newGame();
    // UP stops at tileY 1; DOWN stops at y 9, one short of the top edge at 10, and makes that the
    // safe point; RIGHT stops at x 127.
    moveUntil(UP, -1, 1);
    pause(200);
    assertEquals(1, game.cursor.tileY);
    moveUntil(RIGHT, 30, -1);
    key(DOWN);
    awaitStill();
    assertEquals(9, game.cursor.tileY);
    assertEquals(game.cursor.tileX, game.safeX);
    assertEquals(9, game.safeY);
    moveUntil(RIGHT, 127, -1);
    pause(200);
    assertEquals(127, game.cursor.tileX);
  }

  @Test
  public void cutRemovesThePartWithoutABall() throws Exception {
    newGame();
    pin(game.balls[0], 60, 46);
    enterAt(40);
    awaitCutEnd();
    // The left part, from x 10 to tileX + 1, is removed. For tileX 40 that leaves 7776 - 72 * 31 =
    // 5544.
    assertEquals(7776 - 72 * (game.cursor.tileX + 1 - 10), game.remainingArea);
    assertFalse(game.tracing[0]);
    assertEquals(82, game.safeY);
    assertTrue(new Geometry().isInsidePolygon(60, 46, game.obstacles[0]));
    assertFalse(new Geometry().isInsidePolygon(20, 46, game.obstacles[0]));
  }

  @Test
  public void hazardsCostALifeAndReturnToTheSafePoint() throws Exception {
    newGame();
    moveUntil(RIGHT, 20, -1);
    // A spark on row 9 in the cursor's path costs a life and sends the cursor back to x 9.
    pin(game.sparks[0], 40, 9);
    waitFor(new Check() {
      public boolean done() {
        return game.cursor.tileX == 9;
      }
    });
    assertEquals(3, lives());
    parkSparks();

    // A ball beside the cut at x 50 touches the trail, ending the cut with a lost life.
    pin(game.balls[0], 52, 50);
    enterAt(50);
    awaitCutEnd();
    assertEquals(2, lives());
    assertEquals(9, game.cursor.tileY);

    pin(game.balls[0], 114, 46);
    key(DOWN);
    waitFor(new Check() {
      public boolean done() {
        return game.tracing[0];
      }
    });
    int x = game.cursor.tileX;
    // The cut goes down, right and back up, then turns left into its own trail. That costs a life,
    // puts the cursor back where the cut began, and leaves the area unchanged.
    moveUntil(DOWN, -1, 50);
    moveUntil(RIGHT, x + 15, -1);
    moveUntil(UP, -1, 47);
    key(LEFT);
    awaitCutEnd();
    assertEquals(1, lives());
    assertEquals(x, game.cursor.tileX);
    assertEquals(9, game.cursor.tileY);
    assertEquals(7776, game.remainingArea);
  }

  @Test
  public void clearedLevelAddsALifeAndStartsTheNext() throws Exception {
    newGame();
    cutToStrip();
    // Only the strip right of x 101 remains, below the target area. The stage rises to 2 and one
    // life is added, and fire then starts level 2 on a full rectangle with two sparks.
    assertTrue(game.remainingArea < game.targetArea);
    awaitStage(2);
    assertEquals(5, lives());
    assertEquals(2, game.level);
    assertEquals(2, game.stage);
    key(FIRE);
    waitFor(new Check() {
      public boolean done() {
        return game.remainingArea == 7776;
      }
    });
    assertEquals(2, game.screen);
    assertEquals(2, game.sparkCount);
  }

  @Test
  public void resultShowsGameOverOrWinThenMenu() throws Exception {
    newGame();
    // Losing four lives ends the game on screen 7; leaving that screen resets level and stage to
    // 1.
    for (int i = 0; i < 4; i++)
      loseLife();
    awaitScreen(7);
    assertEquals(0x780000, resultPixel());
    key(FIRE);
    awaitScreen(3);
    assertEquals(1, game.level);
    assertEquals(1, game.stage);

    newGame();
    // Starting at stage 7 means one cleared level reaches stage 8, which leads to screen 7 with a
    // different pixel colour.
    game.stage = 7;
    cutToStrip();
    awaitStage(8);
    key(FIRE);
    awaitScreen(7);
    assertEquals(0x00a000, resultPixel());
    soft(midlet.menuCommand);
    awaitScreen(3);
    assertEquals(1, game.level);
    assertEquals(1, game.stage);
  }

  @Test
  public void inGameMenuContinuesOrStartsANewGame() throws Exception {
    newGame();
    soft(midlet.menuCommand);
    awaitScreen(6);
    // The in-game menu opens on entry 0, continue; entry 1 opens level select, whose back returns
    // to screen 6.
    assertEquals(0, game.menuIndex);
    key(FIRE);
    awaitScreen(2);
    moveUntil(RIGHT, 20, -1);
    soft(midlet.menuCommand);
    awaitScreen(6);
    key(DOWN);
    key(FIRE);
    awaitScreen(5);
    soft(midlet.backCommand);
    awaitScreen(6);
  }

  @Test
  public void theExitEntryEndsTheMidlet() throws Exception {
    toMainMenu();
    // Entry 3 exits: the game loop stops and the MIDlet has no context left.
    pick(3);
    key(FIRE);
    pause(200);
    assertFalse(game.running);
    assertTrue(MIDletBridge.getMIDletContext(midlet) == null);
  }
}
