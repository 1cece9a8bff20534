/*
 * The attach method copies the scene, game data and HUD from the MIDlet and clears all state, so
 * it must run before any other call. expireSlots and updateSlot evaluate script groups from
 * gameData.scripts. The first branch whose conditions pass copies its opcode/operand pairs into a
 * queue, and runNext then executes that queue pair by pair through executeCommands, pausing
 * whenever a command puts up a message. The flags bit set is shared both ways: branch conditions
 * read it and commands 0x0e to 0x10 change it. target and selectedSprite carry a chosen cell and
 * sprite from one command to the commands that follow.
 */
package unnamed;

import com.ixvovio.game.GameMIDletBDG;

// Runs the level's scripted events: timed slots, conditional branches and the
// queued commands they trigger.
public class ScriptRunner {

    private GameMIDletBDG midlet;
    private GameEngine scene;
    private GameScreen hud;
    private Dungeon gameData;

    // Timed-slot table: ten four-word slots. Word 0 is the script group of the
    // slot (negative = the slot only clears a status flag when due), word 1 is
    // the time it comes due (negative = never), words 2-3 are the status flag
    // arguments used by negative-group slots.
    public int[][] slots = new int[10][];
    /**
     * Thirty-two condition bits, tested by condition kinds 1 and 2, changed by commands 0x0e to
     * 0x10 and zeroed by reset.
     */
    public int flags;
    // Queued command pairs (opcode, operand) appended by triggered branches.
    private short[] queue = new short[70];
    /**
     * Offset of the next opcode in queue; it moves in steps of two, so it stays even.
     */
    private int queueReadPos;
    /**
     * Number of shorts stored in queue, twice the number of pending pairs; the 70 shorts hold at
     * most 35 pairs.
     */
    private int queueSize;

    // Target cell (x, y) used by the spawn commands.
    private int[] target;

    /**
     * Last sprite created, spawned or found by commands 0x09, 0x0a and 0x19; commands 0x18, 0x1a
     * and 0x1b act on it and do nothing while it is null.
     */
    private Sprite selectedSprite;
    /**
     * Result of the branch evaluated last; evaluateBranch sets it and advanceSlot reads it back
     * after each call.
     */
    private boolean conditionOk;

    // Scratch buffers.
    private final int[] pairBuffer = new int[4];
    private final int[] origin = { 0, 0 };

    /**
     * Stores only the MIDlet; the other references stay null until attach runs.
     */
    public ScriptRunner(GameMIDletBDG midlet) {
        this.midlet = midlet;
    }

    public void attach() {
        scene = midlet.gameState;
        gameData = midlet.playerData;
        hud = midlet.gameCanvas;
        reset();
    }

    /**
     * Empties the slot table, the queue, the flags, target and the selection, but keeps the
     * attached references.
     */
    public void reset() {
        for (int i = 0; i < 10; i++)
            slots[i] = null;
        target = null;
        selectedSprite = null;
        flags = 0;
        queueSize = 0;
        queueReadPos = 0;
    }

    // Store a timed occurrence of a script group, counted from the given time.
    public void addTimedSlot(short id, int delay) {
        // Takes the first free place; when all ten are in use the occurrence is dropped. Example:
        // a group with timer 30 added at time 100 comes due at 130.
        for (int i = 0; i < 10; i++) {
            if (slots[i] != null)
                continue;
            int[] slot = new int[4];
            // The group's word 1 holds its relative timer; an occurrence stores
            // the absolute time it comes due at.
            short start = gameData.scripts[id][1];
            slot[0] = id;
            slot[1] = start;
            // A negative timer is kept as is, so the slot never comes due by time, though its
            // branches can still match on flags or items.
            if (start >= 0)
                slot[1] += delay;
            slot[3] = -1;
            slot[2] = -1;
            slots[i] = slot;
            break;
        }
    }

    // Store a timed status flag update that is cleared when it comes due.
    public void addSlot(int param, int value, int delay, int extra) {
        // The slot comes due at delay + extra, for example 50 + 10 = 60; it then calls
        // clearStatusFlag(value, param) and frees its place.
        for (int i = 0; i < 10; i++) {
            if (slots[i] != null)
                continue;
            int[] slot = new int[4];
            slot[0] = -1;
            slot[1] = delay + extra;
            slot[2] = value;
            slot[3] = param;
            slots[i] = slot;
            break;
        }
    }

    // Cancel a stored timed slot by its script group.
    public void removeSlot(short id) {
        // Only the first slot holding this group is cancelled, even if the group is stored more
        // than once.
        for (int i = 0; i < 10; i++) {
            int[] slot = slots[i];
            if (slot != null && slot[0] == id) {
                slots[i] = null;
                return;
            }
        }
    }

    // Fire every timed slot whose time has run out.
    public void expireSlots(int elapsed) {
        // elapsed is compared with the absolute due times stored in the slots; slots of repeating
        // groups stay in place with new due times.
        for (int i = 0; i < 10; i++) {
            int[] slot = slots[i];
            if (slot != null && advanceSlot(slot, elapsed))
                slots[i] = null;
        }
    }

    // Evaluate a script group once, without a stored slot.
    public void updateSlot(int selector, int elapsed) {
        // A negative selector means there is no group to evaluate.
        if (selector < 0)
            return;
        pairBuffer[0] = selector;
        // A due time of 0 makes the expiry test pass whenever elapsed is above zero; the result is
        // discarded, so a repeat rewrite only touches this scratch buffer.
        pairBuffer[1] = 0;
        advanceSlot(pairBuffer, elapsed);
    }

    // Returns true when the slot is finished and frees its place.
    private final boolean advanceSlot(int[] slot, int elapsed) {
        if (slot == null)
            return false;
        int id = slot[0];
        int remaining = slot[1];
        // The comparison is strict: a slot due at 130 fires at time 131, not at 130, and a
        // negative due time never fires.
        boolean expired = remaining >= 0 && remaining < elapsed;
        if (id < 0) {
            // Status-flag slots run no branches; they act once on expiry and report it so their
            // place is freed.
            if (expired)
                scene.clearStatusFlag(slot[2], slot[3]);
            return expired;
        }
        short[] script = gameData.scripts[id];
        short options = script[2];
        short branchCount = script[3];
        int pos = 4;
        // With zero branches conditionOk stays false, so only expiry can end or restart the group.
        conditionOk = false;
        // The first branch whose conditions hold queues its commands.
        for (int branch = 0; branch < branchCount; branch++) {
            pos = evaluateBranch(script, pos, expired);
            // pos turns negative only after a match, so this stops at the first matching branch.
            if (conditionOk || pos < 0)
                break;
        }
        // A group finishes when a branch matched or when its time ran out, even if no branch
        // matched; a group that does neither stays stored unchanged.
        if (conditionOk || expired) {
            // Bit 0 set: the group repeats with its interval.
            if ((options & 1) == 0)
                return true;
            short interval = script[1];
            // The due time restarts from now: interval 20 at time 131 gives 151, and a negative
            // interval leaves the group never due again.
            slot[1] = interval;
            if (interval >= 0)
                slot[1] += elapsed;
            return false;
        }
        return false;
    }

    /**
     * Reads a branch laid out as a condition count, that many (kind, argument) pairs, a command
     * count and that many command pairs. It returns -1 once the commands are queued, or else the
     * offset of the next branch. Example: at offset 4 with one condition and two commands, the
     * command count sits at 7 and the commands at 8 to 11, so a failed branch returns 12.
     */
    private int evaluateBranch(short[] script, int pos, boolean fallback) {
        short conditionCount = script[pos++];
        conditionOk = true;
        for (int j = 0; j < conditionCount; j++) {
            short kind = script[pos++];
            short arg = script[pos++];
            // After a condition fails the remaining pairs are still read, so pos ends on the
            // command count.
            if (conditionOk) {
                switch (kind) {
                    case 0: // the slot's time has run out
                        conditionOk &= fallback;
                        break;
                    case 1: // the flag is set
                        conditionOk &= (flags & (1 << arg)) != 0;
                        break;
                    case 2: // the flag is clear
                        conditionOk &= (flags & (1 << arg)) == 0;
                        break;
                    case 3:
                        // Holds when item arg has a nonzero total across its four counts.
                        conditionOk &= gameData.inventory[arg][0]
                                + gameData.inventory[arg][1]
                                + gameData.inventory[arg][2]
                                + gameData.inventory[arg][3] != 0;
                        break;
                    // Unknown kinds leave the result as it is, so they count as passed.
                    default:
                        break;
                }
            }
        }
        short skipCount = script[pos++];
        int next;
        if (conditionOk) {
            appendCommands(script, pos, skipCount);
            next = -1;
        } else {
            // Skips the command pairs, two shorts each.
            next = pos + (skipCount << 1);
        }
        return next;
    }

    /**
     * Copies count pairs in order; they stay pending across runNext calls until the queue is
     * drained.
     */
    public void appendCommands(short[] commands, int pos, int count) {
        for (int i = 0; i < count; i++) {
            queue[queueSize++] = commands[pos++];
            queue[queueSize++] = commands[pos++];
        }
    }

    // Run queued commands until one shows a message; true when a message is
    // up the main loop must wait for.
    public boolean runNext() throws Exception {
        boolean result = false;
        // Executes one pair per pass and stops right after a pair that reports a message.
        while (queueReadPos < queueSize) {
            result = executeCommands(queue, queueReadPos, 1);
            queueReadPos += 2;
            if (result)
                break;
        }
        // The indices rewind only after every pending pair has run; if a message stopped the loop
        // early, the rest waits for the next call.
        if (queueReadPos >= queueSize) {
            queueSize = 0;
            queueReadPos = 0;
        }
        return result;
    }

    /**
     * Returns true if any of the count pairs showed a message the caller must wait for (0x02,
     * 0x05, 0x06, 0x07) or ended the game (0x13); unknown opcodes are skipped.
     */
    public boolean executeCommands(short[] commands, int pos, int count) throws Exception {
        boolean result = false;
        for (int i = 0; i < count; i++) {
            short op = commands[pos++];
            short operand = commands[pos++];
            switch (op) {
                case 0x01:
                    String text = gameData.names[operand];
                    hud.showText(text);
                    break;
                case 0x02: {
                    String message = gameData.names[operand];
                    midlet.showMessage(message);
                    result = true;
                    break;
                }
                case 0x03:
                    addTimedSlot((short) operand, scene.secondsElapsed);
                    break;
                case 0x04:
                    removeSlot((short) operand);
                    break;
                case 0x05:
                {
                    Object obj = null;
                    String itemName;
                    if (operand < 0) {
                        // A negative operand lets rollItem choose; a negative selectedIndex
                        // afterwards means nothing was won.
                        gameData.rollItem(-1, gameData.inventory);
                        itemName = gameData.selectedIndex < 0 ? "nothing" : gameData.describeItem(gameData.selectedIndex, gameData.bonusRoll, false);
                        int received = 1;
                    } else {
                        // The item's definition word 4 selects which of its inventory counts goes
                        // up by one.
                        short level = gameData.itemDefs[operand][4];
                        gameData.inventory[operand][level]++;
                        itemName = gameData.describeItem(operand, level, false);
                    }
                    midlet.showMessage((new StringBuffer()).append("You received ").append(itemName).toString());
                    result = true;
                    break;
                }
                case 0x06:
                    // Experience is clamped at zero, and checkLevelUp runs only when the total did
                    // not go negative; operand -5 shows "You lost 5 experience."
                    gameData.experience += operand;
                    if (gameData.experience < 0)
                        gameData.experience = 0;
                    else
                        scene.checkLevelUp();
                    midlet.showMessage((new StringBuffer()).append(
                            operand >= 0 ? "You received " : "You lost ").append(operand < 0 ? -operand : operand)
                            .append(" experience.").toString());
                    result = true;
                    break;
                case 0x07:
                    gameData.gold += operand;
                    // Gold is clamped the same way: 10 gold with operand -15 leaves 0 and shows
                    // "You lost 15 gold."
                    if (gameData.gold < 0)
                        gameData.gold = 0;
                    midlet.showMessage((new StringBuffer()).append(
                            operand >= 0 ? "You received " : "You lost ").append(operand < 0 ? -operand : operand)
                            .append(" gold.").toString());
                    result = true;
                    break;
                case 0x08: {
                    int[] first = gameData.inventory[operand];
                    int[] second = gameData.inventory[operand];
                    int[] third = gameData.inventory[operand];
                    // All four counts of item operand are set to zero.
                    gameData.inventory[operand][3] = 0;
                    third[2] = 0;
                    second[1] = 0;
                    first[0] = 0;
                    break;
                }
                case 0x09:
                    // Needs target from an earlier 0x0c command; a negative coordinate skips the
                    // spawn.
                    if (target[0] >= 0 && target[1] >= 0)
                        selectedSprite = gameData.createItem(operand,
                                target[0], target[1], 0x20000);
                    break;
                case 0x0a:
                    if (target[0] >= 0 && target[1] >= 0)
                        selectedSprite = gameData.spawnSprite(operand, target[0], target[1]);
                    break;
                case 0x0b:
                    if (target[0] >= 0 && target[1] >= 0) {
                        Sprite sprite2 = gameData.spawnSprite(-1, target[0], target[1]);
                        if (sprite2 != null) {
                            // Remove the spawned sprite again if it is too close to a unit of another group.
                            for (int i4 = 0; i4 < scene.units.length; i4++) {
                                Sprite sprite = scene.units[i4];
                                // Only units of type 1 or 2 in a different group count. The
                                // squared distance is compared with 400, so anything within 20
                                // units removes the new sprite: dx 12, dy 15 gives 144 + 225 =
                                // 369.
                                if ((sprite.type == 1 || sprite.type == 2)
                                        && sprite.groupId != sprite2.groupId) {
                                    int xd = sprite2.position[0] - sprite.position[0];
                                    xd *= xd;
                                    int yd = sprite2.position[1] - sprite.position[1];
                                    yd *= yd;
                                    if (xd + yd < 400) {
                                        scene.removeUnit(sprite2);
                                        sprite2 = (Sprite) (null);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                    break;
                case 0x0c:
                    // The slotStates row itself is kept, since Java assigns arrays by reference,
                    // so later changes to that row show through target.
                    target = gameData.slotStates[operand];
                    break;
                case 0x0d: {
                    // The hero's stat 0 goes down by the value of rollCell(operand).
                    scene.adjustStat(scene.hero, 0, -Dungeon.rollCell((short) operand));
                    break;
                }
                case 0x0e:
                    // Java shifts use only the low five bits of the count, so operand 33 sets bit
                    // 1.
                    flags |= 1 << operand;
                    break;
                case 0x0f:
                    flags &= ~(1 << operand);
                    break;
                case 0x10:
                    flags ^= 1 << operand;
                    break;
                case 0x11:
                    scene.enterLevel(operand, false);
                    break;
                case 0x12:
                    scene.enterLevel(0xff00, true);
                    break;
                case 0x13:
                    // Any nonzero operand passes true.
                    scene.endGame(operand != 0);
                    result = true;
                    break;
                case 0x14:
                    // A failing save is shown and the script goes on.
                    try {
                        hud.showText("Saving game");
                        if (!gameData.saveGame())
                            hud.showText("Saving failed");
                    } catch (Exception _ex) {
                        hud.showText("Saving failed");
                    }
                    break;
                case 0x15:
                    midlet.sound.play(0, operand + 1);
                    break;
                case 0x16:
                    midlet.sound.stop(0, operand + 1);
                    break;
                case 0x17:
                    // Removes every type-2 unit whose stats[0] equals the operand.
                    for (int i4 = 0; i4 < scene.units.length; i4++) {
                        Sprite sprite1 = scene.units[i4];
                        if (sprite1.type == 2 && sprite1.stats[0] == operand)
                            scene.removeUnit(sprite1);
                    }

                    break;
                case 0x18:
                    if (selectedSprite != null)
                        selectedSprite.direction = (operand + 2) % 4;
                    break;
                case 0x19:
                    // The last matching unit in array order becomes the selection; if none
                    // matches, the earlier selection stays.
                    for (int i4 = 0; i4 < scene.units.length; i4++) {
                        Sprite sprite1 = scene.units[i4];
                        if (sprite1.type == 2 && sprite1.stats[0] == operand) {
                            selectedSprite = sprite1;

                        }
                    }

                    break;
                case 0x1a:
                    if (selectedSprite != null)
                        selectedSprite.flags |= operand;
                    break;
                case 0x1b:
                    if (selectedSprite != null)
                        selectedSprite.flags &= ~operand;
                    break;
            }
        }
        return result;
    }

}
