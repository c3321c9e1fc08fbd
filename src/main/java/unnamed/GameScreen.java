/*
 * Runs a single-canvas game on its own thread. The thread started by init loops through a state
 * machine keyed on screen, sleeping 20 ms between passes: splashes, menus, help, level setup, play
 * and result. paint draws the current screen only when needsRepaint is set. In play, updatePlay
 * moves the cursor, the balls kept inside obstacle polygons and the sparks kept outside them.
 * handleObstacle turns the cursor's entry into a polygon into up to two cut paths, one on each
 * side of its track, which cutPolygon uses to split that polygon; pieces holding no ball are
 * subtracted from remainingArea. Key events only set keyCode, gameAction and flags; moveCursor and
 * handleInput consume them on the game thread, and each screen change drops one image set before
 * loading the next.
 */
package unnamed;

import Solbenex.XMain;

import com.samsung.util.Vibration;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Two threads use this object: the platform calls paint, keyPressed and keyReleased, while
 * gameThread runs run. Only paint and one block in run synchronize on this.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Supplies the commands that are added and removed as screens change. It becomes the command
     * listener when the second splash ends, and its notifyDestroyed is called on exit.
     */
    public XMain midlet;
    /**
     * Raw code of the last pressed key, compared with the KEY_NUM constants so that number keys
     * work alongside gameAction.
     */
    private int keyCode;
    /**
     * Reused for several full-screen backdrops: the first splash from init, then the second
     * splash, the menu backdrop and the setup backdrop, each reloaded when the screen changes.
     */
    private Image menuBackground;
    private Image helpImage;
    private Image backButtonImage;
    private Image leftArrow;
    private Image rightArrow;
    private Image scaleBar;
    private Image vibrationIcon;
    private Image newGameOnImage;
    private Image newGameOffImage;
    private Image helpOnImage;
    private Image helpOffImage;
    private Image continueOnImage;
    private Image continueOffImage;
    private Image exitOnImage;
    private Image exitOffImage;
    private Image menuImage;
    private Image helpButtonImage;
    private Image cursorImage;
    private Image crossImage;
    private Image gameOverBackground;
    private Image pressKeyImage;
    private Image gameOverImage;
    private Image insideCursorImage;
    private Image outsideCursorImage;
    /**
     * Strip of digit cells. handleInput loads a version with 30 px cells for the setup screen and
     * another with 7 px cells for the HUD; paint shows one cell by shifting the strip under a
     * clip.
     */
    private Image digitsImage;
    private Image resultImage;
    /**
     * Field size in pixels. Play-time bounds also take 18 off the height, so the cursor stays at y
     * 1..91 and sparks bounce at y 92.
     */
    public static int fieldWidth = 128;
    public static int fieldHeight = 128 - 18;
    /**
     * Loop flag for run; only the exit menu entry clears it.
     */
    public boolean running;
    private Thread gameThread;
    private Image levelImage;
    /**
     * Supplies every geometric test used here: point in polygon, edge lookup at a point, crossings
     * along a segment, body against trail, and spark-to-cursor distance.
     */
    private Geometry collision;
    /**
     * Low 32 bits of currentTimeMillis from the last tick or screen change. Differences between
     * two such values stay right across wraparound because int subtraction wraps the same way.
     */
    public int timestamp;
    /**
     * Canvas game action mapped from keyCode, such as UP, DOWN, LEFT, RIGHT or FIRE, or 0 when the
     * key has none.
     */
    public int gameAction;
    /**
     * Set by keyPressed on the event thread and cleared by the game thread once the key is
     * consumed. It is volatile, so the loop sees the change without a lock.
     */
    public volatile boolean keyPending;
    /**
     * Starts as slot 0's computeArea and drops by the computeArea of each cut-off piece that holds
     * no ball. The stage is cleared once it falls below targetArea.
     */
    public int remainingArea;
    /**
     * Area goal for the stage, set by startLevel as 1500 per obstacle slot.
     */
    public int targetArea;
    /**
     * Player cursor. Its tileX and tileY are the coordinates every collision test and drawCursor
     * use.
     */
    public Tracker cursor;
    /**
     * One flag per obstacle slot, true while the cursor is inside that polygon laying cut paths.
     */
    public boolean[] tracing;
    /**
     * onEdge from the previous handleObstacle call. Edge arrival is handled only when onEdge
     * differs from it, so once per contact rather than every tick.
     */
    public boolean lastHit;
    /**
     * One flag per obstacle slot. It is set again after each reset, cut or edge stop, and cleared
     * whenever the cursor moves. Entry into a polygon needs it set together with edgeHit matching
     * lastEdgeIndex.
     */
    public boolean[] armed;
    /**
     * Point that the live trail line is drawn to, and that cut-path points are offset from.
     * bodyHitEdge also receives it as the open end of the trail.
     */
    public int probeX;
    public int probeY;
    /**
     * Where the cursor returns after a life is lost, or when it lands inside a polygon it is not
     * tracing. It is set on each edge stop and after each completed cut.
     */
    public int safeX;
    public int safeY;
    /**
     * Offsets from the cursor or probe point to path A (left) and path B (right). handleObstacle
     * recomputes them from the heading each call, unless directionOverride asks it to keep the
     * values moveCursor set for a turn.
     */
    public int leftDx;
    public int leftDy;
    public int rightDx;
    public int rightDy;
    /**
     * The start fields hold the point where path A (1) or path B (2) was last closed; the end
     * fields hold the point where the open path began. A path is not reopened on its last closing
     * point and not closed where it began. All eight are zeroed after every cut or reset.
     */
    public int startX1;
    public int startX2;
    public int endX1;
    public int endX2;
    public int startY1;
    public int startY2;
    public int endY1;
    public int endY2;
    /**
     * Vertex of the polygon edge hit when a cut closes. After the cut, the cursor is placed one
     * step past this vertex's coordinate on the heading axis.
     */
    public int hitX;
    public int hitY;
    /**
     * Index of the obstacle edge the cursor last stopped against; it starts at -1. Entering a
     * polygon needs the cursor heading into this same edge while the slot is armed.
     */
    public int lastEdgeIndex;
    /**
     * True while path A, on the left offset, is open; cuttingBackward is the same for path B on
     * the right offset.
     */
    public boolean cuttingForward;
    public boolean cuttingBackward;
    /**
     * Set when the cursor enters a polygon. On the next handleObstacle call it makes the side
     * probes start one step behind the previous tile, and that call clears it once a path is open.
     */
    public boolean turning;
    /**
     * True from the start of a game until the result screen is left. It picks the in-game menu
     * (screen 6, entries 0..3) over the main menu (screen 3, entries 1..3) and sets how the menu
     * selection wraps.
     */
    public boolean inGame;
    /**
     * Auto-repeat state for the setup screen. holdTime counts the ms an arrow is held; the first
     * repeat needs more than 1000 ms, and once fastScroll is set each later repeat needs more than
     * 200 ms. keyHeld grants one step right after a fresh press.
     */
    public boolean fastScroll;
    public boolean keyHeld;
    /**
     * Cursor tile at the last accepted turn. moveCursor takes the next turn only after more than 5
     * px of travel away from it on either axis.
     */
    public int lastCursorX;
    public int lastCursorY;
    public int holdTime;
    /**
     * Start of the current 500 ms blink phase while a cleared stage waits for a key.
     */
    public int blinkTime;
    public Random random;
    /**
     * Set by moveCursor on a turn made during a cut, so the next handleObstacle call keeps the new
     * offsets once instead of recomputing them.
     */
    public boolean directionOverride;
    /**
     * level sets the obstacle and spark counts; it runs 1..7 and wraps on the setup screen. stage
     * counts stages from 1, names the stage backdrop, and reaches 8 once seven stages are cleared.
     */
    public int level;
    public int stage;
    /**
     * Number of obstacle slots. It is also the number of balls and the length of tracing and
     * armed.
     */
    public int obstacleCount;
    public int sparkCount;
    /**
     * run's state: 8 first splash, 0 second splash, 3 main menu, 4 help, 5 setup, 1 stage build, 2
     * play, 6 in-game menu, 7 result screen.
     */
    public int screen;
    /**
     * Closed polygons. startLevel fills only slot 0; cuts fill the others, and handleObstacle
     * skips empty slots.
     */
    public Polygon[] obstacles;
    /**
     * One ball per slot, each bouncing inside obstacles[kind]. cutPolygon reassigns kind after
     * every split.
     */
    public MovingBody[] balls;
    /**
     * Bodies that bounce off every obstacle they enter and off the field edges.
     */
    public MovingBody[] sparks;
    /**
     * Open polylines for the two cuts in progress (A left, B right) and the cursor's trail.
     * newPartA and newPartB are scratch polygons that cutPolygon fills and empties on each
     * successful split.
     */
    public Polygon cutPathA;
    public Polygon cutPathB; 
    public Polygon trail;
    public Polygon newPartA; 
    public Polygon newPartB;
    /**
     * Selected menu entry. Entry 0 is the extra entry drawn only on screen 6.
     */
    public int menuIndex;
    public int menuSize;
    /**
     * paint draws only when this is set and clears it, so each frame has to be requested by an
     * update setting it again.
     */
    public boolean needsRepaint;
    /**
     * Soft-key requests; this class only reads and clears them.
     */
    public boolean softKeyLeft;
    public boolean softKeyRight;
    /**
     * Set by keyReleased. On the setup screen, the next handleInput releases both held arrows.
     */
    private boolean releasePending;
    private boolean rightHeld;
    private boolean leftHeld;
    /**
     * Area removed per pixel of the HUD bar, so the bar spans 120 px between the starting area and
     * targetArea.
     */
    private int scaleStep;
    /**
     * Shown in the HUD as one digit cell; when a cleared stage adds a life, the count is capped at
     * 9.
     */
    private int lives;
    /**
     * Blink phase of the prompt image, toggled every 500 ms on a cleared stage and on the result
     * screen.
     */
    private boolean blinkOnFlag;
    /**
     * In play, true while a cleared stage shows its backdrop and waits for a key. On screen 7 it
     * stays true until paint has filled the whole background once.
     */
    private boolean showingResult;
    /**
     * True after a stage build or a lost life until the next key press, and while it is set sparks
     * cannot take a life.
     */
    private boolean resetPending;
    /**
     * Set by moveCursor when the key after the last stage is pressed. run then shows the win
     * result; updateResult clears it.
     */
    private boolean won;

    /**
     * Sets the first-run state, loads the first splash backdrop and starts gameThread. screen 8
     * makes run show that splash for 5 s.
     */
    public final void init() {
        won = false;
        stage = 1;
        blinkOnFlag = true;
        resetPending = true;
        lives = 3;
        needsRepaint = true;
        keyHeld = false;
        holdTime = 0;
        fastScroll = false;
        rightHeld = false;
        leftHeld = false;
        keyPending = false;
        directionOverride = false;
        lastHit = false;
        running = true;
        screen = 8;
        cutPathA = new Polygon(false);
        cutPathB = new Polygon(false);
        trail = new Polygon(false);
        newPartA = new Polygon(true);
        newPartB = new Polygon(true);
        level = 1;
        collision = new Geometry();
        inGame = false;
        lastEdgeIndex = -1;
        random = new Random();
        // Start time of the first splash, read by the screen 8 timer in run.
        timestamp = (int)System.currentTimeMillis();
        menuBackground = null;

        try {
            // A missing resource leaves the field null, since every image load in this class
            // swallows IOException.
            menuBackground = Image.createImage("/Solbenex/graphics/zast.png");
        } catch (IOException unused) {
        }

        // Started last, so the thread sees every field assigned above.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Synchronized with the image release in run, so a frame is never drawn while those fields are
     * being cleared. Nothing is drawn unless needsRepaint was set, and the flag is cleared first.
     */
    public final synchronized void paint(Graphics graphics) {
        if (needsRepaint) {
            needsRepaint = false;
            if (screen == 0) {
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                int xPos;
                int yPos;
                // On a cleared stage the backdrop shows only the blinking prompt instead of the
                // playfield; the HUD is drawn in both cases.
                if (screen == 2) {
                    graphics.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (showingResult) {
                        if (blinkOnFlag) {
                            graphics.drawImage(pressKeyImage, 19, 72, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawObstacles(graphics);
                        drawCursor(graphics);
                        drawBalls(graphics);
                        drawSparks(graphics);
                    }
                    // Drawn last because drawHud leaves a clip set for the lives digit.
                    drawHud(graphics);
                } else if (screen == 3) {
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(menuImage, 48, 4, Graphics.TOP | Graphics.LEFT);
                    // The main menu shows entries 1..3, and menuIndex decides which image of each
                    // on/off pair is drawn.
                    if (menuIndex == 1) {
                        graphics.drawImage(newGameOnImage, 49, 34, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(newGameOffImage, 49, 34, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuIndex == 2) {
                        graphics.drawImage(helpOnImage, 49, 54, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(helpOffImage, 49, 54, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuIndex == 3) {
                        graphics.drawImage(exitOnImage, 49, 74, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(exitOffImage, 49, 74, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.drawImage(vibrationIcon, 80, 95, Graphics.TOP | Graphics.LEFT);
                } else if (screen == 4) {
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(helpImage, 49, 31, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(backButtonImage, 80, 95, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(helpButtonImage, 48, 4, Graphics.TOP | Graphics.LEFT);
                } else if (screen == 5) {
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Each arrow is drawn only while that direction is held.
                    if (leftHeld) {
                        graphics.drawImage(leftArrow, 4, 30, Graphics.TOP | Graphics.LEFT);
                    }

                    if (rightHeld) {
                        graphics.drawImage(rightArrow, 98, 30, Graphics.TOP | Graphics.LEFT);
                    }

                    // Clips to one 30 px cell and shifts the strip so that cell level-1 lands in
                    // it. Level 3 draws the strip at x -11, putting its pixels 60..89 at 49..78.
                    graphics.setClip(49, 40, 30, 30);
                    graphics.drawImage(digitsImage, 49 - (level - 1) * 30, 40, Graphics.TOP | Graphics.LEFT);
                } else if (screen == 6) {
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(menuImage, 48, 4, Graphics.TOP | Graphics.LEFT);
                    // The in-game menu adds entry 0 at y 34, which pushes the other entries to 14
                    // px spacing from y 48.
                    if (menuIndex == 0) {
                        graphics.drawImage(continueOnImage, 49, 34, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(continueOffImage, 49, 34, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuIndex == 1) {
                        graphics.drawImage(newGameOnImage, 49, 48, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(newGameOffImage, 49, 48, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuIndex == 2) {
                        graphics.drawImage(helpOnImage, 49, 62, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(helpOffImage, 49, 62, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuIndex == 3) {
                        graphics.drawImage(exitOnImage, 49, 76, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(exitOffImage, 49, 76, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.drawImage(vibrationIcon, 80, 95, Graphics.TOP | Graphics.LEFT);
                } else if (screen == 7) {
                    // The first result frame tiles the backdrop over the whole field once,
                    // stepping 1 px across and 5 px down.
                    if (showingResult) {
                        showingResult = false;

                        for(xPos = 0; xPos <= 128; ++xPos) {
                            for(yPos = 0; yPos < 110; yPos += 5) {
                                graphics.drawImage(gameOverBackground, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    // Every result frame repaints the band under the prompt, so the off phase of
                    // the blink erases it.
                    for(xPos = 18; xPos <= 108; ++xPos) {
                        for(yPos = 70; yPos < 100; yPos += 5) {
                            graphics.drawImage(gameOverBackground, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    graphics.drawImage(gameOverImage, 24, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(resultImage, 24, 41, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(scaleBar, 0, 92, Graphics.TOP | Graphics.LEFT);
                    if (blinkOnFlag) {
                        graphics.drawImage(pressKeyImage, 19, 72, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (screen == 8) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Game loop, one pass per iteration followed by a 20 ms sleep. Menus use updateSetup, the
     * result screen uses updateResult, play uses updatePlay, and the two splashes advance on
     * timers measured from timestamp.
     */
    public final void run() {
        timestamp = (int)System.currentTimeMillis();

        while(running) {
            if (screen == 0) {
                needsRepaint = true;
                // The second splash ends after 5 s or on FIRE. The main menu then opens on index 1,
                // because entry 0 is offered only during a game.
                if ((int)System.currentTimeMillis() - timestamp > 5000 || keyPending && gameAction == FIRE) {
                    softKeyLeft = false;
                    // Commands appear only from the menu onward, and the midlet becomes their
                    // listener here.
                    this.setCommandListener(midlet);
                    this.addCommand(midlet.selectCommand);
                    needsRepaint = false;
                    keyPending = false;
                    timestamp = (int)System.currentTimeMillis();
                    // Each old image is dropped before its replacement loads, so the splash and
                    // menu sets are never both held.
                    menuBackground = null;

                    try {
                        menuBackground = Image.createImage("/Solbenex/graphics/MenuBack.png");
                    } catch (IOException unused) {
                    }

                    vibrationIcon = null;

                    try {
                        vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                    } catch (IOException unused) {
                    }

                    newGameOnImage = null;

                    try {
                        newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                    } catch (IOException unused) {
                    }

                    newGameOffImage = null;

                    try {
                        newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                    } catch (IOException unused) {
                    }

                    helpOnImage = null;

                    try {
                        helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                    } catch (IOException unused) {
                    }

                    helpOffImage = null;

                    try {
                        helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                    } catch (IOException unused) {
                    }

                    exitOnImage = null;

                    try {
                        exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                    } catch (IOException unused) {
                    }

                    exitOffImage = null;

                    try {
                        exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                    } catch (IOException unused) {
                    }

                    menuImage = null;

                    try {
                        menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                    } catch (IOException unused) {
                    }

                    menuIndex = 1;
                    menuSize = 4;
                    screen = 3;
                    System.gc();
                }

                // A repaint is requested on every pass; paint draws only while needsRepaint is
                // set.
                this.repaint();
            } else if (screen == 1) {
                // Cleared so the new stage opens on the playfield rather than the prompt.
                showingResult = false;
                startLevel();
                screen = 2;
                blinkOnFlag = true;
                resetPending = true;
                blinkTime = (int)System.currentTimeMillis();
            } else if (screen == 2) {
                updatePlay();
                // Play ends with no lives left, or when moveCursor has marked the final stage won.
                if (lives == 0 || won) {
                    // paint holds the same lock, so a frame already being drawn ends before the
                    // play images go, and later frames draw nothing until screen 7 is set.
                    synchronized (this) {
                        needsRepaint = false;
                        showingResult = true;
                        blinkOnFlag = true;
                        cursorImage = null;
                        crossImage = null;
                        insideCursorImage = null;
                        outsideCursorImage = null;
                        pressKeyImage = null;
                        gameOverBackground = null;
                    }

                    // The new images load outside the lock. paint draws nothing meanwhile, because
                    // needsRepaint was cleared inside it.
                    try {
                        gameOverBackground = Image.createImage("/Solbenex/graphics/background_gameover.png");
                    } catch (IOException unused) {
                    }

                    pressKeyImage = null;

                    try {
                        pressKeyImage = Image.createImage("/Solbenex/graphics/pressKey.png");
                    } catch (IOException unused) {
                    }

                    gameOverImage = null;

                    try {
                        gameOverImage = Image.createImage("/Solbenex/graphics/gameover.png");
                    } catch (IOException unused) {
                    }

                    // won picks between the loss artwork and the win artwork.
                    if (!won) {
                        resultImage = null;

                        try {
                            resultImage = Image.createImage("/Solbenex/graphics/go.png");
                        } catch (IOException unused) {
                        }
                    } else {
                        resultImage = null;

                        try {
                            resultImage = Image.createImage("/Solbenex/graphics/win.png");
                        } catch (IOException unused) {
                        }
                    }

                    // Starts the 500 ms blink timer that updateResult reads.
                    timestamp = (int)System.currentTimeMillis();
                    screen = 7;
                    // The first result frame fills the whole background, because showingResult is
                    // still true at this point.
                    needsRepaint = true;
                    keyPending = false;
                }

                // Stage cleared: level rises (at most 7) for the next build. While stage is below
                // 8, a life is added (at most 9), stage advances and the prompt waits for a key.
                // Clearing stage 7 sets stage 8, after which the key in moveCursor sets won
                // instead of building another stage.
                if (remainingArea < targetArea && !showingResult) {
                    if (level < 7) {
                        ++level;
                    }

                    if (stage < 8) {
                        ++lives;
                        ++stage;
                        if (lives > 9) {
                            lives = 9;
                        }

                        // showingResult also stops this branch from firing again on the next tick.
                        showingResult = true;
                        blinkOnFlag = true;
                        resetPending = true;
                    }
                }

                this.repaint();
            } else if (screen == 3) {
                // Screens 3 to 6 share updateSetup, which runs handleInput and then the setup
                // auto-repeat.
                updateSetup();
                this.repaint();
            } else if (screen == 4) {
                updateSetup();
                this.repaint();
            } else if (screen == 5) {
                updateSetup();
                this.repaint();
            } else if (screen == 6) {
                updateSetup();
                this.repaint();
            } else if (screen == 7) {
                updateResult();
                this.repaint();
            } else if (screen == 8) {
                this.repaint();
                if ((int)System.currentTimeMillis() - timestamp > 5000) {
                    needsRepaint = false;
                    keyPending = false;
                    timestamp = (int)System.currentTimeMillis();
                    menuBackground = null;

                    try {
                        menuBackground = Image.createImage("/Solbenex/graphics/background.png");
                    } catch (IOException unused) {
                    }

                    System.gc();
                    screen = 0;
                }
            }

            // yield and the sleep let the event and paint threads run between passes.
            Thread.yield();

            try {
                Thread.sleep(20L);
            } catch (InterruptedException unused) {
            }
        }

    }

    /**
     * Handles menu keys, then on the setup screen steps level while an arrow is held. With right
     * held: the press sets keyHeld, so level steps at once. With no further press, the next step
     * needs holdTime over 1000 ms and sets fastScroll; after that one step follows every 200 ms
     * until the release clears rightHeld.
     */
    public final void updateSetup() {
        handleInput();
        if (screen == 5) {
            // Ms since the previous pass. timestamp is refreshed on every pass, so holdTime adds
            // up real time.
            int dt = (int)System.currentTimeMillis() - timestamp;
            timestamp = (int)System.currentTimeMillis();
            if (!leftHeld && !rightHeld) {
                // Releasing both arrows drops back to the slow first repeat.
                fastScroll = false;
            } else {
                holdTime += dt;
                if (keyHeld || holdTime > 1000 && !fastScroll || holdTime > 200 && fastScroll) {
                    holdTime = 0;
                    if (!keyHeld) {
                        fastScroll = true;
                    }

                    // level wraps in both directions: left from 1 gives 7, and right from 7 gives
                    // 1.
                    if (leftHeld) {
                        --level;
                        if (level == 0) {
                            level = 7;
                        }
                    }

                    if (rightHeld) {
                        ++level;
                        if (level == 8) {
                            level = 1;
                        }
                    }
                }

                // keyHeld grants only the one immediate step per press.
                keyHeld = false;
            }
        }

        needsRepaint = true;
    }

    /**
     * Result screen: toggles the prompt every 500 ms. On any key or the left soft key, it resets
     * game progress and rebuilds the main menu with entry 1 selected.
     */
    public final void updateResult() {
        if ((int)System.currentTimeMillis() - timestamp > 500) {
            timestamp = (int)System.currentTimeMillis();
            blinkOnFlag = !blinkOnFlag;
            needsRepaint = true;
        }

        if (keyPending || softKeyLeft) {
            won = false;
            softKeyLeft = false;
            // Swaps the play command back to select for the menu.
            this.removeCommand(midlet.menuCommand);
            this.addCommand(midlet.selectCommand);
            // level and stage restart at 1; lives are set when the next game starts.
            level = 1;
            stage = 1;
            screen = 3;
            keyPending = false;
            inGame = false;
            // The play and result images are dropped before the menu set loads.
            gameOverBackground = null;
            pressKeyImage = null;
            gameOverImage = null;
            scaleBar = null;
            menuBackground = null;

            try {
                menuBackground = Image.createImage("/Solbenex/graphics/MenuBack.png");
            } catch (IOException unused) {
            }

            vibrationIcon = null;

            try {
                vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
            } catch (IOException unused) {
            }

            newGameOnImage = null;

            try {
                newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
            } catch (IOException unused) {
            }

            newGameOffImage = null;

            try {
                newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
            } catch (IOException unused) {
            }

            helpOnImage = null;

            try {
                helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
            } catch (IOException unused) {
            }

            helpOffImage = null;

            try {
                helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
            } catch (IOException unused) {
            }

            exitOnImage = null;

            try {
                exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
            } catch (IOException unused) {
            }

            exitOffImage = null;

            try {
                exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
            } catch (IOException unused) {
            }

            menuImage = null;

            try {
                menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
            } catch (IOException unused) {
            }

            menuIndex = 1;
            menuSize = 4;
            System.gc();
            needsRepaint = true;
        }

    }

    /**
     * One play tick: advance and clamp the cursor, run handleObstacle for each slot, move balls
     * and sparks with their bounces and life-loss checks, then apply input in moveCursor. A lost
     * life puts the cursor back at safeX/safeY and discards every cut and trail.
     */
    public final void updatePlay() {
        if (showingResult && (int)System.currentTimeMillis() - blinkTime > 500) {
            blinkTime = (int)System.currentTimeMillis();
            blinkOnFlag = !blinkOnFlag;
            needsRepaint = true;
        }

        // dt is capped at 60 ms, so a late pass moves bodies by at most 60 ms worth; a 250 ms
        // stall still counts as 60.
        int dt = (int)System.currentTimeMillis() - timestamp;
        timestamp = (int)System.currentTimeMillis();
        if (dt > 60) {
            dt = 60;
        }

        cursor.advance(dt);
        // The trail's live end follows the cursor until handleObstacle moves it.
        probeX = cursor.tileX;
        probeY = cursor.tileY;
        int ti;
        int bi;
        // Clamps the cursor to x 1..127 and y 1..91, stepping back by its sign and resetting it.
        // Reaching x 128 while moving right (sign 1) puts it at 127.
        if (cursor.tileX > fieldWidth - 1) {
            cursor.setTileX(fieldWidth - cursor.signDx());
            cursor.reset();
        }

        if (cursor.tileX < 1) {
            cursor.setTileX(-cursor.signDx());
            cursor.reset();
        }

        if (cursor.tileY < 1) {
            cursor.setTileY(-cursor.signDy());
            cursor.reset();
        }

        // The lower bound is fieldHeight - 1 - 18 = 91, and an overshoot while moving down is set
        // to 110 - 1 - 18 = 91.
        if (cursor.tileY > fieldHeight - 1 - 18) {
            cursor.setTileY(fieldHeight - cursor.signDy() - 18);
            cursor.reset();
        }

        // handleObstacle runs first, so the ball and spark tests below see this tick's cut state.
        for(ti = 0; ti < obstacleCount; ++ti) {
            handleObstacle(ti);
        }

        // There is one ball per obstacle slot, so this loop also runs to obstacleCount.
        for(bi = 0; bi < obstacleCount; ++bi) {
            balls[bi].advance(dt);
            // If the ball's leading corner leaves its polygon, each axis is tested alone and only
            // the axis whose offset point is outside is reversed. At a vertical edge only dx
            // flips; at a corner both can flip.
            if (!collision.isInsidePolygon(balls[bi].posX + balls[bi].radius * balls[bi].signX(), balls[bi].posY + balls[bi].radius * balls[bi].signY(), obstacles[balls[bi].kind])) {
                if (!collision.isInsidePolygon(balls[bi].posX + balls[bi].radius * balls[bi].signX(), balls[bi].posY, obstacles[balls[bi].kind])) {
                    balls[bi].flipX();
                    balls[bi].restoreX();
                }

                if (!collision.isInsidePolygon(balls[bi].posX, balls[bi].posY + balls[bi].radius * balls[bi].signY(), obstacles[balls[bi].kind])) {
                    balls[bi].flipY();
                    balls[bi].restoreY();
                }
            }

            // While a path is open, a ball touching the trail, whose open end is the probe point,
            // costs a life.
            if ((cuttingForward || cuttingBackward) && collision.bodyHitEdge(balls[bi], trail, probeX, probeY, 1) != -1) {
                // Vibration starts only where the device reports support.
                if (Vibration.isSupported()) {
                    Vibration.start(1, 5);
                }

                // Life loss: return to the safe point, re-arm every slot, clear all paths and cut
                // markers, and take a life. resetPending then keeps sparks from striking again
                // until the next key.
                cursor.setTileX(safeX);
                cursor.setTileY(safeY);
                lastCursorX = safeX;
                lastCursorY = safeY;
                cursor.rememberTile();

                for(int i = 0; i < obstacleCount; ++i) {
                    armed[i] = true;
                    tracing[i] = false;
                }

                cutPathA.xs.removeAllElements();
                cutPathB.xs.removeAllElements();
                trail.xs.removeAllElements();
                cutPathA.ys.removeAllElements();
                cutPathB.ys.removeAllElements();
                trail.ys.removeAllElements();
                cursor.reset();
                cuttingForward = false;
                cuttingBackward = false;
                startX1 = 0;
                startX2 = 0;
                endX1 = 0;
                endX2 = 0;
                startY1 = 0;
                startY2 = 0;
                endY1 = 0;
                endY2 = 0;
                lastHit = false;
                turning = false;
                --lives;
                resetPending = true;
                System.gc();
            }
        }

        // Each spark advances, then bounces off any obstacle it enters and off the field edges.
        for(ti = 0; ti < sparkCount; ++ti) {
            sparks[ti].advance(dt);
            // anyTracing is true while the cursor is inside some polygon, where sparks cannot take
            // a life.
            boolean anyTracing = false;

            int i1;
            for(i1 = 0; i1 < obstacleCount; ++i1) {
                if (tracing[i1]) {
                    anyTracing = true;
                    break;
                }
            }

            for(i1 = 0; i1 < obstacleCount; ++i1) {
                // The reverse of the ball test: a spark bounces when its leading corner enters an
                // obstacle, flipping each axis whose single-axis offset point is inside.
                if (collision.isInsidePolygon(sparks[ti].posX + sparks[ti].radius * sparks[ti].signX(), sparks[ti].posY + sparks[ti].radius * sparks[ti].signY(), obstacles[i1])) {
                    if (collision.isInsidePolygon(sparks[ti].posX + sparks[ti].radius * sparks[ti].signX(), sparks[ti].posY, obstacles[i1])) {
                        sparks[ti].flipX();
                        sparks[ti].restoreX();
                    }

                    if (collision.isInsidePolygon(sparks[ti].posX, sparks[ti].posY + sparks[ti].radius * sparks[ti].signY(), obstacles[i1])) {
                        sparks[ti].flipY();
                        sparks[ti].restoreY();
                    }
                }
            }

            // Field edges: y bounces at 0 and at 92 (fieldHeight - 18), and x at 0 and 128.
            if (sparks[ti].posY - sparks[ti].radius <= 0 || sparks[ti].posY + sparks[ti].radius >= fieldHeight - 18) {
                sparks[ti].flipY();
                sparks[ti].restoreY();
            }

            if (sparks[ti].posX - sparks[ti].radius <= 0 || sparks[ti].posX + sparks[ti].radius >= fieldWidth) {
                sparks[ti].flipX();
                sparks[ti].restoreX();
            }

            // A spark for which squaredDistance to the cursor is 11 or less costs a life, except
            // while tracing or before the first key after a reset.
            if (!resetPending && !anyTracing && collision.squaredDistance(sparks[ti].posX, sparks[ti].posY, cursor.tileX, cursor.tileY) <= 11) {
                if (Vibration.isSupported()) {
                    Vibration.start(1, 5);
                }

                cursor.setTileX(safeX);
                cursor.setTileY(safeY);
                lastCursorX = safeX;
                lastCursorY = safeY;
                cursor.rememberTile();

                for(int i = 0; i < obstacleCount; ++i) {
                    armed[i] = true;
                    tracing[i] = false;
                }

                cutPathA.xs.removeAllElements();
                cutPathB.xs.removeAllElements();
                trail.xs.removeAllElements();
                cutPathA.ys.removeAllElements();
                cutPathB.ys.removeAllElements();
                trail.ys.removeAllElements();
                cursor.reset();
                cuttingForward = false;
                cuttingBackward = false;
                startX1 = 0;
                startX2 = 0;
                endX1 = 0;
                endX2 = 0;
                startY1 = 0;
                startY2 = 0;
                endY1 = 0;
                endY2 = 0;
                lastHit = false;
                turning = false;
                --lives;
                resetPending = true;
                System.gc();
            }
        }

        // Input is applied after all movement, so a turn takes effect on the next advance.
        moveCursor();
        needsRepaint = true;
    }

    /**
     * Cut logic for one slot. Outside a polygon, first contact with an edge stops the cursor one
     * step short of it and arms the slot; heading on into that same edge enters, opening paths A
     * and B one pixel to either side. Inside, side probes look ahead for an edge; when a path
     * reaches one, cutPolygon splits, and the cursor is placed past the hit vertex's coordinate.
     * Crossing the cursor's own trail costs a life.
     */
    public final void handleObstacle(int obstacleIndex) {
        // Empty slots, which no cut has filled yet, are skipped.
        if (obstacles[obstacleIndex].xs.size() == 0) {
            return;
        }

        int leftHit = -1;
        int rightHit = -1;
        boolean cutDone = false;
        // Side offsets are one step ahead and one step to either side of the heading. Moving down
        // gives left (-1,1) and right (1,1); moving right gives left (1,1) and right (1,-1).
        if (!directionOverride) {
            if (cursor.isDxIdle()) {
                if (cursor.signDy() < 0) {
                    leftDy = -1;
                    rightDy = -1;
                    leftDx = 1;
                    rightDx = -1;
                } else {
                    leftDy = 1;
                    rightDy = 1;
                    leftDx = -1;
                    rightDx = 1;
                }
            } else if (cursor.signDx() < 0) {
                leftDx = -1;
                rightDx = -1;
                leftDy = -1;
                rightDy = 1;
            } else {
                leftDx = 1;
                rightDx = 1;
                leftDy = 1;
                rightDy = -1;
            }
        } else {
            // Keeps the turn offsets that moveCursor set, for this call only.
            directionOverride = false;
        }

        // A moving cursor that crosses its own trail loses a life, with the same reset as in
        // updatePlay.
        if (!cursor.isDxIdle() || !cursor.isDyIdle()) {
            if (cursor.isDxIdle()) {
                if (collision.findVerticalEdgeHit(cursor, trail) != -1) {
                    if (Vibration.isSupported()) {
                        Vibration.start(1, 5);
                    }

                    cursor.setTileX(safeX);
                    cursor.setTileY(safeY);
                    lastCursorX = safeX;
                    lastCursorY = safeY;
                    cursor.rememberTile();

                    for(int i = 0; i < obstacleCount; ++i) {
                        armed[i] = true;
                        tracing[i] = false;
                    }

                    cutPathA.xs.removeAllElements();
                    cutPathB.xs.removeAllElements();
                    trail.xs.removeAllElements();
                    cutPathA.ys.removeAllElements();
                    cutPathB.ys.removeAllElements();
                    trail.ys.removeAllElements();
                    cursor.reset();
                    cuttingForward = false;
                    cuttingBackward = false;
                    startX1 = 0;
                    startX2 = 0;
                    endX1 = 0;
                    endX2 = 0;
                    startY1 = 0;
                    startY2 = 0;
                    endY1 = 0;
                    endY2 = 0;
                    lastHit = false;
                    turning = false;
                    --lives;
                    resetPending = true;
                    System.gc();
                }
            } else if (collision.findHorizontalEdgeHit(cursor, trail) != -1) {
                if (Vibration.isSupported()) {
                    Vibration.start(1, 5);
                }

                cursor.setTileX(safeX);
                cursor.setTileY(safeY);
                lastCursorX = safeX;
                lastCursorY = safeY;
                cursor.rememberTile();

                for(int i = 0; i < obstacleCount; ++i) {
                    armed[i] = true;
                    tracing[i] = false;
                }

                cutPathA.xs.removeAllElements();
                cutPathB.xs.removeAllElements();
                trail.xs.removeAllElements();
                cutPathA.ys.removeAllElements();
                cutPathB.ys.removeAllElements();
                trail.ys.removeAllElements();
                cursor.reset();
                cuttingForward = false;
                cuttingBackward = false;
                startX1 = 0;
                startX2 = 0;
                endX1 = 0;
                endX2 = 0;
                startY1 = 0;
                startY2 = 0;
                endY1 = 0;
                endY2 = 0;
                lastHit = false;
                turning = false;
                --lives;
                resetPending = true;
                System.gc();
            }
        }

        // edgeHit is the polygon edge crossed by the segment from the previous tile to one step
        // past the current one along the heading, or -1 when there is none.
        int edgeHit = -1;
        if (!cursor.isDxIdle() || !cursor.isDyIdle()) {
            if (cursor.isDxIdle()) {
                edgeHit = collision.findNearestEdgeX(cursor.prevTileX, cursor.prevTileY, cursor.tileX, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
            } else {
                edgeHit = collision.findNearestEdgeY(cursor.prevTileX, cursor.prevTileY, cursor.tileX + cursor.signDx(), cursor.tileY, obstacles[obstacleIndex]);
            }
        }

        // Inside a polygon, the same test runs along both side lines to see whether path A or path
        // B has reached an edge.
        if (tracing[obstacleIndex]) {
            if (cursor.isDxIdle()) {
                leftHit = collision.findNearestEdgeX(cursor.prevTileX + leftDx, cursor.prevTileY + leftDy, cursor.tileX + leftDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
                rightHit = collision.findNearestEdgeX(cursor.prevTileX + rightDx, cursor.prevTileY + rightDy, cursor.tileX + rightDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
            } else {
                leftHit = collision.findNearestEdgeY(cursor.prevTileX + leftDx, cursor.prevTileY + leftDy, cursor.tileX + cursor.signDx(), cursor.tileY + leftDy, obstacles[obstacleIndex]);
                rightHit = collision.findNearestEdgeY(cursor.prevTileX + rightDx, cursor.prevTileY + rightDy, cursor.tileX + cursor.signDx(), cursor.tileY + rightDy, obstacles[obstacleIndex]);
            }
        }

        // On the call after entry, the side probes start one step behind the previous tile rather
        // than at it.
        if (turning) {
            if (cursor.isDxIdle()) {
                leftHit = collision.findNearestEdgeX(cursor.prevTileX + leftDx, cursor.prevTileY - cursor.signDy(), cursor.tileX + leftDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
                rightHit = collision.findNearestEdgeX(cursor.prevTileX + rightDx, cursor.prevTileY - cursor.signDy(), cursor.tileX + rightDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
            } else {
                leftHit = collision.findNearestEdgeY(cursor.prevTileX - cursor.signDx(), cursor.prevTileY + leftDy, cursor.tileX + cursor.signDx(), cursor.tileY + leftDy, obstacles[obstacleIndex]);
                rightHit = collision.findNearestEdgeY(cursor.prevTileX - cursor.signDx(), cursor.prevTileY + rightDy, cursor.tileX + cursor.signDx(), cursor.tileY + rightDy, obstacles[obstacleIndex]);
            }

            if (cuttingForward || cuttingBackward) {
                turning = false;
            }
        }

        // onEdge means touching an edge while no path is open.
        boolean onEdge = false;
        if (edgeHit != -1) {
            onEdge = true;
        }

        if (cuttingForward || cuttingBackward) {
            onEdge = false;
        }

        // A side line reached an edge. Each path whose probe hit is closed, unless the closing
        // point equals its opening point held in the end fields.
        if (tracing[obstacleIndex] && (leftHit != -1 || rightHit != -1)) {
            int currEdgeHit;
            if (leftHit != -1) {
                currEdgeHit = leftHit;
            } else {
                currEdgeHit = rightHit;
            }

            // Vertical heading: the exit point takes the cursor's x plus the side offset, and y
            // from vertex currEdgeHit.
            if (cursor.isDxIdle()) {
                int edgeY = (Integer)obstacles[obstacleIndex].ys.elementAt(currEdgeHit);
                int cursorX = cursor.tileX;
                if (cuttingForward && leftHit != -1 && (endX1 != cursorX + leftDx || endY1 != edgeY)) {
                    cuttingForward = false;
                    cutPathA.xs.addElement(new Integer(cursorX + leftDx));
                    cutPathA.ys.addElement(new Integer(edgeY));
                    hitX = (Integer)obstacles[obstacleIndex].xs.elementAt(currEdgeHit);
                    hitY = (Integer)obstacles[obstacleIndex].ys.elementAt(currEdgeHit);
                    // Path A only ever splits the polygon being traced.
                    cutPolygon(obstacles[obstacleIndex], cutPathA, obstacleIndex);
                    cutPathA.xs.removeAllElements();
                    cutPathA.ys.removeAllElements();
                    startX1 = cursorX + leftDx;
                    startY1 = edgeY;
                    cutDone = true;
                }

                // Path B closes the same way on the right side; hitX/hitY come from it only when
                // path A did not close in this call.
                if (cuttingBackward && rightHit != -1 && (endX2 != cursorX + rightDx || endY2 != edgeY)) {
                    cuttingBackward = false;
                    cutPathB.xs.addElement(new Integer(cursorX + rightDx));
                    cutPathB.ys.addElement(new Integer(edgeY));
                    if (!cutDone) {
                        hitX = (Integer)obstacles[obstacleIndex].xs.elementAt(currEdgeHit);
                        hitY = (Integer)obstacles[obstacleIndex].ys.elementAt(currEdgeHit);
                    }

                    // Path B is offered to each slot in turn until a cutPolygon call succeeds; the
                    // loop's work is in its condition.
                    for(int k = 0; k < obstacleCount && !cutPolygon(obstacles[k], cutPathB, k); ++k) {
                    }

                    cutPathB.xs.removeAllElements();
                    cutPathB.ys.removeAllElements();
                    // Records the closing point, so a new path B is not opened on it.
                    startX2 = cursorX + rightDx;
                    startY2 = edgeY;
                    cutDone = true;
                }
            } else {
                int edgeX = (Integer)obstacles[obstacleIndex].xs.elementAt(currEdgeHit);
                int cursorY = cursor.tileY;
                // Horizontal heading: x comes from the hit vertex, y from the cursor row plus the
                // side offset.
                if (cuttingForward && leftHit != -1 && (endX1 != edgeX || endY1 != cursorY + leftDy)) {
                    cuttingForward = false;
                    cutPathA.xs.addElement(new Integer(edgeX));
                    cutPathA.ys.addElement(new Integer(cursorY + leftDy));
                    hitX = (Integer)obstacles[obstacleIndex].xs.elementAt(currEdgeHit);
                    hitY = (Integer)obstacles[obstacleIndex].ys.elementAt(currEdgeHit);
                    cutPolygon(obstacles[obstacleIndex], cutPathA, obstacleIndex);
                    cutPathA.xs.removeAllElements();
                    cutPathA.ys.removeAllElements();
                    startX1 = edgeX;
                    startY1 = cursorY + leftDy;
                    cutDone = true;
                }

                if (cuttingBackward && rightHit != -1 && (endX2 != edgeX || endY2 != cursorY + rightDy)) {
                    cuttingBackward = false;
                    cutPathB.xs.addElement(new Integer(edgeX));
                    cutPathB.ys.addElement(new Integer(cursorY + rightDy));
                    if (!cutDone) {
                        hitX = (Integer)obstacles[obstacleIndex].xs.elementAt(currEdgeHit);
                        hitY = (Integer)obstacles[obstacleIndex].ys.elementAt(currEdgeHit);
                    }

                    for(int k = 0; k < obstacleCount && !cutPolygon(obstacles[k], cutPathB, k); ++k) {
                    }

                    cutPathB.xs.removeAllElements();
                    cutPathB.ys.removeAllElements();
                    startX2 = edgeX;
                    startY2 = cursorY + rightDy;
                    cutDone = true;
                }
            }

            // Only one path closed and the other is still open. Tracing moves to the slot whose
            // edge holds the open path's first point; if no edge holds it, that path is dropped
            // too.
            if (cutDone && cuttingForward != cuttingBackward) {
                for(int k = 0; k < obstacleCount; ++k) {
                    tracing[k] = false;
                }

                if (cuttingForward) {
                    for(int k = 0; k < obstacleCount; ++k) {
                        int px = (Integer)cutPathA.xs.elementAt(0);
                        int py = (Integer)cutPathA.ys.elementAt(0);
                        if (collision.edgeAtPoint(px, py, obstacles[k]) != -1) {
                            tracing[k] = true;
                            break;
                        }

                        // Counts the slots whose edges miss the first point; if every slot misses,
                        // the path starts on no edge and is abandoned.
                        int misses = 0;

                        for(int j2 = 0; j2 < obstacleCount; ++j2) {
                            if (collision.edgeAtPoint(px, py, obstacles[j2]) == -1) {
                                ++misses;
                            }
                        }

                        if (misses == obstacleCount) {
                            tracing[k] = false;
                            cuttingForward = false;
                            cutPathA.xs.removeAllElements();
                            cutPathA.ys.removeAllElements();
                            break;
                        }
                    }
                } else {
                    for(int k = 0; k < obstacleCount; ++k) {
                        int px = (Integer)cutPathB.xs.elementAt(0);
                        int py = (Integer)cutPathB.ys.elementAt(0);
                        if (collision.edgeAtPoint(px, py, obstacles[k]) != -1) {
                            tracing[k] = true;
                            break;
                        }

                        int misses = 0;

                        for(int j2 = 0; j2 < obstacleCount; ++j2) {
                            if (collision.edgeAtPoint(px, py, obstacles[j2]) == -1) {
                                ++misses;
                            }
                        }

                        if (misses == obstacleCount) {
                            tracing[k] = false;
                            cuttingBackward = false;
                            cutPathB.xs.removeAllElements();
                            cutPathB.ys.removeAllElements();
                            break;
                        }
                    }
                }

                // One path is still open, so tracing continues without moving the cursor.
                if (cuttingForward != cuttingBackward) {
                    return;
                }
            }

            // Cut finished: clear tracing, re-arm every slot, and place the cursor one step past
            // the hit vertex on the heading axis, with the probe and safe point one step back.
            // Moving down (sign 1) with hitY 40 gives tile y 41 and probe/safe y 40.
            if (cutDone) {
                for(int k = 0; k < obstacleCount; ++k) {
                    tracing[k] = false;
                    armed[k] = true;
                }

                lastHit = false;
                if (cursor.isDxIdle()) {
                    cursor.setTileY(hitY + cursor.signDy());
                    cursor.rememberTile();
                    leftHit = -1;
                    rightHit = -1;
                    probeX = cursor.tileX;
                    probeY = cursor.tileY - cursor.signDy();
                    safeX = probeX;
                    safeY = probeY;
                } else {
                    cursor.setTileX(hitX + cursor.signDx());
                    cursor.rememberTile();
                    leftHit = -1;
                    rightHit = -1;
                    probeX = cursor.tileX - cursor.signDx();
                    probeY = cursor.tileY;
                    safeX = probeX;
                    safeY = probeY;
                }

                // The trail and cut markers are cleared here; each cut path was already cleared
                // when it closed.
                trail.xs.removeAllElements();
                trail.ys.removeAllElements();
                cursor.reset();
                startX1 = 0;
                startX2 = 0;
                endX1 = 0;
                endX2 = 0;
                startY1 = 0;
                startY2 = 0;
                endY1 = 0;
                endY2 = 0;
                lastHit = false;
                turning = false;
                System.gc();
            }

            if (cutDone) {
                return;
            }
        }

        // Enter or continue: either the slot is armed and heading into lastEdgeIndex, or it is
        // already tracing with at most one path open.
        if (armed[obstacleIndex] && edgeHit == lastEdgeIndex || tracing[obstacleIndex] && (!cuttingForward || !cuttingBackward)) {
            if (!cursor.isDxIdle() || !cursor.isDyIdle()) {
                // Moving disarms the slot, so entering again needs a fresh stop at an edge.
                armed[obstacleIndex] = false;
                // Entering: both side lines are probed from one step ahead of the previous tile to
                // one step past the current one.
                if (!tracing[obstacleIndex] && edgeHit != -1 && (!cursor.isDxIdle() || !cursor.isDyIdle())) {
                    int size;
                    int prev;
                    int next;
                    int afterNext;
                    if (cursor.isDxIdle()) {
                        leftHit = collision.findNearestEdgeX(cursor.prevTileX + leftDx, cursor.prevTileY + cursor.signDy(), cursor.tileX + leftDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
                        rightHit = collision.findNearestEdgeX(cursor.prevTileX + rightDx, cursor.prevTileY + cursor.signDy(), cursor.tileX + rightDx, cursor.tileY + cursor.signDy(), obstacles[obstacleIndex]);
                        // drop hits on corners whose adjacent edges run against the movement
                        if (leftHit != -1) {
                            size = obstacles[obstacleIndex].xs.size();
                            prev = leftHit - 1;
                            if (prev < 0) {
                                prev += size;
                            }

                            // A hit is dropped when the side line passes exactly through vertex
                            // leftHit and the edge arriving there runs against the heading. Moving
                            // down (sign 1), an arriving edge from y 50 to y 30 gives (30-50)*1 <
                            // 0.
                            if ((Integer)obstacles[obstacleIndex].xs.elementAt(leftHit) == cursor.tileX + leftDx && ((Integer)obstacles[obstacleIndex].ys.elementAt(leftHit) - (Integer)obstacles[obstacleIndex].ys.elementAt(prev)) * cursor.signDy() < 0) {
                                leftHit = -1;
                            }

                            // The same test on the following vertex, using the edge between next
                            // and afterNext measured from afterNext; both indices wrap by size.
                            next = leftHit + 1;
                            afterNext = leftHit + 2;
                            if (afterNext >= size) {
                                afterNext -= size;
                            }

                            if (next == size) {
                                next = 0;
                            }

                            if ((Integer)obstacles[obstacleIndex].xs.elementAt(next) == cursor.tileX + leftDx && ((Integer)obstacles[obstacleIndex].ys.elementAt(next) - (Integer)obstacles[obstacleIndex].ys.elementAt(afterNext)) * cursor.signDy() < 0) {
                                leftHit = -1;
                            }
                        }

                        if (rightHit != -1) {
                            size = obstacles[obstacleIndex].xs.size();
                            prev = rightHit - 1;
                            if (prev < 0) {
                                prev += size;
                            }

                            if ((Integer)obstacles[obstacleIndex].xs.elementAt(rightHit) == cursor.tileX + rightDx && ((Integer)obstacles[obstacleIndex].ys.elementAt(rightHit) - (Integer)obstacles[obstacleIndex].ys.elementAt(prev)) * cursor.signDy() < 0) {
                                rightHit = -1;
                            }

                            next = rightHit + 1;
                            afterNext = rightHit + 2;
                            if (afterNext >= size) {
                                afterNext -= size;
                            }

                            if (next == size) {
                                next = 0;
                            }

                            if ((Integer)obstacles[obstacleIndex].xs.elementAt(next) == cursor.tileX + rightDx && ((Integer)obstacles[obstacleIndex].ys.elementAt(next) - (Integer)obstacles[obstacleIndex].ys.elementAt(afterNext)) * cursor.signDy() < 0) {
                                rightHit = -1;
                            }
                        }
                    } else {
                        // Horizontal heading: the same corner filter with x and y swapped.
                        leftHit = collision.findNearestEdgeY(cursor.prevTileX + cursor.signDx(), cursor.prevTileY + leftDy, cursor.tileX + cursor.signDx(), cursor.tileY + leftDy, obstacles[obstacleIndex]);
                        rightHit = collision.findNearestEdgeY(cursor.prevTileX + cursor.signDx(), cursor.prevTileY + rightDy, cursor.tileX + cursor.signDx(), cursor.tileY + rightDy, obstacles[obstacleIndex]);
                        if (leftHit != -1) {
                            size = obstacles[obstacleIndex].xs.size();
                            prev = leftHit - 1;
                            if (prev < 0) {
                                prev += size;
                            }

                            if ((Integer)obstacles[obstacleIndex].ys.elementAt(leftHit) == cursor.tileY + leftDy && ((Integer)obstacles[obstacleIndex].xs.elementAt(leftHit) - (Integer)obstacles[obstacleIndex].xs.elementAt(prev)) * cursor.signDx() < 0) {
                                leftHit = -1;
                            }

                            next = leftHit + 1;
                            afterNext = leftHit + 2;
                            if (afterNext >= size) {
                                afterNext -= size;
                            }

                            if (next == size) {
                                next = 0;
                            }

                            if ((Integer)obstacles[obstacleIndex].ys.elementAt(next) == cursor.tileY + leftDy && ((Integer)obstacles[obstacleIndex].xs.elementAt(next) - (Integer)obstacles[obstacleIndex].xs.elementAt(afterNext)) * cursor.signDx() < 0) {
                                leftHit = -1;
                            }
                        }

                        if (rightHit != -1) {
                            size = obstacles[obstacleIndex].xs.size();
                            prev = rightHit - 1;
                            if (prev < 0) {
                                prev += size;
                            }

                            if ((Integer)obstacles[obstacleIndex].ys.elementAt(rightHit) == cursor.tileY + rightDy && ((Integer)obstacles[obstacleIndex].xs.elementAt(rightHit) - (Integer)obstacles[obstacleIndex].xs.elementAt(prev)) * cursor.signDx() < 0) {
                                rightHit = -1;
                            }

                            next = rightHit + 1;
                            afterNext = rightHit + 2;
                            if (afterNext >= size) {
                                afterNext -= size;
                            }

                            if (next == size) {
                                next = 0;
                            }

                            if ((Integer)obstacles[obstacleIndex].ys.elementAt(next) == cursor.tileY + rightDy && ((Integer)obstacles[obstacleIndex].xs.elementAt(next) - (Integer)obstacles[obstacleIndex].xs.elementAt(afterNext)) * cursor.signDx() < 0) {
                                rightHit = -1;
                            }
                        }
                    }
                }

                // Opening the paths: the entry edge is leftHit, else rightHit, else the plain hit.
                // The side offsets become purely perpendicular, ±1, and the probe is set on the
                // edge at the cursor's column or row.
                if ((!cuttingForward || !cuttingBackward) && (edgeHit != -1 || leftHit != -1 || rightHit != -1)) {
                    if (leftHit != -1) {
                        edgeHit = leftHit;
                    } else if (rightHit != -1) {
                        edgeHit = rightHit;
                    }

                    onEdge = false;
                    // Vertical heading: moving up gives left +1 and right -1 in x, and moving down
                    // the reverse.
                    if (cursor.isDxIdle()) {
                        leftDy = 0;
                        rightDy = 0;
                        if (cursor.signDy() < 0) {
                            leftDx = 1;
                            rightDx = -1;
                        } else {
                            leftDx = -1;
                            rightDx = 1;
                        }

                        probeX = cursor.tileX;
                        probeY = (Integer)obstacles[obstacleIndex].ys.elementAt(edgeHit);
                    } else {
                        leftDx = 0;
                        rightDx = 0;
                        if (cursor.signDx() < 0) {
                            leftDy = -1;
                            rightDy = 1;
                        } else {
                            leftDy = 1;
                            rightDy = -1;
                        }

                        probeX = (Integer)obstacles[obstacleIndex].xs.elementAt(edgeHit);
                        probeY = cursor.tileY;
                    }

                    // Path A opens at the probe plus the left offset, unless that is where path A
                    // last closed; the end fields keep the opening point. Moving down at x 60 into
                    // an edge at y 40 opens A at (59,40) and B at (61,40).
                    if (leftHit != -1 && (startX1 != probeX + leftDx || startY1 != probeY + leftDy)) {
                        endX1 = probeX + leftDx;
                        endY1 = probeY + leftDy;
                        cuttingForward = true;
                        cutPathA.xs.addElement(new Integer(probeX + leftDx));
                        cutPathA.ys.addElement(new Integer(probeY + leftDy));
                    }

                    if (rightHit != -1 && (startX2 != probeX + rightDx || startY2 != probeY + rightDy)) {
                        endX2 = probeX + rightDx;
                        endY2 = probeY + rightDy;
                        cuttingBackward = true;
                        cutPathB.xs.addElement(new Integer(probeX + rightDx));
                        cutPathB.ys.addElement(new Integer(probeY + rightDy));
                    }

                    // The trail starts at the entry point only when this slot was not already
                    // being traced.
                    if (!tracing[obstacleIndex]) {
                        trail.xs.addElement(new Integer(probeX));
                        trail.ys.addElement(new Integer(probeY));
                    }

                    // The cursor jumps two steps past the edge: entering at y 40 while moving down
                    // puts it at y 42.
                    turning = true;
                    tracing[obstacleIndex] = true;
                    if (cursor.isDxIdle()) {
                        cursor.setTileY((Integer)obstacles[obstacleIndex].ys.elementAt(edgeHit) + 2 * cursor.signDy());
                        cursor.rememberTile();
                    } else {
                        cursor.setTileX((Integer)obstacles[obstacleIndex].xs.elementAt(edgeHit) + 2 * cursor.signDx());
                        cursor.rememberTile();
                    }
                }
            }
        } else {
            // Not entering: moving still disarms the slot.
            if (!cursor.isDxIdle() || !cursor.isDyIdle()) {
                armed[obstacleIndex] = false;
            }

            // Edge contact changed since the last call. On arrival, the cursor stops one step
            // short of the edge, the edge goes into lastEdgeIndex, and that tile becomes the safe
            // point, with the probe two steps ahead. Moving down onto y 40 stops at y 39 with
            // probe y 41. In both cases the cursor is reset and the slot re-armed.
            if (lastHit != onEdge && !tracing[obstacleIndex]) {
                if (onEdge) {
                    if (cursor.isDxIdle()) {
                        cursor.setTileY((Integer)obstacles[obstacleIndex].ys.elementAt(edgeHit) - cursor.signDy());
                        probeX = cursor.tileX;
                        probeY = cursor.tileY + 2 * cursor.signDy();
                        safeX = cursor.tileX;
                        safeY = cursor.tileY;
                        cursor.rememberTile();
                        lastEdgeIndex = edgeHit;
                    } else {
                        cursor.setTileX((Integer)obstacles[obstacleIndex].xs.elementAt(edgeHit) - cursor.signDx());
                        probeX = cursor.tileX + 2 * cursor.signDx();
                        probeY = cursor.tileY;
                        safeX = cursor.tileX;
                        safeY = cursor.tileY;
                        cursor.rememberTile();
                        lastEdgeIndex = edgeHit;
                    }
                }

                cursor.reset();
                armed[obstacleIndex] = true;
            }
        }

        // A cursor inside a polygon it is not tracing, and not on one of its edges, is pulled back
        // to the safe point; otherwise lastHit records this call's onEdge.
        if (collision.isInsidePolygon(cursor.tileX, cursor.tileY, obstacles[obstacleIndex]) && !tracing[obstacleIndex] && collision.edgeAtPoint(cursor.tileX, cursor.tileY, obstacles[obstacleIndex]) == -1) {
            cursor.reset();
            cursor.setTileX(safeX);
            cursor.setTileY(safeY);
            lastCursorX = safeX;
            lastCursorY = safeY;
            cursor.rememberTile();
        } else {
            lastHit = onEdge;
        }

    }

    /**
     * Draws each polygon's fill from its run rectangles and its outline including the closing
     * edge, then the open cut paths and the trail, each ending at its live point. Each block
     * catches its own exceptions: an empty slot throws at elementAt(0) and so draws no outline.
     */
    public final void drawObstacles(Graphics graphics) {
        int i;
        int k;
        for(i = 0; i < obstacleCount; ++i) {
            graphics.setColor(153, 51, 0);
            k = 0;

            try {
                for(; k < obstacles[i].runStarts.size(); ++k) {
                    graphics.fillRect((Integer)obstacles[i].runStarts.elementAt(k), (Integer)obstacles[i].runYs.elementAt(k), (Integer)obstacles[i].runWidths.elementAt(k), (Integer)obstacles[i].runHeights.elementAt(k));
                }
            } catch (Exception unused) {
            }

            graphics.setColor(213, 111, 0);
            k = 0;

            try {
                // Outline edges between consecutive points.
                for(; k < obstacles[i].xs.size() - 1; ++k) {
                    graphics.drawLine((Integer)obstacles[i].xs.elementAt(k), (Integer)obstacles[i].ys.elementAt(k), (Integer)obstacles[i].xs.elementAt(k + 1), (Integer)obstacles[i].ys.elementAt(k + 1));
                }

                // After the loop k is size-1, so this draws the closing edge from the last point
                // back to the first.
                graphics.drawLine((Integer)obstacles[i].xs.elementAt(k), (Integer)obstacles[i].ys.elementAt(k), (Integer)obstacles[i].xs.elementAt(0), (Integer)obstacles[i].ys.elementAt(0));
            } catch (Exception unused) {
            }
        }

        try {
            graphics.setColor(213, 111, 0);
            if (cuttingForward) {
                for(i = 0; i < cutPathA.xs.size() - 1; ++i) {
                    graphics.drawLine((Integer)cutPathA.xs.elementAt(i), (Integer)cutPathA.ys.elementAt(i), (Integer)cutPathA.xs.elementAt(i + 1), (Integer)cutPathA.ys.elementAt(i + 1));
                }

                // Path A's live end is the probe point plus the left offset; path B below uses the
                // right offset.
                graphics.drawLine((Integer)cutPathA.xs.elementAt(i), (Integer)cutPathA.ys.elementAt(i), probeX + leftDx, probeY + leftDy);
            }

            if (cuttingBackward) {
                for(i = 0; i < cutPathB.xs.size() - 1; ++i) {
                    graphics.drawLine((Integer)cutPathB.xs.elementAt(i), (Integer)cutPathB.ys.elementAt(i), (Integer)cutPathB.xs.elementAt(i + 1), (Integer)cutPathB.ys.elementAt(i + 1));
                }

                graphics.drawLine((Integer)cutPathB.xs.elementAt(i), (Integer)cutPathB.ys.elementAt(i), probeX + rightDx, probeY + rightDy);
            }

            if (trail.xs.size() != 0) {
                graphics.setColor(255, 219, 166);

                for(i = 0; i < trail.xs.size() - 1; ++i) {
                    graphics.drawLine((Integer)trail.xs.elementAt(i), (Integer)trail.ys.elementAt(i), (Integer)trail.xs.elementAt(i + 1), (Integer)trail.ys.elementAt(i + 1));
                }

                // The trail's live end is the probe point itself.
                graphics.drawLine((Integer)trail.xs.elementAt(i), (Integer)trail.ys.elementAt(i), probeX, probeY);
            }
        } catch (Exception unused) {
        }

    }

    public final void drawCursor(Graphics graphics) {
        // The image's top-left corner is 5 px up and left of the cursor tile.
        graphics.drawImage(cursorImage, cursor.tileX - 5, cursor.tileY - 5, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawBalls(Graphics graphics) {
        graphics.setColor(0, 0, 0);

        // Each ball image's top-left corner is radius px up and left of the ball's position.
        for(int i = 0; i < obstacleCount; ++i) {
            graphics.drawImage(insideCursorImage, balls[i].posX - balls[i].radius, balls[i].posY - balls[i].radius, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void drawSparks(Graphics graphics) {
        graphics.setColor(0, 0, 0);

        for(int i = 0; i < sparkCount; ++i) {
            graphics.drawImage(outsideCursorImage, sparks[i].posX - sparks[i].radius, sparks[i].posY - sparks[i].radius, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * HUD: the scale bar with a 3 px white line that grows as area is removed, then the lives icon
     * and one digit cell. With remainingArea - targetArea = 6000 at the start, scaleStep is 50 and
     * barWidth 120, so the line spans x 4..4. At 3000 it spans 4..64, and at the target it reaches
     * 124.
     */
    public final void drawHud(Graphics graphics) {
        graphics.drawImage(scaleBar, 0, 92, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        int barWidth = (remainingArea - targetArea) / scaleStep;
        // Once remainingArea is below the target, the bar stays full.
        if (barWidth < 0) {
            barWidth = 0;
        }

        graphics.drawLine(4, 94, 124 - barWidth, 94);
        graphics.drawLine(4, 95, 124 - barWidth, 95);
        graphics.drawLine(4, 96, 124 - barWidth, 96);
        graphics.drawImage(cursorImage, 5, 99, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(crossImage, 18, 102, Graphics.TOP | Graphics.LEFT);
        // Clips to one 7 px digit cell and shifts the strip by lives-1 cells. With 4 lives the
        // strip is drawn at x 4, showing its pixels 21..27 at 25..31.
        graphics.setClip(25, 101, 7, 7);
        graphics.drawImage(digitsImage, 25 - (lives - 1) * 7, 101, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits closed polygon src along open cutPath, whose first and last points lie on src edges
     * nodeIdA and nodeIdB (from edgeAtPoint). Part A is src's points from nodeIdB+1 round to
     * nodeIdA plus the path; part B is the points after nodeIdA up to nodeIdB plus the path,
     * normally reversed. Parts holding a ball take obstacle slots; the others are subtracted from
     * remainingArea. Returns false, changing nothing, when src is open, the path is closed or has
     * fewer than 2 points, or either end is on no edge.
     */
    public final boolean cutPolygon(Polygon src, Polygon cutPath, int obstacleIndex) {
        if (src.closed && !cutPath.closed && cutPath.xs.size() > 1) {
            int nodeIdA = collision.edgeAtPoint((Integer)cutPath.xs.elementAt(0), (Integer)cutPath.ys.elementAt(0), src);
            int nodeIdB = collision.edgeAtPoint((Integer)cutPath.xs.elementAt(cutPath.xs.size() - 1), (Integer)cutPath.ys.elementAt(cutPath.ys.size() - 1), src);
            if (nodeIdA != -1 && nodeIdB != -1) {
                // For a 4-point polygon with the path running from edge 0 to edge 2, part A
                // collects points 3 and 0, and part B points 1 and 2.
                int nextPointId = nodeIdB + 1;
                if (nextPointId == src.xs.size()) {
                    nextPointId = 0;
                }

                while(nextPointId != nodeIdA) {
                    newPartA.xs.addElement(src.xs.elementAt(nextPointId));
                    newPartA.ys.addElement(src.ys.elementAt(nextPointId));
                    ++nextPointId;
                    if (nextPointId == src.xs.size()) {
                        nextPointId = 0;
                    }
                }

                // The loop stops with nextPointId equal to nodeIdA, so point nodeIdA is added last
                // and the order test below depends only on forwardA.
                newPartA.xs.addElement(src.xs.elementAt(nextPointId));
                newPartA.ys.addElement(src.ys.elementAt(nextPointId));
                boolean forwardA = true;
                // Both ends lie on one edge, and part A keeps every point, starting after nodeIdA.
                // The path runs forward when its end-minus-start difference has the same sign as
                // the edge's difference from point nodeIdA to the next. For an edge from x 10 to
                // 118 and a path from x 30 to 50, 20*108 > 0, so forward.
                if (nodeIdA == nodeIdB) {
                    int nextNextPointId = nodeIdA + 1;
                    if (nextNextPointId == src.xs.size()) {
                        nextNextPointId = 0;
                    }

                    int nextX = (Integer)src.xs.elementAt(nextNextPointId);
                    int nodeX = (Integer)src.xs.elementAt(nodeIdA);
                    if (nextX != nodeX) {
                        if (((Integer)cutPath.xs.elementAt(cutPath.xs.size() - 1) - (Integer)cutPath.xs.elementAt(0)) * (nextX - nodeX) > 0) {
                            forwardA = true;
                        } else {
                            forwardA = false;
                        }
                    } else {
                        int nextY = (Integer)src.ys.elementAt(nextNextPointId);
                        int nodeY = (Integer)src.ys.elementAt(nodeIdA);
                        if (((Integer)cutPath.ys.elementAt(cutPath.ys.size() - 1) - (Integer)cutPath.ys.elementAt(0)) * (nextY - nodeY) > 0) {
                            forwardA = true;
                        } else {
                            forwardA = false;
                        }
                    }
                }

                if (nodeIdA == nextPointId && forwardA) {
                    for(int k = 0; k < cutPath.xs.size(); ++k) {
                        newPartA.xs.addElement(cutPath.xs.elementAt(k));
                        newPartA.ys.addElement(cutPath.ys.elementAt(k));
                    }
                } else {
                    for(int k = cutPath.xs.size() - 1; k >= 0; --k) {
                        newPartA.xs.addElement(cutPath.xs.elementAt(k));
                        newPartA.ys.addElement(cutPath.ys.elementAt(k));
                    }
                }

                // remove middle points of collinear triples
                for(int k = 0; k < newPartA.xs.size(); ++k) {
                    int nextId = k + 1;
                    int afterNextId = k + 2;
                    if (nextId == newPartA.xs.size()) {
                        nextId = 0;
                    }

                    if (afterNextId >= newPartA.xs.size()) {
                        afterNextId -= newPartA.xs.size();
                    }

                    int v1x = (Integer)newPartA.xs.elementAt(k);
                    int v1y = (Integer)newPartA.ys.elementAt(k);
                    int v2x = (Integer)newPartA.xs.elementAt(nextId);
                    int v2y = (Integer)newPartA.ys.elementAt(nextId);
                    // A point is dropped when it and both its neighbours share x or share y.
                    if (v1x == v2x && v2x == (Integer)newPartA.xs.elementAt(afterNextId) || v1y == v2y && v2y == (Integer)newPartA.ys.elementAt(afterNextId)) {
                        newPartA.xs.removeElementAt(nextId);
                        newPartA.ys.removeElementAt(nextId);
                        // Steps back so the point that moved into nextId is tested against its new
                        // neighbours.
                        --k;
                    }
                }

                // Part B takes the points strictly after nodeIdA up to nodeIdB. When both ends
                // share one edge it takes none, and the path alone forms part B.
                boolean forwardB = true;
                int pointId = nodeIdA;
                if (nodeIdA != nodeIdB) {
                    pointId = nodeIdA + 1;
                    if (pointId == src.xs.size()) {
                        pointId = 0;
                    }

                    while(pointId != nodeIdB) {
                        newPartB.xs.addElement(src.xs.elementAt(pointId));
                        newPartB.ys.addElement(src.ys.elementAt(pointId));
                        ++pointId;
                        if (pointId == src.xs.size()) {
                            pointId = 0;
                        }
                    }

                    newPartB.xs.addElement(src.xs.elementAt(pointId));
                    newPartB.ys.addElement(src.ys.elementAt(pointId));
                } else {
                    int nextId = nodeIdA + 1;
                    if (nextId == src.xs.size()) {
                        nextId = 0;
                    }

                    int nextX = (Integer)src.xs.elementAt(nextId);
                    int nodeX = (Integer)src.xs.elementAt(nodeIdA);
                    if (nextX != nodeX) {
                        // The same direction test as for part A.
                        if (((Integer)cutPath.xs.elementAt(cutPath.xs.size() - 1) - (Integer)cutPath.xs.elementAt(0)) * (nextX - nodeX) > 0) {
                            forwardB = true;
                        } else {
                            forwardB = false;
                        }
                    } else {
                        int nextY = (Integer)src.ys.elementAt(nextId);
                        int nodeY = (Integer)src.ys.elementAt(nodeIdA);
                        if (((Integer)cutPath.ys.elementAt(cutPath.ys.size() - 1) - (Integer)cutPath.ys.elementAt(0)) * (nextY - nodeY) > 0) {
                            forwardB = true;
                        } else {
                            forwardB = false;
                        }
                    }
                }

                // With distinct edges pointId ends at nodeIdB, so the path is always appended
                // reversed. With one shared edge it is appended forward only when forwardB is
                // false.
                boolean defaultOrderB;
                if (forwardB) {
                    defaultOrderB = false;
                } else {
                    defaultOrderB = true;
                }

                if (nodeIdA == pointId && defaultOrderB) {
                    for(int k = 0; k < cutPath.xs.size(); ++k) {
                        newPartB.xs.addElement(cutPath.xs.elementAt(k));
                        newPartB.ys.addElement(cutPath.ys.elementAt(k));
                    }
                } else {
                    for(int k = cutPath.xs.size() - 1; k >= 0; --k) {
                        newPartB.xs.addElement(cutPath.xs.elementAt(k));
                        newPartB.ys.addElement(cutPath.ys.elementAt(k));
                    }
                }

                for(int k = 0; k < newPartB.xs.size(); ++k) {
                    int nextId = k + 1;
                    int afterNextId = k + 2;
                    if (nextId == newPartB.xs.size()) {
                        nextId = 0;
                    }

                    if (afterNextId >= newPartB.xs.size()) {
                        afterNextId -= newPartB.xs.size();
                    }

                    int v1x = (Integer)newPartB.xs.elementAt(k);
                    int v1y = (Integer)newPartB.ys.elementAt(k);
                    int v2x = (Integer)newPartB.xs.elementAt(nextId);
                    int v2y = (Integer)newPartB.ys.elementAt(nextId);
                    if (v1x == v2x && v2x == (Integer)newPartB.xs.elementAt(afterNextId) || v1y == v2y && v2y == (Integer)newPartB.ys.elementAt(afterNextId)) {
                        newPartB.xs.removeElementAt(nextId);
                        newPartB.ys.removeElementAt(nextId);
                        --k;
                    }
                }

                // The slot is replaced by an empty polygon, and part A refills it only if a ball
                // is inside part A.
                obstacles[obstacleIndex] = new Polygon(true);

                int i;
                // The first ball found inside part A claims this slot for it.
                for(i = 0; i < obstacleCount; ++i) {
                    if (collision.isInsidePolygon(balls[i].posX, balls[i].posY, newPartA)) {
                        balls[i].kind = obstacleIndex;

                        for(int k = 0; k < newPartA.xs.size(); ++k) {
                            obstacles[obstacleIndex].xs.addElement(newPartA.xs.elementAt(k));
                            obstacles[obstacleIndex].ys.addElement(newPartA.ys.elementAt(k));
                        }

                        obstacles[obstacleIndex].computeArea();
                        break;
                    }
                }

                // No ball is inside, so the piece is removed and its area subtracted.
                if (i == obstacleCount) {
                    remainingArea -= newPartA.computeArea();
                }

                // Part B goes to the first slot with no points. If part A was dropped, that is the
                // slot just emptied unless an earlier slot is also empty.
                int freeSlot;
                for(freeSlot = 0; freeSlot < obstacleCount && obstacles[freeSlot].xs.size() != 0; ++freeSlot) {
                }

                for(i = 0; i < obstacleCount; ++i) {
                    if (collision.isInsidePolygon(balls[i].posX, balls[i].posY, newPartB)) {
                        balls[i].kind = freeSlot;

                        for(int k = 0; k < newPartB.xs.size(); ++k) {
                            obstacles[freeSlot].xs.addElement(newPartB.xs.elementAt(k));
                            obstacles[freeSlot].ys.addElement(newPartB.ys.elementAt(k));
                        }

                        obstacles[freeSlot].computeArea();
                        break;
                    }
                }

                if (i == obstacleCount) {
                    remainingArea -= newPartB.computeArea();
                }

                newPartA.xs.removeAllElements();
                newPartA.ys.removeAllElements();
                newPartB.xs.removeAllElements();
                newPartB.ys.removeAllElements();

                // Every ball's kind is recomputed from containment; a ball found inside several
                // slots takes the last one.
                for(i = 0; i < obstacleCount; ++i) {
                    for(int k = 0; k < obstacleCount; ++k) {
                        if (collision.isInsidePolygon(balls[i].posX, balls[i].posY, obstacles[k])) {
                            balls[i].kind = k;
                        }
                    }
                }

                System.gc();
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Builds a stage: puts the cursor at (9,9) with all cut state cleared, sizes the arrays from
     * the level's counts, places balls inside the start rectangle and sparks around it, and loads
     * the stage backdrop.
     */
    public final void startLevel() {
        cursor = new Tracker(9, 9);
        lastCursorX = 9;
        lastCursorY = 9;
        safeX = 9;
        safeY = 9;
        probeX = 9;
        probeY = 9;
        cuttingForward = false;
        cuttingBackward = false;
        turning = false;
        startX1 = 0;
        startX2 = 0;
        endX1 = 0;
        endX2 = 0;
        startY1 = 0;
        startY2 = 0;
        endY1 = 0;
        endY2 = 0;
        hitX = 0;
        hitY = 0;

        // This still uses the previous stage's count and arrays; on the very first stage
        // obstacleCount is 0, so the loop does nothing.
        for(int i = 0; i < obstacleCount; ++i) {
            armed[i] = true;
            tracing[i] = false;
        }

        cutPathA.xs.removeAllElements();
        cutPathB.xs.removeAllElements();
        trail.xs.removeAllElements();
        cutPathA.ys.removeAllElements();
        cutPathB.ys.removeAllElements();
        trail.ys.removeAllElements();
        cursor.reset();
        cuttingForward = false;
        cuttingBackward = false;
        lastHit = false;
        turning = false;
        resetPending = true;
        // Slot and spark counts per level: 1/1, 1/2, 2/2, 2/3, then 3/3 for levels 5 to 7.
        switch(level) {
        case 1:
            obstacleCount = 1;
            sparkCount = 1;
            break;
        case 2:
            obstacleCount = 1;
            sparkCount = 2;
            break;
        case 3:
            obstacleCount = 2;
            sparkCount = 2;
            break;
        case 4:
            obstacleCount = 2;
            sparkCount = 3;
            break;
        case 5:
            obstacleCount = 3;
            sparkCount = 3;
            break;
        case 6:
            obstacleCount = 3;
            sparkCount = 3;
            break;
        case 7:
            obstacleCount = 3;
            sparkCount = 3;
            break;
        default:
            break;
        }

        // Level 3 has 2 slots, so its stages end once remainingArea falls below 3000.
        targetArea = 1500 * obstacleCount;
        balls = new MovingBody[obstacleCount];
        sparks = new MovingBody[sparkCount];
        obstacles = new Polygon[obstacleCount];
        tracing = new boolean[obstacleCount];
        armed = new boolean[obstacleCount];

        int sparkX;
        int sparkDx;
        int sparkDy;
        int sparkY;
        for(int i = 0; i < obstacleCount; ++i) {
            // nextInt()%2 is -1, 0 or 1, so its abs minus 1 is -1 or 0, and the 0 becomes 1: each
            // axis gets -1 or 1.
            int dx = Math.abs(random.nextInt() % 2) - 1;
            int dy = Math.abs(random.nextInt() % 2) - 1;
            if (dx == 0) {
                dx = 1;
            }

            if (dy == 0) {
                dy = 1;
            }

            // Balls start at x 15..112 and y 15..72, within the start rectangle at x 10..118 and y
            // 10..82.
            balls[i] = new MovingBody(dx, dy, Math.abs(random.nextInt() % 98) + 15, Math.abs(random.nextInt() % 58) + 15, 2, 0);
            armed[i] = true;
            tracing[i] = false;
            obstacles[i] = new Polygon(true);
        }

        for(int i = 0; i < sparkCount; ++i) {
            // The same ±1 draw as for the balls.
            sparkDx = Math.abs(random.nextInt() % 2) - 1;
            sparkDy = Math.abs(random.nextInt() % 2) - 1;
            if (sparkDx == 0) {
                sparkDx = 1;
            }

            if (sparkDy == 0) {
                sparkDy = 1;
            }

            sparkX = 0;
            sparkY = 0;
            // start on a random side of the field
            switch(Math.abs(random.nextInt() % 4)) {
            case 0:
                // Spark ranges: case 0 x 5..122, y 2..6; case 1 x 5..122, y 82..86; case 2 x 2..6,
                // y 5..85; case 3 x 120..124, y 5..85.
                sparkX = Math.abs(random.nextInt() % 118) + 5;
                sparkY = Math.abs(random.nextInt() % 5) + 2;
                break;
            case 1:
                sparkX = Math.abs(random.nextInt() % 118) + 5;
                sparkY = Math.abs(random.nextInt() % 5) + 82;
                break;
            case 2:
                sparkX = Math.abs(random.nextInt() % 5) + 2;
                sparkY = Math.abs(random.nextInt() % 81) + 5;
                break;
            case 3:
                sparkX = Math.abs(random.nextInt() % 5) + 120;
                sparkY = Math.abs(random.nextInt() % 81) + 5;
                break;
            default:
                break;
            }

            sparks[i] = new MovingBody(sparkDx, sparkDy, sparkX, sparkY, 2, -1);
        }

        // Slot 0 starts as the rectangle (10,10), (118,10), (118,82), (10,82), using 128 - 10 and
        // 110 - 10 - 18.
        obstacles[0].xs.addElement(new Integer(10));
        obstacles[0].ys.addElement(new Integer(10));
        obstacles[0].xs.addElement(new Integer(fieldWidth - 10));
        obstacles[0].ys.addElement(new Integer(10));
        obstacles[0].xs.addElement(new Integer(fieldWidth - 10));
        obstacles[0].ys.addElement(new Integer(fieldHeight - 10 - 18));
        obstacles[0].xs.addElement(new Integer(10));
        obstacles[0].ys.addElement(new Integer(fieldHeight - 10 - 18));
        // remainingArea starts as slot 0's area.
        remainingArea = obstacles[0].computeArea();
        // The HUD scale, so the bar spans 120 px from the starting area down to targetArea.
        scaleStep = (remainingArea - targetArea) / 120;
        levelImage = null;

        try {
            // The backdrop is chosen by stage: stage 3 loads /Solbenex/graphics/image/3I.png.
            levelImage = Image.createImage("/Solbenex/graphics/image/" + stage + "I.png");
        } catch (IOException unused) {
        }

        System.gc();
    }

    /**
     * Applies the pending key in play. Any key clears resetPending. On a cleared stage the key
     * builds the next stage, or at stage 8 sets won. The left soft key opens the in-game menu.
     * Direction keys steer through setDx or setDy with ±40.
     */
    public final void moveCursor() {
        if (keyPending || softKeyLeft) {
            resetPending = false;
            // The left soft key opens the menu even on a cleared stage, except after the last
            // stage.
            if (showingResult && (!softKeyLeft || stage == 8)) {
                if (stage != 8) {
                    keyPending = false;
                    screen = 1;
                    resetPending = false;
                } else {
                    won = true;
                }

            } else {
                if (softKeyLeft) {
                    softKeyLeft = false;
                    this.removeCommand(midlet.menuCommand);
                    this.addCommand(midlet.selectCommand);
                    screen = 6;
                    menuBackground = null;
                    try {
                        menuBackground = Image.createImage("/Solbenex/graphics/MenuBack.png");
                    } catch (IOException unused) {
                    }

                    vibrationIcon = null;

                    try {
                        vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                    } catch (IOException unused) {
                    }

                    newGameOnImage = null;

                    try {
                        newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                    } catch (IOException unused) {
                    }

                    newGameOffImage = null;

                    try {
                        newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                    } catch (IOException unused) {
                    }

                    helpOnImage = null;

                    try {
                        helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                    } catch (IOException unused) {
                    }

                    helpOffImage = null;

                    try {
                        helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                    } catch (IOException unused) {
                    }

                    continueOnImage = null;

                    try {
                        continueOnImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Onn.png");
                    } catch (IOException unused) {
                    }

                    continueOffImage = null;

                    try {
                        continueOffImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Off.png");
                    } catch (IOException unused) {
                    }

                    exitOnImage = null;

                    try {
                        exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                    } catch (IOException unused) {
                    }

                    exitOffImage = null;

                    try {
                        exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                    } catch (IOException unused) {
                    }

                    menuImage = null;

                    try {
                        menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                    } catch (IOException unused) {
                    }

                    scaleBar = null;
                    cursorImage = null;
                    crossImage = null;
                    pressKeyImage = null;
                    insideCursorImage = null;
                    outsideCursorImage = null;
                    // The menu opens on entry 0, the entry drawn only in the in-game menu.
                    menuIndex = 0;
                    menuSize = 4;
                    System.gc();
                    keyPending = false;
                    return;
                }

                // Turns are rate-limited: one is accepted only after more than 5 px of travel
                // since the last turn, or while the cursor is idle. Otherwise keyPending stays set
                // and the key is retried each tick. After a turn at (40,40) heading right, the
                // next is taken once x reaches 46.
                if (Math.abs(lastCursorX - cursor.tileX) > 5 || Math.abs(lastCursorY - cursor.tileY) > 5 || cursor.signDx() == 0 && cursor.signDy() == 0) {
                    lastCursorX = cursor.tileX;
                    lastCursorY = cursor.tileY;
                    // During a cut only a turn across the current axis is accepted.
                    if (gameAction == LEFT || keyCode == KEY_NUM4) {
                        if (!cuttingForward && !cuttingBackward) {
                            cursor.setDx(-40);
                        } else if (cursor.isDxIdle()) {
                            directionOverride = true;
                            leftDy = -1;
                            rightDy = 1;
                            cursor.setDx(-40);
                            if (cuttingForward) {
                                cutPathA.xs.addElement(new Integer(cursor.tileX + leftDx));
                                cutPathA.ys.addElement(new Integer(cursor.tileY + leftDy));
                            }

                            if (cuttingBackward) {
                                cutPathB.xs.addElement(new Integer(cursor.tileX + rightDx));
                                cutPathB.ys.addElement(new Integer(cursor.tileY + rightDy));
                            }

                            if (cuttingBackward || cuttingForward) {
                                trail.xs.addElement(new Integer(cursor.tileX));
                                trail.ys.addElement(new Integer(cursor.tileY));
                            }
                        }
                    } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                        if (!cuttingForward && !cuttingBackward) {
                            cursor.setDx(40);
                        } else if (cursor.isDxIdle()) {
                            directionOverride = true;
                            leftDy = 1;
                            rightDy = -1;
                            cursor.setDx(40);
                            if (cuttingForward) {
                                cutPathA.xs.addElement(new Integer(cursor.tileX + leftDx));
                                cutPathA.ys.addElement(new Integer(cursor.tileY + leftDy));
                            }

                            if (cuttingBackward) {
                                cutPathB.xs.addElement(new Integer(cursor.tileX + rightDx));
                                cutPathB.ys.addElement(new Integer(cursor.tileY + rightDy));
                            }

                            if (cuttingBackward || cuttingForward) {
                                trail.xs.addElement(new Integer(cursor.tileX));
                                trail.ys.addElement(new Integer(cursor.tileY));
                            }
                        }
                    } else if (gameAction == UP || keyCode == KEY_NUM2) {
                        if (!cuttingForward && !cuttingBackward) {
                            cursor.setDy(-40);
                        } else if (cursor.isDyIdle()) {
                            directionOverride = true;
                            leftDx = 1;
                            rightDx = -1;
                            cursor.setDy(-40);
                            if (cuttingForward) {
                                cutPathA.xs.addElement(new Integer(cursor.tileX + leftDx));
                                cutPathA.ys.addElement(new Integer(cursor.tileY + leftDy));
                            }

                            if (cuttingBackward) {
                                cutPathB.xs.addElement(new Integer(cursor.tileX + rightDx));
                                cutPathB.ys.addElement(new Integer(cursor.tileY + rightDy));
                            }

                            if (cuttingBackward || cuttingForward) {
                                trail.xs.addElement(new Integer(cursor.tileX));
                                trail.ys.addElement(new Integer(cursor.tileY));
                            }
                        }
                    } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                        if (!cuttingForward && !cuttingBackward) {
                            cursor.setDy(40);
                        } else if (cursor.isDyIdle()) {
                            directionOverride = true;
                            leftDx = -1;
                            rightDx = 1;
                            cursor.setDy(40);
                            if (cuttingForward) {
                                cutPathA.xs.addElement(new Integer(cursor.tileX + leftDx));
                                cutPathA.ys.addElement(new Integer(cursor.tileY + leftDy));
                            }

                            if (cuttingBackward) {
                                cutPathB.xs.addElement(new Integer(cursor.tileX + rightDx));
                                cutPathB.ys.addElement(new Integer(cursor.tileY + rightDy));
                            }

                            if (cuttingBackward || cuttingForward) {
                                trail.xs.addElement(new Integer(cursor.tileX));
                                trail.ys.addElement(new Integer(cursor.tileY));
                            }
                        }
                    }

                    // Cleared only when a turn was considered, so a key pressed too early is held
                    // over.
                    keyPending = false;
                }
            }
        }
    }

    /**
     * Keys for the menus, help and setup screens (3 to 6). keyPending is always cleared at the
     * end, and on the setup screen a pending release clears both held arrows.
     */
    public final void handleInput() {
        // With no key or soft-key request the screen branches are skipped, but the release
        // handling at the end still runs.
        if (keyPending || softKeyLeft || softKeyRight) {
            if (screen == 3 || screen == 6) {
                // Select is the left soft key, '5' or FIRE. Otherwise UP/'2' and DOWN/'8'
                // move the selection.
                if (!softKeyLeft && keyCode != KEY_NUM5 && gameAction != FIRE) {
                    if (gameAction == UP || keyCode == KEY_NUM2) {
                        --menuIndex;
                        // Up wraps from the first entry to the last: 1 to 3 in the main menu, 0 to
                        // 3 in game. Down wraps from 3 back to 1 or to 0.
                        if (menuIndex < 1 && !inGame || menuIndex < 0 && inGame) {
                            menuIndex = menuSize - 1;
                        }
                    } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                        ++menuIndex;
                        if (menuIndex == menuSize) {
                            if (inGame) {
                                menuIndex = 0;
                            } else {
                                menuIndex = 1;
                            }
                        }
                    }
                } else {
                    softKeyLeft = false;
                    keyPending = false;
                    // Entry 0 resumes play: the menu images are swapped for the play images, and
                    // timestamp is reset so the first dt after the menu is near zero.
                    if (menuIndex == 0) {
                        this.addCommand(midlet.menuCommand);
                        this.removeCommand(midlet.selectCommand);
                        screen = 2;
                        vibrationIcon = null;
                        newGameOnImage = null;
                        newGameOffImage = null;
                        helpOnImage = null;
                        helpOffImage = null;
                        exitOnImage = null;
                        exitOffImage = null;
                        continueOnImage = null;
                        continueOffImage = null;
                        menuImage = null;
                        scaleBar = null;

                        try {
                            scaleBar = Image.createImage("/Solbenex/graphics/shkalaDown.png");
                        } catch (IOException unused) {
                        }

                        cursorImage = null;

                        try {
                            cursorImage = Image.createImage("/Solbenex/graphics/cutKursor.png");
                        } catch (IOException unused) {
                        }

                        crossImage = null;

                        try {
                            crossImage = Image.createImage("/Solbenex/graphics/krestik.png");
                        } catch (IOException unused) {
                        }

                        insideCursorImage = null;

                        try {
                            insideCursorImage = Image.createImage("/Solbenex/graphics/insideKursor.png");
                        } catch (IOException unused) {
                        }

                        outsideCursorImage = null;

                        try {
                            outsideCursorImage = Image.createImage("/Solbenex/graphics/outsideKursor.png");
                        } catch (IOException unused) {
                        }

                        pressKeyImage = null;

                        try {
                            pressKeyImage = Image.createImage("/Solbenex/graphics/pressKey.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                        inGame = true;
                        keyPending = false;
                        timestamp = (int)System.currentTimeMillis();
                    } else if (menuIndex == 1) {
                        this.addCommand(midlet.backCommand);
                        this.addCommand(midlet.startCommand);
                        this.removeCommand(midlet.selectCommand);
                        stage = 1;
                        screen = 5;
                        vibrationIcon = null;
                        newGameOnImage = null;
                        newGameOffImage = null;
                        helpOnImage = null;
                        helpOffImage = null;
                        exitOnImage = null;
                        exitOffImage = null;
                        continueOnImage = null;
                        continueOffImage = null;
                        menuImage = null;
                        menuBackground = null;

                        try {
                            menuBackground = Image.createImage("/Solbenex/graphics/setupMenuImage.png");
                        } catch (IOException unused) {
                        }

                        leftArrow = null;

                        try {
                            leftArrow = Image.createImage("/Solbenex/graphics/left.png");
                        } catch (IOException unused) {
                        }

                        rightArrow = null;

                        try {
                            rightArrow = Image.createImage("/Solbenex/graphics/right.png");
                        } catch (IOException unused) {
                        }

                        digitsImage = null;

                        try {
                            digitsImage = Image.createImage("/Solbenex/graphics/cifriopt.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                        return;
                    } else if (menuIndex == 2) {
                        this.addCommand(midlet.helpBackCommand);
                        this.removeCommand(midlet.selectCommand);
                        screen = 4;
                        vibrationIcon = null;
                        newGameOnImage = null;
                        newGameOffImage = null;
                        helpOnImage = null;
                        helpOffImage = null;
                        exitOnImage = null;
                        exitOffImage = null;
                        menuImage = null;
                        helpButtonImage = null;

                        try {
                            helpButtonImage = Image.createImage("/Solbenex/graphics/helpknopka.png");
                        } catch (IOException unused) {
                        }

                        helpImage = null;

                        try {
                            helpImage = Image.createImage("/Solbenex/graphics/help.png");
                        } catch (IOException unused) {
                        }

                        backButtonImage = null;

                        try {
                            backButtonImage = Image.createImage("/Solbenex/graphics/Back.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                    } else {
                        running = false;
                        midlet.notifyDestroyed();
                        keyPending = false;
                        return;
                    }

                    // Only the help and resume branches reach this; the setup and exit branches
                    // return early.
                    needsRepaint = true;
                }
            } else if (screen == 4) {
                // Back from help returns to the menu that matches inGame. menuBackground was kept,
                // so only the menu items reload.
                if (softKeyRight) {
                    softKeyRight = false;
                    this.removeCommand(midlet.helpBackCommand);
                    this.addCommand(midlet.selectCommand);
                    if (!inGame) {
                        screen = 3;
                        helpButtonImage = null;
                        helpImage = null;
                        backButtonImage = null;
                        vibrationIcon = null;

                        try {
                            vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                        } catch (IOException unused) {
                        }

                        newGameOnImage = null;

                        try {
                            newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                        } catch (IOException unused) {
                        }

                        newGameOffImage = null;

                        try {
                            newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                        } catch (IOException unused) {
                        }

                        helpOnImage = null;

                        try {
                            helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                        } catch (IOException unused) {
                        }

                        helpOffImage = null;

                        try {
                            helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                        } catch (IOException unused) {
                        }

                        exitOnImage = null;

                        try {
                            exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                        } catch (IOException unused) {
                        }

                        exitOffImage = null;

                        try {
                            exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                        } catch (IOException unused) {
                        }

                        menuImage = null;

                        try {
                            menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                    } else {
                        screen = 6;
                        vibrationIcon = null;

                        try {
                            vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                        } catch (IOException unused) {
                        }

                        newGameOnImage = null;

                        try {
                            newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                        } catch (IOException unused) {
                        }

                        newGameOffImage = null;

                        try {
                            newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                        } catch (IOException unused) {
                        }

                        helpOnImage = null;

                        try {
                            helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                        } catch (IOException unused) {
                        }

                        helpOffImage = null;

                        try {
                            helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                        } catch (IOException unused) {
                        }

                        continueOnImage = null;

                        try {
                            continueOnImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Onn.png");
                        } catch (IOException unused) {
                        }

                        continueOffImage = null;

                        try {
                            continueOffImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Off.png");
                        } catch (IOException unused) {
                        }

                        exitOnImage = null;

                        try {
                            exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                        } catch (IOException unused) {
                        }

                        exitOffImage = null;

                        try {
                            exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                        } catch (IOException unused) {
                        }

                        menuImage = null;

                        try {
                            menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                        } catch (IOException unused) {
                        }
                    }

                    keyPending = false;
                    return;
                }
            } else if (screen == 5) {
                // Back from setup: screen is set to 3, then replaced by 6 when a game is under
                // way, and the setup backdrop is swapped back for the menu one.
                if (softKeyRight) {
                    softKeyRight = false;
                    this.removeCommand(midlet.backCommand);
                    this.removeCommand(midlet.startCommand);
                    this.addCommand(midlet.selectCommand);
                    leftHeld = false;
                    rightHeld = false;
                    screen = 3;
                    leftArrow = null;
                    rightArrow = null;
                    if (!inGame) {
                        menuBackground = null;
                        try {
                            menuBackground = Image.createImage("/Solbenex/graphics/MenuBack.png");
                        } catch (IOException unused) {
                        }

                        vibrationIcon = null;

                        try {
                            vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                        } catch (IOException unused) {
                        }

                        newGameOnImage = null;

                        try {
                            newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                        } catch (IOException unused) {
                        }

                        newGameOffImage = null;

                        try {
                            newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                        } catch (IOException unused) {
                        }

                        helpOnImage = null;

                        try {
                            helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                        } catch (IOException unused) {
                        }

                        helpOffImage = null;

                        try {
                            helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                        } catch (IOException unused) {
                        }

                        exitOnImage = null;

                        try {
                            exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                        } catch (IOException unused) {
                        }

                        exitOffImage = null;

                        try {
                            exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                        } catch (IOException unused) {
                        }

                        menuImage = null;

                        try {
                            menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                    } else {
                        screen = 6;
                        menuBackground = null;

                        try {
                            menuBackground = Image.createImage("/Solbenex/graphics/MenuBack.png");
                        } catch (IOException unused) {
                        }

                        vibrationIcon = null;

                        try {
                            vibrationIcon = Image.createImage("/Solbenex/graphics/vibrat'.png");
                        } catch (IOException unused) {
                        }

                        newGameOnImage = null;

                        try {
                            newGameOnImage = Image.createImage("/Solbenex/graphics/Menu_newgameOnn.png");
                        } catch (IOException unused) {
                        }

                        newGameOffImage = null;

                        try {
                            newGameOffImage = Image.createImage("/Solbenex/graphics/Menu_newgameOff.png");
                        } catch (IOException unused) {
                        }

                        helpOnImage = null;

                        try {
                            helpOnImage = Image.createImage("/Solbenex/graphics/Menu_helpOnn.png");
                        } catch (IOException unused) {
                        }

                        helpOffImage = null;

                        try {
                            helpOffImage = Image.createImage("/Solbenex/graphics/Menu_helpOff.png");
                        } catch (IOException unused) {
                        }

                        continueOnImage = null;

                        try {
                            continueOnImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Onn.png");
                        } catch (IOException unused) {
                        }

                        continueOffImage = null;

                        try {
                            continueOffImage = Image.createImage("/Solbenex/graphics/Menu_prodolgit'Off.png");
                        } catch (IOException unused) {
                        }

                        exitOnImage = null;

                        try {
                            exitOnImage = Image.createImage("/Solbenex/graphics/Menu_exitOnn.png");
                        } catch (IOException unused) {
                        }

                        exitOffImage = null;

                        try {
                            exitOffImage = Image.createImage("/Solbenex/graphics/Menu_exitOff.png");
                        } catch (IOException unused) {
                        }

                        menuImage = null;

                        try {
                            menuImage = Image.createImage("/Solbenex/graphics/Menu.png");
                        } catch (IOException unused) {
                        }

                        System.gc();
                    }

                    keyPending = false;
                    return;
                }

                // The left soft key, or FIRE/5 below, starts the game: screen 1 builds the stage
                // on the next pass with 4 lives, and digitsImage is reloaded for the HUD.
                if (softKeyLeft) {
                    softKeyLeft = false;
                    this.removeCommand(midlet.backCommand);
                    this.removeCommand(midlet.startCommand);
                    this.addCommand(midlet.menuCommand);
                    screen = 1;
                    menuBackground = null;
                    leftArrow = null;
                    rightArrow = null;
                    scaleBar = null;
                    try {
                        scaleBar = Image.createImage("/Solbenex/graphics/shkalaDown.png");
                    } catch (IOException unused) {
                    }

                    cursorImage = null;

                    try {
                        cursorImage = Image.createImage("/Solbenex/graphics/cutKursor.png");
                    } catch (IOException unused) {
                    }

                    crossImage = null;

                    try {
                        crossImage = Image.createImage("/Solbenex/graphics/krestik.png");
                    } catch (IOException unused) {
                    }

                    pressKeyImage = null;

                    try {
                        pressKeyImage = Image.createImage("/Solbenex/graphics/pressKey.png");
                    } catch (IOException unused) {
                    }

                    insideCursorImage = null;

                    try {
                        insideCursorImage = Image.createImage("/Solbenex/graphics/insideKursor.png");
                    } catch (IOException unused) {
                    }

                    outsideCursorImage = null;

                    try {
                        outsideCursorImage = Image.createImage("/Solbenex/graphics/outsideKursor.png");
                    } catch (IOException unused) {
                    }

                    digitsImage = null;

                    try {
                        digitsImage = Image.createImage("/Solbenex/graphics/cifrismall.png");
                    } catch (IOException unused) {
                    }

                    System.gc();
                    inGame = true;
                    lives = 4;
                    keyPending = false;
                    leftHeld = false;
                    rightHeld = false;
                    return;
                }

                // Arrow keys only mark the held state; updateSetup does the level stepping.
                if (gameAction == LEFT || keyCode == KEY_NUM4) {
                    keyHeld = true;
                    leftHeld = true;
                } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                    keyHeld = true;
                    rightHeld = true;
                } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
                    // Does the same as the left soft key branch above.
                    softKeyLeft = false;
                    this.removeCommand(midlet.backCommand);
                    this.removeCommand(midlet.startCommand);
                    this.addCommand(midlet.menuCommand);
                    screen = 1;
                    menuBackground = null;
                    leftArrow = null;
                    rightArrow = null;
                    scaleBar = null;

                    try {
                        scaleBar = Image.createImage("/Solbenex/graphics/shkalaDown.png");
                    } catch (IOException unused) {
                    }

                    cursorImage = null;

                    try {
                        cursorImage = Image.createImage("/Solbenex/graphics/cutKursor.png");
                    } catch (IOException unused) {
                    }

                    crossImage = null;

                    try {
                        crossImage = Image.createImage("/Solbenex/graphics/krestik.png");
                    } catch (IOException unused) {
                    }

                    pressKeyImage = null;

                    try {
                        pressKeyImage = Image.createImage("/Solbenex/graphics/pressKey.png");
                    } catch (IOException unused) {
                    }

                    insideCursorImage = null;

                    try {
                        insideCursorImage = Image.createImage("/Solbenex/graphics/insideKursor.png");
                    } catch (IOException unused) {
                    }

                    outsideCursorImage = null;

                    try {
                        outsideCursorImage = Image.createImage("/Solbenex/graphics/outsideKursor.png");
                    } catch (IOException unused) {
                    }

                    digitsImage = null;

                    try {
                        digitsImage = Image.createImage("/Solbenex/graphics/cifrismall.png");
                    } catch (IOException unused) {
                    }

                    System.gc();
                    inGame = true;
                    lives = 4;
                    keyPending = false;
                    leftHeld = false;
                    rightHeld = false;
                }
            }
        }

        keyPending = false;
        // A release carries no key code, so it clears both arrows.
        if (releasePending && screen == 5) {
            leftHeld = false;
            rightHeld = false;
        }

        releasePending = false;
    }

    /**
     * Runs on the event thread: records the key and its game action, then flags it for the game
     * loop.
     */
    public final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        gameAction = this.getGameAction(this.keyCode);
        keyPending = true;
    }

    /**
     * A release is only flagged; handleInput acts on it on the setup screen.
     */
    public final void keyReleased(int key) {
        releasePending = true;
    }
}
