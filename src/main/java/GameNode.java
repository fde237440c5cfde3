/*
 * Holds the state of one world object: its type and attribute array, world position, sprite
 * animation and collision boxes, plus the rules for what happens when two objects touch, take
 * damage or are removed. setType allocates the attributes and looks up the sprite, prepareRects
 * derives the boxes and masks from that sprite, and setPosition places the node and derives its
 * mask bits. Each frame, updateAi and playSequence advance the animation and paint draws it at
 * renderPos. Pairwise contact goes through interact, and damage runs doHarm, then doDestroy, then
 * onDestroy. The node reads and writes shared static state in KGame and GameState, and nodes with
 * side 1 are cast to GameActor.
 */
import javax.microedition.lcdui.Graphics;

public class GameNode {

    /**
     * Only 0 and 1 are tested below; side-1 nodes are cast to GameActor in interact, doDestroy and
     * doHarm, so a side-1 node must be a GameActor.
     */
    public int side;
    /**
     * Null until setType. Slots read here: 0 type, 1 bit 8 enables damage, 2 flag bits, 4 bits
     * ORed into KGame.flags, 5 high byte selects the trigger (0x100 contact, 0x200 destroy, 0x300
     * switch), 6 drop or level bonus, 10 spawn slot, 16 health and 17 its maximum.
     */
    public int[] attributes;
    /**
     * Set together with position and targetPos in setPosition; nothing else in this class reads
     * it.
     */
    public int[] location = new int[2];
    /**
     * World coordinates. pushApart shifts entry 0 directly, and the drop, particle and tile code
     * reads both entries.
     */
    public int[] position = new int[2];
    /**
     * pushApart pushes entry 0 up or down by 200 per alert level, and doHarm may seed it with a
     * random value.
     */
    public int[] timers = new int[2];
    /**
     * Blocks the pushApart in interact for types 2 to 5; onDestroy resets it to false.
     */
    public boolean destroyed = false;
    /**
     * Set together with position in setPosition; not read elsewhere in this class.
     */
    public int[] targetPos = new int[2];
    /**
     * Screen point that paint and the debug boxes draw from; it is not derived from position here.
     */
    public int[] renderPos = new int[2];
    /**
     * Taken from the sprite's first offset pair; paint subtracts it from renderPos to find the
     * frame's top-left corner.
     */
    public int[] spriteOffset = new int[2];
    /**
     * Layout {centre x, centre y, half width, half height}, with the centre measured from the
     * node's anchor. All four values are shifted left by KGame.shiftBits.
     */
    public int[] hitBox = new int[4];
    /**
     * Same layout as hitBox; setDamageBox can overwrite it, and paint draws it in red in debug
     * mode.
     */
    public int[] damageBox = new int[4];
    /**
     * Filled with the same values as damageBox in prepareRects; not read elsewhere in this class.
     */
    public int[] bodyBox = new int[4];
    /**
     * maskWidth and maskHeight are all-ones bit runs from prepareRects; maskX and maskY are those
     * runs shifted by the tile index in setPosition.
     */
    public int maskX, maskY, maskWidth, maskHeight;
    public Sprite sprite = null;
    /**
     * Current animation row in the sprite's tagData, the current index in that row, and the ticks
     * gathered toward the next frame.
     */
    public int sequence = 0;
    public int frame = 0;
    public int frameTimer = 0;
    public boolean selected = false;

    public GameNode() {
        this.side = 0;
    }

    /**
     * Drops the attribute array and the sprite reference and requests a garbage collection;
     * position, boxes and timers are kept.
     */
    public void release() {
        this.attributes = null;
        this.sprite = null;
        System.gc();
    }

    /**
     * Sets position, targetPos and location to the same point, then derives the mask bits. Call
     * prepareRects first: while maskWidth and maskHeight are still 0, maskX and maskY stay 0.
     */
    public final void setPosition(int posX, int posY) {
        this.targetPos[0] = this.position[0] = posX;
        this.targetPos[1] = this.position[1] = posY;
        this.location[0] = posX;
        this.location[1] = posY;
        // The shift amount is the tile index. For example, maskWidth 7 at x = 3 * worldSize gives
        // 7 << 3 = 56. Java uses only the low five bits of the shift amount, so indexes of 32 or
        // more wrap around.
        maskX = maskWidth << (position[0] / KGame.worldSize);
        maskY = maskHeight << (position[1] / KGame.worldSize);
    }

    public void activate() {
    }

    /**
     * Returns 0 when attributes is null; the index itself is not range checked.
     */
    public final int getAttribute(int var) {
        if (this.attributes != null) {
            return this.attributes[var];
        } else {
            return 0;
        }
    }

    /**
     * Unlike hasFlag, there is no null check here, so this must only be called after setType.
     */
    public final void setFlag(int flag) {
        this.attributes[2] |= flag;
    }

    public final void clearFlag(int flag) {
        // While KGame.checkFailedB() is true, the flag stays set.
        if (KGame.checkFailedB()) {
            return;
        }

        this.attributes[2] &= ~flag;
    }

    /**
     * True only when every bit of flag is set, so a multi-bit mask needs all of its bits. Returns
     * false when attributes is null.
     */
    public final boolean hasFlag(int flag) {
        if (this.attributes != null) {
            if ((this.attributes[2] & flag) == flag) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only types 5, 8 and 17 do anything; every other type, or a null attribute array, returns
     * without change.
     */
    public void updateAi() {
        if (this.attributes != null) {

            switch (this.attributes[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return;
                case 5:
                    // Math.abs of a value mod 2 adds 0 or 1 ticks at random, so this animation
                    // runs at about half the rate of type 17, and its frames wrap back to the
                    // start.
                    playSequence(0, Math.abs(Main.random.nextInt() % 2), false);
                    return;
                case 6:
                case 7:
                    return;
                case 8:
                    // Offsets of -9 to 9 come from the signed remainder. The two emitters fire on
                    // different periods and coincide on frames that are multiples of 225.
                    if ((GameState.frameCounter % 25) == 0) {
                        ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(position[0] + (Main.random.nextInt() % 10), position[1] + (Main.random.nextInt() % 10), (Main.random.nextInt() % 20), -2, 70, 0, 0, -1);
                    }
                    if ((GameState.frameCounter % 45) == 0) {
                        ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(position[0] + (Main.random.nextInt() % 10), position[1] + (Main.random.nextInt() % 10), (Main.random.nextInt() % 20), -2, 50, 0, 0, -1);
                    }
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    return;
                case 17:
                    // Adds one tick per call to sequence 0, wrapping at the end.
                    playSequence(0, 1, false);
                    return;
            }
        }
    }

    /**
     * The sprite key is "N" followed by the type number. The generic pack is tried first and the
     * world pack is only a fallback.
     */
    public void setType(int type) {
        // A fresh array wipes every earlier slot, including flags (2), spawn slot (10) and health
        // (16); callers must refill those after calling this.
        this.attributes = new int[18];
        this.attributes[0] = type;
        if (GameState.gameGenericPack != null) {
            System.out.println("get Node " + type + "from gen!");
            this.sprite = (Sprite) GameState.gameGenericPack.getResource("N" + type);
        }
        // The world pack is tried only while sprite is still null, so when the generic pack is
        // absent a sprite left over from an earlier type is kept.
        if (GameState.gameWorldPack != null && this.sprite == null) {
            System.out.println("get Node " + type + "from world!");
            this.sprite = (Sprite) GameState.gameWorldPack.getResource("N" + type);
        }

        System.out.println("KGameNode.setType(): sprite=" + sprite);

    }

    /**
     * Builds the three boxes and mask widths from the sprite. It needs sprite set (via setType)
     * and does nothing without one. Any exception is passed to Main.showError instead of being
     * thrown.
     */
    public void prepareRects() {
        try {
            if (this.sprite != null) {
                this.spriteOffset[0] = this.sprite.offsets[0][0];
                this.spriteOffset[1] = this.sprite.offsets[0][1];
                // Shift binds looser than addition, so the whole sum is shifted. For a frame 20
                // wide with offset 4: (10 - 4) << shiftBits, the frame centre measured from the
                // anchor.
                this.hitBox[0] = -spriteOffset[0] + (sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                this.hitBox[1] = -spriteOffset[1] + (sprite.frameBounds[3] >> 1) << KGame.shiftBits;
                this.hitBox[2] = (sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                this.hitBox[3] = (sprite.frameBounds[3] >> 1) << KGame.shiftBits;

                // When the sprite defines a collision rectangle {x, y, w, h}, damage and body
                // boxes are centred on it instead of on the whole frame.
                if(this.sprite.defaultCollision != null){
                    this.damageBox[0] = -spriteOffset[0] + this.sprite.defaultCollision[0] + (this.sprite.defaultCollision[2] >> 1) << KGame.shiftBits;
                    this.damageBox[1] = -spriteOffset[1] + this.sprite.defaultCollision[1] + (this.sprite.defaultCollision[3] >> 1) << KGame.shiftBits;
                    this.damageBox[2] = (this.sprite.defaultCollision[2] >> 1) << KGame.shiftBits;
                    this.damageBox[3] = (this.sprite.defaultCollision[3] >> 1) << KGame.shiftBits;

                    this.bodyBox[0] = -spriteOffset[0] + this.sprite.defaultCollision[0] + (this.sprite.defaultCollision[2] >> 1) << KGame.shiftBits;
                    this.bodyBox[1] = -spriteOffset[1] + this.sprite.defaultCollision[1] + (this.sprite.defaultCollision[3] >> 1) << KGame.shiftBits;
                    this.bodyBox[2] = (this.sprite.defaultCollision[2] >> 1) << KGame.shiftBits;
                    this.bodyBox[3] = (this.sprite.defaultCollision[3] >> 1) << KGame.shiftBits;
                    System.out.println(" mask WIDTH: "+(((1 << (2 + (this.damageBox[2] / KGame.worldSize))) - 1)));
                    // damageBox[2] / worldSize counts whole tiles in the half width: 0 tiles gives
                    // (1 << 2) - 1 = 3, 1 tile gives 7, 2 tiles give 15.
                    maskWidth = (1 << (2 + (this.damageBox[2] / KGame.worldSize))) - 1;
                    maskHeight = (1 << (2 + (this.damageBox[3] / KGame.worldSize))) - 1;
                } else {
                    // Without a collision rectangle, the box is centred on the anchor itself (0,
                    // 0) but sized from the frame, unlike hitBox, whose centre is offset.
                    this.damageBox[0] = 0;
                    this.damageBox[1] = 0;
                    this.damageBox[2] = (sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                    this.damageBox[3] = (sprite.frameBounds[3] >> 1) << KGame.shiftBits;

                    this.bodyBox[0] = 0;
                    this.bodyBox[1] = 0;
                    this.bodyBox[2] = (sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                    this.bodyBox[3] = (sprite.frameBounds[3] >> 1) << KGame.shiftBits;

                    maskWidth  = (1 << (2 + (this.damageBox[2] / KGame.worldSize))) - 1;
                    maskHeight = (1 << (2 + (this.damageBox[3] / KGame.worldSize))) - 1;
                }

            }
        } catch (Exception e) {
            // Errors are reported and swallowed, so boxes already written before the failure keep
            // their new values.
            Main.showError("KGameNode.prepareRects(): " + e, e);
        }
    }

    /**
     * Copies exactly four entries, so rect must have at least four; the array is copied, not
     * shared.
     */
    public final void setDamageBox(int[] rect) {
        for (int i = 0; i < this.damageBox.length; i++) {
            this.damageBox[i] = rect[i];
        }
    }

    /**
     * Advances the current animation by cur ticks. The boolean selects the end behaviour: false
     * wraps to frame 0, true holds the last frame. Asking for a different sequence only switches
     * to it and resets, without advancing.
     */
    public final void playSequence(int seq, int cur, boolean loop) {
        try {
            // Ticks are added before the sequence check, but a switch below zeroes them, so a
            // switching call counts as no time.
            this.frameTimer += cur;
            if (this.sequence == seq) {
                // tagIds[sequence] is the tick threshold: a frame advances once the count exceeds
                // it. With threshold 2 and cur 1, the counts go 1, 2, 3, so the frame steps every
                // third call.
                if (this.sprite.tagIds[this.sequence] < this.frameTimer) {
                    this.frameTimer = 0;
                    this.frame++;
                    // Wrap case: stepping past the last index returns to frame 0.
                    if (this.frame >= this.sprite.tagData[this.sequence].length && !loop) {
                        this.frame = 0;
                    }
                    // Hold case: the frame is pinned to the last index, which is the condition
                    // isAnimationDone checks for.
                    if (this.sprite.tagData[this.sequence].length <= this.frame && loop) {
                        this.frame = this.sprite.tagData[this.sequence].length - 1;
                        return;
                    }
                }
            } else {
                // Restarts from frame 0 with no ticks, so repeated calls with the same seq are
                // needed to make progress.
                this.sequence = seq;
                this.frame = 0;
                this.frameTimer = 0;
            }
        } catch (Exception e) {
            // Failures, such as a missing sprite or a row index out of range, are logged and
            // swallowed, leaving frame and timer as they were at the failure.
            System.out.println("type: " + this.attributes[0]
                    + " seq: " + this.sequence + " count: " + this.frameTimer);
            e.printStackTrace();
        }
    }

    /**
     * Draws nothing when sprite is null, but debug overlays still draw.
     */
    public void paint(Graphics g) {
        if (this.sprite != null) {
            // hidden nodes blink on odd frames
            if (!this.hasFlag(16) || (GameState.frameCounter & 1) == 0) {
                // With tagData, the frame index comes from the current row; without it, frame 1 is
                // always drawn.
                if (this.sprite.tagData != null) {
                    this.sprite.draw(g, renderPos[0] - spriteOffset[0], renderPos[1] - spriteOffset[1], this.sprite.tagData[this.sequence][this.frame], false);
                } else {
                    this.sprite.draw(g, renderPos[0] - spriteOffset[0], renderPos[1] - spriteOffset[1], 1, false);
                }
            }
        }
        // Debug overlay: a 3x3 dot on renderPos, the hit box in green and the damage box in red.
        if (GameState.debugMode) {
            g.setColor(0x4040ff);
            g.fillRect((renderPos[0] - 1), (renderPos[1] - 1), 3, 3);
            g.setColor(0x40ff40);

            FontRenderer.drawBox(g, renderPos, hitBox);
            if(this.damageBox != null){
                g.setColor(0xff4040);
                FontRenderer.drawBox(g, renderPos, this.damageBox);
            }
        }
    }

    /**
     * Applies the effect of this node touching node. Only this node's type decides the outcome, so
     * a pair needs a call in each direction for both sides to react. Does nothing if this node has
     * no attributes.
     */
    public final void interact(GameNode node) {
        if (this.attributes == null) {
            return;
        }
        // Passes when either node is side 1 with type 0. The contact trigger then fires only for
        // trigger kind 0x100 and only while flag bit 1 is set.
        if ((this.side == 1 || node.side == 1)
                && ((this.side == 1 && this.attributes[0] == 0)
                || (node.side == 1 && node.attributes[0] == 0))) {

            if ((this.attributes[5] & 0xff00) == 0x100 && (this.attributes[2] & 1) != 0) {
                KGame.flags |= attributes[4];
            }
        }
        // Pickup cases call onDestroy, which nulls attributes. Each case then breaks, and the
        // side-0 test below is false for a side-1 node, so the null array is not read again.
        if (this.side == 1 && node.side == 1) {
            switch (this.attributes[0]) {
                // Types 2 to 5 push themselves and a type 0 or 1 node apart on both sides, unless
                // this node is marked destroyed.
                case 2:
                case 3:
                case 4:
                case 5:
                    if ((((GameActor) node).attributes[0] == 0
                            || ((GameActor) node).attributes[0] == 1) && !this.destroyed) {
                        GameNode.pushApart(this, node, true, 0);
                    }
                    break;

                // Type 12 only reacts to nodes whose type is below 8.
                case 12:
                    if (node.attributes[0] < 8) {
                        // Slot 34 set to 1 (by onDestroy's sweep or useSwitch) arms the node: it
                        // plays state 1, holding its last frame, and while that runs it knocks the
                        // other node back.
                        if (((GameActor) this).attributes[34] == 1) {
                            ((GameActor) this).setAnimState(1);
                            ((GameActor) this).playSequence(this.attributes[26], 1, true);
                            // A type 0 node that is not in states 3, 20, 18 or 4 is put in state
                            // 10 while the animation runs, or in state 8 once it has finished.
                            if (!((GameActor) this).isAnimationDone()) {
                                if (!GameState.isSoundBlocked(false, 7)) {
                                    GameState.startPlayer(7, false, false);
                                }
                                GameNode.pushApart(node, this, false, 0);
                                if (node.attributes[0] == 0
                                        && !((GameActor) node).isInState(3)
                                        && !((GameActor) node).isInState(20)
                                        && !((GameActor) node).isInState(18)
                                        && !((GameActor) node).isInState(4)) {
                                    ((GameActor) node).setAnimState(10);
                                    ((GameActor) node).attributes[27] = 0;
                                }
                            } else {
                                // Animation finished: no knock-back, and a type 0 node outside the
                                // listed states goes to state 8.
                                if (node.attributes[0] == 0
                                        && !((GameActor) node).isInState(3)
                                        && !((GameActor) node).isInState(20)
                                        && !((GameActor) node).isInState(18)
                                        && !((GameActor) node).isInState(4)) {
                                    ((GameActor) node).setAnimState(8);
                                }
                            }
                            ((GameActor) this).attributes[27] = 50;
                            break;
                        } else {
                            // Unarmed, the node only knocks the other node away, with no timer
                            // change because the alert level is 0.
                            GameNode.pushApart(node, this, false, 0);
                        }
                    }
                    break;
                // Acts only while this node is in state 0 and the other node's type is 8 or below.
                // Alert level 3 moves the pushed node's timers[0] by 600.
                case 13:
                    if (((GameActor) this).isInState(0)) {
                        if(node.attributes[0] <= 8){
                            GameNode.pushApart(node, this, false, 3);

                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit((this.position[0] - ParticleSystem.getViewOffset(44)), this.position[1] - ParticleSystem.getViewOffset(40), (Main.random.nextInt() % 50), -30, 60, 18, 1, 0);
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit((this.position[0] - ParticleSystem.getViewOffset(44)), this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 35), -15, 70, 18, 3, 0);
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit((this.position[0] - ParticleSystem.getViewOffset(44)), this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 50), -30, 80, 18, 1, 0);
                            // Only types 0 and 1 take the 2 points of damage; other types are only
                            // pushed back and get particles.
                            if(node.attributes[0] <= 1){
                                node.doHarm(2);
                            }
                        }
                    }
                    break;
                // Types 22 to 30 are pickups collected only by a type 0 node; each is removed with
                // onDestroy once applied.
                case 22:
                    if (node.attributes[0] == 0) {
                        // Both the lynchIndex and kaneIndex actors gain a seventh of their maximum
                        // (slot 17), capped at it. With maximum 70 each gains 10, so 65 becomes
                        // 70, not 75.
                        KGame.actors[KGame.lynchIndex].attributes[16] += KGame.actors[KGame.lynchIndex].attributes[17] / 7;
                        if(KGame.actors[KGame.lynchIndex].attributes[16] > KGame.actors[KGame.lynchIndex].attributes[17]){
                            KGame.actors[KGame.lynchIndex].attributes[16] = KGame.actors[KGame.lynchIndex].attributes[17];
                        }
                        KGame.actors[KGame.kaneIndex].attributes[16] += KGame.actors[KGame.kaneIndex].attributes[17] / 7;
                        if(KGame.actors[KGame.kaneIndex].attributes[16] > KGame.actors[KGame.kaneIndex].attributes[17]){
                            KGame.actors[KGame.kaneIndex].attributes[16] = KGame.actors[KGame.kaneIndex].attributes[17];
                        }
                        this.onDestroy();
                        System.out.println("GAZE!");
                    }
                    break;
                // Same as type 22 but restores half the maximum: with maximum 70, 50 + 35 is
                // capped at 70.
                case 23:
                    if (node.attributes[0] == 0) {
                        KGame.actors[KGame.lynchIndex].attributes[16] += KGame.actors[KGame.lynchIndex].attributes[17] / 2;
                        if(KGame.actors[KGame.lynchIndex].attributes[16] > KGame.actors[KGame.lynchIndex].attributes[17]){
                            KGame.actors[KGame.lynchIndex].attributes[16] = KGame.actors[KGame.lynchIndex].attributes[17];
                        }
                        KGame.actors[KGame.kaneIndex].attributes[16] += KGame.actors[KGame.kaneIndex].attributes[17] / 2;
                        if(KGame.actors[KGame.kaneIndex].attributes[16] > KGame.actors[KGame.kaneIndex].attributes[17]){
                            KGame.actors[KGame.kaneIndex].attributes[16] = KGame.actors[KGame.kaneIndex].attributes[17];
                        }
                        this.onDestroy();
                        System.out.println("HEALTH CRATE!");
                    }
                    break;
                case 24:
                    if (node.attributes[0] == 0) {
                        // KGame.heroEnergy is capped at 1000, so a crate picked up at 800 adds only
                        // 200.
                        KGame.heroEnergy += 500;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        this.onDestroy();
                        System.out.println("AMMO CRATE!");
                    }
                    break;
                // Adds 125 to the shared energy with the same 1000 cap: 950 becomes 1000.
                case 25:
                    if (node.attributes[0] == 0) {
                        KGame.heroEnergy += 125;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        this.onDestroy();
                        System.out.println("AMMO clip!");
                    }
                    break;
                // Types 26 to 29 each add 100 energy and set the entry number n (1 to 4) in
                // GameActor.stateFlags, the collector's slot 28 and GameActor.counter.
                case 26:
                    if (node.attributes[0] == 0) {
                        KGame.heroEnergy += 100;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        GameActor.stateFlags[1] = true;
                        node.attributes[28] = 1;
                        GameActor.counter = 1;
                        this.onDestroy();
                    }
                    break;
                // Removed on contact with a type 0 node, with no other effect.
                case 27:
                    if (node.attributes[0] == 0) {
                        KGame.heroEnergy += 100;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        GameActor.stateFlags[2] = true;
                        node.attributes[28] = 2;
                        GameActor.counter = 2;
                        this.onDestroy();
                    }
                    break;
                case 28:
                    if (node.attributes[0] == 0) {
                        KGame.heroEnergy += 100;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        GameActor.stateFlags[3] = true;
                        node.attributes[28] = 3;
                        GameActor.counter = 3;
                        this.onDestroy();
                    }
                    break;
                case 29:
                    if (node.attributes[0] == 0) {
                        KGame.heroEnergy += 100;
                        if(KGame.heroEnergy > 1000){
                            KGame.heroEnergy = 1000;
                        }
                        GameActor.stateFlags[4] = true;
                        node.attributes[28] = 4;
                        GameActor.counter = 4;
                        this.onDestroy();
                    }
                    break;
                case 30:
                    if (node.attributes[0] == 0) {
                        this.onDestroy();
                    }
                    break;
            }
        }
        // A side-0 node of type 10 touched by a side-1 node adds slot 6 to KGame.level once;
        // zeroing the slot makes later contacts add nothing.
        if (this.side == 0 && node.side == 1) {
            switch (this.attributes[0]) {
                case 10:

                    if (this.attributes[6] > 0) {
                        KGame.level += this.attributes[6];
                        this.attributes[6] = 0;
                    }
                    break;

            }
        }
    }

    /**
     * True only when frame is the last index of the current row, which the holding mode of
     * playSequence keeps steady. Errors log and return false.
     */
    public final boolean isAnimationDone() {
        try {
            if (this.frame == (this.sprite.tagData[this.sequence].length) - 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println("isAnimationDone() :: currentFrame: " + this.frame
                    + " animSequence: " + this.sequence
                    + " actorType: " + this.attributes[0]);
            e.printStackTrace();
            return false;
        }
    }

    // check: push both nodes apart symmetrically; otherwise only node1 is knocked back
    private static void pushApart(GameNode node1, GameNode node2, boolean check, int alert) {
        // Symmetric mode moves each node by an eighth of the gap minus the half-width difference.
        // Node 2 is moved using node 1's already-updated position: at 100 and 60 with equal
        // widths, node 1 goes to 105, then node 2 moves by 45 >> 3 = 5 to 55.
        if (check) {
            if (node1.position[0] > node2.position[0]) {
                node1.position[0] += (((node1.position[0] - node2.position[0])
                        - (node1.hitBox[2] - node2.hitBox[2])) >> 3);
                node2.position[0] -= (((node1.position[0] - node2.position[0])
                        - (node1.hitBox[2] - node2.hitBox[2])) >> 3);
            } else {
                node2.position[0] += (((node2.position[0] - node1.position[0])
                        - (node2.hitBox[2] - node1.hitBox[2])) >> 3);
                node1.position[0] -= (((node2.position[0] - node1.position[0])
                        - (node2.hitBox[2] - node1.hitBox[2])) >> 3);
            }
        } else if (node1.position[0] > node2.position[0]) {
            // One-sided push moves only node1 by the absolute half-width difference, divided by 4
            // to the right or by 5 to the left. Equal half-widths give no movement.
            node1.position[0] += (Math.abs(node2.hitBox[2] - node1.hitBox[2]) / 4);
            // Only levels above 1 touch the timer: level 3 adds or subtracts 600, in the same
            // direction as the push.
            if (alert > 1) {
                node1.timers[0] += (200 * alert);
            }
        } else {
            node1.position[0] -= (Math.abs(node2.hitBox[2] - node1.hitBox[2]) / 5);
            if (alert > 1) {
                node1.timers[0] -= (200 * alert);
            }
        }
    }

    /**
     * Everything that reads attributes must come before attributes is cleared below.
     * attributes[10] indexes the node's slot in KGame.spawnNodes, with -1 for none.
     */
    public final void onDestroy() {
        // Clears the spawn slot and fires any destroy trigger. For side-1 nodes, it also arms slot
        // 34 on neighbouring actors and drops path-finder buffers, then resets this node and
        // releases it.
        System.out.println("KGameNode.onDestroy()");

        setFlag(16);

        // Zero marks the slot as free, where detach keeps bit 0 of the slot.
        if (this.attributes[10] != -1) {
            KGame.spawnNodes[this.attributes[10]] = 0;
        }

        // Unlike the contact and switch triggers, the destroy trigger does not require flag bit 1.
        if ((this.attributes[5] & 0xff00) == 0x200) {
            KGame.flags |= attributes[4];
        }

        if (this.side == 1) {
            // Scans actor slots 48 to 95 and arms slot 34 on each live node whose type is 2 to 10
            // but not 8.
            for (int i = 48; i < 96; i++) {
                if (KGame.actors[i] != null && ((GameNode) KGame.actors[i]).position != null
                        && KGame.actors[i].attributes != null && KGame.actors[i].attributes[0] > 1
                        && KGame.actors[i].attributes[0] < 11
                        && KGame.actors[i].attributes[0] != 8) {
                    ((GameActor) KGame.actors[i]).attributes[34] = 1;
                }
            }
            // Nulling the search arrays lets their memory be reclaimed before release() calls the
            // collector.
            if (((GameActor) this).pathFinder != null) {
                PathFinder finder = ((GameActor) this).pathFinder;
                finder.pathX = null;
                finder.pathY = null;
                finder.pathDir = null;
                finder.openCost = null;
                finder.openX = null;
                finder.openY = null;
                finder.openParent = null;
                finder.visited = null;
                finder.openDir = null;
            }
        }

        // Animation and timers are zeroed so a reused node starts clean.
        this.frame = 0;
        this.frameTimer = 0;

        this.timers[0] = 0;
        this.timers[1] = 0;
        this.destroyed = false;

        // Attributes are nulled here and again in release(); from here on getAttribute returns 0
        // and hasFlag returns false.
        this.attributes = null;
        this.position[0] = 0;
        this.position[1] = 0;

        this.release();

    }

    /**
     * Runs the removal behaviour for side-1 types. Many types only play a death animation and must
     * be called again until it ends. Returns false only when flag 16 is already set; every other
     * path returns true.
     */
    public final boolean doDestroy() {
        ParticleSystem particles;
        // Flag 16 marks a node already being removed, so repeat calls stop here.
        if (this.hasFlag(16)) {
            return false;
        }
        if (this.side == 1) {
            switch (this.attributes[0]) {
                // Types 0 and 1 only change state and play it, holding on the last frame; they are
                // never removed here.
                case 0:
                    ((GameActor) this).setAnimState(11);
                    playSequence(((GameActor) this).attributes[26], 1, true);
                    return true;
                case 1:
                    ((GameActor) this).setAnimState(8);
                    playSequence(((GameActor) this).attributes[26], 1, true);
                    return true;
                // Type 2 first switches to state 3. Removal waits until sequence 3 has reached its
                // last frame and slot 27 is at least 15.
                case 2:
                    if (((GameActor) this).attributes[26] != 3) {
                        ((GameActor) this).setAnimState(3);
                        playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 3
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {
                        // The signed remainder gives r from -9 to 9. A drop of type 21 + slot 6
                        // comes first (slot 6 = 2 gives type 23); otherwise 6 to 9 drops type 22,
                        // 1 to 5 drops type 25, and -9 to 0 drops nothing.
                        int r = Main.random.nextInt() % 10;

                        if (GameActor.gunShots > 0) {
                            // Only type 2 decrements the shared GameActor.gunShots, and never
                            // below 0.
                            GameActor.gunShots--;
                        }

                        if(this.attributes[6] > 0){
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > 0) {
                            if (r > 5) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }
                        onDestroy();
                    }
                    return true;
                // Types 3 and 4 use state 4 and the same drop rule, except the split is at 4: r
                // from 5 to 9 gives 22, 1 to 4 gives 25.
                case 3:
                    if (((GameActor) this).attributes[26] != 4) {
                        ((GameActor) this).setAnimState(4);
                        playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 4
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {

                        int r = Main.random.nextInt() % 10;
                        if(this.attributes[6] > 0){
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > 0) {
                            if (r > 4) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }
                        onDestroy();
                    }
                    return true;
                case 4:
                    if (((GameActor) this).attributes[26] != 4) {
                        ((GameActor) this).setAnimState(4);
                        playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 4
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {

                        int r = Main.random.nextInt() % 10;
                        if(this.attributes[6] > 0){
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > 0) {
                            if (r > 4) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }
                        onDestroy();
                    }
                    return true;
                // Using r > -3 widens the drop range to -2 through 9, so r = -1 still drops a 25;
                // only -9 to -3 drop nothing.
                case 5:
                    if (((GameActor) this).attributes[26] != 6) {
                        ((GameActor) this).setAnimState(6);
                        playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 6
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {

                        int r = Main.random.nextInt() % 10;
                        if(this.attributes[6] > 0){
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > -3) {
                            if (r > 4) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }
                        onDestroy();
                    }
                    return true;
                // Type 6 ignores slot 6 and always drops: 5 to 9 gives type 22, any other r,
                // negatives included, gives 25.
                case 6:
                    if (((GameActor) this).attributes[26] != 3) {
                        ((GameActor) this).setAnimState(3);
                        playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 3
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {

                        int r = Main.random.nextInt() % 10;
                        if (r > 4) {
                            KGame.spawnActor(this.position[0], this.position[1], 22);
                        } else {
                            KGame.spawnActor(this.position[0], this.position[1], 25);
                        }
                        onDestroy();
                    }
                    return true;

                // Type 7 always drops, favouring 22: r from 3 to 9 gives 22, and -9 to 2 gives 25.
                case 7:
                    System.out.println("kill rappel sniper");
                    if (((GameActor) this).attributes[26] != 2) {
                        ((GameActor) this).setAnimState(2);
                        this.playSequence(((GameActor) this).attributes[26], 1, true);
                    }
                    if (((GameActor) this).attributes[26] == 2
                            && this.isAnimationDone() && ((GameActor) this).attributes[27] >= 15) {

                        int r = Main.random.nextInt() % 10;
                        if (r > 2) {
                            KGame.spawnActor(this.position[0], this.position[1], 22);
                        } else {
                            KGame.spawnActor(this.position[0], this.position[1], 25);
                        }
                        onDestroy();
                    }
                    return true;
                // Type 8 emits its burst, then breaks out to the onDestroy call after the switch.
                case 8:
                    particles = (ParticleSystem) KGame.actors[KGame.effectIndex];
                    particles.emit(this.position[0] + (ParticleSystem.viewX >> 1), this.position[1] - ParticleSystem.getViewOffset(40), 0, 0, 10, 16, 2, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 50), -30, 60, 18, 1, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 35), -15, 60, 18, 3, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 50), -30, 60, 18, 1, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 35), -15, 60, 18, 3, 0);
                    break;

                // These types are removed at once, with no effect and no drop.
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                    onDestroy();
                    return true;
                // Burst of particles, sound 10 unless blocked, then immediate removal.
                case 16:
                    particles = (ParticleSystem) KGame.actors[KGame.effectIndex];
                    particles.emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), 0, 0, 10, 17, 2, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 50), -30, 60, 18, 1, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 35), -15, 70, 18, 3, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 50), -30, 80, 18, 1, 0);
                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1] - ParticleSystem.getViewOffset(44), (Main.random.nextInt() % 35), -15, 55, 18, 3, 0);

                    if (!GameState.isSoundBlocked(false, 10)) {
                        GameState.startPlayer(10, false, false);
                    }

                    onDestroy();
                    return true;
                // Explodes: 14 particles around the node, a flash, the 3x3 tiles around it
                // collapsed, sound 9, a 300 vibration, then removal via the break.
                case 18:
                    {
                        for (int i = 0; i < 7; i++) {
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 30, 1, 0, KGame.kaneIndex);
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1], (Main.random.nextInt() % 180) / 2, (Main.random.nextInt() % 180) / 2, 30, 0, 0, 0);
                        }

                        particles = (ParticleSystem) KGame.actors[KGame.effectIndex];
                        particles.emit(this.position[0] + (ParticleSystem.getViewOffset(40) >> 1), this.position[1] - ParticleSystem.getViewOffset(40), 0, 0, 10, 16, 0, 0);

                        // World position to tile index by shifting out KGame.worldShift bits.
                        int px = this.position[0] >> KGame.worldShift;
                        int py = this.position[1] >> KGame.worldShift;

                        // the tile under the node and its eight neighbours
                        int[][] p = {
                            {0, 1}, {0, -1}, {1, 0}, {-1, 0},
                            {1, 1}, {-1, 1},
                            {1, -1}, {-1, -1},
                            {0, 0}
                        };
                        // The bounds test checks only the centre tile before the nine offsets are
                        // applied.
                        if (px >= 0 && px < KGame.mapWidth && py >= 0 && py < KGame.mapHeight) {

                            for (int i = 0; i < p.length; i++) {
                                KGame.collapseTile((px + p[i][0]), (py + p[i][1]));
                            }
                        }
                        if (!GameState.isSoundBlocked(false, 9)) {
                            GameState.startPlayer(9, false, false);
                        }
                        Main.vibrate(300);
                        break;
                    }

                // Type 19 emits three particles, applies the type 5 drop rule (r > -3), plays
                // sound 10 and is removed.
                case 19:
                    {
                        int r = Main.random.nextInt() % 10;
                        for (int i = 0; i < 3; i++) {
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1], (Main.random.nextInt() % 180) / 2, (Main.random.nextInt() % 180) / 2, 30, 0, 0, 0);
                        }
                        if (this.attributes[6]> 0) {
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > -3) {
                            if (r > 4) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }
                        if (!GameState.isSoundBlocked(false, 10)) {
                            GameState.startPlayer(10, false, false);
                        }
                        onDestroy();
                        return true;
                    }
                // Type 20 combines the type 19 drop with the type 18 tile collapse and also sets
                // KGame.sortPending after removal.
                case 20:
                    {
                        int r = Main.random.nextInt() % 10;
                        for (int i = 0; i < 7; i++) {
                            // Particles aimed at the kaneIndex actor are emitted only when slot 34
                            // is 1; the plain particles are emitted every pass.
                            if (this.attributes[34] == 1) {
                                ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1], Main.random.nextInt() % 180, Main.random.nextInt() % 180, 30, 1, 0, KGame.kaneIndex);
                            }
                            ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0], this.position[1], (Main.random.nextInt() % 180) / 2, (Main.random.nextInt() % 180) / 2, 30, 0, 0, 0);
                        }
                        if (this.attributes[6]> 0) {
                            KGame.spawnActor(this.position[0], this.position[1], 21 + this.attributes[6]);
                        } else if (r > -3) {
                            if (r > 4) {
                                KGame.spawnActor(this.position[0], this.position[1], 22);
                            } else {
                                KGame.spawnActor(this.position[0], this.position[1], 25);
                            }
                        }

                        particles = (ParticleSystem) KGame.actors[KGame.effectIndex];
                        particles.emit(this.position[0] + (ParticleSystem.viewX >> 1), this.position[1] - ParticleSystem.getViewOffset(40), 0, 0, 10, 16, 2, 0);
                        ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(this.position[0] + (ParticleSystem.getViewOffset(40) >> 1), this.position[1] - ParticleSystem.getViewOffset(40), 0, 0, 10, 16, 0, 0);
                        int px = this.position[0] >> KGame.worldShift;
                        int py = this.position[1] >> KGame.worldShift;

                        int[][] pos = {
                            {0, 1}, {0, -1}, {1, 0}, {-1, 0},
                            {1, 1}, {-1, 1},
                            {1, -1}, {-1, -1},
                            {0, 0}
                        };
                        if (px >= 0 && px < KGame.mapWidth && py >= 0 && py < KGame.mapHeight) {

                            for (int i = 0; i < pos.length; i++) {
                                KGame.collapseTile((px + pos[i][0]), (py + pos[i][1]));
                            }
                        }
                        if (!GameState.isSoundBlocked(false, 9)) {
                            GameState.startPlayer(9, false, false);
                        }
                        Main.vibrate(300);
                        onDestroy();
                        KGame.sortPending = true;
                        return true;
                    }
                // Type 21 plays state 1, holding the last frame, and returns until sequence 1 has
                // finished; only then does it play sound 11 and fall through to removal.
                case 21:
                    ((GameActor) this).setAnimState(1);
                    ((GameActor) this).playSequence(this.attributes[26], 1, true);

                    if (((GameActor) this).attributes[26] == 1 && this.isAnimationDone()) {
                        if (!GameState.isSoundBlocked(false, 11)) {
                            GameState.startPlayer(11, false, false);
                        }
                    } else {
                        return true;
                    }
                    break;
                // Types without a case, such as 9 and 10, are neither animated nor removed.
                default:
                    return true;
            }
            // Reached only by cases that break: 8, 18 and a finished 21.
            onDestroy();
        }
        return true;


    }

    /**
     * Subtracts points from health (slot 16) and runs doDestroy when health reaches 0. Nothing
     * happens while KGame.checkFailedB() is true.
     */
    public final void doHarm(int points) {
        if (KGame.checkFailedB()) {
            return;
        }

        // Damage applies only when bit 8 of slot 1 is set and the node is not already marked with
        // flag 16.
        if ((this.attributes[1] & 8) != 0 && !this.hasFlag(16)) {

            if(this.side == 1 && this.attributes[0] <= 1){
                Main.vibrate(80);
            }

            // Side-1 types above 1, except 6, 7 and 28, become invincible with slot 35 set to 10.
            if (this.side == 1 && this.attributes[0] > 1
                    && this.attributes[0] != 7
                    && this.attributes[0] != 6
                    && this.attributes[0] != 28) {

                ((GameActor) this).invincible = true;
                ((GameActor) this).attributes[35] = 10;

                // When both timers are 0 and slot 26 is 0, timers[0] gets a random value from -69
                // to 69.
                if (this.timers[0] == 0 && this.timers[1] == 0 && this.attributes[26] == 0) {
                    this.timers[0] = Main.random.nextInt() % 70;
                }

            }
            System.out.println("doHarm on: "+this.attributes[0]);
            // Health is clamped at 0: 3 minus 2 leaves 1, and a second hit gives -1, which is set
            // to 0 before doDestroy runs.
            this.attributes[16] -= points;
            if (this.attributes[16] <= 0) {
                System.out.println("doHarm -> doDestroy on: "+this.attributes[0]);
                this.attributes[16] = 0;
                this.doDestroy();
            }
        }
    }

    /**
     * Fires the switch trigger and arms switch types. Always returns false.
     */
    public final boolean useSwitch() {
        // Trigger kind 0x300 fires only while flag bit 1 is set, like the contact trigger.
        if ((this.attributes[5] & 0xff00) == 0x300
                && (this.attributes[2] & 1) != 0) {
            KGame.flags |= attributes[4];
        }
        if (this.side == 1) {
            switch (this.attributes[0]) {
                case 14:
                    System.out.println("use Switch");
                    ((GameActor) this).attributes[34] = 1;
                    if (!GameState.isSoundBlocked(false, 12)) {
                        GameState.startPlayer(12, false, false);
                    }
                    break;
                case 15:
                    ((GameActor) this).attributes[34] = 1;
                    System.out.println("use Switch_Shoot");
                    break;
            }
        }
        // The result does not depend on which branch ran.
        return false;
    }

    /**
     * Drops this node's data without the removal effects of onDestroy. The spawn slot keeps only
     * bit 0, and position, timers and animation are left as they were.
     */
    public final void detach() {
        if (this.attributes[10] != -1 && KGame.spawnNodes != null) {
            // The mask keeps bit 0 of the slot value and clears the rest, where onDestroy writes
            // 0.
            KGame.spawnNodes[this.attributes[10]] &= 1;
        }
        this.attributes = null;
        this.sprite = null;
    }
}
