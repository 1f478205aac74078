/*
 * Runs a side-scrolling shooter on a 240×320 MIDP GameCanvas. A background thread loops every 40
 * ms: it handles at most one buffered key press, advances the current state, repaints
 * synchronously, and then starts or stops the music. An integer state picks both the update step
 * in run and the screen drawn in paint, and it moves through the splash, the menus, the text
 * pages, play, game over, name entry and a high-score table. During play the player moves forward
 * in world coordinates while the layer view window follows it, two tiled terrain layers and two
 * building sprites leapfrog ahead, and the enemies, one shared enemy bolt and up to five missiles
 * are moved and collision-tested each frame. The five best scores live in a record store that is
 * read back sorted by this class's compare method, and the class carries its own pseudo-random
 * generator and 13-bit fixed-point arithmetic, which it uses for frame timing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements RecordComparator so that loadScores can enumerate the score records ordered by their
 * leading int. Runnable supplies the game loop that start launches on its own thread.
 */
public final class TorpedoCanvas extends GameCanvas implements Runnable, RecordComparator {

    private Thread thread;
    /**
     * Loop flag for run. It turns false only when the EXIT_GAME prompt is confirmed or the right
     * soft key is pressed in state 50, and after that run leaves its loop and calls destroyApp on
     * the midlet.
     */
    private boolean running;
    private GameMIDlet midlet;
    // Menu
    private final static int INTRO = -1;
    /**
     * Besides these named states the code uses literals: 20 is play, 21 a timed game-over screen,
     * 12 name entry, 13 the high-score table, 30 the resume prompt shown after the canvas was
     * hidden, and 50 the expired notice. STARTUP_MENU, PAUSE_MENU and SOUND_MENU also serve as row
     * indexes into the menu label tables, because resetMenu and drawMenu index those tables with
     * state.
     */
    private final static int STARTUP_MENU = 0;
    private final static int PAUSE_MENU = 1;
    private final static int SOUND_MENU = 2;
    private final static int HELP = 3;
    private final static int ABOUT = 11;
    private final static int LANGUAGE_MENU = 6;
    private final static int QUIT_GAME = 22;
    private final static int EXIT_GAME = 23;
    private final static int ACTIVATION = -2;
    private int state = INTRO;

    // Text 
    private final int ENGLISH = 2;
    /**
     * A value of 0 selects the *Tc strings, 1 selects the *Sc strings, and any other value selects
     * the *En strings. Every text branch in paint, the wrapping calls and resetMenu make this same
     * three-way choice.
     */
    private int language = ENGLISH;
    private final String[][] menuLabelsTc = {
        {"開始", "分數", "聲音", "語言", "幫助", "關於", "退出"}, {"重新開始", "聲音", "離開"}, {"關", "低", "中", "高"},
        {"繁體中文", "簡體中文", "英文"}, {"繼續", "新遊戲"}
    };
    private final String[][] menuLabelsSc = {
        {"开始", "分数", "声音", "語言", "帮助", "关于", "退出"}, {"重新开始", "声音", "离开"},
        {"关", "低", "中", "高"}, {"繁体中文", "简体中文", "英文"}, {"继续", "新游戏"}
    };
    /**
     * English rows: row 0 is the startup menu, whose six positions match the cases 0 to 5 in
     * handleSoftKey; row 1 is the pause menu; row 2 holds the sound levels, where the row index
     * becomes soundSetting and volumeLevel; row 3 holds the resume choices. The Chinese tables
     * have an extra language entry in row 0 and a row of language names.
     */
    private final String[][] menuLabelsEn = {
        {"PLAY GAME", "HIGHSCORES", "SOUNDS", "HELP", "ABOUT", "EXIT"}, {"RESUME", "SOUNDS", "QUIT"},
        {"OFF", "LOW", "MEDIUM", "HIGH"}, {"CONTINUE GAME", "NEW GAME"}
    };
    /**
     * The long texts use '~' as a forced line break for wrapText. The sequence '~ ~' produces an
     * empty line, because the lone space is stored as a line. Two '~' in a row produce no empty
     * line, because a '~' that is the first character of a line stores nothing.
     */
    private final String aboutTc = " 海底總動員之奇幻歷險 1.0© 2009~ ~版權所有.~ ~遊戲開發和發行: BLUEFIN STUDIO~";
    private final String aboutSc = " 海底总动员之奇幻历险 1.0© 2009 ~ ~版权所有.~ ~游戏开发和发行 :BLUEFIN STUDIO~";
    private final String aboutEn = "TORPEDO ALERT VERSION 1.0 ~© 2012 ALL RIGHTS RESERVED.~ ~GAME DEVELOPED AND PUBLISHED BY~BLUEFIN STUDIO.~ ~[CREDITS]~ ~GAME DESIGN : ~ALEX MORGAN~ ~PROGRAMMERS : ~ALEX MORGAN~SAM RIVERS~Jordan Vale~ ~ARTISTS : ~CHRIS LANE~ ~TESTER :~Jordan";
    private final String helpTc = "儘可能游得越遠越好.~ 小心週遭的敵人,按任一鍵開始飛行~按射擊鍵來噴射火焰.~按左右軟鍵可暫~停遊戲";
    private final String helpSc = "尽可能的飞的越远越好. ~小心周遭的敌人.~按任一键开始飞行. ~按射击键来喷射火焰.~按左右软键可暂~停游戏";
    private final String helpEn = "The world is at war and you are the best hope for the forces of good.~Fly as far as you can beyond enemy lines and strike down those who oppose your mission.~Press any key to rise in the water. ~Press FIRE key to fire missiles.~~Press RSK to pause the game.";
    /**
     * handleSoftKey wraps these prompts into wrappedLines just before it enters QUIT_GAME or
     * EXIT_GAME. paint then shows them as a text page with YES on the left soft key and NO on the
     * right.
     */
    private final String quitPromptTc = "確認離開遊戲?";
    private final String quitPromptSc = "确认离开游戏?";
    private final String quitPromptEn = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    private final String exitPromptTc = "確認退出遊戲?";
    private final String exitPromptSc = "确认退出游戏 ?";
    private final String exitPromptEn = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    /**
     * The constructor wraps this question so that the ACTIVATION page already has text. YES there
     * sets soundSetting and lastChoice to 1, and NO sets both to 0.
     */
    private final String soundPromptTc = "遊戲進行中開聲音?";
    private final String soundPromptSc = "游戏进行中开声音?";
    private final String soundPromptEn = "DO YOU WANT SOUND IN THE GAME?";
    // Menu List
    private String[] playerNames;
    /**
     * After loadScores, index 0 holds the highest score and index 4 the lowest. That is why
     * qualifiesForHighScore and submitScore work on index 4 and the HUD shows index 0 as BEST.
     * playerNames is kept in the same order.
     */
    private int[] scores;
    
    private Image percyImage, textImage, arrowsImage, hudImage;
    // Class variables
    private int frameCounter;
    // Sounds support
    private final String[] soundFiles = {"/latrendy.mid", "fish_swim_up.mid", "hit.mid", "fish_die.mid", "lightning.wav"};
    /**
     * soundSetting is 0 for sound off and 1 to 3 for the rows of the sound menu; the sound menu
     * sets volumeLevel to the same value. Every sound effect and the music check test soundSetting
     * > 0.
     */
    private int soundSetting = 0, lastChoice = 0;
    private Player[] sounds;
    /**
     * Index of the player last started by playSound, or -1 before any sound has played. stopSound
     * acts only on this player.
     */
    private int currentSound;
    private VolumeControl volumeControl;
    /**
     * Multiplied by 30 in applyVolume, so levels 1, 2 and 3 give 30, 60 and 90 on the music
     * player's VolumeControl. loadSounds starts it at 1.
     */
    private int volumeLevel;
    /**
     * It is 1 when the sound menu was opened from the pause menu or after a name was submitted,
     * and 0 otherwise. It decides whether BACK in the sound menu returns to the pause menu, and
     * whether the score table offers NEXT or BACK.
     */
    private int continueFlag;
    /**
     * menuCount, menuTop and menuSelected are set together by resetMenu. Rows are drawn and
     * hit-tested at menuTop + i × (fontHeight + 5), and menuSelected wraps between 0 and menuCount
     * - 1.
     */
    private int menuCount;
    private int menuTop;
    private int menuSelected;
    private long lastFrameTime;
    /**
     * State to return to when the resume prompt (30) is confirmed. hideNotify saves it whenever it
     * switches any state other than active play into the prompt.
     */
    private int savedState;
    private Image backgroundImage;
    private Image buildingsImage;
    private Image tilesImage;
    private Image playerSheet;
    /**
     * Incremented once per generateTerrain call. Ceiling rows are generated only while it is above
     * 3, so the first four terrain layers built after resetGame have open water above.
     */
    private int columnCount;
    /**
     * These generator variables carry over from column to column and from one layer to the next,
     * so a freshly built layer continues the floor and ceiling heights of the one before. Rows are
     * 16-px tile rows from 0 to 17, and the direction codes 0, 1 and 2 mean step down, flat and
     * step up.
     */
    private int ceilingRow;
    private int floorRow;
    private int maxGap;
    private int prevDir;
    private int prevTopDir;
    /**
     * Entry k holds the row of the floor or ceiling surface tile in column k of the layer
     * generated last. The enemy placement loop reads both arrays to test the size of the gap.
     */
    private int[] floorCols;
    private int[] ceilingCols;
    /**
     * maxEnemies sets the length of the enemies, enemyControllers and enemyDown arrays built in
     * resetGame. maxMissiles sets the number of missile sprites, which must match the length of
     * missileHit and missileOffsets.
     */
    private static int maxEnemies = 4;
    private static int maxMissiles = 5;
    private Image guardianImage, boltImage;
    private Image enemyBoltImage;
    private int spare;
    /**
     * Frame sequences index frames in their sprite sheets, and repeated entries hold a frame for
     * several ticks; for example, idleFrames shows frames 0 and 1 for three ticks each and frame 2
     * for two. The animation code compares getFrame(), a position within the sequence, with these
     * array lengths.
     */
    private int[] gameOverFrames = {3, 3, 3, 4, 4, 4, 5, 5, 5};
    private int[] hitFrames = {4, 4, 4, 5, 5, 5, 6, 6, 6, 6};
    private int[] idleFrames = {0, 0, 0, 1, 1, 1, 2, 2};
    private int[] enemyFrames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    private int[] shootFrames = {2, 2, 2};
    private int[] missileFrames = {0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1};
    private int[] missileHitFrames = {0, 0};
    private int[] enemyBoltFrames = {0, 1, 0, 1};
    private int[] selectorFrames = {0};
    /**
     * Per-missile arrays, so their length must equal maxMissiles.
     */
    private boolean[] missileHit = {false, false, false, false, false};
    private boolean firing = false;
    private boolean sinking = false;
    private boolean playerHit = false;
    private Sprite selectorLeft, selectorRight;
    private Sprite[] missiles;
    /**
     * Pixels each missile has travelled, growing by 20 per frame. It is reset to 0 whenever its
     * slot is recycled or a new missile starts in it.
     */
    private int[] missileOffsets = {0, 0, 0, 0, 0};
    /**
     * Set to player y + 30 at each shot. This single value is shared by every missile in flight,
     * so the collision tests use the value from the most recent shot for all of them.
     */
    private int playerCenterY = 0;
    private int viewHeight;
    private int viewY;
    private int viewWidth;
    /**
     * World x of the left edge of the layer view window. It grows by scrollStep on every play
     * frame, and missile tests subtract it to compare screen x with enemy world x.
     */
    private int scrollX;
    /**
     * Soft key labels sit in the bottom corners: the left label starts at x 10, the right label
     * ends at x 230, and both are at y softKeyY, which is one font height plus 10 px above the
     * bottom at 320.
     */
    private int softKeyLeftX;
    private int softKeyRightX;
    private int softKeyY;
    /**
     * Enemy bolt hits are ignored until the clock passes this time. Each bolt hit that does not
     * end the game sets it one second ahead.
     */
    private long hitTime = 0;
    private Sprite enemyBoltSprite;
    /**
     * How far the bolt has moved left of its enemy. It grows by 10 for each live visible enemy on
     * each frame and returns to 0 once it exceeds 180.
     */
    private int enemyBoltX = 0;
    private long pauseTime = 0;
    private boolean paused = false;
    private static int nameLength = 6;
    /**
     * Must hold exactly nameLength characters. It is drawn and saved as is, so unused positions
     * show and store as spaces.
     */
    private char[] nameChars = new char[]{' ', ' ', ' ', ' ', ' ', ' '};
    private boolean enteringName, firePressed, keyDown;
    /**
     * Number of characters entered so far, which is also the index of the next one. It stays
     * within 0..nameLength because keyReleased adds a new character only while it is below
     * nameLength.
     */
    private int nameCursor;
    /**
     * Time step passed to sprite and controller updates: the fraction of a second since the last
     * frame in 13-bit fixed point, plus 50.
     */
    private int frameDelta;
    /**
     * Multi-tap state. A press of the same digit before keyTimeout edits the last character
     * instead of adding a new one, and repeatCount picks the letter for that key.
     */
    private int repeatCount;
    private int lastKey = -1;
    private long keyTimeout;
    private static long keyTimeoutMs = 1000L;
    /* mobile game framework items */
    private Image[] splashImages;
    /**
     * splashTimer is the index of the splash image shown during INTRO. stateTimer holds the time
     * at which the current splash started.
     */
    private int splashTimer;
    private long stateTimer;
    /**
     * One-slot key buffer filled by keyPressed on the event thread and drained once per pass by
     * run. A second press that arrives before the loop reads the buffer replaces the first.
     */
    private int pendingKey;
    private boolean keyPending;
    /* score card */
    private RecordStore scoreStore;
    /* game framework objects */
    private LayerManager layers;
    private Sprite backgroundSprite, backgroundSprite2;
    private Sprite buildingsSprite, buildingsSprite2;
    /**
     * Two 15×18 layers of 16-px tiles, each 240 px wide. They take turns as the leading and the
     * trailing layer while the view scrolls.
     */
    private TiledLayer terrainA, terrainB;
    private PhysicsSprite player;
    private PhysicsSprite[] enemies;
    private boolean[] enemyDown;
    private SpriteController playerController;
    private SpriteController[] enemyControllers;
    /**
     * World x at which the last enemy was placed. The placement loop requires a random multiple of
     * the player width between consecutive enemies.
     */
    private int lastTerrainX;
    /**
     * How far the player's reference x moved during this frame's update. It drives scrolling, the
     * drift of the buildings and the missile positions, and endGame sets it to 0.
     */
    private int scrollStep;
    private boolean gameOver, thrusting, nextEnemyDown;
    private int score;
    /**
     * Counts bolt hits from 0. The HUD bar loses 10 px per point, and a bolt hit when health is
     * already 10 ends the game.
     */
    private int health;
    private int bestScore;
    /**
     * The building sprite and the terrain layer that lie further left, which are recycled next
     * once they leave the view.
     */
    private Sprite buildingsCurrent;
    private TiledLayer terrainCurrent;
    /**
     * These fields are static, so every instance shares the font, the metrics derived from it and
     * the wrapped text pages.
     */
    private static Font font;
    private static int linesPerPage, totalLines, charWidth, fontHeight, pageIndex;
    private static String[] wrappedLines;

    public TorpedoCanvas(GameMIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased events coming for game keys. The menus,
        // missile firing and name entry rely on those events, while play also polls getKeyStates.
        super(false);
        this.midlet = midlet;
        // Seeds nextRandom from the clock, so terrain and enemy spacing differ from one run to the
        // next.
        randomSeed = (int) System.currentTimeMillis();
        this.setFullScreenMode(true);
        splashImages = new Image[2];

        // Stage 1 loads the splash and menu images and sets font. It must run before
        // updateFontMetrics below, which reads font, and before resetMenu, which reads textImage.
        loadImages(1);

        try {
            // Both selector sprites cut selector.png into 35×10 frames. If the image fails to
            // load, the setFrame calls after the catch are made on null sprites.
            selectorLeft = new Sprite(Image.createImage("/selector.png"), 35, 10);
            selectorLeft.setFrameSequence(selectorFrames);
            selectorRight = new Sprite(Image.createImage("/selector.png"), 35, 10);
            selectorRight.setFrameSequence(selectorFrames);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        selectorLeft.setFrame(0);
        selectorRight.setFrame(0);
        updateFontMetrics(0);

        // The soft key baseline is placed one font height plus 10 px above the 320-px screen
        // bottom. resetGame later reuses softKeyY as viewHeight.
        softKeyY = 320 - fontHeight - 10;
        softKeyLeftX = 10;
        softKeyRightX = 240 - 10;

        // open the score record store, creating it if it does not exist
        playerNames = new String[5];
        scores = new int[5];
        try {
            // Opens the score store and creates it when it is absent. loadScores runs in finally
            // even if opening failed, and its own catch then reports the failure.
            scoreStore = RecordStore.openRecordStore("SkyWarriorHighScore", true);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            System.out.println("Record Store Exception " + e);
        } finally {
            loadScores();
        }

        /* Text fields handling for pages of text */
        if (language == 0) {
            totalLines = this.wrapText(soundPromptTc, 230, 1);
        } else if (language == 1) {
            totalLines = this.wrapText(soundPromptSc, 230, 1);
        } else {
            totalLines = this.wrapText(soundPromptEn, 230, 1);
        }
        pageIndex = 0;
        /* set up game/state variables */
        state = INTRO;
        splashTimer = 0;
        stateTimer = System.currentTimeMillis();
        // Builds and realizes all five players before the loop starts, because run calls getState
        // on sounds[0] on every pass.
        loadSounds();
        loadTextImage();

    }

    public final void start() {
        // running is set before the thread starts, so the loop's first test of running succeeds.
        thread = new Thread(this);
        running = true;
        thread.start();

    }

    /**
     * Each pass clamps the elapsed time, turns it into frameDelta, handles one buffered key,
     * updates the current state, paints, manages the music and sleeps out the rest of 40 ms. The
     * try surrounds the whole loop, so any exception ends the loop and skips destroyApp.
     */
    public final void run() {
        try {
            while (running) {
                long startTimeMs = System.currentTimeMillis();
                int timeDelta = (int) (startTimeMs - lastFrameTime);
                // Clamping to 100 ms limits the step after a long frame or a pause, so the sprites
                // do not jump far in one update.
                if (timeDelta > 100) {
                    timeDelta = 100;
                }
                // Both arguments are shifted by 13 bits, so fixedDivide returns the fraction of a
                // second in 13-bit fixed point. At 40 ms this gives 327 (0.04 × 8192, truncated),
                // so frameDelta is 377. The 100-ms cap gives 819 + 50 = 869, and 0 ms gives 50
                // because fixedDivide returns 0 early.
                this.frameDelta = fixedDivide(toFixed(timeDelta), toFixed(1000)) + 50;
                lastFrameTime = startTimeMs;
                /* handle any buffered keypresses */
                if (keyPending) {
                    if (this.pendingKey == -6) {
                        /* left softkey pressed in any state. this will vary by state */
                        handleSoftKey();
                    } else if (this.pendingKey == -7) {
                        /* right softkey pressed in any state, this will also vary by state */
                        if (state == HELP || state == ABOUT) {
                            state = STARTUP_MENU;
                            resetMenu();
                        } else if (state == 20) {
                            if (!gameOver) {
                                state = PAUSE_MENU;
                                resetMenu();
                            }
                        } else if (state == 12 && nameCursor > 0) {
                            continueFlag = 1;
                            submitScore(score);
                            state = 13;
                        } else if (state == 13) {
                            state = STARTUP_MENU;
                            resetMenu();
                        } else if (state == 50) {
                            running = false;
                        } else if (state == QUIT_GAME) {
                            state = PAUSE_MENU;
                            resetMenu();
                        } else if (state == EXIT_GAME) {
                            state = STARTUP_MENU;
                            resetMenu();
                        } else if (state == ACTIVATION) {
                            soundSetting = 0;
                            lastChoice = 0;
                            state = INTRO;
                            splashTimer = 0;
                            stateTimer = System.currentTimeMillis();
                        } else if (state == SOUND_MENU || state == LANGUAGE_MENU) {
                            if (continueFlag == 1) {
                                state = PAUSE_MENU;
                                resetMenu();
                            } else {
                                state = STARTUP_MENU;
                                resetMenu();
                            }
                        }
                    } else if (state != 20) {
                        switch (this.getGameAction(pendingKey)) {
                            case Canvas.UP:
                                /* check the bounds of the menu and update the selection accordingly */
                                if (state >= STARTUP_MENU && state <= 4) {
                                    // UP from row 0 wraps to the last row; with the six startup
                                    // rows, UP on row 0 selects row 5. In the sound menu the new
                                    // row becomes soundSetting at once. Row 0 (OFF) leaves
                                    // volumeLevel unchanged, and the music check at the end of the
                                    // pass then stops the music.
                                    if (menuSelected <= 0) {
                                        menuSelected = menuCount - 1;
                                    } else {
                                        menuSelected--;
                                    }   // enable sound preview while selecting
                                    if (state == SOUND_MENU) {
                                        soundSetting = menuSelected;
                                        if (menuSelected > 0) {
                                            /* set the volume level to the current selection */
                                            volumeLevel = menuSelected;
                                            applyVolume(0);
                                        }
                                    }
                                }

                                // Text pages scroll by one wrapped line per key press, not by a
                                // whole page.
                                if ((state == HELP || state == ABOUT)
                                        && pageIndex > 0) {
                                    pageIndex--;
                                }
                                break;
                            case Canvas.DOWN:
                                /* check the bounds of the menu and update the selection accordingly */
                                if (state >= STARTUP_MENU && state <= 4) {
                                    // DOWN from the last row wraps to row 0, mirroring the UP
                                    // case.
                                    if (menuSelected >= menuCount - 1) {
                                        menuSelected = 0;
                                    } else {
                                        menuSelected++;
                                    }
                                    // enable sound preview while selecting
                                    if (state == SOUND_MENU) {
                                        soundSetting = menuSelected;
                                        if (menuSelected > 0) {
                                            /*  set the volume level to the current selection */
                                            volumeLevel = menuSelected;
                                            applyVolume(0);

                                        }
                                    }
                                }


                                // linesPerPage is computed in drawPage while painting, so this
                                // bound uses the value from the last paint. Scrolling stops once
                                // the last line is visible.
                                if ((state == HELP || state == ABOUT)
                                        && pageIndex + linesPerPage < totalLines) {
                                    pageIndex++;
                                }
                                break;


                            case Canvas.FIRE:

                                // FIRE acts as select everywhere except in play, name entry and
                                // the YES/NO prompts. Those are confirmed only through the left
                                // soft key.
                                if (state != 20 && state != 12 && state != QUIT_GAME && state != EXIT_GAME && state != ACTIVATION) {
                                    handleSoftKey();
                                }
                                break;
                        }
                    } /* keyPending actions for playing state */ else if (keyDown && !gameOver) {
                        // Any buffered key in play counts as thrust through firePressed. Unless a
                        // shot is animating, it also restarts the idle sequence from its first
                        // position.
                        this.firePressed = true;
                        if (!firing) {
                            this.player.setFrameSequence(idleFrames);
                            player.setFrame(0);
                        }
                    }

                    keyPending = false;
                }

                /* update logic for the current state */
                int timeStep = this.frameDelta;
                switch (state) {
                    case INTRO:
                        /* show each splash image for 2 seconds */
                        if (System.currentTimeMillis() - stateTimer > 2000) {
                            splashTimer++;
                            // After the second image the startup menu opens and unloadImages(1)
                            // drops the two splash images. stateTimer is reset on every step, so
                            // each image gets its own full two seconds.
                            if (splashTimer >= 2) {
                                state = STARTUP_MENU;
                                resetMenu();
                                unloadImages(1);
                            }
                            stateTimer = System.currentTimeMillis();
                        }
                        break;

                    case PAUSE_MENU:
                    case SOUND_MENU:
                    case LANGUAGE_MENU:
                    case 4:
                    case STARTUP_MENU:
                        // keep the selector animating
                        selectorLeft.nextFrame();
                        selectorRight.nextFrame();
                        break;
                    case 20: {
                        // get the keystates
                        int keyStates = this.getKeyStates();
                        if (!gameOver) {

                            // Any game key held, as reported by getKeyStates, or a buffered key
                            // press counts as thrust for this frame.
                            if (keyStates != 0) {
                                thrusting = true;
                            } else {
                                thrusting = false;
                            }
                            if (firePressed) {
                                thrusting = true;
                            }

                            // accelerateY(500) is applied every frame before the thrust check
                            // below, which may replace the vertical acceleration.
                            this.player.accelerateY(500);

                            // keep track of attempts to fly offscreen
                            int playerYVelocity = this.player.getVelocityY();
                            int playerRefPixelY = this.player.getRefPixelY();

                            boolean hitTop = playerRefPixelY > 0 && playerYVelocity < 0;
                            boolean hitBottom = playerRefPixelY > this.player.getHeight();

                            // While thrusting, and when either test holds, the vertical
                            // acceleration is replaced: -2000 if falling, -1000 otherwise.
                            if (thrusting) {
                                if (hitTop || hitBottom) {
                                    if (playerYVelocity > 0) {
                                        this.player.setAccelerationY(-2000);

                                    } else {
                                        this.player.setAccelerationY(-1000);
                                    }
                                }
                            }

                            //scroll sprites with player
                            int rx = this.player.getRefPixelX();
                            this.player.update(timeStep);

                            /* adjust sprite scroll factor for player movement */
                            scrollStep = this.player.getRefPixelX() - rx;
                            // moving forward only / not trying to go up
                            if (!this.thrusting) {
                                if (playerController.getMode() != 20) {
                                    playerController.setMode(20);
                                }
                                if (firing) {
                                    // shootFrames has three entries, so firing ends when position
                                    // 2 is reached. The idle sequence is restored at its last
                                    // position so that the backward cycle below continues from
                                    // there.
                                    if (this.player.getFrame() == shootFrames.length - 1) {
                                        this.player.setFrameSequence(idleFrames);
                                        this.player.setFrame(this.player.getFrameSequenceLength() - 1);
                                        firing = false;
                                    } else {
                                        this.player.nextFrame();
                                    }
                                } else {
                                    // While coasting, the idle sequence plays backwards and jumps
                                    // from position 0 to 3, so positions 3, 2, 1, 0 repeat.
                                    if (this.player.getFrame() == 0) {
                                        this.player.setFrame(3);
                                    } else {
                                        this.player.prevFrame();
                                    }
                                }
                            } else { // moving forward + diagonally up
                                if (playerController.getMode() != 80) {
                                    playerController.setMode(80);
                                }
                                if (this.firing) {
                                    if (this.player.getFrame() == shootFrames.length - 1) {
                                        this.player.setFrameSequence(idleFrames);
                                        firing = false;
                                    } else {
                                        this.player.nextFrame();
                                    }
                                } else {
                                    // While thrusting, the sequence plays forward and jumps from
                                    // the last position (7) back to 4, looping positions 4 to 7.
                                    if (this.player.getFrame() == idleFrames.length - 1) {
                                        this.player.setFrame(idleFrames.length - 4);
                                    } else {
                                        this.player.nextFrame();
                                    }
                                }
                            }

                            //set missiles  in motion
                            for (int i = 0; i < maxMissiles; i++) {
                                if (missiles[i].isVisible()) {
                                    // A missile that hit something holds its position while
                                    // missileHitFrames plays; the next loop then recycles it.
                                    if (missileHit[i]) {
                                        if (missiles[i].isVisible()) {
                                            missiles[i].setPosition(missiles[i].getX(), missiles[i].getY());
                                        }
                                    } else {
                                        if (missiles[i].isVisible()) {
                                            // Missiles move 20 px per frame in screen coordinates,
                                            // because drawGame paints them directly rather than
                                            // through the LayerManager. A missile is recycled once
                                            // its offset passes 180, which happens on the tenth
                                            // frame (offset 200).
                                            missileOffsets[i] += 20;
                                            missiles[i].setPosition(30 + missileOffsets[i] + scrollStep, missiles[i].getY());
                                        }
                                    }
                                    if (missileOffsets[i] > 180) {
                                        missileOffsets[i] = 0;
                                        missiles[i].setFrameSequence(missileFrames);
                                        missiles[i].setVisible(false);
                                    }
                                }
                            }
                            // Advances each visible missile's animation. A missile marked as hit
                            // had its sequence replaced by the two-entry missileHitFrames, so it
                            // reaches the last position and is recycled on the first frame after
                            // the hit.
                            for (int i = 0; i < maxMissiles; i++) {
                                if (missiles[i].isVisible()) {
                                    missiles[i].nextFrame();
                                    if (missileHit[i] && missiles[i].getFrame() == missileHitFrames.length - 1) {
                                        missileHit[i] = false;
                                        missiles[i].setFrameSequence(missileFrames);
                                        missileOffsets[i] = 0;
                                        missiles[i].setVisible(false);
                                    }
                                }
                            }
                            // Dropping below y 320 ends the game with sinking already true, so
                            // drawGame shows the result text and CONTINUE at once.
                            if (this.player.getY() > 320) {
                                sinking = true;
                                endGame();
                            }
                        } else {
                            // After game over the player falls 8 px per frame. Once it passes y
                            // 320, sinking makes drawGame show the result text, and the score
                            // stops rising.
                            if (this.player.getY() > 320) {
                                sinking = true;
                            }
                            this.player.move(0, 8);
                        }

                        // update the enemies
                        for (int i = 0; i < maxEnemies; i++) {
                            PhysicsSprite sprite = enemies[i];
                            sprite.resetMode(3);
                            if (sprite.isVisible()) {
                                //set bolt in motion
                                if (!enemies[i].dying) {
                                    enemyControllers[i].update(this.frameDelta);
                                    sprite.update(this.frameDelta);
                                    // One bolt sprite serves every enemy. Each live visible enemy
                                    // makes it visible, pushes it 10 px further and places it
                                    // relative to itself, so with two such enemies it advances 20
                                    // px per frame and ends beside the later one in the array. It
                                    // is mirrored and placed 25 px below the enemy's top.
                                    enemyBoltSprite.setVisible(true);
                                    if (enemyBoltSprite.isVisible()) {
                                        enemyBoltSprite.setTransform(Sprite.TRANS_MIRROR);
                                        enemyBoltX += 10;
                                        enemyBoltSprite.setPosition(sprite.getX() - enemyBoltX, sprite.getY() + 26 - 1);
                                        if (enemyBoltX > 180) {
                                            enemyBoltX = 0;
                                        }
                                    }
                                } else {
                                    // A dying enemy plays its hit sequence to the end. It is then
                                    // hidden and given the sequence {0,0,1,1,2,2}, and the shared
                                    // bolt is hidden with it.
                                    if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1) {
                                        enemies[i].dying = false;
                                        sprite.setVisible(false);
                                        sprite.setFrameSequence(new int[]{0, 0, 1, 1, 2, 2});
                                        enemyBoltSprite.setVisible(false);
                                    } else {
                                        sprite.nextFrame();
                                    }
                                    enemyBoltSprite.nextFrame();
                                }
                                // check Enemies for out-of-bounds and collisions
                                if (sprite.isEnabled()) {
                                    // An enabled enemy that leaves the 0..288 band vertically or
                                    // touches either terrain layer gets setEnabled(false). It
                                    // stays visible and keeps updating.
                                    if (sprite.getY() < 0
                                            || sprite.getY() + sprite.getHeight() >= 288
                                            || sprite.collidesWith(terrainA, false)
                                            || sprite.collidesWith(terrainB, false)) {
                                        sprite.setEnabled(false);
                                    }
                                }
                                /* hide enemies that went offscreen */
                                if (sprite.getX() + sprite.getWidth() < scrollX) {
                                    sprite.setVisible(false);
                                }

                            }
                        }
                        /* player collisions */
                        if (!gameOver) {

                            // playerHit is recomputed on every play frame from this frame's
                            // collisions only.
                            playerHit = false;
                            for (int i = 0; i < maxEnemies; i++) {
                                Sprite enemy = enemies[i];
                                if (enemy.isVisible()) {
                                    for (int j = 0; j < maxMissiles; j++) {
                                        if (missiles[j].isVisible()) {
                                            if (!missileHit[j]) {
                                                if (!enemies[i].dying) {
                                                    // Missile x is a screen position and enemy x is a world
                                                    // position, so scrollX is subtracted before
                                                    // comparing. The three vertical tests catch a missile
                                                    // crossing the enemy's top edge, crossing its bottom
                                                    // edge (52 is the enemy frame height), or lying
                                                    // wholly inside. Each hit scores 150 and starts both
                                                    // hit animations.
                                                    if (missiles[j].getX() > enemies[i].getX() - scrollX) {
                                                        if (missiles[j].getY() < enemies[i].getY() && (playerCenterY + missiles[j].getHeight()) > enemies[i].getY()) {
                                                            if (soundSetting > 0) {
                                                                this.playSound(2);
                                                            }
                                                            score += 150;
                                                            missileHit[j] = true;
                                                            missiles[j].setFrameSequence(missileHitFrames);
                                                            enemy.setFrameSequence(hitFrames);
                                                            enemies[i].dying = true;

                                                        } else if (missiles[j].getY() < enemies[i].getY() + 52 && missiles[j].getY() + missiles[j].getHeight() > enemies[i].getY() + 52) {
                                                            if (soundSetting > 0) {
                                                                this.playSound(2);
                                                            }
                                                            score += 150;
                                                            missileHit[j] = true;
                                                            missiles[j].setFrameSequence(missileHitFrames);
                                                            enemy.setFrameSequence(hitFrames);
                                                            enemies[i].dying = true;

                                                        } else if (missiles[j].getY() > enemies[i].getY() && missiles[j].getY() + missiles[j].getHeight() < enemies[i].getY() + 52) {
                                                            if (soundSetting > 0) {
                                                                this.playSound(2);
                                                            }
                                                            score += 150;
                                                            missileHit[j] = true;
                                                            missiles[j].setFrameSequence(missileHitFrames);
                                                            enemy.setFrameSequence(hitFrames);
                                                            enemies[i].dying = true;

                                                        }
                                                    }
                                                }
                                            }
                                        }// end if missile
                                    } // end for maxMissiles

                                    // Touching a live enemy ends the game at once. health is set
                                    // to 10 so the HUD bar shows empty, and the break skips the
                                    // remaining enemies.
                                    if (!enemies[i].dying && enemy.collidesWith(player, true)) {
                                        playerHit = true;
                                        hitTime = System.currentTimeMillis();
                                        this.health = 10;
                                        enemies[i].setFrameSequence(hitFrames);
                                        enemies[i].dying = true;
                                        player.setVisible(false);
                                        this.endGame();
                                        break;
                                    }
                                    for (int k = 0; k < maxMissiles; k++) {
                                        if (missiles[k].isVisible()) {
                                            if (!missileHit[k]) {
                                                // The same three-way overlap test is used against
                                                // the 10-px-high bolt. On a hit, both missile and bolt
                                                // vanish.
                                                if (missiles[k].getX() > enemyBoltSprite.getX() - scrollX) {
                                                    if (missiles[k].getY() < enemyBoltSprite.getY() && (playerCenterY + missiles[k].getHeight()) > enemyBoltSprite.getY()) {
                                                        missiles[k].setVisible(false);
                                                        enemyBoltSprite.setVisible(false);
                                                        missileHit[k] = true;
                                                    } else if (missiles[k].getY() < enemyBoltSprite.getY() + 10 && missiles[k].getY() + missiles[k].getHeight() > enemyBoltSprite.getY() + 10) {
                                                        missiles[k].setVisible(false);
                                                        enemyBoltSprite.setVisible(false);
                                                        missileHit[k] = true;
                                                    } else if (missiles[k].getY() > enemyBoltSprite.getY() && missiles[k].getY() + missiles[k].getHeight() < enemyBoltSprite.getY() + 10) {
                                                        missiles[k].setVisible(false);
                                                        enemyBoltSprite.setVisible(false);
                                                        missileHit[k] = true;

                                                    }
                                                }
                                            } // END if missileHit

                                        } // end if missile
                                    } // end for maxMissiles

                                    // The bolt is tested with a bounding box. Hits are ignored
                                    // while hitTime lies in the future, and a hit at health 10
                                    // ends the game; otherwise health rises by one and a
                                    // one-second grace period starts. Starting from 0, ten bolt
                                    // hits empty the bar and the eleventh ends the game.
                                    if (player.isVisible() && enemyBoltSprite.collidesWith(player, false)
                                            && hitTime <= System.currentTimeMillis()) {
                                        if (this.health >= 10) {
                                            playerHit = true;
                                        } else {
                                            hitTime = System.currentTimeMillis() + 1000;
                                            enemyBoltSprite.setVisible(false);

                                            this.health++;
                                        }
                                    }

                                }
                                if (playerHit) {
                                    this.endGame();
                                }

                            }

                            // The score rises by 1 per frame until the player has sunk, which is
                            // about 25 points a second at 40-ms frames, on top of 150 per enemy
                            // shot.
                            if (!sinking) {

                                this.score++;

                            }
                            // A smaller maxGap lets the ceiling come closer to the floor in
                            // generateTerrain. With the floor at row 17, a maxGap of 10 stops the
                            // ceiling at row 6, and from 3000 points a maxGap of 7 lets it reach
                            // row 9.
                            if (score >= 3000) {
                                maxGap = 7;
                            } else if (score >= 2000) {
                                maxGap = 8;
                            } else if (score >= 1000) {
                                maxGap = 9;
                            } else {
                                maxGap = 10;
                            }

                            int playerTop = this.player.getY();
                            int playerBottom = this.player.getY() + this.player.getHeight();
                            if (playerTop <= 0) {
                                viewY = playerTop;
                            }

                            /* scroll the layer window vertically if the player got within one
                             third of the top or bottom of the screen */
                            int minViewY = this.viewY + (this.viewHeight / 3);
                            int maxViewY = this.viewY + (2 * this.viewHeight / 3);
                            if (viewY > 0 && playerTop < minViewY) {
                                viewY -= minViewY - playerTop;
                            } else if (playerBottom > maxViewY) {
                                viewY += playerBottom - maxViewY;
                            }

                            /* restrict viewY to the bottom of the playfield */
                            if (viewY + viewHeight > 288) {
                                viewY = 288 - viewHeight;
                            }

                            /* scroll the layer window horizontally */
                            scrollX += scrollStep;
                            layers.setViewWindow(scrollX, 0, 240, 320);

                            /* Scroll the background buildings proportional to the player's
                             forward movement */
                            buildingsSprite.move(scrollStep - 2, 0);
                            buildingsSprite2.move(scrollStep - 2, 0);
                            if (buildingsCurrent.getX() + buildingsCurrent.getWidth() <= scrollX) {
                                buildingsCurrent.move(buildingsCurrent.getWidth() * 2, 0);
                                buildingsCurrent = buildingsCurrent.equals(buildingsSprite)
                                        ? buildingsSprite2 : buildingsSprite;
                            }

                            /* move the terrain layer that left the screen ahead and regenerate it */
                            if (terrainCurrent.getX() + 240 <= scrollX) {
                                terrainCurrent.move(480, 0);
                                generateTerrain(terrainCurrent);

                                // place new enemies along the new terrain
                                for (int k = 0; k < 15; k++) {
                                    // A column gets an enemy when it is far enough from the last
                                    // enemy and the gap between its floor and ceiling rows is
                                    // larger than maxGap. ceilingCols keeps its last value for a
                                    // column whose ceiling row was not above 0.
                                    boolean hasCeiling = ceilingCols[k] >= 0;
                                    boolean gapTooSmall = floorCols[k] - ceilingCols[k] <= maxGap;
                                    // The spacing threshold is the player's width times 3, 4 or 5.
                                    // With the 86-px player frame that is 258, 344 or 430 px from
                                    // the last enemy placed.
                                    boolean tooClose = terrainCurrent.getX() + (k << 4) - lastTerrainX
                                            < player.getWidth() * (3 + nextRandom(3));
                                    if (!tooClose && (!hasCeiling || !gapTooSmall)) {
                                        PhysicsSprite newGuardian = null;
                                        int guardIndex;
                                        // scan for a free enemy
                                        for (guardIndex = 0; guardIndex < maxEnemies; guardIndex++) {
                                            newGuardian = enemies[guardIndex];
                                            if (!newGuardian.isVisible()) {
                                                newGuardian.setVisible(true);
                                                newGuardian.setEnabled(true);
                                                break;
                                            }
                                        }
                                        // If no enemy slot is free, placement stops for this whole
                                        // layer.
                                        if (guardIndex == maxEnemies) {
                                            break;
                                        }
                                        int enemyX = terrainCurrent.getX() + (k << 4);
                                        lastTerrainX = enemyX;
                                        // Placement alternates between sides. A lower enemy starts
                                        // 104 px (two enemy heights) above viewHeight and moves
                                        // up, and an upper enemy starts at reference y 52 and
                                        // moves down. Each is nudged 2 px at a time until it no
                                        // longer overlaps the new layer.
                                        if (nextEnemyDown) {
                                            newGuardian.setRefPixelPosition(enemyX, viewHeight - 104);
                                            newGuardian.setVelocityY(-30);
                                            while (newGuardian.collidesWith(terrainCurrent, false)) {
                                                newGuardian.move(0, -2);
                                            }
                                            enemyDown[guardIndex] = nextEnemyDown;
                                            nextEnemyDown = false;
                                        } else {
                                            newGuardian.setRefPixelPosition(enemyX, 52);
                                            newGuardian.setVelocityY(30);
                                            while (newGuardian.collidesWith(terrainCurrent, false)) {
                                                newGuardian.move(0, 2);
                                            }
                                            enemyDown[guardIndex] = nextEnemyDown;
                                            nextEnemyDown = true;
                                        }
                                    }
                                }
                                terrainCurrent = terrainCurrent.equals(terrainA) ? terrainB : terrainA;
                            }
                        }
                        break;
                    }
                    case 21:
                        // After two seconds on this screen it moves to name entry or to the table.
                        // The check passes 0, not score, so name entry is chosen whenever the
                        // lowest stored score is 0 or less.
                        if (System.currentTimeMillis() - stateTimer > 2000) {
                            if (qualifiesForHighScore(0)) {
                                state = 12;
                                // clear name characters
                                for (int i = nameLength - 1; i >= 0; i--) {
                                    nameChars[i] = ' ';
                                }
                                nameCursor = 0;
                                enteringName = true;
                            } else {
                                state = 13;
                            }
                        }
                        break;
                }

                /* method within GameCanvas to refresh screen */
                repaint();
                // serviceRepaints returns only after paint has run, so each update is drawn before
                // the music check and the sleep, and painting never overlaps the next update.
                serviceRepaints();

                /* play the music outside the game, stop it while playing or paused */
                if (this.isShown() && soundSetting > 0) {
                    // The looping music plays in every state except ACTIVATION, the pause menu,
                    // the resume prompt (30) and play; in those states it is stopped.
                    if (state != ACTIVATION && state != PAUSE_MENU && state != 30 && state != 20) {
                        if (sounds[0].getState() != Player.STARTED) {
                            playSound(0);
                        }
                    } else {
                        if (sounds[0].getState() == Player.STARTED) {
                            stopSound();
                        }
                    }
                }
                // With sound off, the music is stopped even when the canvas is hidden, provided
                // some sound has played before.
                if (soundSetting == 0 && currentSound != -1) {
                    if (sounds[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                    
                }
                /* sleep the rest of a 40 ms frame */
                long time = System.currentTimeMillis();
                int elapsedTime = (int) (time - startTimeMs);
                // A frame that took longer than 40 ms gets no sleep. The next pass then sees a
                // longer delta, which the 100-ms clamp bounds.
                if (elapsedTime <= 40) {
                    int sleep = 40 - elapsedTime;
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception ex) {
                        System.out.println(" Thread Sleep Problem" + ex.getMessage());
                    }
                }

            }
            /* kick the midlet */
            midlet.destroyApp(true);
            // Reached only after running turns false. unloadImages(2) then drops the game and menu
            // images.
            unloadImages(2);
        } catch (Exception ex) {
            System.out.println(" Exception in the main thread " + ex.getMessage());
        }
    }

    /**
     * Draws the screen for the current state. Apart from the font metrics and textImage, it also
     * changes frameCounter and, through drawGame, the game-over animation and the player's
     * visibility.
     */
    public final void paint(Graphics g) {
        /* determine the current state to paint */
        switch (state) {
            case ACTIVATION:
            case HELP:
            case ABOUT:
            case QUIT_GAME:
            case EXIT_GAME: {
                // The prompts and text pages share this layout: the title image at the top, then a
                // page of wrappedLines sized by the height argument, and the soft keys at the
                // bottom.
                g.setFont(font);
                updateFontMetrics(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
                if (state != HELP && state != ABOUT) {
                    // The page is drawn 5 px to the right and the translation is undone
                    // afterwards, so the soft keys and arrows below use the normal origin.
                    g.translate(5, 0);
                    drawPage(g, 120, 160 - fontHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, 0,
                            320 - (10 + textImage.getHeight() + 10 + 16 + 10));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, "是", "否");
                    } else if (language == 1) {
                        drawSoftKeys(g, "是", "否");

                    } else {
                        drawSoftKeys(g, "YES", "NO");

                    }

                } else {
                    String title = "";
                    if (state == HELP) {
                        if (language == 0) {
                            title = "幫助";
                        } else if (language == 1) {
                            title = "帮助";

                        } else {
                            title = "HELP";
                        }
                    }
                    if (state == ABOUT) {
                        if (language == 0) {
                            title = "關於";
                        } else if (language == 1) {
                            title = "关于";

                        } else {
                            title = "ABOUT";
                        }
                    }
                    g.translate(5, 0);
                    updateFontMetrics(0);
                    drawText(g, title, 120,
                            10 + textImage.getHeight() + 5, Graphics.TOP | Graphics.HCENTER, 0, false);
                    updateFontMetrics(1);
                    drawPage(g, 120,
                            10 + textImage.getHeight() + 15 + 16, Graphics.TOP | Graphics.HCENTER, 1, 0,
                            320 - (10 + textImage.getHeight() + 30 + 16 + 10));

                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "回");

                    } else {
                        drawSoftKeys(g, null, "BACK");

                    }

                }

                // The clip shows only half of arrowsImage each time. When earlier lines exist, the
                // image's right half is shown just left of centre; when more lines follow, its
                // left half is shown from x 125.
                if (pageIndex > 0) {
                    g.setClip(115 - (arrowsImage.getWidth() / 2), 320 - arrowsImage.getHeight(),
                            arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 115,
                            320 - arrowsImage.getHeight(),
                            Graphics.TOP | Graphics.RIGHT);
                }
                if (pageIndex + linesPerPage < totalLines) {
                    g.setClip(125, 320 - arrowsImage.getHeight(),
                            arrowsImage.getWidth() / 2, arrowsImage.getHeight());

                    g.drawImage(arrowsImage, 125,
                            320 - arrowsImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                }
                // Restores the full-screen clip so that later drawing is not limited to the arrow
                // area.
                g.setClip(0, 0, 240, 320);
                break;
            }
            case INTRO:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                // During INTRO, splashTimer is 0 or 1, which selects the splash image shown. The
                // title image is overlaid only on the second one.
                g.drawImage(this.splashImages[splashTimer], 120, 160,
                        Graphics.VCENTER | Graphics.HCENTER);
                if (splashTimer == 1) {
                    g.drawImage(textImage, 2, 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case STARTUP_MENU:
            case PAUSE_MENU:
            case LANGUAGE_MENU:
            case SOUND_MENU:
                // load text image
                loadTextImage();
                g.setFont(font);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
                drawMenu(g, this.menuTop, this);
                if (state != STARTUP_MENU && state != PAUSE_MENU) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "回");

                    } else {
                        drawSoftKeys(g, null, "BACK");

                    }
                } else {
                    // The startup and pause menus show only SELECT. Their exits are menu rows, and
                    // the right soft key does nothing in these states.
                    drawSoftKeys(g, "SELECT", null);
                }
                break;
            case 13:
                g.setFont(font);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
                updateFontMetrics(0);
                if (language == 0) {
                    drawText(g, "分數", 120,
                            10 + textImage.getHeight() + 5, Graphics.TOP | Graphics.HCENTER, 0, false);

                } else if (language == 1) {
                    drawText(g, "分数", 120,
                            10 + textImage.getHeight() + 5, Graphics.TOP | Graphics.HCENTER, 0, false);

                } else {
                    drawText(g, "HIGHSCORES", 120,
                            10 + textImage.getHeight() + 5, Graphics.TOP | Graphics.HCENTER, 0, false);

                }
                updateFontMetrics(1);
                // Only positive scores are listed. Names end at x 100 and scores start at x 140,
                // on rows fontHeight + 5 apart that begin two font heights below the title.
                for (int i = 0; i < 5; i++) {
                    if (scores[i] > 0) {
                        this.drawText(g, "" + playerNames[i],
                                100, 10 + textImage.getHeight() + 5 + (2 * fontHeight) + i * (fontHeight + 5),
                                Graphics.TOP | Graphics.RIGHT, 1, false);
                        this.drawText(g, "" + scores[i],
                                140, 10 + textImage.getHeight() + 5 + (2 * fontHeight) + i * (fontHeight + 5),
                                Graphics.TOP | Graphics.LEFT, 1, false);

                    }
                }
                if (continueFlag == 1) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "下一頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "下一页");

                    } else {
                        drawSoftKeys(g, null, "NEXT");

                    }
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "回");

                    } else {
                        drawSoftKeys(g, null, "BACK");

                    }
                }
                break;
            case 12:
                g.setFont(font);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                updateFontMetrics(0);
                if (language == 0) {
                    drawText(g, "輸入你的名字 ", 120, 160 - (4 * fontHeight),
                            Graphics.TOP | Graphics.HCENTER, 0, false);
                } else if (language == 1) {
                    drawText(g, "输入你的名字 ", 120, 160 - (4 * fontHeight),
                            Graphics.TOP | Graphics.HCENTER, 0, false);

                } else {
                    drawText(g, "ENTER NAME ", 120, 160 - (4 * fontHeight),
                            Graphics.TOP | Graphics.HCENTER, 0, false);

                }
                updateFontMetrics(1);

                this.drawText(g, String.copyValueOf(nameChars), 120,
                        160 - (fontHeight / 2),
                        Graphics.TOP | Graphics.HCENTER, 1, false);
                // The underscore moves 4 px to the right for each entered character, starting at
                // the screen centre.
                this.drawText(g, "_", 120 + (nameCursor * 4),
                        160 - (fontHeight / 2) + 3,
                        Graphics.TOP | Graphics.HCENTER, 1, false);
                /* show softkey labels if name is valid */
                if (nameCursor > 0) {
                    if (language == 0) {
                        this.drawSoftKeys(g, "清除", "下一頁");
                    } else if (language == 1) {
                        this.drawSoftKeys(g, "清除", "下一页");
                    } else {
                        this.drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;
            case 20:
                // frameCounter counts painted play frames, and drawGame uses it to decide when the
                // background flickers.
                frameCounter++;
                drawGame(g);
                break;
            case 21:
                g.setFont(font);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 0) {
                    drawText(g, " 遊戲結束 ", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);

                } else if (language == 1) {
                    drawText(g, " 游戏结束 ", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);

                } else {
                    drawText(g, " GAME OVER ", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);

                }
                break;
            // Resume prompt shown after the canvas was hidden. SELECT, through handleSoftKey,
            // returns to savedState.
            case 30:
                g.setFont(font);
                updateFontMetrics(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
                if (language == 0) {
                    drawText(g, "按選擇鍵繼續遊戲", 120, 160 - fontHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                    this.drawSoftKeys(g, "選擇", null);
                } else if (language == 1) {
                    drawText(g, "按选择键继续游戏", 120, 160 - fontHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                    this.drawSoftKeys(g, "选择", null);

                } else {
                    drawText(g, "PRESS SELECT TO", 120, 160 - fontHeight,
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawText(g, "CONTINUE GAME", 120, 160 + fontHeight + 5,
                            Graphics.TOP | Graphics.HCENTER, 1, false);

                    this.drawSoftKeys(g, "SELECT", null);

                }
                break;
            case 50:
                g.setFont(font);
                if (language == 0) {
                    drawText(g, "遊戲已超過時間", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);
                    this.drawSoftKeys(g, null, "退出");
                } else if (language == 1) {
                    drawText(g, "游戏已超过时间", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);
                    drawSoftKeys(g, null, "退出");

                } else {
                    drawText(g, "GAME EXPIRED", 120, 160,
                            Graphics.TOP | Graphics.HCENTER, 0, false);
                    drawSoftKeys(g, null, "EXIT");

                }

                break;
        }
    }

    /**
     * Runs on the event thread. Every key is buffered for run. In addition, fire in play (code -5,
     * the FIRE game action or '5') starts a missile here and switches the player to the shooting
     * sequence.
     */
    protected final void keyPressed(int keyCode) {
        keyDown = true;
        if ((keyCode == -5 || this.getGameAction(keyCode) == Canvas.FIRE || keyCode == '5') && !gameOver) {

            if (state == 20) {
                // fire a missile from the first free slot
                for (int i = 0; i < maxMissiles; i++) {
                    // Missiles take the first hidden slot. With all five in flight no missile
                    // starts, but the shooting sequence still plays.
                    if (!missiles[i].isVisible()) {
                        missileOffsets[i] = 0;
                        // Uses the first hidden slot. With all five slots in flight, no missile
                        // starts, but the shooting animation still plays. The x set here lasts one
                        // frame: the run loop then places missiles at 30 + offset + scrollStep on
                        // screen.
                        missiles[i].setPosition(player.getX() + 86, player.getY() + 30 + 15);
                        missiles[i].setVisible(true);
                        break;
                    }

                }
                // This shot's band top is stored for the collision tests, and it replaces the
                // value used by missiles already in flight.
                playerCenterY = player.getY() + 30;
                player.setFrameSequence(shootFrames);
                firing = true;
            } else if (state == 20) {
                player.setFrameSequence(idleFrames);
                firing = false;
            }
        }
        /* keypress queueing */
        keyPending = true;
        pendingKey = keyCode;
    }

    /**
     * In play, any key release clears firePressed. During name entry it implements multi-tap on
     * the keys 1 to 9: codes -8 and -6 delete, -4 closes the multi-tap window, and -5 ends editing
     * once a character exists.
     */
    protected final void keyReleased(int keyCode) {

        if (state == 20) {
            firePressed = false;
            if ((keyCode == -5 || this.getGameAction(keyCode) == Canvas.FIRE || keyCode == '5')
                    && !gameOver) {
                firePressed = false;
            }
        } /* on-keypad text entry implementation */ else if (enteringName) {

            if (keyCode >= '1' && keyCode <= '9') {
                // A repeat needs the same digit, a press before keyTimeout and at least one
                // character. It steps nameCursor back and overwrites that character, and the
                // timeout restarts with each press.
                if ((lastKey == keyCode) && (keyTimeout > System.currentTimeMillis()) && nameCursor > 0) {
                    // repeated press of the same key cycles through its letters
                    nameCursor--;
                    repeatCount++;
                    keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
                    lastKey = keyCode;
                    switch (keyCode) {
                        case '1':
                            nameChars[nameCursor] = '-';
                            nameCursor++;
                            break;
                        case '7':
                            if (repeatCount < 4) {
                                // For '7' the formula gives 55 + 15 + 10 = 80, which is 'P'.
                                // Repeats 1 to 3 give Q, R and S, repeat 4 gives the digit itself,
                                // and a fifth repeat wraps back to P.
                                nameChars[nameCursor] = (char) (keyCode + 15 + 2 * (keyCode - '2') + repeatCount);
                                nameCursor++;
                            } else if (repeatCount == 4) {
                                nameChars[nameCursor] = (char) keyCode;
                                nameCursor++;
                            } else {
                                repeatCount = 0;
                                nameChars[nameCursor] = (char) (keyCode + 15 + 2 * (keyCode - '2'));
                                nameCursor++;
                            }
                            break;
                        case '8':
                            if (repeatCount < 3) {
                                // Key '8' cycles through T, U and V and then the digit '8'. Key
                                // '9' below cycles through W to Z and then '9'.
                                nameChars[nameCursor] = (char) ('T' + repeatCount);
                                nameCursor++;
                            } else if (repeatCount == 3) {
                                nameChars[nameCursor] = (char) keyCode;
                                nameCursor++;
                            } else {
                                repeatCount = 0;
                                nameChars[nameCursor] = 'T';
                                nameCursor++;
                            }
                            break;
                        case '9':
                            if (repeatCount < 4) {
                                nameChars[nameCursor] = (char) ('W' + repeatCount);
                                nameCursor++;
                            } else if (repeatCount == 4) {
                                nameChars[nameCursor] = (char) keyCode;
                                nameCursor++;
                            } else {
                                repeatCount = 0;
                                nameChars[nameCursor] = 'W';
                                nameCursor++;
                            }
                            break;
                        default:
                            if (repeatCount < 3) {
                                // Keys '2' to '6' have three letters each. The formula starts at
                                // 'A', 'D', 'G', 'J' or 'M' and repeatCount adds 0 to 2; the
                                // fourth press gives the digit, and the fifth wraps to the first
                                // letter.
                                nameChars[nameCursor] = (char) (keyCode + 15 + 2 * (keyCode - '2') + repeatCount);
                                nameCursor++;
                            } else if (repeatCount == 3) {
                                nameChars[nameCursor] = (char) keyCode;
                                nameCursor++;
                            } else {
                                repeatCount = 0;
                                nameChars[nameCursor] = (char) (keyCode + 15 + 2 * (keyCode - '2'));
                                nameCursor++;
                            }


                    }
                } else {
                    // A new character is added only while fewer than nameLength are entered, so a
                    // seventh press of a different key is ignored.
                    if (nameCursor < nameLength) {
                        repeatCount = 0;
                        keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
                        lastKey = keyCode;
                        switch (keyCode) {
                            case '1':
                                nameChars[nameCursor] = '-';
                                nameCursor++;
                                break;
                            case '8':
                                nameChars[nameCursor] = 'T';
                                nameCursor++;
                                break;
                            case '9':
                                nameChars[nameCursor] = 'W';
                                nameCursor++;
                                break;
                            default:
                                // The formula keyCode + 15 + 2 × (keyCode - '2') gives 'A' for '2'
                                // (50 + 15 + 0 = 65), 'D' for '3' (51 + 15 + 2 = 68) and 'M' for
                                // '6' (54 + 15 + 8 = 77).
                                nameChars[nameCursor] = (char) (keyCode + 15 + 2 * (keyCode - '2'));
                                nameCursor++;


                        }
                    }
                }
            } else {
                // Delete clears the last character. It also expires the multi-tap window, so the
                // next digit starts a new character.
                if (keyCode == -8 || keyCode == -6) {
                    if (nameCursor > 0) {
                        nameCursor--;
                        nameChars[nameCursor] = ' ';
                        keyTimeout = System.currentTimeMillis();
                    }
                } else if (keyCode == -4) {
                    // Ends the multi-tap window, so pressing the same digit again adds a new
                    // character instead of cycling the last one.
                    keyTimeout = System.currentTimeMillis();
                } else if (keyCode == -5) {
                    if (nameCursor > 0) {
                        enteringName = false;
                    }

                }

            }

        }
    }

    /**
     * Maps touches onto the keypad paths. A menu row selects itself and queues -5, the page arrows
     * scroll HELP and ABOUT text by one line, and the two 50-px corners of the bottom 30 px act as
     * soft keys.
     */
    public final void pointerPressed(int x, int y) {


        switch (state) {
            case STARTUP_MENU:
                for (int i = 0; i < menuCount; i++) {
                    // Hit boxes are estimated from the English label length times charWidth. A row
                    // spans fontHeight px starting at menuTop + i × (fontHeight + 5), the same
                    // pitch drawMenu uses.
                    if (x > 120 - ((menuLabelsEn[0][i].length() / 2) * charWidth) && x < 120 + menuLabelsEn[0][i].length() * charWidth
                            && y > menuTop + (i * (fontHeight + 5)) && y < menuTop + (i * (fontHeight + 5)) + fontHeight) {
                        menuSelected = i;
                        keyPressed(-5);
                    }
                }
                break;
            case PAUSE_MENU:
                for (int i = 0; i < menuCount; i++) {
                    if (x > 120 - ((menuLabelsEn[1][i].length() / 2) * charWidth) && x < 120 + menuLabelsEn[0][i].length() * charWidth
                            && y > menuTop + (i * (fontHeight + 5)) && y < menuTop + (i * (fontHeight + 5)) + fontHeight) {
                        menuSelected = i;
                        keyPressed(-5);
                    }
                }
                break;
            case SOUND_MENU: {
                // The sound menu's rows start one row lower because drawMenu puts the SOUNDS title
                // in the first row. A touched row also sets soundSetting and volumeLevel at once.
                int mTop = this.menuTop + fontHeight + 5;
                for (int i = 0; i < menuCount; i++) {
                    if (x > 120 - ((menuLabelsEn[2][i].length() / 2) * charWidth) && x < 120 + menuLabelsEn[0][i].length() * charWidth
                            && y > mTop + (i * (fontHeight + 5)) && y < mTop + (i * (fontHeight + 5)) + fontHeight) {
                        menuSelected = i;
                        soundSetting = i;
                        volumeLevel = i;
                        keyPressed(-5);
                    }
                }
                break;
            }
            case HELP:
                // The two touch zones match the arrow positions paint uses at the bottom centre,
                // and they apply the same bounds as the UP and DOWN keys.
                if (x > 80 && x < 120 && y > 290 && y < 320
                        && pageIndex > 0) {
                    pageIndex--;
                }
                if (x > 120 && x < 180 && y > 290 && y < 320
                        && pageIndex + linesPerPage < totalLines) {
                    pageIndex++;
                }


                break;
            case ABOUT:
                if (x > 80 && x < 120 && y > 290 && y < 320
                        && pageIndex > 0) {
                    pageIndex--;
                }
                if (x > 120 && x < 180 && y > 290 && y < 320
                        && pageIndex + linesPerPage < totalLines) {
                    pageIndex++;
                }


                break;
        }
        /* softkey synonyms */

        if (x > 0 && x < 50 && y > 290 && y < 320) {

            // During name entry the left corner deletes a character by calling keyReleased
            // directly. In every other state it is queued as the left soft key.
            if (state == 12) {
                this.keyReleased(-6);
            } else {
                this.keyPressed(-6);
                pendingKey = -6;
            }
        } else if (x > 190 && x < 240 && y > 290 && y < 320) {
            // The right corner is queued as the right soft key, giving BACK, PAUSE or NEXT
            // depending on the state.
            this.keyPressed(-7);
            pendingKey = -7;
        }

    }

    public final void pointerReleased(int x, int y) {

        // Lifting the finger in play clears fire and thrust, so touch play thrusts only while
        // pressed.
        switch (state) {
            case 20:
                this.keyReleased(-5);
                firePressed = false;
                thrusting = false;
                break;
        }
    }

    protected final void showNotify() {
        // hideNotify moves play into PAUSE_MENU without resetMenu. This call sets that menu's row
        // count and puts the cursor back on row 0 when the canvas is shown again.
        if (state == PAUSE_MENU) {
            resetMenu();
        }
    }

    protected final void hideNotify() {
        // Stops the current sound first. Active play becomes the pause menu, and any other state
        // apart from the resume prompt and the pause menu is saved and replaced by the resume
        // prompt, 30.
        stopSound();

        if (state == 20 && !gameOver) {
            state = PAUSE_MENU;
        } else if (state != 30 && state != PAUSE_MENU) {
            savedState = state;
            state = 30;
        }
    }

    /* sprites for sub-menu words */
    private void loadTextImage() {
        // textImage is cleared first, so a failed load leaves it null rather than keeping the old
        // image.
        textImage = null;
        try {
            textImage = Image.createImage("/text_e.png");
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Stage 1 loads the splash and menu images and the font. Stage 2 drops the splash images and
     * loads the game images that resetGame needs. In stage 1, font is set only after every image
     * has loaded, so a failed load leaves font unset.
     */
    private void loadImages(int state) {
        try {
            switch (state) {
                case 1:
                    splashImages[0] = Image.createImage("/lg.png");
                    splashImages[1] = Image.createImage("/splash.png");
                    backgroundImage = Image.createImage("/bg.png");
                    textImage = Image.createImage("/text_e.png");
                    arrowsImage = Image.createImage("/arrows.png");
                    percyImage = Image.createImage("/percy.png");
                    // playerSheet refers to the same image as percyImage, and resetGame builds the
                    // player sprite from it.
                    playerSheet = percyImage;
                    font = Font.getFont(Font.FACE_PROPORTIONAL, 0, 0);
                    break;
                case 2:
                    unloadImages(1);
                    buildingsImage = Image.createImage("/buildings.png");
                    guardianImage = Image.createImage("/guardian.png");
                    tilesImage = Image.createImage("/tiles.png");
                    boltImage = Image.createImage("/bolt.png");
                    hudImage = Image.createImage("/hud.png");
                    enemyBoltImage = Image.createImage("/enimyBolt.png");
                    break;
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in state " + state);
        }
    }

    /**
     * Stage 1 drops only the two splash images. Stage 2, used when the loop ends, drops the game
     * images together with the menu images, and both stages then call System.gc.
     */
    private void unloadImages(int state) {
        try {
            switch (state) {
                case 1:
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;
                case 2:
                    guardianImage = null;
                    tilesImage = null;
                    playerSheet = null;
                    arrowsImage = null;
                    textImage = null;
                    percyImage = null;
                    backgroundImage = null;
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Exception in unloading images " + ex.getMessage() + " in state " + state);
        }
    }

    /**
     * Handles the select / left softkey for the current state.
     */
    private void handleSoftKey() {
        // Select/confirm for the current state. The resume prompt goes back to whatever state
        // hideNotify saved.
        if (state == 30) {
            state = savedState;
        } else if (state == STARTUP_MENU) {
            switch (menuSelected) {
                /* start game */
                case 0:
                    // Starting a game stops the music and loads the stage-2 images before
                    // resetGame, which builds every game sprite from them.
                    stopSound();
                    this.state = 20;
                    gameOver = false;
                    loadImages(2);
                    resetGame();
                    break;
                case 1:
                    // continueFlag 0 makes the table offer BACK rather than NEXT.
                    this.continueFlag = 0;
                    state = 13;
                    break;
                case 2:
                    // The cursor starts on the current sound setting, so the OFF to HIGH row shown
                    // matches what is playing.
                    state = SOUND_MENU;
                    resetMenu();
                    continueFlag = 0;
                    menuSelected = soundSetting;
                    if (menuSelected == 1) {
                        menuSelected = this.volumeLevel;
                    }
                    break;
                case 3:
                    // Each text page is wrapped on entry, and pageIndex starts at the top.
                    if (language == 0) {
                        this.totalLines = this.wrapText(helpTc, 230, 1);
                    } else if (language == 1) {
                        this.totalLines = this.wrapText(helpSc, 230, 1);

                    } else {
                        this.totalLines = this.wrapText(helpEn, 230, 1);
                    }
                    pageIndex = 0;
                    state = HELP;
                    break;
                case 4:
                    if (language == 0) {
                        this.totalLines = this.wrapText(aboutTc, 230, 1);
                    } else if (language == 1) {
                        this.totalLines = this.wrapText(aboutSc, 230, 1);

                    } else {
                        this.totalLines = this.wrapText(aboutEn, 230, 1);
                    }
                    pageIndex = 0;
                    state = ABOUT;
                    break;
                case 5:
                    if (language == 0) {
                        this.totalLines = this.wrapText(exitPromptTc, 230, 1);
                    } else if (language == 1) {
                        this.totalLines = this.wrapText(exitPromptSc, 230, 1);
                    } else {
                        this.totalLines = this.wrapText(exitPromptEn, 230, 1);
                    }
                    pageIndex = 0;
                    state = EXIT_GAME;
                    break;
                case 8:
                    state = LANGUAGE_MENU;
                    resetMenu();
                    continueFlag = 0;
                    menuSelected = lastChoice;
                    if (menuSelected == 1) {
                        menuSelected = this.volumeLevel;
                    }
                    break;
            }

        } else if (state == PAUSE_MENU) {
            switch (menuSelected) {
                /* resume */
                case 0:
                    // Resume only switches the state back. All game objects and the score are
                    // unchanged, because the pause menu never calls resetGame.
                    this.state = 20;
                    break;
                /* sound settings */
                case 1:
                    state = SOUND_MENU;
                    resetMenu();
                    menuSelected = soundSetting;
                    if (menuSelected == 1) {
                        menuSelected = this.volumeLevel;
                    }
                    // Opening the sound menu from the pause menu sets continueFlag, so BACK
                    // returns to the pause menu.
                    continueFlag = 1;
                    break;

                /* quit row */
                case 2:
                    if (language == 0) {
                        this.totalLines = this.wrapText(quitPromptTc, 230, 1);
                    } else if (language == 1) {
                        this.totalLines = this.wrapText(quitPromptSc, 230, 1);
                    } else {
                        this.totalLines = this.wrapText(quitPromptEn, 230, 1);
                    }
                    pageIndex = 0;
                    state = QUIT_GAME;
                    break;
                case 8:
                    state = LANGUAGE_MENU;
                    resetMenu();
                    continueFlag = 0;
                    menuSelected = lastChoice;
                    if (menuSelected == 1) {
                        menuSelected = this.volumeLevel;
                    }
                    break;
            }
        } else if (state == 20) {
            // After game over, select works as soon as gameOver is set, even before the CONTINUE
            // label appears. A qualifying score goes to name entry, and any other score restarts
            // the game at once.
            if (gameOver) {

                if (qualifiesForHighScore(score)) {
                    state = 12;
                    for (int i = nameLength - 1; i >= 0; i--) {
                        nameChars[i] = ' ';
                    }
                    nameCursor = 0;
                    enteringName = true;
                } else {
                    if (this.score > this.bestScore) {
                        this.bestScore = this.score;
                    }
                    gameOver = false;
                    resetGame();
                }
            }
        } else if (state == QUIT_GAME) {
            // Confirming QUIT returns to the startup menu. Starting a game from there calls
            // resetGame again.
            state = STARTUP_MENU;
            resetMenu();
        } else if (state == EXIT_GAME) {
            running = false;
        } else if (state == ACTIVATION) {
            // Answering YES to the sound question turns sound on at level 1, after which the
            // splash sequence starts over.
            soundSetting = 1;
            lastChoice = 1;
            state = INTRO;
            splashTimer = 0;
            stateTimer = System.currentTimeMillis();
        }
    }

    private static void updateFontMetrics(int mode) {
        // Both modes set the same values: the font height, and the width of 'B' as the
        // per-character width estimate used for centring, wrapping and hit boxes.
        if (mode == 0) {
            fontHeight = font.getHeight();
            charWidth = font.charWidth('B');
        } else if (mode == 1) {
            fontHeight = font.getHeight();
            charWidth = font.charWidth('B');
        }
    }

    /**
     * Wraps a long string into lines; '~' forces a line break.
     */
    private int wrapText(String text, int maxWidth, int fixedFontOffset) {

        // Fills the shared wrappedLines array and returns the number of lines, which every caller
        // stores in totalLines. The width of a line is estimated as its character count times the
        // width of 'B'.
        String line = "";
        int lineWidth = 0;

        updateFontMetrics(1);
        int wrapcount = 0;
        int lastSpace = 0;
        int lastSpaceCount = 0;
        int linecount = 0;
        // A new 150-slot array is made on each call, so no lines from a previously wrapped text
        // remain for drawPage to show.
        wrappedLines = new String[150];
        for (int index = 0; index < text.length(); index++) {

            char ch = text.charAt(index);
            linecount++;

            line = line + text.charAt(index);

            // With an 8-px 'B' and maxWidth 230, a line reaches the limit at 29 characters (232
            // px), so at most 28 fit.
            lineWidth = line.length() * charWidth;
            // These characters are allowed break points, and the break falls just after the last
            // one seen on the current line.
            if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ','
                    || ch == '-' || ch == '=') {
                lastSpace = index;
                lastSpaceCount = linecount;
            }
            if (ch == '~') {
                // At a '~' the line so far is stored without the '~' itself, and a new line
                // starts. If the '~' is the first character of a line, nothing is stored.
                if (linecount != 1) {
                    if (line.length() > 0) {
                        wrappedLines[wrapcount] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[wrapcount] = "";
                    }
                    wrapcount++;
                }
                line = "";
                linecount = 0;
                lastSpaceCount = 0;
            }
            if (lineWidth >= maxWidth || index >= text.length() - 1) {

                if (lastSpaceCount > 0) {
                    if (lineWidth < maxWidth) {
                        wrappedLines[wrapcount] = line.substring(0, line.length());
                        return wrapcount + 1;
                    } else {
                        // Breaks after the last space or punctuation mark, which stays on this
                        // line. index jumps back to that mark, so the loop resumes with the next
                        // character. lastSpaceCount is a 1-based position in the line: for "HELLO
                        // WORLD" the line kept is "HELLO ".
                        wrappedLines[wrapcount] = line.substring(0, lastSpaceCount);
                        index = lastSpace;
                        wrapcount++;
                        line = "";
                        linecount = 0;
                        lastSpaceCount = 0;
                    }
                } else {
                    // Without a break point, an overlong line is cut hard. The character that
                    // overflowed is left off this line, and index-- makes the loop read it again
                    // as the start of the next line.
                    if (lineWidth < maxWidth) {
                        wrappedLines[wrapcount] = line.substring(0, line.length());
                        return wrapcount + 1;
                    } else {
                        if (line.length() > 0) {
                            wrappedLines[wrapcount] = line.substring(0, line.length() - 1);
                        } else {
                            wrappedLines[wrapcount] = "";
                        }
                        index--;
                        wrapcount++;
                        line = "";
                        linecount = 0;
                        lastSpaceCount = 0;
                    }
                }

            }
        }
        return wrapcount;
    }

    /**
     * Draws the current page of wrapped text.
     */
    private void drawPage(Graphics g, int x, int y, int anchor, int big, int fixedFontOffset, int height) {
        // The line pitch is fontHeight + 11, and linesPerPage = height / pitch; for example, a
        // 16-px font and a height of 200 give 7 lines. Lines from pageIndex onward are drawn, and
        // empty slots past the end are skipped.
        updateFontMetrics(1);
        int ht = fontHeight + 3;
        ht += 8;
        //update number of lines per page
        linesPerPage = height / ht;

        for (int i = pageIndex; i < pageIndex + linesPerPage; i++) {
            if (this.wrappedLines[i] != null) {
                this.drawText(g, wrappedLines[i],
                        120, y + ((i - pageIndex) * (ht)),
                        Graphics.TOP | Graphics.HCENTER, 1, false);
            }

        }
    }

    /**
     * Draws text with a one-pixel shadow: the string is drawn at four diagonal offsets in the
     * shadow colour, then once on top in the text colour. big values 0 and 1 both get the shadow,
     * other values do not, and empty text draws nothing.
     */
    private void drawText(Graphics g,
            String text, int x, int y,
            int alignment, int big, boolean shaker) {

        boolean shadow;

        if (big == 0) {
            shadow = true;
        } else if (big == 1) {
            shadow = true;
        } else {
            shadow = false;
        }

        if (text.length() > 0) {
            if (shadow) {
                // Drop shadow
                g.setColor(0x1E8187);
                g.drawString(text, x - 1, y - 1, alignment);
                g.drawString(text, x - 1, y + 1, alignment);
                g.drawString(text, x + 1, y + 1, alignment);
                g.drawString(text, x + 1, y - 1, alignment);
            }
            g.setColor(0x22FF1E);
            g.drawString(text, x, y, alignment);
        }

    }

    /**
     * Takes the row count from the label row whose index is the current state, so it must be
     * called after the state changes to a menu. menuTop is placed one font height below the title
     * image, and the cursor goes back to row 0.
     */
    private void resetMenu() {
        if (language == 0) {
            menuCount = menuLabelsTc[state].length;
        } else if (language == 1) {
            menuCount = menuLabelsSc[state].length;
        } else {
            menuCount = menuLabelsEn[state].length;
        }

        updateFontMetrics(0);
        menuTop = 10 + textImage.getHeight() + fontHeight;
        menuSelected = 0;
    }

    private void drawMenu(Graphics g, int top, TorpedoCanvas parent) {
        g.setFont(font);
        updateFontMetrics(0);
        // The sound and language menus draw a title in the first row. menuTop is moved down one
        // row while the entries are drawn and is restored at the end from top.
        if (state == SOUND_MENU) {
            String type = "";
            if (language == 0) {
                type = "聲音";
            } else if (language == 1) {
                type = "声音";
            } else {
                type = "SOUNDS";
            }
            drawText(g, type, 120,
                    menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
            top = this.menuTop;
            menuTop += fontHeight + 5;
            updateFontMetrics(1);

        }
        if (state == LANGUAGE_MENU) {
            String type;
            if (language == 0) {
                type = "語言";
            } else if (language == 1) {
                type = "語言";
            } else {
                type = "LANGUAGE";
            }
            drawText(g, type, 120,
                    menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
            top = this.menuTop;
            menuTop += fontHeight + 5;
            updateFontMetrics(1);
        }
        for (int i = 0; i < parent.menuCount; i++) {
            if (i == parent.menuSelected) {
                if (language == 0) {
                    selectorLeft.setPosition(120 - (this.menuLabelsTc[state][i].length() * charWidth) / 2 - 9, menuTop + (i * (fontHeight + 5)) - 53);
                } else if (language == 1) {
                    selectorLeft.setPosition(120 - (this.menuLabelsSc[state][i].length() * charWidth) / 2 - 9, menuTop + (i * (fontHeight + 5)) - 3);
                } else {
                    // The left selector frame is 35 px wide and starts 40 px left of the label's
                    // estimated left edge, so it ends 5 px before the label.
                    selectorLeft.setPosition(120 - (this.menuLabelsEn[state][i].length() * charWidth) / 2 - 30 - 10, menuTop + (i * (fontHeight + 5)) + 3);
                    selectorRight.setPosition(120 + (this.menuLabelsEn[state][i].length() * charWidth) / 2 + 10, menuTop + (i * (fontHeight + 5)) + 3);
                }
                selectorLeft.paint(g);
                if (language == 0) {
                    drawText(g, this.menuLabelsTc[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                } else if (language == 1) {
                    drawText(g, this.menuLabelsSc[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                } else {
                    drawText(g, this.menuLabelsEn[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                }
            } else {
                if (language == 0) {
                    drawText(g, this.menuLabelsTc[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                } else if (language == 1) {
                    drawText(g, this.menuLabelsSc[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                } else {
                    drawText(g, this.menuLabelsEn[state][i],
                            120, menuTop + (i * (fontHeight + 5)), Graphics.TOP | Graphics.HCENTER, 0, false);
                }
            }
        }
        // Restores menuTop after the title shift, so resetMenu's value and the touch hit tests
        // stay unchanged.
        if (state == SOUND_MENU || state == LANGUAGE_MENU) {
            this.menuTop = top;
        }
    }

    /**
     * Draws the labels in the bottom corners, left-anchored at x 10 and right-anchored at x 230. A
     * null label is skipped, and the metrics are set back to mode 0 afterwards.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        updateFontMetrics(1);
        if (leftLabel != null) {
            this.drawText(g, leftLabel, softKeyLeftX, softKeyY + 2, Graphics.TOP | Graphics.LEFT,
                    1, false);
        }
        if (rightLabel != null) {
            this.drawText(g, rightLabel, softKeyRightX, softKeyY + 2,
                    Graphics.TOP | Graphics.RIGHT, 1, false);
        }
        updateFontMetrics(0);
    }

    private void loadScores() {
        try {
            // An empty store is seeded with five placeholder records by saveScores(true), which
            // also closes it.
            if (scoreStore.getNumRecords() == 0) {
                saveScores(true);

            } else {
                // The enumeration is sorted by compare in ascending score order. Filling from
                // index 4 down therefore puts the best score at index 0; for example, stored
                // scores 0, 0, 0, 120, 900 become 900, 120, 0, 0, 0.
                RecordEnumeration records = scoreStore.enumerateRecords(null, this, false);
                int index = 4;
                while (records.hasNextElement()) {
                    byte[] buffer = records.nextRecord();
                    ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, buffer.length);
                    DataInputStream in = new DataInputStream(bin);
                    scores[index] = in.readInt();
                    playerNames[index] = in.readUTF();
                    in.close();

                    index--;
                }
                // Closes the store after reading. Callers that read again must reopen it first, as
                // submitScore does.
                scoreStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    private void saveScores(boolean create) {
        try {
            // With create false, the store is deleted and recreated so that it always holds
            // exactly five records. They are written in array order, and sorting happens only when
            // they are read.
            if (!create) { // recreate the record store
                RecordStore.deleteRecordStore("SkyWarriorHighScore");
                scoreStore = RecordStore.openRecordStore("SkyWarriorHighScore", true);
            }
            for (int j = 0; j < 5; j++) {
                if (create) {
                    playerNames[j] = "XXX";
                    scores[j] = 0;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(scores[j]);
                out.writeUTF(playerNames[j]);
                out.close();
                byte[] buffer = baos.toByteArray();
                scoreStore.addRecord(buffer, 0, buffer.length);
            }
            scoreStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }

    }

    private boolean qualifiesForHighScore(int score) {
        // A score equal to the lowest stored score also qualifies and then replaces it.
        return score >= scores[4];
    }

    private void submitScore(int score) {
        // Replaces the lowest entry. saveScores closes the store, so it is reopened before
        // loadScores re-sorts the five entries into the arrays.
        scores[4] = score;
        playerNames[4] = String.copyValueOf(nameChars);
        try {
            saveScores(false);
            scoreStore = RecordStore.openRecordStore("SkyWarriorHighScore", true);
            loadScores();
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Reads the leading int of each record. A record that cannot be read compares as 0, and the
     * method returns -1, 0 or 1 for ascending order.
     */
    public final int compare(byte[] a, byte[] b) {
        ByteArrayInputStream bin1 = new ByteArrayInputStream(a);
        DataInputStream din1 = new DataInputStream(bin1);
        ByteArrayInputStream bin2 = new ByteArrayInputStream(b);
        DataInputStream din2 = new DataInputStream(bin2);
        int score1 = 0;
        int score2 = 0;
        try {
            score1 = din1.readInt();
            score2 = din2.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if (score1 == score2) {
            return 0;
        } else if (score1 < score2) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Builds every game object anew for a fresh run. It uses the stage-2 images together with
     * backgroundImage and playerSheet from stage 1, and an exception part-way through is only
     * printed, leaving the rest unbuilt.
     */
    private void resetGame() {
        try {
            thrusting = false;
            score = 0;
            health = 0;
            columnCount = 0;
            prevTopDir = 1;
            prevDir = 1;
            ceilingRow = -2;
            floorRow = 0;
            scrollX = 0;
            lastTerrainX = 0;
            sinking = false;
            this.spare = 0;
            viewWidth = 240;
            scrollX = 0;
            viewY = 0;
            // The playfield height is the screen above the soft key row. The lower spawn height
            // for enemies is measured from it.
            viewHeight = softKeyY;
            /* terrain variables */
            floorRow = 17;
            floorCols = new int[15];
            ceilingCols = new int[15];

            // The player sheet is cut into 86×60 frames. The player starts at reference point (60,
            // 0) with a forward velocity of 130 under a speed limit of 175.
            player = new PhysicsSprite(playerSheet, 86, 60);
            player.setRefPixelPosition(60, 0);
            player.setSpeedLimit(175);
            player.setVelocityX(130);
            player.setFrameSequence(idleFrames);
            playerController = new SpriteController(player, new int[]{0, 1, 2, 3, 4}, 1, 20);


            backgroundSprite = new Sprite(backgroundImage);
            backgroundSprite.setPosition(0, 0);
            backgroundSprite.setVisible(true);

            backgroundSprite2 = new Sprite(Image.createImage("/bg1.png"));
            backgroundSprite2.setPosition(0, 0);
            backgroundSprite2.setVisible(true);

            buildingsSprite = new Sprite(buildingsImage);
            buildingsSprite.setPosition(0, 320 - buildingsImage.getHeight());
            buildingsSprite.setVisible(true);
            // The second building copy is a mirrored image placed right after the first, so the
            // two copies tile side by side while they leapfrog.
            Image mirrored = Image.createImage(buildingsImage, 0, 0, buildingsImage.getWidth(),
                    buildingsImage.getHeight(), Sprite.TRANS_MIRROR);
            buildingsSprite2 = new Sprite(mirrored);
            buildingsSprite2.setPosition(buildingsImage.getWidth(),
                    320 - buildingsImage.getHeight());
            buildingsSprite2.setVisible(true);
            buildingsCurrent = buildingsSprite;

            enemies = new PhysicsSprite[maxEnemies];
            enemyControllers = new SpriteController[maxEnemies];
            enemyDown = new boolean[maxEnemies];
            for (int i = 0; i < maxEnemies; i++) {
                // Enemy frames are 70×52 with the reference pixel at their centre, (35, 26). Every
                // enemy starts hidden, and the placement loop makes enemies visible when a terrain
                // layer is regenerated.
                PhysicsSprite guardian = new PhysicsSprite(guardianImage, 70, 52);
                guardian.defineReferencePixel(35, 26);
                guardian.setVisible(false);
                guardian.setFrameSequence(enemyFrames);
                enemies[i] = guardian;
                enemyControllers[i] = new SpriteController(enemies[i], new int[]{0, 1, 2},
                        1, 20);
                enemyControllers[i].start();
            }
            enemyBoltSprite = new Sprite(enemyBoltImage, 35, 10);
            enemyBoltSprite.setTransform(Sprite.TRANS_MIRROR);
            enemyBoltSprite.setFrameSequence(enemyBoltFrames);
            enemyBoltSprite.setVisible(false);
            missiles = new Sprite[maxMissiles];
            for (int i = 0; i < maxMissiles; i++) {
                missiles[i] = new Sprite(boltImage, 41, 8);
                missiles[i].setFrameSequence(missileFrames);
                missiles[i].setVisible(false);
            }
            terrainA = new TiledLayer(15, 18, tilesImage, 16, 16);
            generateTerrain(terrainA);
            terrainB = new TiledLayer(15, 18, tilesImage, 16, 16);
            generateTerrain(terrainB);
            terrainB.setPosition(terrainA.getWidth(), 0);
            terrainCurrent = terrainA;

            /* Initialize the layers in ascending order of z-depth */
            layers = new LayerManager();
            layers.append(player);
            for (int i = 0; i < maxEnemies; i++) {
                layers.append(enemies[i]);
            }
            layers.append(enemyBoltSprite);
            layers.append(buildingsSprite);
            layers.append(buildingsSprite2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawGame(Graphics g) {
        g.setFont(font);

        // occasionally flicker between the two backgrounds
        if (frameCounter % (50 + nextRandom(500)) == 0) {
            for (int i = 0; i < 40; i++) {
                if ((i % 4) == 0) {
                    backgroundSprite.paint(g);
                } else {
                    backgroundSprite2.paint(g);
                }
            }
        } else {
            backgroundSprite.paint(g);
        }

        /* Paint the player, enemies and buildings */
        this.layers.paint(g, 0, 0);

        for (int i = 0; i < maxMissiles; i++) {
            if (missiles[i].isVisible()) {
                missiles[i].paint(g);
            }
        }

        /* Draw game data, hiscore and health bar */
        updateFontMetrics(1);
        if (language == 0) {
            drawText(g, "分數: " + Integer.toString(score), 0, 0,
                    Graphics.TOP | Graphics.LEFT, 1, false);
            drawText(g, "最佳: " + Integer.toString(this.scores[0]), 0, fontHeight + 10,
                    Graphics.TOP | Graphics.LEFT, 1, false);
        } else if (language == 1) {
            drawText(g, "分数: " + Integer.toString(score), 0, 0,
                    Graphics.TOP | Graphics.LEFT, 1, false);
            drawText(g, "最佳: " + Integer.toString(this.scores[0]), 0, fontHeight + 10,
                    Graphics.TOP | Graphics.LEFT, 1, false);
        } else {
            drawText(g, "SCORE:" + Integer.toString(score), 0 + hudImage.getWidth() + 8, hudImage.getHeight() / 2 + 5,
                    Graphics.TOP | Graphics.LEFT, 1, false);
            drawText(g, "BEST:" + Integer.toString(scores[0]),
                    240 - ("BEST:".length() * charWidth) - (Integer.toString(scores[0]).length() * charWidth) - 5, 4,
                    Graphics.TOP | Graphics.LEFT, 1, false);
        }
        g.drawImage(hudImage, 5, 5, 0);
        int offset = hudImage.getWidth();
        // The bar is a red 100×6 strip covered by a gold strip 100 - health × 10 px wide; for
        // example, health 3 leaves 70 px of gold.
        g.setColor(0xFF0000);
        g.fillRect(5 + offset + 2, 5, 100, 6);
        g.setColor(0xCC9A1D);
        g.fillRect(5 + offset + 2, 5, 100 - (health * 10), 6);

        if (gameOver) {
            // Game over steps the player toward the last entry of gameOverFrames and then holds
            // that frame.
            if (player.getFrame() != gameOverFrames.length - 1) {
                player.nextFrame();
            }
            if (sinking) {
                g.setFont(font);
                updateFontMetrics(1);
                if (qualifiesForHighScore(score)) {
                    if (language == 0) {
                        this.drawText(g, "恭喜你獲得分數", 120, 160 - fontHeight, Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "選擇繼續並", 120, 160 + (3 * fontHeight), Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "輸入你的名字", 120, 160 + (5
                                * fontHeight), Graphics.TOP | Graphics.HCENTER, 1, false);
                    } else if (language == 1) {
                        this.drawText(g, "恭喜你获得分数", 120, 160 - fontHeight, Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "选择继续并", 120, 160 + (3 * fontHeight), Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "输入你的名字", 120, 160 + (5
                                * fontHeight), Graphics.TOP | Graphics.HCENTER, 1, false);
                    } else {

                        this.drawText(g, "CONGRATULATIONS",
                                120, 160 - fontHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                        this.drawText(g, "HIGH SCORE!", 120,
                                165, Graphics.TOP | Graphics.HCENTER, 1, false);
                        this.drawText(g, "SELECT CONTINUE TO",
                                120, 160 + (2 * fontHeight) + 5, Graphics.TOP | Graphics.HCENTER, 1, false);
                        this.drawText(g, "ENTER YOUR NAME",
                                120, 160 + (3 * fontHeight) + 5, Graphics.TOP | Graphics.HCENTER, 1, false);
                    }
                } else {
                    if (language == 0) {
                        this.drawText(g, "再試一次!", 120, 160 - fontHeight, Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "選擇繼續並重新開始", 120, 160 + (fontHeight), Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                    } else if (language == 1) {
                        this.drawText(g, "再试一次!", 120, 160 - fontHeight, Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                        this.drawText(g, "选择继续并重新开始", 120, 160 + (fontHeight), Graphics.TOP
                                | Graphics.HCENTER, 1, false);
                    } else {
                        this.drawText(g, "TRY AGAIN!",
                                120, 160 - fontHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                        this.drawText(g, "SELECT CONTINUE TO",
                                120, 165, Graphics.TOP | Graphics.HCENTER, 1, false);
                        this.drawText(g, "RESTART", 120,
                                160 + (2 * fontHeight) + 5, Graphics.TOP | Graphics.HCENTER, 1, false);
                    }
                }
                if (language == 0) {
                    drawSoftKeys(g, "繼續", null);
                } else if (language == 1) {
                    drawSoftKeys(g, "继续", null);
                } else {
                    drawSoftKeys(g, "CONTINUE", null);

                }
            }
        } else {
            drawSoftKeys(g, null, "PAUSE");
        }
        if (!player.isVisible()) {
            // Adding the clock value makes pauseTime exceed 30 on the first paint after the player
            // is hidden, so the player is shown again in that same paint and misses only a single
            // drawn frame.
            pauseTime += System.currentTimeMillis();
        }
        if (pauseTime > 30) {
            player.setVisible(true);
            pauseTime = 0;
        }

    }

    private void endGame() {
        // Can run more than once in a game. Each call plays sound 3 again and sets the velocities
        // again.
        if (soundSetting > 0) {
            playSound(3);
        }
        scrollStep = 0;
        gameOver = true;
        player.setFrameSequence(gameOverFrames);
        // Clears every missile in flight, so no hits or points arrive after the game has ended.
        for (int j = 0; j < maxMissiles; j++) {
            if (missiles[j].isVisible()) {
                missiles[j].setVisible(false);
                missileHit[j] = false;
                missileOffsets[j] = 0;
            }
        }
        player.accelerateY(0);
        player.setVelocityX(0);
        // The player frame is 60 px high, so the vertical velocity becomes 240.
        player.setVelocityY(4 * player.getHeight());
    }

    /**
     * Rewrites one 15×18 layer column by column. Rows 0 to 16 are cleared first, and the floor and
     * ceiling heights and their last directions carry over from the previous call.
     */
    private void generateTerrain(TiledLayer tile) {
        /* clear all rows above the bottom row */
        tile.fillCells(0, 0, 15, 17, 0);
        /* generate terrain for 15 columns of 16px each */
        for (int col = 0; col < 15; col++) {

            // The floor stays between rows 9 and 17. It cannot step up right after stepping down
            // or the reverse, so the floor profile has no one-column spikes.
            boolean riseBlocked = !(this.floorRow - 1 >= 9 && this.prevDir != 0);
            boolean sinkBlocked = !(this.floorRow + 1 < 18 && this.prevDir != 2);
            int dir;
            if (sinkBlocked && riseBlocked) {
                dir = 1;
            } else if (sinkBlocked) {
                dir = 1 + this.nextRandom(2);
            } else if (riseBlocked) {
                dir = this.nextRandom(2);
            } else {
                dir = this.nextRandom(3);
            }
            switch (dir) {
                case 0: // floor steps down
                    tile.setCell(col, floorRow, 3);
                    floorCols[col] = floorRow;
                    // Below the floor surface tile, every row down to 17 is filled with tile 2.
                    tile.fillCells(col, this.floorRow + 1, 1, 18 - this.floorRow - 1, 2);
                    this.floorRow = this.floorRow + 1;
                    break;
                case 1: // flat
                    floorCols[col] = floorRow;
                    tile.setCell(col, floorRow, 11);
                    if (this.floorRow + 1 < 18) {
                        tile.fillCells(col, this.floorRow + 1, 1, 18 - this.floorRow - 1, 2);
                    }
                    break;
                case 2: // floor steps up
                    this.floorRow = this.floorRow - 1;
                    tile.setCell(col, floorRow, 1);
                    floorCols[col] = floorRow;
                    tile.fillCells(col, this.floorRow + 1, 1, 18 - this.floorRow - 1, 2);
                    break;
                default:
                    break;
            }

            /* scatter some rocks into the ground */
            int rockX = this.nextRandom(18 - this.floorRow);
            if (rockX > 0 && this.nextRandom(10) < 7) {
                tile.setCell(col, floorRow + rockX, 7 + this.nextRandom(3));
            }


            /* fill the bottom row */
            tile.fillCells(0, 17, 15, 1, 10);
            /* mark the next column with the previous cell direction */
            prevDir = dir;
            if (columnCount > 3) {

                // The ceiling row stays above -3 and below floorRow - maxGap, and it also cannot
                // reverse direction in consecutive columns. With the floor at 17 and a maxGap of
                // 10 it cannot go below row 6.
                boolean topRiseBlocked
                        = !(ceilingRow - 1 > -3 && this.prevTopDir != 0);
                boolean topSinkBlocked
                        = !(ceilingRow + 1 < (floorRow - maxGap)
                        && this.prevTopDir != 2);
                int topDir;
                if (topSinkBlocked && topRiseBlocked) {
                    topDir = 1;
                } else if (topSinkBlocked) {
                    topDir = 1 + this.nextRandom(2);
                } else if (topRiseBlocked) {
                    topDir = this.nextRandom(2);
                } else {
                    topDir = this.nextRandom(3);
                }
                switch (topDir) {
                    case 0: // ceiling steps down
                        ceilingRow = this.ceilingRow + 1;
                        // Only ceiling rows above 0 are drawn. Rows 1 to ceilingRow - 1 are filled
                        // with tile 2, and row 0 stays empty.
                        if (ceilingRow > 0) {
                            tile.setCell(col, ceilingRow, 4);
                            ceilingCols[col] = ceilingRow;
                            tile.fillCells(col, 1, 1, this.ceilingRow - 1, 2);
                        }
                        break;
                    case 1: // flat
                        if (ceilingRow > 0) {
                            this.ceilingCols[col] = ceilingRow;
                            tile.setCell(col, ceilingRow, 12);
                            tile.fillCells(col, 1, 1, ceilingRow - 1, 2);
                        }

                        break;
                    case 2: // ceiling steps up
                        if (this.ceilingRow > 0) {
                            tile.setCell(col, ceilingRow, 6);
                            ceilingCols[col] = ceilingRow;
                            tile.fillCells(col, 1, 1, this.ceilingRow - 1, 2);
                        }
                        ceilingRow = this.ceilingRow - 1;
                        break;


                }
                /* mark the next column with the previous cell direction */
                prevTopDir = topDir;

            }
        }
        // Counts calls, not columns, because it sits after the column loop.
        columnCount++;

    }

    /**
     * Creates and realizes all five players once. Sound 0 loops without end, and the music volume
     * starts at level 1 (30).
     */
    private void loadSounds() {
        try {
            sounds = new Player[5];
            for (int i = 0; i < 5; i++) {
                InputStream is = this.getClass().getResourceAsStream(soundFiles[i]);
                if (soundFiles[i].endsWith("mid")) {
                    sounds[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    sounds[i] = Manager.createPlayer(is, "audio/x-wav");
                }
                if (i == 0) {
                    sounds[i].setLoopCount(-1);
                }
                sounds[i].realize();
            }
            this.currentSound = -1;
            this.volumeLevel = 1;
            applyVolume(0);
        } catch (Exception ex) {
            System.out.println(" Exception at loading sound " + ex);
            ex.printStackTrace();
        }
    }

    private void applyVolume(int index) {
        // Only the music player's volume is set. Level 0 is skipped, so sound OFF silences the
        // music by stopping it in run rather than through the volume.
        if (volumeLevel != 0) {

            volumeControl = (VolumeControl) sounds[0].getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 30);
        }
    }

    private void playSound(int index) {
        // Stops the last sound when a different one starts, so at most one player started through
        // here is running. Prefetching happens only when the player is not already PREFETCHED.
        if (currentSound != -1 && currentSound != index) {
            stopSound();
        }
        try {
            if (sounds[index].getState() != Player.PREFETCHED) {
                sounds[index].prefetch();
            }
            sounds[index].start();
            currentSound = index;
        } catch (Exception ex) {
            System.out.println(" Play sound exception " + ex.getMessage());
        }
    }

    private void stopSound() {
        try {
            // Acts only when a sound has been started and its player is not closed.
            if (currentSound != -1 && sounds[currentSound].getState() != Player.CLOSED) {

                sounds[currentSound].stop();
            }
        } catch (MediaException ex) {
            System.out.println(" Stop sound exception " + ex.getMessage());
        }
    }
    /**
     * Seeded from the clock in the constructor and advanced by each nextRandom call.
     */
    private int randomSeed;

    private int nextRandom(int max) {
        // Addition binds tighter than &, so the seed becomes (seed × multiplier + 11) masked to 24
        // bits. Dropping the low 8 bits leaves 0 to 65535, and % max gives 0 to max - 1, so max
        // must be positive.
        randomSeed = randomSeed * 0xDEECE66D + 0xb & 0xffffff;
        int result = randomSeed >>> 8;
        return result % max;
    }
    /**
     * Fixed-point values carry fixedShift fraction bits, here 13, so 1.0 is 8192. The static block
     * copies this value into fixedPointShift.
     */
    private static int fixedShift = 13;
    private static int fixedPointShift = 0;
    private static int fixedMask = 0x0;
    private static int digitCount;
    private static int decimalScale;
    private static int fixedOne;
    private static int fixedPi;
    public static int toFixed(int value) {
        // Negative values are shifted as magnitudes. toFixed(-3) is -24576, and fromFixed(-12289)
        // is -1 (toward zero) where a plain >> would give -2.
        if (value < 0) {
            return -(-value << fixedPointShift);
        } else {
            return value << fixedPointShift;
        }
    }

    public static int fromFixed(int value) {
        if (value < 0) {
            return -(-value >> fixedPointShift);
        } else {
            return value >> fixedPointShift;
        }
    }

    public static int fixedMultiply(int arg1, int arg2) {
        // Splits each magnitude into its integer part and its 13-bit fraction and sums the partial
        // products, so the full product is never formed. For 1.5 × 2.0 (12288 × 16384) the terms
        // are 16384 + 8192 + 0 + 0 = 24576, which is 3.0.
        if (arg1 == 0 || arg2 == 0) {
            return 0;
        }

        boolean is1Neg = false;
        boolean is2Neg = false;

        if (arg1 < 0) {
            is1Neg = true;
            arg1 = -arg1;
        }

        if (arg2 < 0) {
            is2Neg = true;
            arg2 = -arg2;
        }

        // integer parts
        int a_high = arg1 >> fixedPointShift;
        int b_high = arg2 >> fixedPointShift;

        // fractional parts
        arg1 &= fixedMask;
        arg2 &= fixedMask;

        int result = (a_high * b_high << fixedPointShift)
                + (arg1 * b_high)
                + (a_high * arg2)
                + ((arg1 * arg2) >> fixedPointShift);

        if (is1Neg ^ is2Neg) {
            return -result;
        }

        return result;
    }

    public static int fixedDivide(int arg1, int arg2) {
        // A zero dividend returns 0, and a zero divisor returns plus or minus Integer.MAX_VALUE by
        // the sign of the dividend.
        if (arg1 == 0) {
            return 0;
        }

        if (arg2 == 0) {
            if (arg1 < 0) {
                return -(Integer.MAX_VALUE);
            } else {
                return (Integer.MAX_VALUE);
            }
        }

        boolean is1Neg = false;
        boolean is2Neg = false;

        if (arg1 < 0) {
            is1Neg = true;
            arg1 = -arg1;
        }

        if (arg2 < 0) {
            is2Neg = true;
            arg2 = -arg2;
        }

        int result = 0;
        int arg1Sd = 0;
        int arg2Sd = 0;

        // detect arg1Msb
        while ((arg1 & (1 << (30 - arg1Sd))) == 0) {
            arg1Sd++;
        }

        // detect arg2Lsb
        while ((arg2 & (1 << arg2Sd)) == 0) {
            arg2Sd++;
        }

        int resultMsb = fixedPointShift - (arg1Sd + arg2Sd);

        result = ((arg1 << arg1Sd) / (arg2 >> (arg2Sd)));

        if (resultMsb > 0) {
            result <<= resultMsb;
        } else {
            result >>= -resultMsb;
        }

        if (is1Neg ^ is2Neg) {
            return -result;
        } else {
            return result;
        }
    }
    /**
     * These constant tables are stored at a 31- or 30-bit scale, and the static block rescales
     * them into the shifted* arrays at fixedPointShift bits.
     */
    private static final int[] constantsA = {16342350, 356589659};
    private static int[] shiftedA = new int[constantsA.length];
    private static final int[] constantsB = {-20110432,
        79737141, 227756102, 1686557206
    };
    private static int[] shiftedB = new int[constantsB.length];
    private static final int[] constantsC = {1431655765, 858993459,
        613566760, 477218077, 390489238, 328862160, 317788895
    };
    private static int[] shiftedC = new int[constantsC.length];
    private static final int[] constantsD = {357913941, -5965232, 142029, -3550, 88};
    private static int[] shiftedD = new int[constantsD.length];

    static {
        // align constants to fixedPointShift
        int shift = fixedShift;

        // Static initializers run in text order, so this block runs after fixedPointShift = 0 and
        // fixedMask = 0 and overwrites them. Moving it above those declarations would let them
        // reset the values, and the mask loop relies on fixedMask starting at 0.
        if (shift <= 30 && shift >= 0) {

            fixedPointShift = shift;

            // pi in fixed point
            fixedPi = (shift <= 29)
                    ? (1686629713 >> (29 - shift))
                    : (1686629713 << (shift - 29));

            fixedOne = (1 << shift);

            // With a shift of 13, each entry of constantsA, C and D is shifted right by 18 bits,
            // and each entry of constantsB by 17 bits.
            for (int i = 0; i < constantsA.length; i++) {
                shiftedA[i] = (shift <= 31)
                        ? (constantsA[i] >> (31 - shift))
                        : (constantsA[i] << (shift - 31));
            }

            for (int i = 0; i < constantsB.length; i++) {
                shiftedB[i] = (shift <= 30)
                        ? (constantsB[i] >> (30 - shift))
                        : (constantsB[i] << (shift - 30));
            }

            for (int i = 0; i < constantsC.length; i++) {
                shiftedC[i] = (shift <= 31)
                        ? (constantsC[i] >> (31 - shift))
                        : (constantsC[i] << (shift - 31));
            }

            for (int i = 0; i < constantsD.length; i++) {
                shiftedD[i] = (shift <= 31)
                        ? (constantsD[i] >> (31 - shift))
                        : (constantsD[i] << (shift - 31));
            }

            // calculate the mask
            for (int i = fixedPointShift - 1; i >= 0; i--) {
                fixedMask = (fixedMask << 1);
                fixedMask |= 1;
            }

            int max = (1 << (30 - shift));
            digitCount = 0;
            decimalScale = 1;

            // calculate the digit count
            while (decimalScale <= max) {
                decimalScale *= 10;
                digitCount++;
            }

            decimalScale /= 10;
            digitCount--;
        }
    }
}
