/*
 * Runs a pool of animated sprite particles for one effect type. emit writes a ten-int record into
 * a free slot of particleData. On each tick, updateAi advances each record's animation, applies
 * gravity and damping, and moves it. It then bounces or kills particles that enter solid tiles,
 * tests flagged particles against nearby actors to deal damage and trigger reactions, and caches
 * the screen positions and an overall hitBox. paint then draws every live, placed particle from
 * those cached positions. setType must run first, because it supplies the attributes array that
 * updateAi checks and the template row that every per-kind lookup reads at offset kind * 7.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem extends GameNode {
    /**
     * Number of ten-int records that updateAi, emit and paint step through, so the scanned part of
     * particleData is particleCount * 10 ints.
     */
    int particleCount;
    /**
     * emit compares its running int offset into particleData against this value and wraps the
     * search back to offset 0 once it reaches it.
     */
    int particleCapacity;
    // Ten ints per particle: life, template offset | owner << 16, x, y, velocity x, velocity y,
    // frame | frame delay << 8, screen x, screen y, start delay.
    public int[] particleData;
    /**
     * Row of EFFECT_DATA chosen by setType. It stays null until then, and every template read in
     * updateAi, emit and paint indexes it, so setType has to come first.
     */
    private int[] particleTemplate = null;
    /**
     * Offset in particleData where the next emit starts looking for a free record. It is set just
     * past the record last filled, so searches rotate through the pool instead of always
     * rescanning from the start.
     */
    private int nextSlot;
    /**
     * Latch set when emit finds no free record. While it is set, every emit returns at once.
     * updateAi clears it as soon as it meets a dead record.
     */
    private boolean emitFailed;
    /**
     * Half frame width and height of the sprite in shifted units, filled by prepareRects. updateAi
     * pads the particle bounding box by entries 2 and 3, so they stay 0 until prepareRects has
     * run.
     */
    private int[] rects = new int[4];
    // Seven ints per particle kind: animation tag, frame delay, gravity, damping, bounce, damage, flags.
    public static int[][] EFFECT_DATA = {{0, 2, -2, 160, 0, 0, 3328, 1, 0, 7, 240, 240, 8, 32512, 2, 2, 0, 255, 254, 2, 32512, 3,
            2, -2, 160, 0, 0, 3328, 4, 1, 0, 240, 240, 10, 7424, 5, 1, 0, 208, 254, 0, 7424, 6, 1, 20, 240, 254, 0,
            7936, 7, 1, 7, 240, 240, 0, 32512, 8, 1, 13, 208, 254, 0, 7936, 9, 2, 13, 208, 254, 0, 7936, 10, 2, 2, 208,
            254, 0, 7936, 11, 2, 13, 208, 254, 0, 7936, 12, 1, 7, 245, 240, 60, 32512, 13, 1, 0, 255, 254, 6, 32512, 2,
            1, 0, 255, 254, 50, 32512, 14, 1, 0, 255, 0, 8, 98048, 15, 1, 0, 255, 254, 0, 3840, 16, 1, 0, 255, 254, 0,
            3840, 17, 1, 4, 240, 240, 0, 7936, 2, 2, 0, 255, 254, 4, 32512, 12, 1, 7, 245, 240, 30, 32512}};
    /**
     * Static, so one value is shared by every ParticleSystem. updateAi loads these from the sprite
     * only while viewX is still 0, which makes 0 the "not loaded yet" marker.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewHeight = 0;

    public ParticleSystem() {
        // side 2 is neither of the values 0 and 1 that the hit code below tests on targets.
        super.side = 2;
    }

    public final void release() {
        // Drops the particle records before the base class releases the rest. paint and updateAi
        // index particleData without a null check, so neither may run after this.
        this.particleData = null;
        super.release();
    }

    public final void updateAi() {
        // attributes is only allocated in setType, so until setType runs this method does nothing.
        if (this.attributes != null) {
            // Loads the shared view offsets once, from frames 40 and 44 of the first sprite that
            // sees viewX still 0. Entries 2 and 3 of frame 40 become viewX and viewY, and entry 3
            // of frame 44 becomes viewHeight, all shifted by KGame.shiftBits.
            if (this.sprite != null && viewX == 0) {
                viewX = this.sprite.getFrame(40)[2] << KGame.shiftBits;
                viewY = this.sprite.getFrame(40)[3] << KGame.shiftBits;
                this.sprite.getFrame(44);
                viewHeight = this.sprite.getFrame(44)[3] << KGame.shiftBits;
            }

            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            boolean first = true;
            int offset = 0;
            // offset advances by 10 per record whether or not the record is alive, so record n
            // always starts at n * 10.
            for (int n = 0; n < this.particleCount; n++) {
                if (particleData[offset] > 0) {
                    // The low 16 bits hold the kind's template offset (kind * 7). The high bits
                    // hold the owner, read with a signed shift so that an owner of -1 comes back
                    // as -1.
                    int base = particleData[offset + 1] & 0xffff;
                    int flags = particleTemplate[base + 6];
                    int tag = particleTemplate[base];
                    // A positive start delay freezes the particle. It skips animation, movement,
                    // hits and the bounding box, and paint skips it too until the counter reaches
                    // 0.
                    if (particleData[offset + 9] > 0) {
                        particleData[offset + 9]--;
                    } else {
                        if (this.sprite != null) {
                            // Byte 0 of field 6 is the frame and byte 1 the countdown to the next
                            // frame. Example: 0x0302 means frame 2 with 3 ticks left.
                            int frameDelay = (particleData[offset + 6] & 0xff00) >> 8;
                            int frame = particleData[offset + 6] & 0xff;
                            // When the countdown is 0, it reloads from the template's frame delay
                            // and the frame advances. Otherwise only the countdown drops, so a
                            // delay of d shows each frame for d + 1 ticks.
                            if (frameDelay == 0) {
                                frameDelay = particleTemplate[base + 1];
                                frame++;
                                // Past the last frame of the tag, flag 0x200 wraps to frame 0 and
                                // flag 0x100 holds the last frame. With neither flag, the frame
                                // runs past the tag, and paint then shows frame index 0.
                                if (this.sprite.tagData != null && frame >= this.sprite.tagData[tag].length) {
                                    if ((flags & 0x200) == 0) {
                                        if ((flags & 0x100) != 0) {
                                            frame--;
                                        }
                                    } else {
                                        frame = 0;
                                    }
                                }
                            } else {
                                frameDelay--;
                            }
                            // Both values are masked to one byte before repacking, so a frame
                            // above 255 wraps.
                            particleData[offset + 6] = frame & 0xff | (frameDelay & 0xff) << 8;
                        }

                        int prevTileX;
                        int prevTileY;
                        // -6581 marks a particle that has not been placed on screen yet
                        if (particleData[offset + 8] != -6581) {
                            // Gravity from the template is added to the vertical velocity only. It
                            // applies only once the particle has been placed, so the first tick
                            // after emit adds none.
                            if ((flags & 0x400) != 0) {
                                particleData[offset + 5] += particleTemplate[base + 2];
                            }
                            if ((flags & 0x800) != 0) {
                                // Scales the horizontal speed by factor/256 and rounds toward zero
                                // on both signs. Example with factor 160: 100 becomes 62, and -100
                                // becomes -(16000 >> 8) = -62, not -63.
                                particleData[offset + 4] = particleData[offset + 4] > 0
                                        ? particleData[offset + 4] * particleTemplate[base + 3] >> 8
                                        : -(-particleData[offset + 4] * particleTemplate[base + 3] >> 8);
                                // The vertical speed is shifted directly, so negative values round
                                // toward negative infinity. Example: -100 * 160 >> 8 = -63.
                                particleData[offset + 5] = particleData[offset + 5] * particleTemplate[base + 3] >> 8;
                            }
                            // Without flag 0x100, life is never decremented here, and the particle
                            // lives until a collision or hit sets it to 0.
                            if ((flags & 0x100) != 0) {
                                particleData[offset]--;
                                if (particleData[offset] == 0) {
                                    int owner = particleData[offset + 1] >> 16;
                                    // The template offset divided by 7 gives the kind number
                                    // passed to emit. Example: kind 12 is stored as offset 84, and
                                    // 84 / 7 = 12.
                                    switch ((particleData[offset + 1] & 0xffff) / 7) {
                                        case 12:
                                            particleData[offset] = 0;
                                            // On expiry, kinds 12 and 20 each burst into six
                                            // particles of life 30 at the same point: three of
                                            // type 1 and three slower ones of type 0. Sound 10
                                            // plays unless blocked.
                                            for (int burst = 0; burst < 3; burst++) {
                                                // Java's % keeps the sign of the dividend, so each
                                                // velocity falls in -179..179. The halved ones fall
                                                // in -89..89.
                                                emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180,
                                                        Main.random.nextInt() % 180, 30, 1, 0, owner);
                                                emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180 / 2,
                                                        Main.random.nextInt() % 180 / 2, 30, 0, 0, owner);
                                            }
                                            if (!GameState.isSoundBlocked(false, 4)) {
                                                GameState.startPlayer(10, false, false);
                                            }
                                            break;
                                        case 20:
                                            // Same burst as kind 12, but the new particles get
                                            // owner 0 instead of the expiring particle's owner.
                                            particleData[offset] = 0;
                                            for (int burst = 0; burst < 3; burst++) {
                                                emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180,
                                                        Main.random.nextInt() % 180, 30, 1, 0, 0);
                                                emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180 / 2,
                                                        Main.random.nextInt() % 180 / 2, 30, 0, 0, 0);
                                            }
                                            if (!GameState.isSoundBlocked(false, 4)) {
                                                GameState.startPlayer(10, false, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The tile held before the move, taken as position >> 8, lets the
                            // collision test run only when the particle has crossed into a new
                            // tile.
                            prevTileX = particleData[offset + 2] >> 8;
                            prevTileY = particleData[offset + 3] >> 8;
                            particleData[offset + 2] += particleData[offset + 4];
                            particleData[offset + 3] += particleData[offset + 5];
                        } else {
                            // A particle that has not been placed does not move this tick. Its
                            // previous column is faked one tile against its horizontal velocity
                            // (tileX - 1 when moving right, tileX + 1 otherwise), so a particle
                            // spawned inside a solid tile is treated as having entered it
                            // sideways.
                            prevTileX = (particleData[offset + 2] >> 8) + (particleData[offset + 4] > 0 ? -1 : 1);
                            prevTileY = particleData[offset + 3] >> 8;
                        }

                        int x = particleData[offset + 2];
                        int y = particleData[offset + 3];
                        int tileX = x >> 8;
                        int tileY = y >> 8;
                        // Flag 0x1000 turns on tile collision. Flag 0x10000 limits it to tiles
                        // whose type equals KGame.solidTile.
                        if ((flags & 0x1000) != 0 && (prevTileY != tileY || prevTileX != tileX) && KGame.isSolid(tileX, tileY, x, y)
                                && ((flags & 0x10000) == 0 || KGame.getTileType(tileX, tileY) == KGame.solidTile)) {
                            // Bounce is a factor over 256 that scales the reflected speed.
                            // Example: bounce 128 turns a speed of 400 into -200.
                            int bounce = particleTemplate[base + 4];
                            boolean hitFloor = false;
                            // Entering a tile from above lands the particle on the last unit of
                            // the tile above, which is (tileY << 8) - 1, and reflects its vertical
                            // speed. tileY is then lowered so the side checks below use the row
                            // the particle now sits in.
                            if (prevTileY < tileY) {
                                y = (tileY << 8) - 1;
                                particleData[offset + 3] = y;
                                particleData[offset + 5] = -(particleData[offset + 5] * bounce >> 8);
                                tileY--;
                                hitFloor = true;
                            }
                            // The side response runs only for a change of column, no upward move,
                            // and, after a floor landing, only if the new row is still solid.
                            if (prevTileX - tileX != 0 && prevTileY <= tileY && (!hitFloor || KGame.isSolid(tileX, tileY, x, y))) {
                                // If neither the tile below nor the tile above is solid, the
                                // column change is discarded and the side branches below do
                                // nothing.
                                if (!KGame.isSolid(tileX, tileY + 1, x, y) && !KGame.isSolid(tileX, tileY - 1, x, y)) {
                                    prevTileX = tileX;
                                }
                                // Moving right places the particle on the last unit before the
                                // tile. Moving left places it on the first unit after the tile,
                                // which is (tileX + 1) << 8. Both reflect the horizontal speed by
                                // the bounce factor.
                                if (prevTileX < tileX) {
                                    x = (tileX << 8) - 1;
                                    particleData[offset + 2] = x;
                                    particleData[offset + 4] = -particleData[offset + 4] * bounce >> 8;
                                } else if (prevTileX > tileX) {
                                    x = tileX + 1 << 8;
                                    particleData[offset + 2] = x;
                                    particleData[offset + 4] = -(particleData[offset + 4] * bounce >> 8);
                                }
                            }
                            // After any collision with a solid tile, kinds 2, 13, 15 and 19 die
                            // and leave a five-tick particle of type 5 or 4, chosen by the sign of
                            // the horizontal speed. Kind 12 bursts.
                            switch ((particleData[offset + 1] & 0xffff) / 7) {
                                case 2:
                                case 13:
                                case 19:
                                    particleData[offset] = 0;
                                    // An owner of -1 marks the spawned particle as owned by no
                                    // actor index, so the owner skip in the hit scan never matches
                                    // it.
                                    emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                    break;
                                case 12:
                                    particleData[offset] = 0;
                                    for (int burst = 0; burst < 3; burst++) {
                                        emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180,
                                                Main.random.nextInt() % 180, 30, 1, 0, KGame.kaneIndex);
                                        emit(particleData[offset + 2], particleData[offset + 3], Main.random.nextInt() % 180 / 2,
                                                Main.random.nextInt() % 180 / 2, 30, 0, 0, KGame.kaneIndex);
                                    }
                                    ((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(particleData[offset + 2], particleData[offset + 3] - getViewOffset(44), 0, 0, 10, 16, 0, 0);
                                    if (!GameState.isSoundBlocked(false, 4)) {
                                        GameState.startPlayer(10, false, false);
                                    }
                                    break;
                                case 15:
                                    particleData[offset] = 0;
                                    emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if ((flags & 0x2000) != 0) {
                            int owner = particleData[offset + 1] >> 16;
                            // Each mask is two adjacent bits at the position's coarse cell (tile
                            // >> KGame.worldSize). An actor is tested only if its maskX and maskY
                            // share a bit with these. Example: tile 40 with worldSize 3 gives cell
                            // 5 and mask 3 << 5.
                            int cellMaskX = 3 << (particleData[offset + 2] >> 8 >> KGame.worldSize);
                            int cellMaskY = 3 << (particleData[offset + 3] >> 8 >> KGame.worldSize);
                            int actorIndex = 0;
                            int checked = 0;
                            // Scans actor slots 0 through 95 and skips the particle's own owner,
                            // so a particle never hits the actor that spawned it.
                            while (checked < 96) {
                                GameNode actor;
                                // Bit 0 of both attribute 2 and attribute 1 must be set for an
                                // actor to take part in particle hits.
                                if (actorIndex != owner && KGame.actors[actorIndex] != null
                                        && ((actor = KGame.actors[actorIndex]).getAttribute(2) & 1) != 0
                                        && (actor.getAttribute(1) & 1) != 0 && (actor.maskX & cellMaskX) != 0
                                        && (actor.maskY & cellMaskY) != 0) {
                                    KGame.collisionChecks++;
                                    // Each candidate that passes the mask filter counts as a
                                    // check. Only a point-in-actor hit from FontRenderer.hitTest
                                    // counts as a hit.
                                    if (FontRenderer.hitTest(particleData[offset + 2], particleData[offset + 3], actor)) {
                                        KGame.collisionHits++;
                                        GameNode target = KGame.actors[actorIndex];
                                        int hitBase = particleData[offset + 1] & 0xffff;
                                        int hitOwner = particleData[offset + 1] >> 16;
                                        int kind = (particleData[offset + 1] & 0xffff) / 7;
                                        hit: {
                                            // Damage and reactions only happen for kinds with flag
                                            // 0x4000 hitting side-1 targets. The target's
                                            // attributes[0] selects the reaction. A bare break
                                            // leaves only the switch and falls through to the
                                            // shared code after it, while break hit skips that
                                            // code.
                                            if ((particleTemplate[hitBase + 6] & 0x4000) != 0 && target.side == 1) {
                                                switch (((GameActor) target).attributes[0]) {
                                                    case 0:
                                                        // Target kind 0 is only harmed by particles whose
                                                        // owner is neither KGame.kaneIndex nor
                                                        // KGame.lynchIndex. The shot is absorbed, with a
                                                        // type 16 impact for kind 12 and a type 5 or 4
                                                        // impact otherwise.
                                                        if (KGame.kaneIndex != hitOwner && KGame.lynchIndex != hitOwner) {
                                                            target.doHarm(particleTemplate[hitBase + 5]);
                                                            particleData[offset] = 0;
                                                            if (kind == 12) {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                            } else {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                            }
                                                        }
                                                        break hit;
                                                    case 1:
                                                        if (KGame.kaneIndex != hitOwner && KGame.lynchIndex != hitOwner) {
                                                            target.doHarm(particleTemplate[hitBase + 5]);
                                                            particleData[offset] = 0;
                                                            if (kind == 12) {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                            } else {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                            }
                                                            // The knockback reaction is skipped when the target
                                                            // is in state 6.
                                                            if (!((GameActor) target).isInState(6)) {
                                                                // This measures the target's distance to its own x
                                                                // at the particle's height, so it reflects only how
                                                                // far from the target's origin the shot landed
                                                                // vertically. Beyond 375 << shiftBits the target
                                                                // plays animation state 1. Nearer hits knock it down
                                                                // only if it is on the ground.
                                                                if (FontRenderer.approxDistance(target.position[0], target.position[1], target.position[0], particleData[offset + 3])
                                                                        > 375 << KGame.shiftBits) {
                                                                    ((GameActor) target).setAnimState(1);
                                                                    ((GameActor) target).attributes[27] = 0;
                                                                    ((GameActor) target).inhibited = true;
                                                                    ((GameActor) target).playSequence(((GameActor) target).attributes[26], 1, true);
                                                                } else if (((GameActor) target).onGround) {
                                                                    // Puts -74 in timer 1 before switching to animation
                                                                    // state 3.
                                                                    target.timers[1] = -74;
                                                                    ((GameActor) target).setAnimState(3);
                                                                    ((GameActor) target).inhibited = true;
                                                                    ((GameActor) target).playSequence(((GameActor) target).attributes[26], 1, true);
                                                                }
                                                            }
                                                        }
                                                        break hit;
                                                    case 2:
                                                    case 3:
                                                    case 6:
                                                    case 7:
                                                        // Target kinds 2, 3, 6 and 7 are only harmed by
                                                        // particles owned by kaneIndex or lynchIndex, and
                                                        // only while the target is not destroyed. After the
                                                        // hit they get attributes[34] set to 1.
                                                        if (KGame.kaneIndex != hitOwner && KGame.lynchIndex != hitOwner || target.destroyed) {
                                                            break hit;
                                                        }
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        if (kind == 12) {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                        } else {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                        }
                                                        if (target.attributes != null) {
                                                            target.attributes[34] = 1;
                                                        }
                                                        break hit;
                                                    case 4:
                                                        // Target kind 4 absorbs the shot only while in state
                                                        // 2, and kind 12 then deals damage twice.
                                                        if (((GameActor) target).isInState(2)) {
                                                            target.doHarm(particleTemplate[hitBase + 5]);
                                                            particleData[offset] = 0;
                                                            if (kind == 12) {
                                                                target.doHarm(particleTemplate[hitBase + 5]);
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                                break hit;
                                                            }
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                            break hit;
                                                        }
                                                        // Outside state 2, the particle is not killed. Only
                                                        // kinds 12, 1 and 14 deal damage, but an impact
                                                        // particle and sound 11 still play, and they repeat
                                                        // on every tick the particle keeps overlapping.
                                                        if (kind == 12) {
                                                            target.doHarm(particleTemplate[hitBase + 5]);
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                        } else {
                                                            if (kind == 1 || kind == 14) {
                                                                target.doHarm(particleTemplate[hitBase + 5]);
                                                            }
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                        }
                                                        if (!GameState.isSoundBlocked(false, 11)) {
                                                            GameState.startPlayer(11, false, false);
                                                        }
                                                        break hit;
                                                    case 5:
                                                        // Target kind 5 takes damage only from kaneIndex or
                                                        // lynchIndex particles and then reacts at random,
                                                        // unless attributes[26] is 6.
                                                        if (KGame.kaneIndex != hitOwner && KGame.lynchIndex != hitOwner || target.destroyed) {
                                                            break hit;
                                                        }
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        if (kind == 12) {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                        } else {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                        }
                                                        if (target.attributes[26] != 6) {
                                                            int distance = FontRenderer.approxDistance(target.position[0], target.position[1], target.position[0],
                                                                    particleData[offset + 3]);
                                                            // nextInt() > 0 holds for about half of all ints.
                                                            // One half gets the distance-based knockback, and
                                                            // the rest is split evenly between animation states
                                                            // 4 and 7.
                                                            if (Main.random.nextInt() > 0) {
                                                                if (distance > 375 << KGame.shiftBits) {
                                                                    if (((GameActor) target).attributes != null) {
                                                                        ((GameActor) target).setAnimState(1);
                                                                        ((GameActor) target).attributes[27] = 0;
                                                                        ((GameActor) target).inhibited = true;
                                                                        ((GameActor) target).playSequence(((GameActor) target).attributes[26], 1, true);
                                                                    }
                                                                } else if (((GameActor) target).attributes != null && ((GameActor) target).onGround) {
                                                                    target.timers[1] = -74;
                                                                    ((GameActor) target).setAnimState(3);
                                                                    ((GameActor) target).inhibited = true;
                                                                    ((GameActor) target).playSequence(((GameActor) target).attributes[26], 1, true);
                                                                }
                                                            } else if (Main.random.nextInt() > 0) {
                                                                ((GameActor) target).setAnimState(4);
                                                            } else {
                                                                ((GameActor) target).setAnimState(7);
                                                            }
                                                        }
                                                        break hit;
                                                    case 8:
                                                        // Target kind 8 outside states 1 and 2 leaves the
                                                        // switch with a plain break, so the shared code
                                                        // below kills the shot, because the target is then
                                                        // not in state 1.
                                                        if (!((GameActor) target).isInState(1) && !((GameActor) target).isInState(2)) {
                                                            break;
                                                        }
                                                        if (KGame.kaneIndex != hitOwner && KGame.lynchIndex != hitOwner || target.destroyed) {
                                                            break hit;
                                                        }
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        if (kind == 12) {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                        } else {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                        }
                                                        if (target.attributes != null) {
                                                            target.attributes[34] = 1;
                                                        }
                                                        break hit;
                                                    case 12:
                                                        // Target kind 12 always falls through to the shared
                                                        // code, which absorbs the shot only when the target
                                                        // is not in state 1.
                                                        break;
                                                    case 15:
                                                        // Target kind 15 is triggered by any particle, but
                                                        // the particle itself keeps flying.
                                                        target.useSwitch();
                                                        break hit;
                                                    case 16:
                                                    case 17:
                                                    case 18:
                                                        // Target kinds 16 to 18 are harmed only by kaneIndex
                                                        // or lynchIndex particles. A kind 12 particle dies
                                                        // on them whoever owns it, and sound 11 plays on
                                                        // every hit.
                                                        if (KGame.kaneIndex == hitOwner || KGame.lynchIndex == hitOwner) {
                                                            target.doHarm(particleTemplate[hitBase + 5]);
                                                            particleData[offset] = 0;
                                                            if (kind == 12) {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                            } else {
                                                                emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                            }
                                                        }
                                                        if ((particleData[offset + 1] & 0xffff) / 7 == 12) {
                                                            particleData[offset] = 0;
                                                        }
                                                        if (!GameState.isSoundBlocked(false, 11)) {
                                                            GameState.startPlayer(11, false, false);
                                                        }
                                                        break hit;
                                                    case 19:
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        if (kind == 12) {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                        } else {
                                                            emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                        }
                                                        // Target kind 19 is also pushed: half the particle's
                                                        // horizontal speed is added to its timer 0.
                                                        target.timers[0] += particleData[offset + 4] >> 1;
                                                        break hit;
                                                    case 20:
                                                        // Target kind 20 takes damage and absorbs the shot
                                                        // without any impact particle or sound.
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        break hit;
                                                    case 21:
                                                        target.doHarm(particleTemplate[hitBase + 5]);
                                                        particleData[offset] = 0;
                                                        if (!GameState.isSoundBlocked(false, 11)) {
                                                            GameState.startPlayer(11, false, false);
                                                        }
                                                        break hit;
                                                    default:
                                                        break hit;
                                                }
                                                // Reached from kinds 8 and 12 when the shot is not absorbed above
                                                if (!((GameActor) target).isInState(1)) {
                                                    // Shared ending for target kinds 8 and 12: the shot
                                                    // dies with the usual impact and sound 11.
                                                    particleData[offset] = 0;
                                                    if (kind == 12) {
                                                        emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, 16, 0, -1);
                                                    } else {
                                                        emit(particleData[offset + 2], particleData[offset + 3], 0, 0, 5, particleData[offset + 4] > 0 ? 5 : 4, 0, -1);
                                                    }
                                                    if (!GameState.isSoundBlocked(false, 11)) {
                                                        GameState.startPlayer(11, false, false);
                                                    }
                                                }
                                            }
                                        }
                                        // Side-0 targets of kinds 1 and 13 take no damage here. On
                                        // even frames they throw a type 10 particle of life 25
                                        // from 25 << shiftBits above their position, with
                                        // velocities in -49..49.
                                        if ((particleTemplate[hitBase + 6] & 0x4000) != 0 && target.side == 0) {
                                            switch (target.attributes[0]) {
                                                case 1:
                                                case 13:
                                                    if (GameState.frameCounter % 2 == 0) {
                                                        emit(target.position[0], target.position[1] - (25 << KGame.shiftBits), Main.random.nextInt() % 50,
                                                                Main.random.nextInt() % 50, 25, 10, 0, -1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                checked++;
                                actorIndex++;
                            }
                        }

                        // Particle positions are relative to this node's position. Adding it gives
                        // world coordinates for the bounding box and the screen projection.
                        int worldX = x + this.position[0];
                        int worldY = y + this.position[1];
                        // The first counted particle seeds all four bounds. Later ones can widen
                        // only one side per axis, which is enough because the seed already sets
                        // min and max equal.
                        if (first) {
                            maxX = worldX;
                            minX = worldX;
                            maxY = worldY;
                            minY = worldY;
                            first = false;
                        } else {
                            if (worldX < minX) {
                                minX = worldX;
                            } else if (worldX > maxX) {
                                maxX = worldX;
                            }
                            if (worldY < minY) {
                                minY = worldY;
                            } else if (worldY > maxY) {
                                maxY = worldY;
                            }
                        }
                        // Screen position is world position >> shiftBits, minus the camera tile
                        // and the sprite's per-tag draw offset. Storing it replaces the -6581
                        // marker, which makes the particle movable and drawable from the next
                        // paint on.
                        particleData[offset + 7] = (worldX >> KGame.shiftBits) - KGame.cameraTile[0] - this.sprite.offsets[tag][0];
                        particleData[offset + 8] = (worldY >> KGame.shiftBits) - KGame.cameraTile[1] - this.sprite.offsets[tag][1];
                    }
                } else {
                    // Finding a dead record proves a slot is free, so emit may try again.
                    this.emitFailed = false;
                }
                offset += 10;
            }
            // hitBox becomes centre and half-extent of the particles' bounds padded by rects[2]
            // and rects[3]. Example: x from 1000 to 3000 with padding 200 gives a half-width of
            // 1200 and a centre of 2000. With no counted particle, the box is centred at 0.
            int left = minX - this.rects[2];
            int top = minY - this.rects[3];
            int right = maxX + this.rects[2];
            int bottom = maxY + this.rects[3];
            this.hitBox[2] = right - left >> 1;
            this.hitBox[3] = bottom - top >> 1;
            this.hitBox[0] = left + this.hitBox[2];
            this.hitBox[1] = top + this.hitBox[3];
        }
    }

    public final void emit(int x, int y, int velocityX, int velocityY, int life, int type, int delay, int owner) {
        // Packs the template offset type * 7 with the owner in the high 16 bits. Example: type 5
        // and owner -1 give 35 | 0xFFFF0000, which unpacks to offset 35 and owner -1. type * 7
        // must stay below 65536.
        int typeAndOwner = type * 7 | owner << 16;
        // After one failure, emits are dropped silently until updateAi sees a free record and
        // clears the latch.
        if (!this.emitFailed) {
            if (life > 0) {
                // The search makes at most particleCount steps of 10 ints from nextSlot. It wraps
                // to 0 at particleCapacity and takes the first record whose life is 0 or less.
                int slot = this.nextSlot;
                for (int n = 0; n < this.particleCount; n++) {
                    if (slot >= this.particleCapacity) {
                        slot = 0;
                    }
                    // Requests with life 0 or less never reach this point. They count as failures
                    // and set the latch.
                    if (this.particleData[slot] <= 0) {
                        this.particleData[slot + 9] = delay;
                        this.particleData[slot + 2] = x;
                        this.particleData[slot + 3] = y;
                        this.particleData[slot + 4] = velocityX;
                        this.particleData[slot + 5] = velocityY;
                        this.particleData[slot + 1] = typeAndOwner;
                        // Screen y is set to the not-placed marker, so the first updateAi does not
                        // move the particle and paint skips it until a screen position has been
                        // computed.
                        this.particleData[slot + 8] = -6581;
                        // Frame 0, with the template's frame delay in bits 8-15.
                        this.particleData[slot + 6] = this.particleTemplate[(typeAndOwner & 0xffff) + 1] << 8;
                        // Life is written last, because a positive life is what marks the record
                        // as in use.
                        this.particleData[slot] = life;
                        // The next search starts just after this record, which may equal
                        // particleCapacity. The wrap check at the top of the loop handles that.
                        this.nextSlot = slot + 10;
                        return;
                    }
                    slot += 10;
                }
            }
            // Reached when life was not positive or when no record had life 0 or less.
            this.emitFailed = true;
            System.out.println("failed to emit abs particle");
        }
    }

    public final void setType(int type) {
        // When KGame.checkFailedB() returns true, nothing is set up, attributes stays null and
        // updateAi stays idle.
        if (!KGame.checkFailedB()) {
            this.attributes = new int[18];
            this.attributes[0] = type;
            // EFFECT_DATA as declared has a single row, at index 0.
            this.particleTemplate = EFFECT_DATA[type];
            // The sprite is looked up by the name "P" followed by the type number, first in the
            // world pack and then in the generic pack. It can still end up null.
            this.sprite = (Sprite) GameState.gameWorldPack.getResource("P" + type);
            if (this.sprite == null) {
                this.sprite = (Sprite) GameState.gameGenericPack.getResource("P" + type);
            }
        }

    }

    public final void prepareRects() {
        try {
            if (this.sprite != null) {
                // All four entries get the same half frame width or height, shifted into world
                // units. With a null sprite they keep their previous values.
                this.rects[0] = (this.sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                this.rects[1] = (this.sprite.frameBounds[3] >> 1) << KGame.shiftBits;
                this.rects[2] = (this.sprite.frameBounds[2] >> 1) << KGame.shiftBits;
                this.rects[3] = (this.sprite.frameBounds[3] >> 1) << KGame.shiftBits;
            }
        } catch (Exception e) {
            // Any exception is reported through Main.showError, and the entries filled before it
            // stay as they are.
            Main.showError("KGameParticles.prepareRects(): " + e, e);
        }

    }

    public final void paint(Graphics graphics) {
        int offset = 0;
        // Reads this.sprite without a null check, so paint needs a sprite. Without tag data every
        // particle draws frame index 0.
        boolean hasTags = this.sprite.tagData != null;
        for (int n = 0; n < this.particleCount; n++) {
            int screenY;
            // Only records that are alive, past their start delay and already given a screen
            // position are drawn.
            if (this.particleData[offset] > 0 && this.particleData[offset + 9] == 0 && (screenY = this.particleData[offset + 8]) != -6581) {
                int screenX = this.particleData[offset + 7];
                byte frameIndex = 0;
                int frame = this.particleData[offset + 6] & 0xff;
                if (hasTags) {
                    int tag = this.particleTemplate[this.particleData[offset + 1] & 0xffff];
                    // Maps the particle's frame through the tag's frame list. If the frame is past
                    // the list, or the looked-up index exceeds frameCount, index 0 is drawn.
                    if (frame < this.sprite.tagData[tag].length && (frameIndex = this.sprite.tagData[tag][frame]) > this.sprite.frameCount) {
                        frameIndex = 0;
                    }
                }
                // The last argument is true when the horizontal speed is zero or negative.
                this.sprite.draw(graphics, screenX, screenY, frameIndex, this.particleData[offset + 4] <= 0);
            }
            offset += 10;
        }
        // In debug mode the combined hitBox computed by updateAi is outlined at renderPos.
        if (GameState.debugMode) {
            graphics.setColor(16777008);
            FontRenderer.drawBox(graphics, this.renderPos, this.hitBox);
        }
    }

    public static final int getViewOffset(int type) {
        // Any argument other than 40 returns viewHeight. Both values are 0 until some updateAi
        // call has loaded them from a sprite.
        return type == 40 ? viewY : viewHeight;
    }
}
