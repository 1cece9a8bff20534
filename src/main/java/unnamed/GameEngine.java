/*
 * Runs the frame loop of a real-time game on the midlet's display. run() handles one frame and
 * queues itself again through display.callSerially after a 40 ms sleep. Each frame it runs queued
 * script commands, applies any pending state change, advances game time and reads keys. In the
 * playing phase it then moves the hero, updates every unit's AI, animation and deaths, and sorts
 * the sprites by posY. State changes recorded by setNextState are applied by applyNextState at the
 * start of the next frame; states that open a midlet screen call suspend(), and resume() restarts
 * the loop once the script runner is idle. All sprites share the fixed 27-slot units array, and
 * moves pass through the shared velocity vector from handleInput or moveTowardTarget into tryMove.
 */
package unnamed;

import com.ixvovio.game.GameMIDletBDG;

import java.io.DataInputStream;

/**
 * Implements Runnable so the midlet's display can call run() once per frame through callSerially.
 */
public class GameEngine implements Runnable {
    private GameScreen  screen;
    private GameMIDletBDG midlet;
    /**
     * Receives the (command, argument) pairs queued on cell changes; while runNext() reports work,
     * run() and resume() keep the loop suspended.
     */
    private ScriptRunner scriptRunner;
    private MapView     mapView;
    /**
     * Player progress and level data: stats, mana, gold, inventory, equipment and the loaded level
     * and sections.
     */
    public  Dungeon player;
    /**
     * suspended stops run() from doing anything; dirty makes the next playing frame call
     * player.saveGame, and enterLevel sets it after a section change.
     */
    private boolean suspended, dirty;
    /**
     * Set by removeUnit so that the next sortUnits sorts all 27 slots instead of only the live
     * prefix.
     */
    public  boolean sortNeeded;

    /**
     * Free slots have id 0 and posY Integer.MAX_VALUE, so sorting moves them to the end and every
     * scan stops at the first id of 0.
     */
    public  Sprite[] units;     // all sprites, kept sorted by posY
    /**
     * Rebuilt by each updateUnits pass from on-screen enemies that are engaged and in range; only
     * the first nearbyCount entries are current. Its 15 slots match spawnUnit's cap of 15 type-2
     * units.
     */
    public  Sprite[] nearbyUnits;
    public  Sprite hero;
    /**
     * itemCount and meleeCount count live type-3 and type-2 units; spawnUnit caps them at 10 and
     * 15, removeUnit lowers them, and sortUnits uses them to bound its sort.
     */
    public int itemCount = 0;
    public int meleeCount = 0;
    public int nearbyCount = 0;
    /**
     * moveX and moveY hold the hero step set by the direction keys, which applyMovement uses once
     * and then zeroes; facing is the last key direction (0 to 3); cursorX and cursorY are the
     * map-mode cursor.
     */
    public int moveX, moveY, facing, cursorX, cursorY;
    /**
     * phase is the current state code; nextState is the pending one, or -1 for none, and
     * applyNextState consumes it.
     */
    public int phase = -1, nextState = -1;
    
    /**
     * Level that state 3 loads; startNextLevel and enterLevel advance it.
     */
    public int levelIndex;
    /**
     * Milliseconds since frameStart for this frame; in phase 4 it is clamped to 1..300 before it
     * drives speeds and animation.
     */
    public int elapsedMs;
    public long now;

    /**
     * Per-frame step sizes derived from elapsedMs in phase 4: the hero and missiles use turnSpeed,
     * other units moveSpeed, which is half of it.
     */
    private int turnSpeed, moveSpeed;
    // Cached
    public int[][]         pathBuffer;
    /**
     * pathBuffer and searchLimits are scratch buffers passed to mapView.checkMapCollision on every
     * move; tryMove resets searchLimits[0] to 20, matching pathBuffer's 20 rows.
     */
    public int[]           searchLimits;
    /**
     * Shared step vector: handleInput (through moveHero) or moveTowardTarget write it, and tryMove
     * reads it and may rewrite it to sidestep, so each move must be computed just before tryMove.
     */
    public int[]           velocity;

    /**
     * Shared result object filled by both the map and the sprite collision checks.
     */
    public MapView.CollisionResult pathState = new MapView.CollisionResult();

    public int extraCount = 0;

    /**
     * target is the highlighted unit chosen by the select methods; hero.target is the unit the
     * hero walks to and acts on, copied from target by the confirm key or by selection.
     */
    public Sprite target = null;
    /**
     * Loot created by the last kill; the next selectNextTarget selects it once and clears it.
     */
    public Sprite droppedItem = null;
    /**
     * spellIndex is an offset into the class's spell list in Dungeon.spellData; spellRange is
     * entry 2 of that spell, set by nextSpell.
     */
    public int spellIndex = 0;
    public int spellRange = 0;
    /**
     * Set by updateHeroStats: 38 for class 0, 40 for any other class.
     */
    public int statusIcons;

    /**
     * Circle effect parameters: type 1 for a self cast, 2 for a trapped chest or an area spell, 3
     * when spell 6 lands. The centre is spellX/spellY, radius effectRadius, and effectFade
     * restarts at 0.
     */
    public int effectType = 0;
    public int spellX, spellY, effectFade, effectRadius;
    /**
     * Set true by the chest and area effects and false by self casts.
     */
    public boolean spellPending;

    /**
     * Keys held back by handleInput while the hero wasn't ready; run() replays them each frame
     * ahead of lastKeyMask until they are acted on.
     */
    public long inputMask = 0;
    /**
     * sectionLoading is true while enterLevel loads a section; exiting is set when resume()
     * arrives during that window and is cleared once the load ends.
     */
    public boolean exiting = false, sectionLoading = false;

    /**
     * scratchState holds the tile state of the hero's current cell from mapView.pixelToTile;
     * entries 2 and 3 are compared to detect a cell change.
     */
    public int[] scratchState = new int[5];
    /**
     * Tile state of the cell just moved into, compared with groundPos and then copied into
     * scratchState.
     */
    public int[] prevState = new int[5];
    /**
     * Null disables cell commands and the ground hazard check; set again by enterLevel or by the
     * hero's first move.
     */
    public int[] groundPos = null;

    /**
     * Reused two-short buffer for each (command, argument) pair passed to
     * scriptRunner.appendCommands.
     */
    public short[] cellCommand = new short[2];
    /**
     * The last cell id and argument entered; enterCell ignores an identical repeat.
     */
    public int lastCellId = 0, lastCellArg = 0;
    /**
     * Indexed by animState: state 6 runs two 300 ms steps and state 7 runs four 150 ms steps,
     * while states 1 to 5 end after one step.
     */
    public static int[][] animationTiming = {
            null,
            new int[]{ 1, 200 },
            new int[]{ 1, 200 },
            new int[]{ 1, 300 },
            new int[]{ 1, 300 },
            new int[]{ 1, 300 },
            new int[]{ 2, 300 },
            new int[]{ 4, 150 }
    };

    /**
     * Parallel arrays filled by buildStatusLines, buildLevelMenu and buildInventoryMenu; menuIds
     * holds the packed item id for each inventory row.
     */
    public String[] menuLabels, menuValues;
    public String message;
    public int[]  menuIds;

    /**
     * Set by startTimer when play starts and cleared in map mode; game time only advances while it
     * is set.
     */
    private boolean timerRunning = false;
    /**
     * Wall-clock time of the last timed frame, or of the last resume or timer start.
     */
    public long frameStart = 0;
    /**
     * Milliseconds carried toward the next whole second.
     */
    private int timerAccum;
    public int secondsElapsed;
    /**
     * secondsElapsed value that must be passed before the next regeneration tick.
     */
    public int regenTick = 0;
    /**
     * Game time of the next ground hazard check.
     */
    private long nextHazardTime = 0;
    /**
     * Milliseconds of play, frozen while the timer is stopped; every unit timer and deadline
     * compares against it.
     */
    public long gameTime = 0;
    /**
     * Game time at which the death state ends the game.
     */
    private long respawnTime;

    /**
     * Only allocates the collision scratch buffers; the collaborators are fetched from the midlet
     * in startGame.
     */
    public GameEngine(GameMIDletBDG midlet) {
        this.midlet = midlet;
        pathBuffer    = new int[20][];
        for (int i = 0; i < 20; i++) {
            pathBuffer[i] = new int[5];
        }
        searchLimits = new int[]{ 20 };
        velocity      = new int[2];
    }

    /**
     * Prepares a new or saved game. It fetches the screen, script runner, player data and map view
     * from the midlet, builds the 27 sprite slots with the hero in slot 0 (id 1), and sets the
     * hero's starting hp, mana and stats. The level itself is loaded on the first frame by state 1
     * (restore) or state 3 (level 0).
     */
    final public void startGame(boolean savedGame) throws Exception {
        screen     = midlet.gameCanvas;
        scriptRunner      = midlet.scriptRunner;
        player = midlet.playerData;
        mapView = midlet.mapView;
        screen.showMessage("Loading...");
        // Create sprites
        units = new Sprite[27];
        nearbyUnits = new Sprite[15];
        // Every slot starts parked at posY Integer.MAX_VALUE, so the posY sort keeps unused slots
        // behind live ones.
        for (int i = 0; i < 27; i++) {
            units[i] = new Sprite();
            units[i].posY = Integer.MAX_VALUE;
        }
        // assign hero to the first slot in array of sprites
        hero = units[0]; hero.id = 1; levelIndex = 0;
        // The collaborators above must be set before this point, since the calls that follow, and
        // later clearSession, use the player, script runner, screen and hero.
        player.loadMapData();
        scriptRunner.attach();
        screen.begin();
        hero.loadFrames(midlet.loadImage(4, player.heroPalette), 8, 4);
        // Mask 4 is 1 << 2, so in collidesWithUnit the hero blocks only type-2 units.
        hero.collisionMask = 4;

        // Starting maxima are the class base plus half of (stat − 10), rounded down by the shift;
        // a stat of 14 adds 2. At hero level 1 with no stat bonuses this equals what recalcStats
        // computes.
        hero.hp = player.maxHp = Dungeon.hitPointGains[player.classType] + ((player.stats[2] - 10) >> 1);
        player.maxMana = Dungeon.manaGains[player.classType] + ((player.stats[3] - 10) >> 1);
        player.mana = player.maxMana;
        // Creates hero.stats if it is still null, fills the combat numbers and clamps hp to the
        // new maximum.
        updateHeroStats();
        // The first frame's applyNextState moves from phase 0 to state 1 or 3; isSuspended ignores
        // suspension while phase is 0.
        phase = 0; // initialize
        nextState = savedGame ? 1 : 3;
        // clearSession inside uses scriptRunner, screen and hero, so this must follow their setup.
        resetTimers();
        // Starting both clocks at now keeps the first frame's elapsedMs near zero.
        frameStart = now = System.currentTimeMillis();
        exiting = sectionLoading = false;
    }

    /**
     * Reports suspension except in phase 0, the phase startGame sets before the first frame.
     */
    final public boolean isSuspended() { return suspended && phase != 0; }
    /**
     * Forces resume's full restart path: keys cleared, redraw flagged and run() queued again.
     */
    final public void refresh() { suspend(); resume(); }
    final public void suspend() { suspended = true; }
    /**
     * Restarts the frame loop after suspend(). It returns true when run() is queued again or was
     * never stopped, and false while a section load, pending script work or a phase-21 state
     * change holds it.
     */
    final synchronized  public boolean resume() {
        try {
            if(!suspended) {
                return true;
            } else if(sectionLoading) {
                suspended = false;
                exiting = true;
                screen.setState(4);
                midlet.display.callSerially(screen);
                return false;
            } else if(scriptRunner.runNext()) {
                return false;
            } else if(sortNeeded) {
                sortUnits();
            }
            // Phase 21 is set by updateHeroAi together with a pending state 20; resume applies
            // that state, which opens the buy screen, and stays suspended.
            if(phase == 21) {
                applyNextState();
                return false;
            }
            // Returning from the found-items screen (phase 14) clears the player's found list
            // before play continues.
            if(phase==14) player.clearFound();
        } catch (Exception e) {}
        // Resetting frameStart drops the time spent suspended, so neither elapsedMs nor gameTime
        // jumps.
        frameStart = now = System.currentTimeMillis();

        // Keys pressed while suspended are discarded.
        screen.pendingKeys = screen.lastKeyMask = inputMask = 0;
        screen.needsRedraw = screen.screenDirty = true;
        suspended = false;
        // Phases 1 and 3 show the loading message and are not repainted here.
        if(phase != 3 && phase != 1) screen.repaint();

        midlet.display.callSerially(this);
        return true;
    }

    /**
     * One frame: scripts, then any pending state, timing, input, the per-phase update, the posY
     * sort and a repaint. It finishes with a 40 ms sleep before queuing the next frame. An
     * exception skips the re-queue, so the chain stops there.
     */
    final public void run() {
        long keys;
        // A suspended engine drops the frame without queuing another; resume() starts the chain
        // again.
        if (suspended) return;
        try {
            // When the script runner did work, the loop suspends and stops until resume() is
            // called.
            if (scriptRunner.runNext()) {
                suspend();
                return;
            }
            // Pending state changes apply before input, so a state that opens a screen and
            // suspends ends the frame here.
            applyNextState();
            if (isSuspended()) return;

            now = System.currentTimeMillis();
            // elapsedMs counts from frameStart, which updateTimer advances only while the timer
            // runs.
            elapsedMs = (int)(now - frameStart);         
            if (phase == 4) {
                // Clamped to 1..300 ms so speeds never reach zero and one slow frame can't move a
                // unit more than 300 ms' worth. At a 40 ms frame, turnSpeed is 15360·40/300 = 2048
                // and moveSpeed is half of that, 1024.
                if (elapsedMs <= 0) elapsedMs = 1;
                else if (elapsedMs > 300) elapsedMs = 300;
                moveSpeed = turnSpeed = 15360 * elapsedMs / 300;
                moveSpeed >>= 1;
            }
            updateTimer(now);
            // Fresh key presses take priority; with none, keys held back while the hero was busy
            // (inputMask) are replayed, and otherwise the last key mask repeats.
            keys = screen.takeKeys();
            if (keys != 0L) handleInput(keys);
            else {
                if (inputMask != 0L) handleInput(inputMask);
                else handleInput(screen.lastKeyMask);
            }
            switch (phase) {
                // During a level load (phase 3) only the script slots expire.
                case 3: scriptRunner.expireSlots(secondsElapsed); break;
                case 4:
                    // dirty is set by enterLevel after a section change, so the save happens on
                    // the first playing frame afterwards.
                    if (dirty) { dirty = false; player.saveGame(); }

                    mapView.update(elapsedMs);

                    // The hero moves and acts first, then every unit's AI and animation run, then
                    // deaths, so a unit killed this frame starts dying in the same frame.
                    applyMovement();

                    updateUnits();
                    updateDeaths();

                    break;
                case 5:
                    // The death screen lasts 2000 ms of game time, set by state 5, then state 17
                    // ends the game.
                    if(respawnTime < gameTime) {
                        setNextState(17);
                    }
                    break;
                // Map mode (phase 6) only refreshes visibility and the nearby list; updateUnits
                // skips unit logic there.
                case 6: updateUnits(); break;
            }
            // Runs every frame so draw order follows posY; without sortNeeded only the live prefix
            // is sorted.
            sortUnits();
            if(phase!=3 && phase!=1) screen.repaint();
            // A phone's repaint cycle spaces the frames; a host that calls back at once would give
            // steps too small for the collision sweeps (a zero quadratic) and 10-frame texts
            // that never show, so each frame lasts at least 40 ms.
            Thread.sleep(40);
            midlet.display.callSerially(this);
        } catch (Exception e) {}

    }

    /**
     * Only records the state. It takes effect at the next applyNextState, and a later call before
     * then overwrites an earlier one.
     */
    final public void setNextState(int state) {
        nextState = state;
    }

    /**
     * Applies at most one pending state per call. A state equal to the current phase only clears
     * nextState. Handlers that set nextState again, mostly to 4, chain into a second change on the
     * next frame. Most handlers that open a screen also suspend, so that change waits for
     * resume().
     */
    private void applyNextState() {
        if (nextState == -1) return;
        int state = nextState;
        nextState = -1;
        try {
            if (phase != state) {
            switch (state) {
            // Restores the saved game from the "bg" record store: game data, then the saved level
            // and section, then stats and view; on success play resumes through state 4.
            case 1: {
                    screen.showMessage("Loading...");
                    clearSession();
                    String error = null;
                    try {
                        // A null stream means there is no save.
                        DataInputStream in = RecordStoreUtil.openInputStream("bg", 1);
                        if (in == null) error = "No saved game";
                        else {
                            player.loadGame(in, false);
                            player.loadLevel(player.savedLevel, false);
                            player.setSection(player.savedSection, false);
                            in.close();
                            updateHeroStats();
                            mapView.setViewOrigin(hero.posX - screen.centerX,
                                    hero.posY - screen.centerY);
                            nextState = 4;
                            screen.setState(3);
                        }
                    } catch (Exception e) {
                        // A save that fails to load is deleted before the error screen is shown.
                        RecordStoreUtil.deleteStore("bg");
                        StringBuffer buf = GameMIDletBDG.clearTextBuffer();
                        buf.append("Unable to load saved game: ")
                           .append(e.getMessage());
                        error = buf.toString();
                    }
                    if (error != null) {
                        // Errors go to the error screen, but the phase still becomes 1.
                        midlet.showScreenWithText(GameMIDletBDG.SCREEN_ERROR, error);
                    }
                }
                break;
            // A new level clears scripts and the map, loads levelIndex with its second argument
            // true, then moves to play.
            case 3:
                screen.showMessage("Loading...");
                clearSession();
                player.loadLevel(levelIndex, true);
                screen.showMessage("Loading...");
                nextState = 4;
                break;
            // Entering play restarts the clock, so time spent in earlier states is not counted.
            case 4: screen.setState(3); startTimer(); break;
            case 5:
                screen.showText("You are dead");
                // The death screen runs for 2000 ms of game time; run() checks respawnTime each
                // frame in phase 5.
                respawnTime = gameTime + 2000L;
                break;
            case 6:
                // Map mode starts the cursor on the hero, freezes game time and swaps the menu
                // command for OK.
                cursorX = hero.posX; cursorY = hero.posY;
                stopTimer();
                screen.removeCommand(midlet.menuCommand);
                screen.addCommand(midlet.okCommand);
                break;
            // Menu states suspend the loop and queue state 4, which applies when resume() restarts
            // run(); phase stays at the menu state until then.
            case 7: suspend(); midlet.setScreen(GameMIDletBDG.SCREEN_INVENTORY); nextState = 4; break;
            case 8:
                // Only a living, mobile type-2 target (none of the 0x8040018 bits) gets a
                // description; otherwise play resumes at once.
                if (target != null && target.type == 2 &&
                    (target.flags & 0x8040018) == 0) {
                    suspend();
                    midlet.showMessage(player.describeSprite(target));
                }
                nextState = 4;
                break;
            case 9: suspend(); midlet.setScreen(41); nextState = 4; break;
            case 10: {
                    Sprite chest = hero.target;
                    // Clearing bit 0x80000, the bit updateHeroAi checks for a trap, means opening
                    // the chest again won't repeat the trap.
                    chest.flags &= 0xfff7ffff;
                    hero.target = null;
                    effectType = 2;
                    spellX = chest.dx + (chest.getWidth() >> 1);
                    spellY = chest.dy + (chest.getHeight() >> 1);
                    effectFade = 0; effectRadius = 30; spellPending = true;
                    int count, trial;
                    // Damage is (currentLevel + 1) plus (currentLevel + 1) calls to randomInt(8);
                    // at currentLevel 2 that is 3 plus three rolls.
                    trial = count = player.currentLevel + 1;
                    while (count-- != 0) {
                        trial += RecordStoreUtil.randomInt(8);
                    }
                    applyDamage(hero, trial, true);
                    screen.setText("Trapped chest");
                    nextState = 4;
                }
                break;
            case 11: suspend(); midlet.showMessage("You opened the chest"); nextState = 4; break;
            case 12: screen.setText("You failed to open the chest"); nextState = 4; break;
            // Removes the opened container before showing the found-items screen; phase becomes
            // 14, so resume() clears the found list afterwards.
            case 14: {
                    if (hero.target != null) {
                        removeUnit(hero.target);
                        hero.target = null;
                        sortUnits();
                    }
                    suspend();
                    midlet.setScreen(GameMIDletBDG.SCREEN_FOUND_ITEMS);
                    nextState = 4;
                }
                break;
            case 17: endGame(false); break;
            case 18: suspend(); midlet.setScreen(GameMIDletBDG.SCREEN_LEAVE_CHAPTER); break;
            case 20: suspend(); midlet.setScreen(GameMIDletBDG.SCREEN_BUY); nextState = 4; break;
            }
            // phase changes only after a handler completes; a handler that throws leaves phase at
            // 2 instead.
            phase = state;
            }
        } catch (Exception e) {
            // Any failure puts the engine in phase 2, shows the error text and suspends.
            phase = 2;
            midlet.showMessage(new StringBuffer().append(
                "Error occurred: ").append(e.toString()).toString());
            e.printStackTrace();
            suspend();
        }
        // Set on every call, even when no state was pending.
        screen.needsRedraw = true;
    }

    /**
     * Turns a key bit mask into actions for the current phase: movement, targeting and spell keys
     * in phase 4, and cursor movement in map mode (phase 6). Other phases ignore input.
     */
    private void handleInput(long keys) {
        if (phase == 4) {
            // Mask 73759 is the direction bits 0xf plus bits 16, 8192 and 65536. While the hero
            // isn't ready these keys are kept in inputMask and replayed each frame until it is;
            // other keys act at once.
            if ((keys & 73759L) != 0L && !hero.isReady()) {
                inputMask = keys;
                return;
            }
            // One action per call, checked in order: direction keys, 2048 (next target), 65552
            // (act on target), 8192 (cast), 16384 (next spell), 1024 (map mode), 524288 (describe
            // target).
            inputMask = 0;
            // A direction key drops the hero's target, so manual movement overrides the walk
            // toward it in updateHeroAi.
            if ((keys & 0xfL) != 0L) {
                hero.target = null;
                int vx = 0, vy = 0;
                // Each pressed axis gets the full turnSpeed, so diagonals cover more ground. With
                // several keys held, the last check sets facing, so down beats up, up beats right,
                // and right beats left.
                if ((keys & 2L) != 0L) { vx -= turnSpeed; facing = 3; }
                if ((keys & 4L) != 0L) { vx += turnSpeed; facing = 1; }
                if ((keys & 1L) != 0L) { vy -= turnSpeed; facing = 2; }
                if ((keys & 8L) != 0L) { vy += turnSpeed; facing = 0; }
                moveX = vx;
                moveY = vy;
            } else if ((keys & 2048L) != 0L) { selectNextTarget();
            } else if ((keys & 65552L) != 0L) { hero.target = target;
            } else if ((keys & 8192L) != 0L) { castSpell(Dungeon.spellOffsets[player.classType] + spellIndex);
            } else if ((keys & 16384L) != 0L) { nextSpell(spellIndex + 1);
            } else if ((keys & 1024L) != 0L) { setNextState(6);
            } else if ((keys & 524288L) != 0L &&
                      target != null && target.type == 2 &&
                      (target.flags & 0x8040018) == 0) setNextState(8);
        } else if (phase == 6) {
            // Each cursor step is 16; turnSpeed is overwritten here, and run() recomputes it when
            // play resumes.
            int vx, vy, cx, cy; turnSpeed = 16;
            if ((keys & 0xfL) != 0L) {
                vx = 0; vy = 0;
                if ((keys & 2L) != 0L) vx -= turnSpeed;
                if ((keys & 4L) != 0L) vx += turnSpeed;
                if ((keys & 1L) != 0L) vy -= turnSpeed;
                if ((keys & 8L) != 0L) vy += turnSpeed;
                cx = cursorX + vx;
                cy = cursorY + vy;
                // The cursor stays within 120 of the hero on each axis and never goes negative.
                if (cx >= 0 && cx >= hero.posX - 120 &&
                    cy >= 0 && cy >= hero.posY - 120 &&
                    cx <= hero.posX + 120 && cy <= hero.posY + 120) {
                    int oldX = mapView.getViewX();
                    int oldY = mapView.getViewY();
                    mapView.setViewOrigin(cx - screen.centerX, cy - screen.centerY);
                    // move the cursor only where the view can follow it
                    if ((vx == 0 || oldX != mapView.getViewX()) &&
                        (vy == 0 || oldY != mapView.getViewY())) {
                        cursorX = cx;
                        cursorY = cy;
                    }
                    // The view is restored after the trial move; updateUnits recentres it on the
                    // cursor this frame.
                    mapView.setViewOrigin(oldX, oldY);
                }
            }
        }
    }

    /**
     * Moves the hero by (vx, vy) through tryMove. Facing and the walk animation change only if the
     * position actually changed, so pushing into a wall keeps the current frame.
     */
    final public void moveHero(int vx, int vy) {
        try {
            int oldX = hero.position[0];
            int oldY = hero.position[1];
            velocity[0] = vx; velocity[1] = vy;
            tryMove(hero);
            if (oldX != hero.position[0] || oldY != hero.position[1]) {
                hero.direction = facing;
                setAnimState(hero, 2);
            }
        } catch (Exception e) {}
    }

    final public void clearStatusFlag(int i, int field) {
        hero.effects &= ~field;
        updateHeroStats();
    }

    /**
     * field packs a portal id in bits 8..15 and an arrival slot in bits 0..7. Portal 255 leaves
     * the level; any other value loads that section of the current level and places the hero at
     * the slot's coordinates. ask selects the confirmation screen before leaving.
     */
    final public void enterLevel(int field, boolean ask) throws Exception {
        int portal = field >> 8 & 0xff;
        int slot = field & 0xff;
        // Clears every hero flag above bit 15, including the timed bits, so none carry into the
        // new area.
        hero.flags &= 0xffff;
        if (portal == 255) {
            levelIndex = player.currentLevel + 1;
            // Past the last level the game ends (state 17); otherwise state 18 asks first, or the
            // next level starts at once.
            if (levelIndex >= player.levelCount) setNextState(17);
            else if (ask) setNextState(18);
            else startNextLevel();
            // With groundPos null, the first move on the new level fires no cell command.
            groundPos = null;
        } else {
            // sectionLoading stays true while the section loads, so a resume during that time goes
            // through the loading path instead of running the game.
            sectionLoading = true;
            screen.removeCommand(midlet.menuCommand);
            exiting = false; hero.setVisible(false); screen.showMessage("Loading...");
            player.setSection(portal, true);
            hero.setBounds(Dungeon.tileWidth, Dungeon.tileHeight);
            // slotStates[slot] gives the arrival pixel position in entries 0 and 1.
            int[] area = player.slotStates[slot];
            hero.setPixelPosition(area[0], area[1]);
            // groundPos is set to the arrival cell, so the cell the hero lands on fires nothing
            // until the hero leaves it and comes back.
            mapView.pixelToTile(0, hero.posX, hero.posY, scratchState);
            groundPos = scratchState;
            mapView.setViewOrigin(hero.posX - screen.centerX, hero.posY - screen.centerY);
            // dirty makes the next playing frame save the game.
            hero.setVisible(true); dirty = true;
            updateHeroStats(); sectionLoading = exiting = false;
            screen.addCommand(midlet.menuCommand);
            screen.setState(3);
        }
    }

    /**
     * Tears down the current level: unloads player data, frees every non-hero slot, clears stat
     * bonuses and effects, resets the hero's flags to 65536 and refills hp and mana through
     * recalcStats. It then queues state 3 to load levelIndex.
     */
    final public void startNextLevel() {
        player.unload();
        for (int i = 0; i < 27; i++) {
            Sprite unit = units[i];
            // Free slots (type 0) also pass through removeUnit, which just parks them again; the
            // type-2 and type-3 counts drop as those units go.
            if(unit.type != 1) removeUnit(unit);
        }
        for (int i = 0; i < 6; i++) player.statBonuses[i] = 0;
        hero.effects = 0; hero.flags = 65536; hero.setVisible(false);
        recalcStats(); updateHeroStats();
        scriptRunner.reset();
        setNextState(3);
    }

    /**
     * Returns the first free slot (id 0) reset to atype, or null. Type-2 units are capped at 15
     * and get collision mask 6 (bits 1 and 2, so they block the hero and each other). Type-3 units
     * are capped at 10 with mask 0, and other types are not counted. Only a negative weight
     * allocates an id here.
     */
    final public Sprite spawnUnit(int atype, int weight) {
        int mask = 0;
        switch(atype) {
            case 2:
            if(meleeCount < 15) { meleeCount++; mask = 6; }
            else return null;
            break;
            case 3:
            if(itemCount < 10) itemCount++; else return null;
        }
        for(int i = 0; i < 27; i++) {
            Sprite unit = units[i];
            if(unit.id == 0) {
                unit.reset();
                unit.type = atype;
                unit.collisionMask = mask;
                if(weight<0) {
                    unit.id = Sprite.allocateId();
                }
                return unit;
            }
        }
        return null;
    }

    /**
     * Frees a slot in place: lowers the matching counter, hides the unit, sets its id to 0 and
     * parks it at posY Integer.MAX_VALUE. sortNeeded makes the next sort move it to the end; until
     * then, loops that stop at the first id of 0 end at this slot.
     */
    final public void removeUnit(Sprite unit) {
        switch(unit.type) {
            case 2: meleeCount--; break;
            case 3: itemCount--; break;
        }
        unit.setVisible(false);
        unit.flags = unit.id = unit.type = 0;
        unit.stats = null;
        unit.posY = Integer.MAX_VALUE;
        sortNeeded = true;
    }

    /**
     * When the hero leaves a cell whose id (entry 4) is 129, queues command 15 with the cell's
     * argument; leaving any other cell does nothing.
     */
    private void leaveCell(int[] state) {
        try {
            short[] args = mapView.getCellData(state, null);
            if (args == null) return;
            short arg = args[5];
            switch (args[4]) {
                case 129: {
                        cellCommand[0] = 15;
                        cellCommand[1] = arg;
                        scriptRunner.appendCommands(cellCommand, 0, 1);
                    }
                    break;
                }
        } catch (Exception e) {}
    }

    /**
     * Reads the new cell's data, where entry 4 is the cell id and entry 5 its argument, and queues
     * at most one (command, argument) pair to the script runner.
     */
    private void enterCell(int[] current) {
        try {
            short[] args = mapView.getCellData(current, null);
            if (args == null) return;
            // Entering any cell that has data pushes the ground hazard check 200 ms into the
            // future.
            nextHazardTime = gameTime + 200L;
            short arg = args[5];
            // Repeats of the same cell command are suppressed. Nothing runs again until a different
            // id or arg appears.
            if(args[4] == lastCellId && arg == lastCellArg) return;
            lastCellArg = arg; lastCellId = args[4];
            switch (lastCellId) {
                // Id 128 looks up a slot whose entries 2 and 3 give the command and argument; a
                // negative command means none.
                case 128: {
                    int[] desc = player.slotStates[arg];
                    if (desc[2] >= 0) {
                        cellCommand[0] = (short) desc[2];
                        cellCommand[1] = (short) desc[3];
                        scriptRunner.appendCommands(cellCommand, 0, 1);
                    }
                    break;
                }
                // These ids queue nothing but still become the last cell, so a later return to a
                // different id fires again.
                case 0:
                case 11:
                case 10:
                case 9:
                    break;
                // Id 129 queues command 14 on entry, paired with command 15 from leaveCell on
                // exit.
                case 129: {
                    cellCommand[0] = 14;
                    cellCommand[1] = arg;
                    scriptRunner.appendCommands(cellCommand, 0, 1);
                    break;
                }
                // Any other id, 13 included, is passed through unchanged as the command.
                default: {
                    cellCommand[0] = args[4];
                    cellCommand[1] = arg;
                    scriptRunner.appendCommands(cellCommand, 0, 1);
                    break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Zeroes game time, the second counter, the regeneration and hazard deadlines and the selected
     * spell for a new game.
     */
    private void resetTimers() {
        clearSession();
        regenTick = 0;
        secondsElapsed = 0;
        timerAccum = 0;
        nextHazardTime = gameTime = 0;
        spellIndex = 0;
    }

    /**
     * Drops queued scripts, the map view contents, the hero's target and any pending keys.
     */
    private void clearSession() {
        scriptRunner.reset();
        if(mapView != null) mapView.clear();
        screen.showMessage("Loading...");
        hero.target = null;
        screen.pendingKeys = screen.lastKeyMask = inputMask = 0;
    }

    /**
     * Sets phase 17 directly, suspends and stores onExit in player.dirty before showing the
     * game-over screen.
     */
    final public void endGame(boolean onExit) {
        phase = 17; // END_STATE
        suspend(); screen.clearText();
        player.dirty = onExit;
        midlet.setScreen(GameMIDletBDG.SCREEN_GAME_OVER);
    }

    /**
     * Per-frame pass over live units. It recentres the view on the hero, or on the cursor in map
     * mode, and rebuilds nearbyUnits with on-screen enemies that are engaged and in range. Outside
     * map mode it also runs missile flight, timers, regeneration, chasing, attacks and animation,
     * then refreshes target selection.
     */
    private void updateUnits() {
        boolean mapMode = phase == 6;
        boolean enemyNear = false, anyVisible = false;
        int centerX, centerY, worldW, worldH;
        
        if(mapMode) {
            centerX = cursorX;
            centerY = cursorY;
        } else {
            centerX = hero.posX;
            centerY = hero.posY;
        }
        mapView.setViewOrigin(centerX - screen.centerX, centerY - screen.centerY);
        // worldW and worldH hold the view origin after recentring, and both go to checkOnScreen.
        worldW = mapView.getViewX();
        worldH = mapView.getViewY();
        // regenerate every 10 seconds
        boolean regen = secondsElapsed > regenTick;
        // regenTick starts at 0, so the first tick comes at secondsElapsed 1; that sets regenTick
        // to 11 and the next tick comes at 12.
        if (regen) regenTick = secondsElapsed + 10;
        nearbyCount = 0;
        for (int i = 0; i < 27; i++) {
            Sprite unit = units[i];
            // Live units come before free slots after sorting, so the first id of 0 ends the pass.
            if (unit.id == 0) break;
            // A missile's hp is its lifetime: it drops by one per frame, and at below 0 the
            // missile is removed and the pass stops for this frame.
            if (unit.type == 4 && --unit.hp < 0) {
                removeUnit(unit);
                break;
            }
            int kind = unitKind(unit);
            if (unit.isVisible() && unit.checkOnScreen(screen, worldW, worldH) && kind != 0) {
                anyVisible = true;
                // Bit 32768 marks an engaged unit and 1048576 the in-range bit from
                // moveTowardTarget; such enemies fill nearbyUnits for selectNearestTarget.
                if (kind == 1 &&
                    (unit.flags & 32768) != 0 &&
                    (unit.flags & 1048576) != 0) {
                    enemyNear = true;
                    nearbyUnits[nearbyCount++] = unit;
                }
            }
            // Map mode only gathers visibility; positions and timers stay as they are.
            if (mapMode) continue;
            boolean isHero = unit.type == 1;
            if (unit.type != 2 && !isHero) {
                // A missile that moved is removed when blocked. One that didn't move has reached
                // its target, so it delivers a spell (no stats) or an attack and is removed.
                if (unit.type == 4) {
                    if (moveTowardTarget(unit)) {
                        if (tryMove(unit)) removeUnit(unit);
                    } else {
                        if (unit.stats == null) applySpell(unit);
                        else performAttack(unit);
                        removeUnit(unit);
                    }
                }
            } else {
                // Bits 8 and 16 make a unit immobile (unitKind gives 3); units in the 0x8040000
                // states also skip this block.
                boolean immobile = (unit.flags & 24) != 0;
                if ((unit.flags & 134479872) == 0 && !immobile) {
                    if (unit.timer < gameTime) {
                        // Clears the timed bits 0x86880000 (fleeing, item pause, spell failure,
                        // sleep, attack cooldown) once the unit's timer has expired.
                        unit.flags &= 2037907455;
                    } else if (isHero) {
                        // the hero can lose a fleeing target
                        Sprite other = unit.target;
                        if (other == null) other = target;
                        if (other != null &&
                            (other.flags & 0x80000000) != 0 &&
                            (unit.timer - 750L) < gameTime) {
                            int dx = other.position[0] - unit.position[0] >> 10;
                            int dy = other.position[1] - unit.position[1] >> 10;
                            // Distances are position components shifted down 10 bits. In the last
                            // 750 ms of its timer, the hero drops a fleeing target that is farther
                            // than 36 away (1296 = 36·36), or 72 with flag 0x40000000.
                            if (dx * dx + dy * dy > ((unit.flags & 1073741824) == 0 ? 1296 : 5184))
                                unit.flags &= 2037907455;
                        }
                    }

                    if (regen) {
                        int amount;
                        // apply regeneration
                        if (isHero) {
                            // Hero mana gain is (stat 4 / 2 − 5) + maxMana/20, at least 1: stat 12
                            // and maxMana 40 give 1 + 2 = 3. Health is computed the same way from
                            // stat 2 and max hp; monsters regain max hp / 40, at least 1.
                            int mana = (player.stats[4] >> 1) - 5;
                            mana = player.maxMana / 20 + mana;
                            if (mana < 1) mana = 1;
                            adjustStat(unit, 1, mana);
                            // health
                            amount = (player.stats[2] >> 1) - 5 + unit.stats[2] / 20;
                        } else {
                            amount = unit.stats[2] / 40;
                        }
                        if (amount < 1) amount = 1;
                        adjustStat(unit, 0, amount);
                    }
                    if (!isHero) {
                        // chase the target, or attack once it is in reach
                        if (unit.isReady() && (unit.flags & 16777216) != 0) {
                            if (moveTowardTarget(unit)) {
                                // move horizontally first, then vertically
                                if ((unit.flags & 536870912) != 0) {
                                    // With flag 0x20000000 the move is split into x alone, then y
                                    // alone; tryMove clears that flag after any successful move.
                                    int y = velocity[1];
                                    velocity[1] = 0;
                                    tryMove(unit);
                                    velocity[0] = 0;
                                    velocity[1] = y;
                                }
                                tryMove(unit);
                                setAnimState(unit, 1);
                            }
                            else { // stop after move
                                // In reach: show the standing frame, and attack only when engaged
                                // (32768) and in range (1048576).
                                setAnimState(unit, 1);
                                unit.animState = 0;
                                if ((unit.flags & 32768) != 0 &&
                                    (unit.flags & 1048576) != 0) {
                                    performAttack(unit);
                                }
                            }
                        }
                        // Any active monster gains the chase bit here, so a new one starts chasing
                        // from its next update.
                        if ((unit.flags & 16777216) == 0 &&
                            (unit.flags & 65536) != 0) {
                            unit.flags |= 16777216;
                        }
                    }
                }
                // Only the hero and type-2 units are animated here; items and missiles are not.
                advanceAnimation(unit);
            }
        }

        if(mapMode) return;

        // A target without bit 65536 is dropped.
        if (target != null && (target.flags & 65536) == 0) target = null;

        // Flag 131072 records that an engaged enemy is near; it is cleared only once the hero is
        // ready, so it stays set through an attack.
        if (enemyNear) {
            hero.flags |= 131072;
        } else if(hero.isReady()) {
            hero.flags &= -131073;
        }
        // With no target and something on screen, nearby enemies are preferred over the general
        // rotation.
        if (target == null && anyVisible) {
            if (enemyNear) selectNearestTarget();
            else selectNextTarget();
        }
    }

    /**
     * Handles units whose hp fell to 0 or below; items and missiles are skipped. A unit first
     * plays the dying animation (state 6). When that ends (flag 134217728), the hero enters the
     * death state, or a monster drops loot and is freed. Two 300 ms steps mean removal comes a
     * little over 600 ms after the killing blow.
     */
    private void updateDeaths() {
        int i;
        Sprite unit;
        for (i = 0; i < 27; i++) {
            unit = units[i];
            if (unit.id == 0) break;
            if (unit.type != 3 && unit.type != 4) {
                if (unit.hp <= 0) {
                    hero.target = null;
                    // Flag 16384 revives the unit at hp 1 and pays loot and experience every time
                    // its hp falls to 0.
                    if((unit.flags&16384)!=0) {
                        unit.hp = 1;
                        dropLoot(unit);
                    } else if((unit.flags&134217728)!=0) {
                        if (unit.type == 1) setNextState(5);
                        else { dropLoot(unit); removeUnit(unit); selectNearestTarget(); }
                    } else if((unit.flags&0x40000) == 0) {
                        setAnimState(unit, 6);
                    }
                }
            }
        }
        // Script slots expire only while the hero has not finished dying.
        if ((hero.flags & 134217728) == 0) {
            scriptRunner.expireSlots(secondsElapsed);
        }
    }

    /**
     * Rewards a kill. It updates the unit's script slot (stats[11]), adds experience and checks
     * for a level-up. Unless flag 4 is set, it also creates an item at the unit's position and
     * stores it in droppedItem, so the next selectNextTarget selects it.
     */
    private void dropLoot(Sprite unit) {
        scriptRunner.updateSlot(unit.stats[11], secondsElapsed);
        short level = unit.stats[3];
        // Experience is 300 per unit level (150 for level 0 or below), then adjusted by the level
        // difference over 7, with a minimum of 50. For example, a level 3 unit against hero
        // level 1 gives 900 + 2·900/7 = 1157.
        int priority = level > 0 ? level * 300 : 150;
        priority += ((level - player.heroLevel) * priority)/7;
        if (priority <= 0) priority = 50;
        player.experience += priority;
        checkLevelUp();
        if ((unit.flags & 4) == 0) {
            Sprite item = player.createItem(Integer.MAX_VALUE, unit.posX, unit.posY, 0);
            if (item != null) {
                item.level = unit.stats[3];
                item.checkOnScreen(screen, mapView.getViewX(), mapView.getViewY());
                droppedItem = item;
            }
        }
    }

    /**
     * Sets the starting frame for an animation state, which advanceAnimation then runs using
     * animationTiming. From the callers: state 1 is monster movement, 2 hero walking, 3 a monster
     * attack, 4 a hero attack, 6 dying and 7 the sweep started by spell 2.
     */
    final public void setAnimState(Sprite unit, int state) {
        switch (state) {
            case 1:
                // Directions 2 and 3 are drawn mirrored.
                unit.flipped  = unit.direction > 1;
                unit.frame = unit.frameStep;
                break;
            case 2:
                // Two frame sets cover four directions: 0 and 3 start at frame 0, 1 and 2 at frame
                // 3, with 2 and 3 mirrored.
                switch (unit.direction) {
                    case 0: unit.frame = 0; unit.flipped = false; break;
                    case 1: unit.frame = 3; unit.flipped = false; break;
                    case 2: unit.frame = 3; unit.flipped = true; break;
                    case 3: unit.frame = 0; unit.flipped = true; break;
                }
                // Keeps the walk cycle's position: steps 0, 1, 2 and 3 give frame offsets 0, 1, 2
                // and 1.
                unit.frame += unit.frameStep == 3 ? 1 : unit.frameStep;
                break;
            case 3: {
                    unit.frame     = 2;
                    unit.flipped   = unit.direction > 1;
                    unit.frameStep     = 0;
                    unit.frameTime     = 0;
                    break;
                }
            case 4:
            case 5:
                unit.frame = 6;
                switch (unit.direction) {
                    case 0: unit.flipped = false; break;
                    case 1: unit.flipped = false;
                        unit.frame++; break;
                    case 2: unit.flipped = true; break;
                    case 3: unit.flipped = true;
                        unit.frame++; break;
                }
                unit.frameStep = 0;
                unit.frameTime  = 0;
                break;
            // Dying swaps the sprite to image 15, stops it blocking others and sets 0x40000, which
            // makes unitKind return 0.
            case 6:
                unit.collisionMask = 0;
                unit.frameTime = 0;
                unit.frameStep    = 0;
                unit.frame    = 0;
                unit.flags |= 262144;
                unit.setImage(midlet.loadImage(15, 0), 2, 15);
                break;
            case 7:
                unit.frame      = 6;
                unit.frameStep   = 0;
                unit.frameTime = 0;
                break;
            default:
                unit.frameStep  = 0;
                unit.frameTime = 0;
                break;
        }
        unit.animState = state;
    }

    /**
     * Adds elapsedMs to the unit's frame time. When that passes the state's step length, one step
     * advances; reaching the step count runs the state's end action and sets animState to 0.
     * States 1 to 5 have one step, so each step ends them and the caller must set them again to
     * keep moving.
     */
    final public void advanceAnimation(Sprite unit) {
        Sprite target2;
        if (unit.animState > 0) {
            // animationTiming[state] is {steps, ms per step}. State 0 does not animate, and entry 0
            // is null, so animState must stay within 0..7.
            int[] skill = animationTiming[unit.animState];
            // Only one step per call; a frame time over twice the step length carries the rest
            // forward.
            unit.frameTime += elapsedMs;
            if (unit.frameTime > skill[1]) {
                unit.frameTime -= skill[1];
                if (++unit.frameStep >= skill[0]) {
                    switch (unit.animState) {
                        case 1:
                            // State 1 alternates frames 0 and 1 across successive restarts.
                            if (unit.frameStep >= 2) {
                                unit.frameStep  = 0;
                                unit.frame = 0;
                            } break;
                        case 2:
                            if (unit.frameStep > 3) unit.frameStep = 0;
                            switch (unit.direction) {
                                case 0: unit.frame = 0;  unit.flipped = false; break;
                                case 1: unit.frame = 3;  unit.flipped = false; break;
                                case 2: unit.frame = 3;  unit.flipped = true;  break;
                                case 3: unit.frame = 0;  unit.flipped = true;  break;
                            }
                            unit.frame += (unit.frameStep == 3 ? 1 : unit.frameStep);
                            break;
                        case 6:
                            // Bit 134217728 tells updateDeaths that the dying animation is done.
                            unit.flags |= 134217728;
                            break;
                        case 7:
                            // hit every enemy within reach of the hero
                            for (int j = 0; j < 27; j++) {
                                target2 = units[j];
                                if (target2.id == 0) break;
                                if (target2.type == 2 &&
                                    (target2.flags & 65536) != 0 &&
                                    (target2.flags & 24) == 0) {
                                    int dx = target2.position[0] - hero.position[0] >> 10;
                                    int dy = target2.position[1] - hero.position[1] >> 10;
                                    // 36 position units, the default reach in moveTowardTarget;
                                    // each enemy in range gets its own performAttack with
                                    // hero.target pointing at it.
                                    if (dx * dx + dy * dy < 1296) {
                                        hero.target = target2;
                                        performAttack(hero);
                                    }
                                }
                            }
                            hero.target = null;
                            // Clearing effect bit 32 ends the exemption that lets performAttack
                            // act while the hero isn't ready.
                            hero.effects &= -33; unit.frameStep = 0;
                            setAnimState(unit, unit.type == 1 ? 2 : 1);
                            break;
                        default:
                            unit.frameStep = 0;
                            setAnimState(unit, unit.type == 1 ? 2 : 1);
                            break;
                    }
                    // Every completed state leaves animState at 0, even after setAnimState set it
                    // above.
                    unit.animState = 0;
                } else if(unit.animState == 7) {
                    if(unit.frameStep > 1) {
                        unit.frame--;
                        unit.flipped = true;
                    } else {
                        unit.frame++;
                        unit.flipped = false;
                    }
                } else {
                    unit.frame++;
                }
            }
        }
    }

    /**
     * Fills the shared velocity for one step toward unit.target, or away from it when fleeing, and
     * returns whether any axis got a component; callers read false as "in reach". It also sets or
     * clears the in-range bit 1048576 and, when approaching, the unit's direction from the
     * offset's signs. Units other than the hero and missiles always target the hero.
     */
    private boolean moveTowardTarget(Sprite unit) {
        boolean approach = false, moved = false;
        Sprite target;
        boolean retreat = (unit.flags & 0x80000000) != 0;
        // Reach is 36 units (1296 squared), and an axis moves only when its offset exceeds 2 units
        // (2048 before the shift).
        int rangeLimit = 1296, threshold = 2048;
        // The hero steps by turnSpeed, missiles by twice that with a 12-unit reach (144), fleeing
        // units by negative moveSpeed so the step points away, and others by moveSpeed.
        int boost;

        // select speed by unit type
        if (unit.type == 1) boost = turnSpeed;
        else if (unit.type == 4) {
            boost = turnSpeed << 1;
            rangeLimit = 144;
        } else if(retreat) boost = -moveSpeed;
        else boost = moveSpeed;

        if (unit.type != 1 && unit.type != 4) {
            // Fleeing (bit 31) or engaged (32768) units approach the hero. Others target it only
            // while bits 1 and 65536 are set, and need the check below to move.
            if ((unit.flags & 0x80008000) != 0) {
                approach = true;
                unit.target = hero;
            } else {
                if ((unit.flags & 1) == 0 || (unit.flags & 65536) == 0) return false;
                unit.target = hero;
            }
        } else {
            approach = true;
        }

        // check proximity to target
        if((target = unit.target) == null) return false;
        int dx = target.position[0] - unit.position[0];
        int dy = target.position[1] - unit.position[1];
        int cx = dx >> 10;
        int cy = dy >> 10;
        int distSq = cx * cx + cy * cy;

        // A unit with bit 1 that isn't engaged becomes engaged with a cooldown (557056 = 524288 +
        // 32768) once its timer has passed, and starts approaching.
        if ((unit.flags & 1) != 0 &&
            (unit.flags & 32768) == 0 &&
            unit.timer < gameTime) {
            unit.flags |= 557056;
            approach = true;
        }

        // The in-range bit uses the reach before the widening below.
        VectorMath.zero(velocity);
        if (distSq < rangeLimit) unit.flags |= 1048576;
        else unit.flags &= -1048577;

        if (approach) {
            // widen the range against enemies
            if (((unit.flags & 1073741824) != 0 && unitKind(target) == 1)) {
                // Against an enemy, a unit with flag 0x40000000 gets a reach of 72 (5184) and a
                // 4-unit dead zone per axis.
                rangeLimit = 5184; threshold = 4096;
            }

            // An axis moves only outside the reach, but a fleeing unit always moves. For example,
            // dy = −3000 with distSq 1500 gives velocity[1] = −boost.
            if (dy < -threshold && (distSq > rangeLimit || retreat)) {
                velocity[1] -= boost; moved = true;
            } else if (dy > threshold && (distSq > rangeLimit || retreat)) {
                velocity[1] += boost; moved = true;
            }

            if (dx < -threshold && (distSq > rangeLimit || retreat)) {
                velocity[0] -= boost; moved = true;
            } else if (dx > threshold && (distSq > rangeLimit || retreat)) {
                velocity[0] += boost; moved = true;
            }

            // missiles head straight for the target, limited to their speed
            if (unit.type == 4) {
                // A missile aims along the full offset; if no axis and not the length exceed
                // boost, it lands exactly on the target this frame.
                velocity[0] = dx; velocity[1] = dy;
                int absX = dx > 0 ? dx : -dx;
                int absY = dy > 0 ? dy : -dy;
                boolean cap = absX > boost;
                if (!cap) cap = absY > boost;
                int h = -1;
                if (!cap) {
                    h = VectorMath.sqrt(distSq) << 10;
                    cap = h > boost;
                }
                if(cap) {
                    // When an axis already exceeded boost, the vector first goes through
                    // VectorMath.divide with its larger axis shifted down 10 bits, and h is
                    // measured from the result; the divide by h and scale by boost follow in both
                    // cases.
                    if (h == -1) {
                        int major = absX > absY ? absX : absY;
                        VectorMath.divide(velocity, velocity, major >> 10);
                        int nx = velocity[0] >> 10;
                        int ny = velocity[1] >> 10;
                        h = VectorMath.sqrt(nx * nx + ny * ny) << 10;
                    }
                    VectorMath.divide(velocity, velocity, h);
                    VectorMath.scale(velocity, velocity, boost);
                }
            }

            // adjust orientation
            if (dx < 0 && dy < 0) unit.direction = 2;
            else if (dx < 0 && dy >= 0) unit.direction = 3;
            else if (dx >= 0 && dy < 0) unit.direction = 1;
            else unit.direction = 0;
        }
        return moved;
    }

    /**
     * Tries to move a unit by the shared velocity, checking the map first and then other units. A
     * blocked non-hero unit retries once at a right angle at double speed. On success the unit is
     * translated, and for the hero leave and enter cell commands run when the tile changes.
     * Returns true when the unit stayed put; the velocity may have been rewritten by the sidestep.
     */
    private boolean tryMove(Sprite unit) {
        int[] strafe = new int[2]; boolean blocked;
        searchLimits[0] = 20;
        if (!(blocked = mapView.checkMapCollision(unit, 0, velocity, false, pathBuffer, searchLimits, pathState))) 
        blocked = collidesWithUnit(unit, velocity, true);
        
        // For example, velocity (1024, 0) with sidestepDir 1 becomes (0, 2048), and with any other
        // value (0, −2048).
        if (blocked && unit.type != 1) {
            // sidestep at a right angle to the blocked direction
            if(unit.sidestepDir == 1) {
                strafe[0] = velocity[1]*-1;
                strafe[1] = velocity[0];
            } else {
                strafe[0] = velocity[1];
                strafe[1] = velocity[0]*-1;
            }
            velocity[0] = (strafe[0] << 1);
            velocity[1] = (strafe[1] << 1);
            // Both checks always run here, so collidesWithUnit still updates sidestepDir when the
            // map already blocks.
            blocked = mapView.checkMapCollision(unit, 0, velocity, false, pathBuffer, searchLimits, pathState)
                    | collidesWithUnit(unit, velocity, true);
        }

        if(!blocked) {
            unit.translate(velocity[0], velocity[1]);
            if(unit.type == 1) {
                // Cell commands run only when the hero changes cell. groundPos always points at
                // scratchState afterwards, never at prevState.
                mapView.pixelToTile(0, unit.posX, unit.posY, prevState);
                if (groundPos != null &&
                        (groundPos[2] != prevState[2] || groundPos[3] != prevState[3]))
                {
                    leaveCell(groundPos);
                    enterCell(prevState);
                }
                for(int i = 0; i < 5; i++) scratchState[i] = prevState[i];
                groundPos = scratchState;
            }
            // A successful move clears flag 0x20000000, which ends the split x-then-y moves in
            // updateUnits.
            unit.flags &= (~536870912);
        }
        return blocked;
    }

    /**
     * Tests the unit's step against each live unit whose collisionMask contains 1 << unit.type,
     * optionally only those with bit 65536, and stops at the first hit. The hero's mask 4 blocks
     * type-2 units; type-2 masks of 6 block the hero and each other; masks of 0 block nothing.
     */
    final public boolean collidesWithUnit(Sprite unit, int[] velocity, boolean checkActive) {
        boolean blocked = false;
        Sprite neighbor; int mask = 1 << unit.type;
        for (int j = 0; j < 27; j++) {
            neighbor = units[j];
            if (neighbor.id == 0) break;
            // Units are told apart by id, not by reference.
            if (neighbor.id == unit.id) continue;
            if ((neighbor.collisionMask & mask) == 0) continue;
            if (checkActive && (neighbor.flags & 65536) == 0) continue;

            blocked = MapView.checkSpriteCollision(unit, neighbor, velocity, false, pathState);
            if (blocked) {
                // On a hit, a unit with no preference takes 2, and one that hits a unit already on
                // 2 takes 1.
                if (unit.sidestepDir == 0) {
                    unit.sidestepDir = 2;
                }
                unit.sidestepDir = neighbor.sidestepDir == 2 ? 1 : unit.sidestepDir;
                break;
            }
        }
        return blocked;
    }

    /**
     * One melee attack by actor on actor.target, only when the actor is ready or has effect 32. It
     * starts the attack animation and a cooldown of 1400 ms plus randomInt(200), and ends a
     * target's flight. Then a roll of randomInt(20) + 1 hits when, with stats[5] added, it beats
     * the target's stats[4]; a roll of 20 always hits.
     */
    private void performAttack(Sprite actor) {
        Sprite target;
        if ((target = actor.target) == null) return;
        boolean critical = false;
        boolean isHero = actor.type == 1;
        if (actor.isReady() || (actor.effects & 32) != 0) {
            setAnimState(actor, isHero ? 4 : 3);
            actor.timer = gameTime + 1400L + RecordStoreUtil.randomInt(200);
            actor.flags |= 524288;
            // Being attacked ends the target's flight and clears its timer.
            if ((target.flags & 0x80000000) != 0) {
                target.flags &= 2147483647;
                target.timer = 0L;
            }
            int bonus = 0;
            // Effect 8 adds (heroLevel + 1)/2 to each damage roll, using the player's level
            // whoever the actor is; level 5 adds 3.
            if ((actor.effects & 8) != 0) bonus += player.heroLevel + 1 >> 1;
            int roll = RecordStoreUtil.randomInt(20) + 1;
            boolean hit = roll == 20 || roll + actor.stats[5] > target.stats[4];
            int critRange, multiplier;
            if (isHero) {
                critRange = player.threatRange;
                multiplier = player.critMultiplier;
            } else { critRange = 20; multiplier = 2; }
            // confirm a critical hit with a second roll
            if (roll >= critRange && (target.flags & 128) == 0) {
                int confirm = RecordStoreUtil.randomInt(20) + 1;
                critical = confirm == 20 || confirm + actor.stats[5] > target.stats[4];
            }

            if (hit) {
                int damage = Dungeon.rollCell(actor.stats[6]) + bonus;
                // A crit adds multiplier − 1 extra damage rolls, each with the bonus, so
                // multiplier 3 means three rolls in total.
                if (critical) {
                    while (--multiplier > 0) {
                        damage += Dungeon.rollCell(actor.stats[6]) + bonus;
                    }
                }
                if (applyDamage(target, damage, false) > 0 && target.hp < 1) {
                    actor.target = null;
                    // With effect 16 (class 0 above level 3) and without effect 32, a kill zeroes
                    // the timer so the next update clears the cooldown, and the nearest enemy is
                    // picked.
                    if ((actor.effects & 16) != 0 && (actor.effects & 32) == 0) {
                        actor.timer = 0;
                        selectNearestTarget();
                    }
                }
            }
            // The hero's attacks set 32768 and 16777216 on the target, which makes it engage and
            // chase the hero.
            if (isHero) target.flags |= 0x1008000;
        }
    }

    /**
     * Subtracts positive damage from hp and returns it; zero or negative damage changes nothing
     * and returns 0. A non-hero without flag 2 that falls below half its max hp (stats[2]) but
     * survives flees for 30 s of game time. For example, at max 20 a hit leaving 9 hp sets bit 31
     * and clears the cooldown bit.
     */
    final public int applyDamage(Sprite unit, int damage, boolean direct) {
        int resist = damage;
        if(resist > 0) {
            adjustStat(unit, 0, -resist);
            if (unit.type != 1 && (unit.flags&2) == 0 &&
                unit.hp < (unit.stats[2] >> 1) && unit.hp > 0) {
                unit.flags &= -524289;
                unit.flags |= 0x80000000;
                unit.timer = gameTime + 30000L;
            }
        } else {
            if(resist < 0) resist = 0;
        }
        return resist;
    }

    /**
     * Field 0 adds level to hp, caps it at stats[2] and recomputes the health bar: 0..60 for the
     * hero, 0..16 for others. A monster at 15 of 20 hp gets 15·16/20 = 12. Hp may fall below zero,
     * and the bar is then 0. Any other field changes the player's mana instead.
     */
    final public void adjustStat(Sprite unit, int field, int level) {
        if (field == 0) {
            unit.hp += level;
            if (unit.hp < 1) unit.barValue = 0;
            else {
                if (unit.hp > unit.stats[2])
                    unit.hp = unit.stats[2];
                unit.barValue = unit.hp;
                // scale to the bar width
                if (unit.type == 1) {
                    screen.barsDirty = true;
                    unit.barValue *= 60;
                } else unit.barValue *= 16;
                unit.barValue /= unit.stats[2];
            }
        } else {
            screen.barsDirty = true;
            player.mana += level;
            if (player.mana < 1) player.manaBar = 0;
            else {
                if (player.mana > player.maxMana)
                    player.mana = player.maxMana;
                // Field 1 is mana, capped at its maximum. manaBar is its bar width, 0..60.
                player.manaBar = player.mana * 60 / player.maxMana;
            }
        }
    }

    /**
     * Cycles through nearbyUnits starting after the current target and picks the first active
     * enemy, making it both target and hero.target; with none, falls back to selectNextTarget.
     * With nearby [A, B, C] and target B, it checks C, then A, then B.
     */
    final public void selectNearestTarget() {
        int count = 0, i = 0; Sprite t = null;
        if (target != null) {
            for (count = 0; count < nearbyCount; count++) {
                if (target == nearbyUnits[count]) { count++; break; }
            }
        }
        while (i++ < nearbyCount) {
            if(count >= nearbyCount) count = 0;
            Sprite candidate = nearbyUnits[count++];
            if (candidate != null && (candidate.flags & 65536) != 0 && unitKind(candidate) == 1) {
                t = candidate; break;
            }
        }
        if(t != null) {
            hero.target = target = t;
            screen.barsDirty = true;
            // Picking an enemy cancels any pending loot selection.
            droppedItem = null;
        } else {
            selectNextTarget();
        }
    }

    /**
     * Chooses the highlighted target: pending loot first, otherwise the next active unit after the
     * current target, in units order, whose kind isn't 0. The hero has kind 0 and is never chosen,
     * and target becomes null when nothing qualifies.
     */
    final public void selectNextTarget() {
        int count = 0, j = 0; Sprite t; int i = 0;
        if(droppedItem != null) {
            target = droppedItem;
            droppedItem = null;
            return;
        } else {
            t = null;
        }
        if (target != null) {
            for (count = 0; count < 27; count++) {
                if (target == units[count]) { count++; break; }
            }
        }
        while (i++ < 27) {
            if(count >= 27) count = 0;
            Sprite neighbor = units[count++];
            if (neighbor == null || (neighbor.flags & 65536) == 0) continue;
            j = unitKind(neighbor);
            if(j != 0){
                t = neighbor;
                break;
            }
        }
        target = t;
        // The hero takes the pick itself only when an enemy is near, it has no target, and the
        // pick is an enemy.
        if ((hero.flags & 131072) != 0 && hero.target == null && j == 1) {
            hero.target = t;
        }
        screen.barsDirty = true;
    }

    /**
     * Moves the hero from the direction keys or, with no key, lets updateHeroAi walk it toward
     * hero.target and act. It then checks for damaging ground (cell id 13), whose argument goes to
     * Dungeon.rollCell for the damage.
     */
    private void applyMovement() {
        if (moveX == 0 && moveY == 0) updateHeroAi();
        else {
            moveHero(moveX, moveY);
            moveY = moveX = 0;
        }
        // The deadline advances by 200 rather than resetting to now, so one that fell behind is
        // checked every frame until it catches up.
        if (gameTime > nextHazardTime && groundPos != null) {
            nextHazardTime += 200L;
            short[] state = mapView.getCellData(groundPos, null);
            if (state != null && state[4] == 13) {
                applyDamage(hero, Dungeon.rollCell(state[5]), false);
            }
        }
    }

    /**
     * Walks the hero toward hero.target while the hero is ready. Once in reach it acts by kind
     * through state changes: it attacks an enemy, opens an item (kind 2) or triggers an immobile
     * unit (kind 3).
     */
    private void updateHeroAi() {
        Sprite unit = hero, subject = unit.target;

        if (subject == null || !unit.isReady()) return;
        if (moveTowardTarget(unit)) {
            tryMove(unit);
            setAnimState(unit, 2);
        } else {
            setAnimState(unit, 2); unit.animState = 0;
            switch (unitKind(subject)) {
                case 1: performAttack(unit); break;
                case 2:
                    // An item with bit 131072 is a container: bit 524288 springs its trap (state
                    // 10), 262144 goes to state 9, and otherwise its contents are added.
                    if ((subject.flags & 131072) != 0) {
                        if ((subject.flags & 524288) != 0) { 
                            setNextState(10); // trapped chest
                            break;
                        }
                        if ((subject.flags & 262144) != 0) {
                            setNextState(9);
                            break;
                        }
                        if(subject.typeIndex < 0) {
                            // randomInt(100) < 34 gives an item; gold follows when there is no
                            // item, or with an item when randomInt(100) < 25.
                            boolean item = RecordStoreUtil.randomInt(100) < 34;
                            boolean coin = item ? RecordStoreUtil.randomInt(100) < 25 : true;
                            if(item) player.rollItem(-1, player.foundItems);
                            if(coin) player.rollGold(-1, 60);
                        } else {
                            // A container with a fixed item adds it to the found list at
                            // [typeIndex][stats[4]].
                            short slot = subject.stats[4];
                            player.foundItems[subject.typeIndex][slot]++;
                            setNextState(14);
                        }
                        setNextState(14);
                        break;
                    }
                    // An item whose typeIndex is Integer.MAX_VALUE rolls an item and gold at its
                    // level, which dropLoot copies from the dead unit.
                    if(subject.typeIndex == Integer.MAX_VALUE) {
                        boolean item = RecordStoreUtil.randomInt(100) < 34;
                        boolean coin = item ? RecordStoreUtil.randomInt(100) < 25 : true;
                        if(item) player.rollItem(subject.level, player.foundItems);
                        if(coin) player.rollGold(subject.level, 20);
                        setNextState(14);
                    } else if(subject.typeIndex < 0) {
                        player.rollItem(-1, player.foundItems);
                        setNextState(14);
                    } else {
                        player.foundItems[subject.hp][player.bonusRoll]++;
                        setNextState(14);
                    }
                    break;
                case 3: {
                        // Touching an immobile unit updates its script slot; with flag 16 it also
                        // opens the buy screen through state 20 and phase 21.
                        short t = subject.stats[11];
                        if (t >= 0) {
                            scriptRunner.updateSlot(t, secondsElapsed);
                        }
                        if ((subject.flags & 16) != 0) {
                            setNextState(20);
                            phase = 21;
                        }
                        hero.target = null;
                    }
                    break;
            }
        }
    }

    /**
     * Classifies a unit for targeting. A type-2 unit is 0 in the 0x8040000 states, 3 when immobile
     * (bits 8 or 16) and 1 otherwise; any type-3 unit is 2; every other type, the hero and
     * missiles included, is 0.
     */
    final static public int unitKind(Sprite unit) {
        switch (unit.type) {
            case 2:
                if ((unit.flags & 134479872) != 0)  return 0; // dying or dead
                else if ((unit.flags & 24) != 0)    return 3;
                else return 1;
            case 3: return 2;
            default: return 0;
        }
    }

    /**
     * itemId packs an itemDefs index in the high 16 bits and a variant in the low 16. Returns true
     * when the hero is dying or dead (nothing happens) or when a consumable was used with an enemy
     * near.
     */
    final public boolean useItem(int itemId) {
        int info, index;
        boolean msg; short[] item;
        if ((hero.flags & 134479872) != 0) return true;
        info = itemId & 0xffff;
        index = itemId >> 16;
        msg = false;
        item = player.itemDefs[index];
        switch (item[1]) {
            case 1:
            case 2:
            case 3:
                // Equipment (types 1 to 3) toggles: using the equipped id again unequips it (−1).
                if (player.equipSlots[item[1]] == itemId) {
                    player.equipSlots[item[1]] = -1;
                } else {
                    player.equipSlots[item[1]] = itemId;
                }
                break;
            case 4: // consumable
                {
                    // Using a consumable with an enemy near (131072) costs a 1.5 s pause: the
                    // hero's timer is pushed out and bit 67108864 is set.
                    msg = (hero.flags & 131072) != 0;
                    player.inventory[index][info]--;
                    switch (item[0]) {
                        case 0:
                            // item[0] picks hp (0) or mana (1); variant 0 restores 8 and any other
                            // variant 24.
                            adjustStat(hero, 0, info==0?8:24);
                            break;
                        case 1:
                            adjustStat(hero, 1, info==0?8:24);
                            break;
                    }
                }
        }
        if (msg) {
            hero.timer = gameTime + 1500L;
            hero.flags |= 67108864;
        }
        updateHeroStats();
        return msg;
    }

    /**
     * bonus true buys and false sells, and the price comes from player.computePrice with the
     * opposite flag. A sale that empties the stack also unequips it if it was the equipped id. The
     * outcome text is left in message.
     */
    final public void tradeItem(int field, boolean bonus) {
        int drop;
        int info = field & 0xffff;
        int index = field >> 16;
        short[] item = player.itemDefs[index];
        drop = player.computePrice(field, !bonus);
        if (bonus) {
            if (player.gold < drop) message = "You do not have enough gold";
            else {
                message = new StringBuffer().append("You purchased a ").append(
                    player.describeItem(index, info, false)).toString();
                player.gold -= drop;
                player.shopItems[index][info]--;
                player.inventory[index][info]++;
            }
        } else {
            message = new StringBuffer().append("You sold a ").append(
                    player.describeItem(index, info, false)).toString();
            player.gold += drop;
            player.shopItems[index][info]++;
            if (--player.inventory[index][info] < 1) {
                index = item[1];
                if (player.equipSlots[index] == field) {
                    player.equipSlots[index] = -1;
                }
            }
        }
    }

    /**
     * stats[7] packs three 5-bit scores at bits 10, 5 and 0 for kind 0, kind 1 and any other kind.
     * The score minus 1 plus randomInt(20) must exceed power; a score of 6 against power 7 needs
     * randomInt(20) > 2.
     */
    final public boolean rollSave(Sprite unit, int kind, int power) {
        int defense = unit.stats[7];
        switch (kind) {
            case 0: defense = (defense >> 10 & 31) - 1; break;
            case 1: defense = (defense >> 5  & 31) - 1; break;
            default: defense = (defense & 31) - 1; break;
        }
        return (RecordStoreUtil.randomInt(20) + defense) > power;
    }

    /**
     * Resolves a missile's spell on arrival: unit.effects holds the spell index that castSpell
     * stored, and power is heroLevel plus half of (stat 3 + its bonus − 10).
     */
    private void applySpell(Sprite unit) {
        Sprite subject;
        int[] skill = Dungeon.spellData[unit.effects];
        subject = unit.target;
        int state = skill[4];
        int power = player.heroLevel + ((player.stats[3] +
            player.statBonuses[3] - 10) >> 1);
        // Area spells (bit 8) are drawn at the target's bottom centre and affect every enemy
        // within 50 of the missile's posX/posY (2500 = 50·50).
        if ((state & 8) != 0) {
            effectType = 2;
            spellX = subject.dx + (subject.getWidth() >> 1);
            spellY = subject.dy + subject.getHeight();
            effectFade = 0; effectRadius = 50; spellPending = true;
            for (int i = 0; i < 27; i++) {
                Sprite other = units[i];
                if (other.id == 0) return;
                // Flag 512 gives resistance: such an enemy is affected only if randomInt(20) +
                // heroLevel reaches 10 + its stats[3].
                if (unitKind(other) == 1 &&
                    ((other.flags & 512) == 0 ||
                     RecordStoreUtil.randomInt(20) + player.heroLevel >= 10 +
                     other.stats[3])) {
                    int dx = unit.posX - other.posX;
                    int dy = unit.posY - other.posY;
                    if (dx * dx + dy * dy > 2500) continue;
                    switch (unit.effects) {
                    case 6:
                        effectType = 3;
                        // Spell 6 puts an enemy without flag 32 into the 8388608 state for 30 s of
                        // game time unless it passes a save of the last kind.
                        if ((other.flags & 32) == 0 && !rollSave(other, 2, power)) {
                            other.flags &= -524289;
                            other.flags |= 8388608;
                            other.timer = gameTime + 30000L;
                        }
                        break;
                    case 7:
                        if ((other.flags & 256) == 0) {
                            // roll damage
                            int dice = player.heroLevel;
                            int damage = dice;
                            while (dice-- != 0)
                                damage += RecordStoreUtil.randomInt(6);
                            // check for halving damage
                            if (rollSave(other, 1, power)) {
                                damage = (other.flags & 3072) != 0 ?
                                0 : damage >> 1;
                            } else if ((other.flags & 2048) != 0)
                                damage >>= 1;
                            // apply damage
                            applyDamage(other, damage, true);
                        }
                        break;
                    }
                }
            }
            return;
        }
        // Single-target spells skip the resistance check unless bit 16 is set and the target has
        // flag 512.
        if ((state & 16) == 0 || (subject.flags & 512) == 0 ||
            RecordStoreUtil.randomInt(20) + player.heroLevel >= 10 + subject.stats[3]) {
            int damage = 0;
            // Damage is ceil(heroLevel/2) rolls of 2..5. For example, hero level 3 gives two
            // rolls, 4..10.
            for(int i=0;i<player.heroLevel+1>>1;i++) {
                damage += (RecordStoreUtil.randomInt(4) + 2);
            }
            applyDamage(subject, damage, true);
        }
    }

    /**
     * Casts a spell from Dungeon.spellData: entry 0 is the mana cost, 1 the slot time (−1 for 30
     * per hero level), 3 an effect bit and 4 the behaviour bits. Bit 2 fires a missile at target,
     * bit 32 applies the effect to the hero and engages target, and the rest are self casts, timed
     * through a script slot when bit 4 is set.
     */
    final public void castSpell(int spell) {
        int[] data = Dungeon.spellData[spell];
        int cost = data[0], state = data[4];
        boolean drained;
        if ((state & 4) != 0) {
            if ((hero.effects & data[3]) != 0) {
                screen.setText("Already active!");
                return;
            }
        }
        if ((hero.flags & 1073741824) != 0) {
            if ((state & 32) != 0) return;
        }
        // 34 is bits 2 and 32: missiles and hero-effect spells need a live enemy as target.
        if ((state & 34) != 0) {
            if(target == null || unitKind(target) != 1) return;
        }
        // A cost equal to the current mana is allowed.
        drained = player.mana >= cost;
        if (drained) {
            adjustStat(hero, 1, -cost);
            // Class 1 can fail casting with a chance of spellFailure out of 20, and the mana is
            // still spent.
            if (player.classType==1 && RecordStoreUtil.randomInt(20) < player.spellFailure) {
                hero.timer = gameTime + 1500L;
                hero.flags |= 33554432;
                screen.setText("Spell Failed");
                return;
            }
            if ((state & 2) != 0) {
                hero.target = target;
                // Called to turn the hero toward the target before the missile is launched.
                moveTowardTarget(hero);
                setAnimState(hero, 2); hero.animState = 0;
                hero.target = null;
                Sprite projectile = spawnUnit(4, -1);
                if (projectile != null) {
                    projectile.loadFrames(midlet.loadImage(20, 0), 1, 20);
                    projectile.target = target;
                    // The missile's lifetime: updateUnits lowers it each frame and removes the
                    // missile once it falls below 0.
                    projectile.hp = 10;
                    // The missile starts half the hero's height above the hero's posY.
                    projectile.setPixelPosition(hero.posX, hero.posY - (hero.getHeight() >> 1));
                    projectile.setVisible(true);
                    projectile.effects = spell;
                    hero.timer = gameTime + 1500L;
                    hero.flags |= 524288;
                }
            } else if ((state & 32) != 0) {
                hero.effects |= data[3];
                // Spell 2 starts the sweep animation (state 7), which hits every enemy in reach
                // when it ends.
                if (spell == 2) { setAnimState(hero, 7); hero.target = null; }
                else hero.target = target;
            } else {
                if((state&4) != 0) {
                    int u = data[1];
                    // A slot time of −1 at hero level 4 gives 120.
                    if(u == -1) u = 30 * player.heroLevel;
                    scriptRunner.addSlot(data[3], 1, secondsElapsed, u);
                    hero.effects |= data[3]; updateHeroStats();
                }
                effectType = 1;
                spellX = hero.dx + (hero.getWidth() >> 1);
                spellY = hero.dy + (hero.getHeight() >> 1);
                effectFade = 0; effectRadius = screen.centerY; spellPending = false;
            }
        } else {
            screen.setText("Not enough mana!");
            // Even without enough mana, a bit-32 spell still engages the current target.
            if ((state&32) != 0) hero.target = target;
        }
    }

    /**
     * Selects the first castable spell at or after index. It wraps to 0 above
     * spellLimits[class][heroLevel] and skips spells with bit 1 in entry 4, so limit 3 and index 4
     * give 0. spellRange takes entry 2 of the chosen spell.
     */
    final public void nextSpell(int index) {
        spellIndex = index;
        int limit = Dungeon.spellLimits[player.classType][player.heroLevel];
        do {
            if (spellIndex > limit) spellIndex = 0;
            if ((Dungeon.spellData[Dungeon.spellOffsets[
                  player.classType]+spellIndex][4] & 1) == 0) break;
            spellIndex++;
        } while (true);
        spellRange = (Dungeon.spellData[Dungeon.spellOffsets[
                        player.classType]+spellIndex])[2];
        screen.barsDirty = true;
    }

    /**
     * Advances gameTime by the wall-clock time since frameStart while the timer runs, and ignores
     * a negative delta. secondsElapsed rises by at most one per call, so a 2500 ms gap is caught
     * up over later frames (remainder 1500, then 500).
     */
    private void updateTimer(long epochBase) {
        if (timerRunning) {
            long delta = epochBase - frameStart;
            frameStart = epochBase;
            if (delta >= 0L) {
                timerAccum += delta;
                gameTime += delta;
                if (timerAccum >= 1000) {
                    timerAccum -= 1000;
                    secondsElapsed++;
                }
            }
        }
    }

    /**
     * One level per call, up to level 10. The threshold rises by 1000 times the new level (2000
     * more for level 2, 3000 for level 3), and leveling refills hp and mana.
     */
    final public void checkLevelUp() {
        if (player.experience >= player.nextLevel) {
            if (player.heroLevel < 10) {
                player.heroLevel++;
                player.nextLevel += 1000 * player.heroLevel;
                recalcStats();
                updateHeroStats();
                screen.showText("Level up!");
            }
        }
    }

    final public void recalcStats() {
        // For example, level 3 with stat 2 plus its bonus at 14 gives hitPointGains[pc] + 2·3 +
        // hitPointGains[pc + 2]·2.
        int pc = player.classType;
        // Hit points are base + con modifier·level + per-level gain·(level−1). The same pattern
        // gives mana through manaGains. Both are refilled.
        hero.hp = player.maxHp =
            Dungeon.hitPointGains[pc] + ((player.stats[2] +
            player.statBonuses[2] - 10) >> 1) * player.heroLevel +
            Dungeon.hitPointGains[pc + 2] * (player.heroLevel - 1);
        player.maxMana =
            Dungeon.manaGains[pc] + ((player.stats[3] +
            player.statBonuses[3] - 10) >> 1) * player.heroLevel +
            Dungeon.manaGains[pc + 2] * (player.heroLevel - 1);
        hero.hp = player.maxHp;
        player.mana = player.maxMana;
    }

    /**
     * Recomputes the hero's combat numbers from class, level, stats, effects and equipment.
     * stats[4] is the defence an attack roll must beat, stats[5] the attack bonus and stats[6] the
     * packed damage dice. It then re-clamps hp and mana and their bars.
     */
    final public void updateHeroStats() {
        int base = 10, strength = player.heroLevel;
        int dieSides = 3, dieCount = 1, damageBonus = 0;
        short[] attr;
        int slot;
        switch(player.classType) {
            case 0: statusIcons = 38;
                if (player.heroLevel > 3) hero.effects |= 16;
            break;
            default: statusIcons = 40; strength >>= 1; break;
        }
        // Effect 256 adds 4 to stat 0 through statBonuses[0], which also raises the damage
        // modifier below.
        int basePoints = (hero.effects & 256) != 0 ? 4 : 0;
        player.statBonuses[0] = basePoints;
        int damage = ((player.stats[0] - 10 + basePoints) >> 1);
        int dexterity = ((player.stats[1] - 10) >> 1);
        player.spellFailure = 0;
        // Slot ids pack an itemDefs index << 16 with a variant in the low bits; 0 and −1 count as
        // empty. Each equipped item adds attr[7] plus the larger of its variant and attr[4], and
        // attr[9] adds to spellFailure; the slot-2 item's attr[8], when not −1, caps the dexterity
        // modifier.
        if ((slot = player.equipSlots[2]) > 0) {
            attr = player.itemDefs[slot >> 16];
            base = base + attr[7] + Math.max(slot & 65535, attr[4]);
            player.spellFailure = attr[9];
            if (attr[8] > -1) dexterity = Math.min(dexterity, attr[8]);
        }
        player.dexterityBonus = dexterity;
        base += dexterity;
        if ((slot = player.equipSlots[3]) > 0) {
            attr = player.itemDefs[slot >> 16];
            base = base + attr[7] + Math.max(slot & 65535, attr[4]);
            player.spellFailure += attr[9];
        }
        if (hero.stats == null) {
            hero.stats = new short[12];
            hero.barValue = player.manaBar = 60;
            hero.flags |= 65536;
            hero.type = 1; hero.layer = 4;
            hero.setVisible(true);
        }
        short[] heroStats = hero.stats;

        if ((slot = player.equipSlots[1]) > 0) {
            attr = player.itemDefs[slot >> 16];
            // Weapon dice in attr[7] pack a bonus in bits 10 and up, a count in bits 5..9 and
            // sides in bits 0..4, so 40 is count 1 and sides 8. The larger of the variant and
            // attr[4] adds to both damage and attack.
            short dice = attr[7];
            damageBonus += dice >> 10;
            dieCount = dice >> 5 & 31;
            dieSides = dice & 31;
            int enchant = Math.max(slot & 65535, attr[4]);
            damageBonus += enchant;
            strength += enchant;
            player.threatRange = attr[8];
            player.critMultiplier = attr[9];
        } else {
            // Without a weapon the hero keeps count 1 and sides 3, with threat range 20 and
            // multiplier 2.
            player.threatRange = 20;
            player.critMultiplier = 2;
        }
        if((hero.effects & 131072) != 0) base += 4;
        heroStats[0] = 0;
        heroStats[2] = (short) player.maxHp;
        heroStats[4] = (short) base; heroStats[5] = (short) (strength + damage);
        heroStats[6] = Dungeon.packCell(dieCount, dieSides, damageBonus + damage);
        // Zero adjustments re-clamp hp and mana to the new maxima and redraw both bars.
        adjustStat(hero, 0, 0); adjustStat(hero, 1, 0);
    }

    /**
     * Fills menuValues in GameData.statLabels order: class, level, experience, next threshold
     * ("max" past 45000), gold, hp and mana as current/max, signed attack bonus, damage range,
     * defence, then the six stats with bonuses. statLabels therefore needs at least 16 entries.
     */
    final public void buildStatusLines() {
        int i = 0, dmg, hits, min;
        StringBuffer buf = new StringBuffer(64);
        short[] st = hero.stats;
        i = st[6];
        // Uses the same split as the weapon dice. The range is count + bonus to bonus +
        // count·sides, so count 1, sides 8 and bonus 2 show "3-10".
        dmg = i >> 10; hits = i >> 5 & 31; min = i & 31;
        menuLabels = GameData.statLabels;
        menuValues = new String[GameData.statLabels.length];
        i = 0;
        menuValues[i++] = GameData.classNames[player.classType];
        menuValues[i++] = Integer.toString(player.heroLevel);
        menuValues[i++] = Integer.toString(player.experience);
        menuValues[i++] = player.experience > 45000 ? "max" :
                                                Integer.toString(player.nextLevel);
        menuValues[i++] = Integer.toString(player.gold);
        menuValues[i++] = new StringBuffer().append(
                          Integer.toString(hero.hp)).append("/").append(
                          Integer.toString(player.maxHp)).toString();
        menuValues[i++] = new StringBuffer().append(
                          Integer.toString(player.mana)).append("/").append(
                          Integer.toString(player.maxMana)).toString();
        if (st[5] >= 0)   buf.append('+');
        menuValues[i++] = buf.append(st[5]).toString();
        buf.delete(0, buf.length());
        buf.append(dmg + hits).append('-').append(dmg + (hits * min));
        menuValues[i++] = buf.toString();
        menuValues[i++] = Integer.toString(st[4]);
        for(int j = 0; j < 6; j++, i++) {
            menuValues[i] = 
                Integer.toString(player.stats[j] + player.statBonuses[j]);
        }
    }

    /**
     * Lists the class's spell names from 0 up to the current level's limit, inclusive.
     */
    final public void buildLevelMenu() {
        menuLabels = new String[Dungeon.spellLimits[player.classType][
                player.heroLevel]+1];
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = GameData.spellNames[player.classType][i];
        }
    }

    /**
     * Stopping freezes gameTime and secondsElapsed; starting resets frameStart so the paused span
     * isn't counted.
     */
    private void stopTimer() { timerRunning = false; }
    private void startTimer() {
        frameStart = now = System.currentTimeMillis();
        timerRunning = true;
    }

    /**
     * Builds parallel label, value and id lists from a table of counts indexed by item and
     * variant, with four variants per row. Gold comes first with id 983040 (15 << 16). noStaff
     * hides items with bit 1 in itemDefs[...][3], and noEquipped suppresses the equipped marker.
     */
    final public void buildInventoryMenu(int[][] inv, boolean noStaff, boolean noEquipped) {
        int count = 0;

        for (int i = 0; i < inv.length; i++) {
            if (noStaff && (player.itemDefs[i][3] & 1) != 0) continue;
            for (int j = 0; j < 4; ++j) {
                if (inv[i][j] > 0) {
                    count++;
                }
            }
        }
        // The gold entry is counted when foundGold is non-zero but only added when it is
        // positive. A negative value would leave the last entry null.
        if (player.foundGold != 0) count++;
        menuLabels = new String[count];
        menuValues = new String[count];
        menuIds    = new int[count];
        count = 0;
        if (player.foundGold > 0) {
            menuIds[count] = 983040;
            menuLabels[count] = "Gold";
            menuValues[count] = Integer.toString(player.foundGold);
            count++;
        }
        // Items are grouped by type in the order 4, 1, 2, 3, then 0, and within a type listed from
        // variant 3 down to 0.
        for (int i = 0; i < 5; i++) {
            int type = 0;
            switch (i) {
                case 0: type = 4; break;
                case 1: type = 1; break;
                case 2: type = 2; break;
                case 3: type = 3; break;
            }
            for (int j = 3; j >= 0; j--) {
                for (int k = 0; k < inv.length; ++k) {
                    if (inv[k][j] <= 0) continue;
                    short[] it = player.itemDefs[k];
                    if (it[1] != type) continue;
                    if (noStaff && (it[3] & 1) != 0) continue;
                    int id = (k << 16) | j;
                    menuIds[count] = id;
                    menuLabels[count] =
                         player.describeItem(k, j, !noEquipped &
                                             player.equipSlots[type] == id);
                    menuValues[count++] = Integer.toString(inv[k][j]);
                }
            }
        }
    }

    /**
     * Stable insertion sort of units by posY, which sets draw order and pushes free slots (posY
     * Integer.MAX_VALUE) to the end. Normally only the first itemCount + meleeCount + 2 slots are
     * sorted (3 items and 5 monsters give 10); after a removal all 27 are.
     */
    final public void sortUnits() {
        int count = sortNeeded ? 27 : itemCount + meleeCount + 1 + 1;
        Sprite current;
        int i, k;
        sortNeeded = false;
        for (i = 1; i < count; i++) {
            current = units[i];
            k = i - 1;
            while (k >= 0 && units[k].posY > current.posY) {
                units[k + 1] = units[k];
                k--;
            }
            units[k + 1] = current;
        }
    }
}
