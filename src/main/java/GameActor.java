/*
 * Drives every in-world actor, told apart by the type in attributes[0]: the heroes Kane (0) and
 * Lynch (1), enemy types 2 to 8, and level objects such as the type-11 actor that spawns type-2
 * actors, the type-12 door, and a type-21 chain holding a type-20 crate. setType allocates the
 * attribute array and sprite, activate seeds per-type values, and updateAi runs once per tick.
 * Each tick applies gravity and friction to the velocity pair timers[0]/timers[1], steps a state
 * machine keyed by attributes[26], then moves the actor and resolves tile collisions against
 * targetPos, the position left at the end of the previous tick. paint draws from the same state.
 * Actors reach one another through the shared KGame.actors array, mostly by scanning slots 48 to
 * 95, and path-following types steer toward the last node of their PathFinder path.
 */
import javax.microedition.lcdui.Graphics;

public final class GameActor extends GameNode {
	/**
	 * Five flags put back to {true, false, false, false, false} by resetStateFlags; no other code
	 * in this class reads or writes them.
	 */
	public static boolean[] stateFlags = {true, false, false, false, false};
	// Ammo cost per weapon, indexed by attributes[28]
	private static int[] ammoCosts;
	public static int counter;
	// Charge travel limit and current travel (fixed-point)
	private int chargeMax = 0;
	private int chargeOffset = 0;
	// Muzzle offsets per weapon, indexed by attributes[28]
	private static int[][] gunOffsets;
	// Muzzle offsets per actor type, indexed by attributes[0]
	private static int[][] limbOffsets;
	// Extra attribute slots per actor type
	private static int[] attributeCounts;
	/**
	 * Set by landOnFloor on floor contact, and cleared at the end of updateAi on any tick whose
	 * step hit no solid tile; it gates jumping, path steering, step hops and ground friction.
	 */
	public boolean onGround;
	/**
	 * Consumed in Kane's states 5 and 6, which subtract 74 from timers[1] once and then clear it;
	 * several other Kane states clear it without jumping.
	 */
	public boolean jumpRequested = false;
	/**
	 * While true, Lynch and the enemies skip the path-direction decisions; landing reactions and
	 * some state exits clear it again.
	 */
	public boolean inhibited = false;
	/**
	 * Horizontal speed handed over while Kane is in state 6: it replaces timers[0] once and is
	 * then zeroed.
	 */
	public int pendingVelocityX = 0;
	/**
	 * Starts true. Types that don't clear it in activate lose it once the attributes[35] countdown
	 * in updateAi goes below zero, and while it is true paint draws health pips for types up to 8.
	 */
	public boolean invincible = true;
	/**
	 * Set when the path direction is 5 or 6, or the path length is 5 or 6; the next grounded tick
	 * that finds a solid tile ahead with free space 36 units above turns it into a hop of -74 and
	 * clears it.
	 */
	private boolean wallStepPending = false;
	/**
	 * Set when the path direction is 3 or 4, or the path length is 3 or 4; the next grounded tick
	 * with a free tile 10 units ahead and 10 units below turns it into a hop of -74 and clears it.
	 */
	private boolean ledgeStepPending = false;
	/**
	 * Records the group of the last path direction chosen: 0, 2, 3, 5, 7 (climbing) or 8
	 * (descending). Lynch's ladder state 4 climbs in mode 7, and thugs and shielded soldiers skip
	 * path walking in mode 2.
	 */
	private byte moveMode = 0;
	static Sprite legSprite;
	static Sprite overlaySprite;
	/**
	 * posX/posY and velocityX/velocityY form a separate motion pair used only by move() and by the
	 * overlay drawing in paint; the tick physics in updateAi uses position and timers instead.
	 */
	public int posX = 0;
	public int posY = 0;
	private int overlayX = 0;
	private int overlayY = 0;
	public int velocityX = 0;
	public int velocityY = 0;
	public static int gunShots;
	/**
	 * Counts Kane's consecutive controlled ticks in state 1 with no horizontal speed; any movement
	 * resets it.
	 */
	private int idleTimer = 0;
	/**
	 * Pixel offset of the current leg frame. paint recomputes it and adds it to the body's draw
	 * position, and computeMuzzleOffset subtracts offsetY so shots follow the shifted body.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Created in activate for types 1 to 5; Lynch replaces it with a fresh instance when he
	 * re-plans. Types 6 and 7 never get one, so only code paths for types 1 to 5 may read it.
	 */
	public PathFinder pathFinder = null;

	static {
		boolean[] defaultFlags = {true, false, false, false, false};
		// With the starting 500 energy from resetStateFlags, weapon 1 (cost 12) gives 41 shots and
		// leaves 8, weapon 2 (cost 2) gives 250 shots, and weapon 4 (cost 15) gives 33 shots and
		// leaves 5.
		ammoCosts = new int[] {0, 12, 2, 75, 15};
		counter = 0;
		// Kane's muzzle offset for weapon w is sprite.offsets[0] minus gunOffsets[w]; see
		// computeMuzzleOffset.
		gunOffsets = new int[][] {{55, 24}, {59, 29}, {58, 18}, {52, 21}, {65, 28}};
		limbOffsets = new int[][] {{0, 0}, {0, 0}, {56, 18}, {57, 28}, {59, 17}, {55, 17}, {0, 20}, {0, 18}, {21, 21},
				{50, 30}, {12, 34}};
		// setType sizes each attribute array as 37 plus this entry, so with every entry at 1 an
		// actor gets indices 0 to 37, enough for the attributes[36] slot Kane uses.
		attributeCounts = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1};
		gunShots = 0;
	}

	public GameActor() {
		// Every actor starts on side 1, the side that updateAi's once-per-activation check and
		// Kane's enemy scan look for.
		side = 1;
	}

	// Drops heap references before the pooled object is discarded.
	public final void release() {
		pathFinder = null;
		super.release();
	}

	// Initialises this actor according to its type (attributes[0]).
	public final void activate() {
		// Common reset before the type switch: animation, leg offset and both velocity components
		// go to zero, and destroyed and selected are cleared. Clearing selected re-arms the single
		// pass that updateAi allows side-1 actors.
		frame = 0;
		frameTimer = 0;
		offsetX = 0;
		offsetY = 0;
		timers[0] = 0;
		timers[1] = 0;
		destroyed = false;
		selected = false;

		switch (attributes[0]) {
			case 0: {
				// Kane: 13 is the speed dead zone, 38 the horizontal speed cap, 31 the ladder
				// climb speed cap, 136 the still ticks before idle state 8, weapon 0, and health
				// 200 of 200 (attributes[16] is current health and attributes[17] its maximum, as
				// the death checks and the pip percentage show).
				attributes[23] = 13;
				attributes[24] = 28 + 10;
				attributes[25] = 28 + 3;
				attributes[27] = 136;
				attributes[28] = 0;  // weaponIndex
				attributes[33] = -1;
				attributes[16] = 200;
				attributes[17] = 200;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				System.out.println("reset Kane!");
				invincible = false;
				attributes[35] = -100;
				counter = 0;
				break;
			}
			case 1: {
				attributes[24] = 28 + 10;
				attributes[25] = 28 + 3;
				// Lynch follows the actor whose index is in attributes[29] (the hero). He steers
				// once farther than attributes[31] = 8000, teleports beyond six times that, and
				// plans with PathFinder variant 0.
				attributes[29] = KGame.heroIndex; // followTarget
				attributes[31] = 8000;
				attributes[32] = 15000;
				attributes[33] = -1;
				attributes[16] = 125;
				attributes[17] = 125;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				System.out.println("reset Lynch!");
				invincible = false;
				attributes[35] = -100;
				setAnimState(0);
				pathFinder = new PathFinder();
				pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 0);
				break;
			}
			case 2: {
				// Enemy types 2 to 5 share one layout: speed cap 32 in attributes[24], the hero as
				// target in attributes[30], an engagement range in attributes[32], health in
				// 16/17, and attributes[34] = -1 until they first engage. Only the range, health
				// and PathFinder variant differ between them.
				attributes[24] = 32;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 17000;
				attributes[16] = 30;
				attributes[17] = 30;
				attributes[34] = -1;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				setAnimState(0);
				System.out.println("reset Thug!");
				pathFinder = new PathFinder();
				pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 1);
				break;
			}
			case 3: {
				attributes[24] = 32;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 30000;
				attributes[16] = 60;
				attributes[17] = 60;
				attributes[34] = -1;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				setAnimState(0);
				System.out.println("reset Brute!");
				pathFinder = new PathFinder();
				pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 2);
				break;
			}
			case 4: {
				attributes[24] = 32;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 25000;
				attributes[16] = 50;
				attributes[17] = 50;
				attributes[34] = -1;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				setAnimState(0);
				pathFinder = new PathFinder();
				pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 1);
				System.out.println("reset Shielded Soldier!");
				break;
			}
			case 5: {
				attributes[24] = 32;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 25000;
				attributes[16] = 60;
				attributes[17] = 60;
				attributes[34] = -1;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				pathFinder = new PathFinder();
				pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 2);
				System.out.println("reset YAKUZA!");
				break;
			}
			case 6: {
				// The type-6 sniper gets no PathFinder; it only slides along the direction in
				// attributes[6] and shoots within a range of 60000.
				attributes[24] = 16;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 60000;
				attributes[16] = 20;
				attributes[17] = 20;
				attributes[34] = -1;
				setAnimState(0);
				// Charge travel distance comes from frame 1 of the sprite
				chargeMax = sprite.getFrame(1)[3] << KGame.shiftBits;
				chargeOffset = 0;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				System.out.println("reset Sniper!");
				break;
			}
			case 7: {
				attributes[24] = 19;
				attributes[30] = KGame.heroIndex;
				attributes[32] = 60000;
				attributes[16] = 60;
				attributes[17] = 60;
				attributes[34] = -1;
				// Remember the spawn height and start descending from the top
				attributes[33] = position[1];
				position[1] = 0;
				timers[0] = 0;
				timers[1] = 0;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				System.out.println("reset Rappel Sniper!");
				break;
			}
			case 8:
				// attributes[34] is refreshed from the level flags first, so the start state
				// reflects the current KGame.flags: 1 when attributes[34] is 1, else 0.
				refreshLinkState();
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				clearFlag(8);
				if (attributes[34] == 1) {
					setAnimState(1);
				} else {
					setAnimState(0);
				}
				playSequence(attributes[26], 1, true);
				break;
			case 11:
				refreshLinkState();
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				invincible = false;
				clearFlag(8);
				timers[0] = 0;
				timers[1] = 0;
				gunShots = 0;
				break;
			case 12:
				refreshLinkState();
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				invincible = false;
				timers[0] = 0;
				timers[1] = 0;
				// Bit 1 of attributes[2] picks the door's start state: set gives state 0, clear
				// gives state 2.
				if ((attributes[2] & 1) != 0) {
					System.out.println("door closed");
					setAnimState(0);
					break;
				}
				System.out.println("door disabled");
				setAnimState(2);
				break;
			case 13:
				refreshLinkState();
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				invincible = false;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				break;
			case 14:
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				// attributes[34] becomes 1 when any bit of attributes[4] is in KGame.flags;
				// updateAi then shows state 1 for 1 and state 0 for 0.
				updateKnapsack();
				break;
			case 15:
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				updateKnapsack();
				break;
			case 16:
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				break;
			case 17:
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				break;
			// Type 18 has no break: after setting health 16/16 it continues into the shared reset
			// used by types 22 to 29.
			case 18: {
				attributes[16] = 16;
				attributes[17] = 16;
				attributes[35] = -100;
			}
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				break;
			case 19: {
				attributes[24] = 48;
				attributes[16] = 5;
				attributes[17] = 5;
				attributes[35] = -100;
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				break;
			}
			case 20: {
				attributes[16] = 3;
				attributes[17] = 3;
				attributes[34] = 0;
				attributes[35] = -100;
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				setAnimState(0);
				System.out.println("chain_crate");
				break;
			}
			case 21: {
				System.out.println("chain");
				attributes[16] = 3;
				attributes[17] = 3;
				attributes[35] = -100;
				invincible = false;
				sequence = 0;
				frame = 0;
				frameTimer = 0;
				timers[0] = 0;
				timers[1] = 0;
				clearFlag(8);
				setAnimState(0);
				// The crate is spawned at this chain's own coordinates, and findNearestActor
				// accepts only actors whose position[0] equals this one, so the link holds when
				// the crate sits at the x passed to spawnActor. If none is found, attributes[29]
				// gets -1.
				KGame.spawnActor(position[0], position[1], 20);
				int nearest = findNearestActor(20);
				attributes[29] = nearest;
				break;
			}
			default:
				break;
		}
		// KGame.sortPending is raised after every activation, whatever the type.
		KGame.sortPending = true;
	}

	/**
	 * Derives attributes[34] (1 or 0) from the flag mask in attributes[3] and the mode bits in
	 * attributes[5]. A mask of 0 always gives 1. Mode bit 1 gives 0 unless every mask bit is in
	 * KGame.flags; mode bit 2 gives 0 when every mask bit is set. A nonzero mask with neither mode
	 * bit leaves attributes[34] unchanged. Example: mask 6, flags 4, mode 1: 6 & 4 = 4, which is
	 * not 6, so 0.
	 */
	private void refreshLinkState() {
		if (attributes[3] != 0) {
			if ((attributes[5] & 1) != 0) { // locked unless all flags set
				if ((attributes[3] & KGame.flags) != attributes[3]) {
					attributes[34] = 0;
					return;
				}
			} else if ((attributes[5] & 2) != 0) { // locked when all flags set
				if ((attributes[3] & KGame.flags) == attributes[3]) {
					attributes[34] = 0;
					return;
				}
			} else {
				return;
			}
		}
		attributes[34] = 1;
	}

	/**
	 * Any shared bit between attributes[4] and KGame.flags gives attributes[34] = 1, none gives 0;
	 * for example attributes[4] = 5 with flags 4 gives 1.
	 */
	private void updateKnapsack() {
		if ((attributes[4] & KGame.flags) == 0) {
			attributes[34] = 0;
			System.out.println("knap off");
			return;
		}
		attributes[34] = 1;
		System.out.println("knap on");
	}

	/**
	 * Order matters here. Gravity and air friction change the velocity first, the per-type state
	 * machine then reads and adjusts velocity and state, and only then does the shared tail clamp
	 * speed, move, resolve tiles and store targetPos for the next tick. Branches that return early
	 * skip that tail, so on those ticks the actor neither moves nor updates targetPos.
	 */
	public final void updateAi() {
		if (attributes != null) {
			// For side 1, activate() clears selected, so the rest of this method runs once after
			// each activate(). After that, only type 1 keeps running on every call.
			if (side == 1) {
				if (selected) {
					if (attributes[0] != 1) {
						return;
					}
				} else {
					selected = true;
				}
			}
		}
		// Bits of props select the physics pieces: without 0x100 nothing below runs, 0x400 adds
		// gravity and facing, 0x2000 applies air and ground friction, and 0x800 enables tile
		// collision.
		int props = getAttribute(1);

		if ((props & 0x100) == 0) {
			return;
		}

		// Gravity and facing from horizontal velocity
		if ((props & 0x400) != 0) {
			if (timers[0] > 0) {
				attributes[2] &= ~8;
			} else if (timers[0] < 0) {
				attributes[2] |= 8;
			}
			// Kane in states 7, 12 and 21, and Lynch in states 4 and 9, halve timers[1] instead of
			// gaining gravity, so a vertical speed of 40 decays to 20, 10, 5 over the next ticks.
			// Every other case adds attributes[15] per tick.
			switch (attributes[0]) {
				case 0:
					if (attributes[26] != 7 && attributes[26] != 12 && attributes[26] != 21) {
						timers[1] += attributes[15];
						break;
					}
					timers[1] >>= 1;
					break;
				case 1:
					if (attributes[26] != 4 && attributes[26] != 9) {
						timers[1] += attributes[15];
						break;
					}
					timers[1] >>= 1;
					break;
				default:
					timers[1] += attributes[15];
					break;
			}
		}

		// Air friction
		if ((props & 0x2000) != 0 && !onGround) {
			// Both components are scaled by attributes[18]/256 while airborne, with the sign
			// handled separately so positive and negative speeds shrink alike: with attributes[18]
			// = 192, 40 becomes 30 and -40 becomes -30.
			timers[0] = timers[0] > 0 ? timers[0] * attributes[18] >> 8 : -(-timers[0] * attributes[18] >> 8);
			timers[1] = timers[1] > 0 ? timers[1] * attributes[18] >> 8 : -(-timers[1] * attributes[18] >> 8);
		}

		switch (attributes[0]) {
			case 0:
				// With the cheat on, health is refilled to its maximum every tick.
				if (KGame.cheatEnabled) {
					attributes[16] = attributes[17];
				}
				// Kane takes input-driven states only while he is KGame.activeCharacter; otherwise
				// the else branch runs a small AI that picks a target and shoots.
				if (KGame.activeCharacter == KGame.kaneIndex) {
					switch (attributes[26]) {
						case 0:
							// States 0, 3, 13 and 14 to 20 call fireWeapon on every tick they are
							// in; fireWeapon decides per weapon on which frames a shot appears.
							playSequence(attributes[26], 1, false);
							jumpRequested = false;
							attributes[36] = 0;
							fireWeapon();
							break;
						case 1:
							jumpRequested = false;
							playSequence(attributes[26], 1, false);
							if (timers[0] == 0) {
								// The post-increment compares the old count, so with
								// attributes[27] = 136 the switch to state 8 comes on the 138th
								// still tick.
								if (attributes[27] > 0 && idleTimer++ > attributes[27]) {
									idleTimer = 0;
									setAnimState(8);
								}
								break;
							}
							idleTimer = 0;
							break;
						case 2:
							attributes[36] = 0;
							playSequence(attributes[26], 1, true);
							// States 2 and 3 set KGame.cameraMode to 2; state 4 picks 0 or 1 from
							// flag 8.
							KGame.cameraMode = 2;
							break;
						case 3:
							attributes[36] = 0;
							playSequence(attributes[26], 1, false);
							KGame.cameraMode = 2;
							fireWeapon();
							break;
						case 4:
							attributes[36] = 0;
							if (hasFlag(8)) {
								KGame.cameraMode = 0;
							} else {
								KGame.cameraMode = 1;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 5:
							attributes[36] = 0;
							// The jump impulse of -74 is applied only on frame 2 of the take-off,
							// and only once, because jumpRequested is cleared with it.
							if (frame == 2 && jumpRequested) {
								timers[1] -= 74;
								onGround = false;
								jumpRequested = false;
							}
							System.out.println("jump!!!");
							playSequence(attributes[26], 1, true);
							break;
						case 6:
							attributes[36] = 0;
							if (pendingVelocityX != 0) {
								timers[0] = pendingVelocityX;
								pendingVelocityX = 0;
							}
							if (jumpRequested) {
								timers[1] -= 74;
								onGround = false;
								jumpRequested = false;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 7:
							attributes[36] = 0;
							// No horizontal drift on the ladder. Vertical speed is clamped to plus
							// or minus attributes[25] (31 for Kane), and the animation advances by
							// |timers[1]|/10 per tick: 31 gives 3, and 9 gives 0, so the climb
							// animation stops when nearly still.
							timers[0] = 0;
							if (timers[1] > attributes[25]) {
								timers[1] = attributes[25];
							} else if (timers[1] < -attributes[25]) {
								timers[1] = -attributes[25];
							}
							playSequence(attributes[26], Math.abs(timers[1]) / 10, false);
							// When the tile above lacks bit 4 and Kane is airborne, he leaves the
							// ladder into state 5.
							if (!isBlockedAbove(position[0], position[1]) && !onGround) {
								timers[0] = 0;
								setAnimState(5);
								playSequence(attributes[26], 1, true);
							}
							break;
						case 8:
							attributes[36] = 0;
							jumpRequested = false;
							if (timers[0] == 0) {
								playSequence(attributes[26], 1, false);
								break;
							}
							setAnimState(1);
							break;
						case 9:
							attributes[36] = 0;
							if (isAnimationDone()) {
								setAnimState(8);
								jumpRequested = false;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 10:
							attributes[36] = 0;
							playSequence(attributes[26], 1, true);
							// attributes[27] doubles as the state-10 counter. After it passes 5,
							// state 8 takes over and attributes[27] is left at 0, which also turns
							// off the state-1 idle timeout, since that needs attributes[27] > 0,
							// until activate sets it again.
							if (attributes[27]++ > 5) {
								setAnimState(8);
								attributes[27] = 0;
							}
							break;
						case 11:
							// Hero death is reported only once the death animation has ended with
							// health at or below zero.
							if (isAnimationDone() && attributes[16] <= 0) {
								KGame.setHeroDead(true);
							}
							playSequence(attributes[26], 1, true);
							System.out.println("kane dead!");
							break;
						case 12:
							System.out.println("KANE_ONTO_LADDER");
							attributes[36] = 0;
							// State 12 is set again each tick; setAnimState refuses this only
							// while Kane is dead (state 11).
							setAnimState(12);
							if (isAnimationDone()) {
								System.out.println("2");
								if (timers[1] < 0) {
									setAnimState(8);
									timers[1] = 0;
									// At the top, Kane is lifted 15 units and goes to state 8.
									// Otherwise he is moved 36 units down and snapped to the
									// nearest KGame.ladderTile.
									position[1] -= 15 << KGame.shiftBits;
									System.out.println("op");
								} else {
									setAnimState(7);
									timers[1] = 74;
									position[1] += 36 << KGame.shiftBits;
									snapToWall(KGame.ladderTile);
									System.out.println("down");
								}
							}
							// While still moving up the ladder, speed is held at -20 and y is
							// lifted 3 more units each tick.
							if (timers[1] < 0) {
								timers[1] = -20;
								position[1] -= 3 << KGame.shiftBits;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 13:
							playSequence(attributes[26], 1, false);
							jumpRequested = false;
							attributes[36] = 0;
							fireWeapon();
							break;
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							playSequence(attributes[26], 1, false);
							fireWeapon();
							break;
						case 21:
							attributes[36] = 0;
							// State 21 repeats the state-12 exit: up leaves through state 8 raised
							// 15 units, down continues in state 7 moved 36 units down and snapped
							// to a ladder column.
							setAnimState(21);
							if (isAnimationDone()) {
								System.out.println("2");
								if (timers[1] < 0) {
									setAnimState(8);
									timers[1] = 0;
									position[1] -= 15 << KGame.shiftBits;
								} else {
									setAnimState(7);
									timers[1] = 74;
									position[1] += 36 << KGame.shiftBits;
									snapToWall(KGame.ladderTile);
								}
							}
							if (timers[1] < 0) {
								timers[1] = -20;
								position[1] -= 3 << KGame.shiftBits;
							}
							playSequence(attributes[26], 1, true);
							break;
						default:
							break;
					}
				} else {
					switch (attributes[26]) {
						case 0:
							// With a target in attributes[30], the AI fires weapon-0 shots on odd
							// frames with an x jitter of nextInt() % 8 units, plus a spark every
							// third frame counter, and returns to state 8 when the animation ends.
							// Without a target it goes straight to state 8.
							if (attributes[30] != -1) {
								if (!GameState.isSoundBlocked(false, 1)) {
									GameState.startPlayer(1, false, false);
									GameState.musicLocked = true;
								}
								if (frame % 2 == 1) {
									int[] muzzle = computeMuzzleOffset();
									((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
										(attributes[2] & 8) != 0
											? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
											: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
										position[1] - (muzzle[1] << KGame.shiftBits),
										hasFlag(8) ? -112 : 112,
										0,
										40,
										2,
										0,
										KGame.heroIndex);
									if (GameState.frameCounter % 3 == 0) {
										((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
											position[0],
											position[1] - (muzzle[1] << KGame.shiftBits),
											Main.random.nextInt() % 32,
											Main.random.nextInt() % 10,
											25,
											6,
											0,
											KGame.heroIndex);
									}
								}
								if (isAnimationDone()) {
									setAnimState(8);
								}
							} else {
								setAnimState(8);
							}
							playSequence(attributes[26], 1, true);
							break;
						case 11:
							if (isAnimationDone() && attributes[16] <= 0) {
								KGame.setHeroDead(true);
							}
							playSequence(attributes[26], 1, true);
							System.out.println("kane dead!");
							break;
						default:
							// Outside states 0 and 11, the AI always resets Kane to weapon 0.
							attributes[28] = 0;
							// Periodically pick the nearest enemy on the same row
							if (GameState.frameCounter % 100 == 0) {
								// Candidates are slots 48 to 95 holding types 2 to 10 on side 1
								// whose position[1] >> 8 equals Kane's; the nearest by
								// approxDistance wins and -1 means none. The break ends this
								// tick's AI, so the facing step waits for a later frame.
								int bestDist = Integer.MAX_VALUE;
								int bestIndex = -1;
								for (int i = 48; i < 96; i++) {
									if (KGame.actors[i] != null && KGame.actors[i].position != null
											&& KGame.actors[i].attributes != null
											&& KGame.actors[i].attributes[0] > 1 && KGame.actors[i].attributes[0] < 11
											&& KGame.actors[i].side == 1
											&& KGame.actors[i].position[1] >> 8 == position[1] >> 8) {
										int dist = FontRenderer.approxDistance(position[0], position[1] >> 8,
												KGame.actors[i].position[0], KGame.actors[i].position[1] >> 8);
										if (bestDist > dist) {
											bestIndex = i;
											bestDist = dist;
										}
									}
								}
								attributes[30] = bestIndex;
								System.out.println("index: " + attributes[30]);
								break;
							}
							// Every 33 frames, with a live target, Kane sets flag 8 when the
							// target lies at a smaller x (clears it otherwise) and re-enters state
							// 0 to shoot.
							if (attributes[30] != -1 && KGame.actors[attributes[30]] != null
									&& KGame.actors[attributes[30]].attributes != null
									&& GameState.frameCounter % 33 == 0) {
								if (position[0] > KGame.actors[attributes[30]].position[0]) {
									setFlag(8);
								} else {
									clearFlag(8);
								}
								setAnimState(0);
								playSequence(attributes[26], 1, true);
							}
							break;
					}
				}
				// An airborne Kane with no bit-4 tile above, not climbing (7, 12) and not dead
				// (11) switches to falling state 6.
				if (!onGround && !isBlockedAbove(position[0], position[1]) && !isInState(7) && !isInState(12)
						&& !isInState(11)) {
					setAnimState(6);
				}
				break;
			case 1:
				if (KGame.cheatEnabled) {
					attributes[16] = attributes[17];
				}
				// Every 8th frame Lynch mirrors the followed actor: while it is in state 2 or 3 he
				// enters state 1 and restarts attributes[27]. This is skipped while he is falling
				// (6), on a ladder (4, 9) or inhibited.
				if (!isInState(6) && !isInState(4) && !isInState(9) && !inhibited
						&& KGame.actors[attributes[29]] != null
						&& (((GameActor) KGame.actors[attributes[29]]).isInState(2)
							|| ((GameActor) KGame.actors[attributes[29]]).isInState(3))
						&& GameState.frameCounter % 8 == 0) {
					setAnimState(1);
					playSequence(attributes[26], 1, true);
					attributes[27] = 0;
				}
				switch (attributes[26]) {
					case 0: {
						if (KGame.actors[attributes[29]] != null) {
							// The teleport test below uses dist > attributes[31] * 6, which is
							// 48000 with the activate values.
							int dist = FontRenderer.approxDistance(position[0], position[1],
									KGame.actors[attributes[29]].position[0], KGame.actors[attributes[29]].position[1]);
							// Too far behind: teleport onto the followed actor
							if (dist > attributes[31] * 6) {
								position[0] = KGame.actors[attributes[29]].position[0];
								position[1] = KGame.actors[attributes[29]].position[1] - (3 << KGame.shiftBits);
								timers[1] = 0;
								System.out.println("replace actor (in walk): ");
							}
							// Steers only while farther than attributes[31], grounded and with a
							// path. It aims at the path's last node and adds attributes[24] per
							// tick toward it, but never while already moving the other way;
							// nothing is added when that node lies in Lynch's own tile.
							if (FontRenderer.approxDistance(position[0], position[1], KGame.actors[attributes[29]].position[0],
									KGame.actors[attributes[29]].position[1]) > attributes[31]
									&& pathFinder.pathLength >= 1 && onGround) {
								short nodeX = pathFinder.pathX[pathFinder.pathLength - 1];
								short nodeY = pathFinder.pathY[pathFinder.pathLength - 1];
								int curX = position[0];
								int curY = position[1];
								if (!(nodeX >> KGame.worldShift == curX >> KGame.worldShift
										&& nodeY >> KGame.worldShift == curY >> KGame.worldShift)) {
									if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift < position[0]
											&& timers[0] <= 0) {
										timers[0] -= attributes[24];
									} else if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift > position[0]
											&& timers[0] >= 0) {
										timers[0] += attributes[24];
									}
								}
							}
						}
						// A pending ledge hop fires (-74, state 3) once the tile 10 units ahead
						// and 10 units below is free.
						if (ledgeStepPending && onGround) {
							int stepX = hasFlag(8) ? position[0] - (10 << KGame.shiftBits) : position[0] + (10 << KGame.shiftBits);
							if (!isTileBlocked(stepX, position[1] + (10 << KGame.shiftBits))) {
								timers[1] = -74;
								setAnimState(3);
								ledgeStepPending = false;
							}
						}
						int wallX;
						// A pending wall hop fires only when the tile 29 units ahead at foot level
						// is solid and the one 36 units higher is free.
						if (wallStepPending && onGround
								&& isTileBlocked(wallX = hasFlag(8) ? position[0] - (29 << KGame.shiftBits) : position[0] + (29 << KGame.shiftBits),
									position[1] - (2 << KGame.shiftBits))
								&& !isTileBlocked(wallX, position[1] - (36 << KGame.shiftBits))) {
							timers[1] = -74;
							setAnimState(3);
							wallStepPending = false;
						}
						if (Math.abs(timers[0]) > 0) {
							playSequence(attributes[26], 1, false);
							break;
						}
						// A stopped Lynch drops to state 5 unless he is falling.
						if (!isInState(6)) {
							setAnimState(5);
							playSequence(attributes[26], 1, false);
						}
						break;
					}
					case 1:
						// Lynch goes back to state 1 on each tick the followed actor is in neither
						// state 2 nor 3. After more than 20 counted ticks he moves to state 2 and
						// inhibited is cleared.
						if (!((GameActor) KGame.actors[attributes[29]]).isInState(2)
								&& !((GameActor) KGame.actors[attributes[29]]).isInState(3)) {
							setAnimState(1);
						}
						if (attributes[27]++ > 20) {
							setAnimState(2);
							inhibited = false;
						}
						playSequence(attributes[26], 1, true);
						break;
					case 2:
						if (isAnimationDone()) {
							setAnimState(0);
						}
						playSequence(attributes[26], 1, true);
						break;
					case 3:
						playSequence(attributes[26], 1, true);
						break;
					case 4:
						// moveMode 7 climbs up and ends when the tile just above no longer equals
						// KGame.ladderTile. Otherwise Lynch moves down at 20 until grounded.
						if (moveMode == 7) {
							timers[1] = -20;
							if (KGame.getTileType(position[0] >> KGame.worldShift,
									position[1] - (1 << KGame.shiftBits) >> KGame.worldShift) != KGame.ladderTile) {
								setAnimState(0);
							}
							playSequence(attributes[26], 1, false);
						} else {
							timers[1] = 20;
							if (onGround) {
								setAnimState(0);
							}
							playSequence(attributes[26], 1, false);
						}
						// With a bit-4 tile above, x is re-centred onto the nearest column holding
						// KGame.ladderTile in this row.
						if (isBlockedAbove(position[0], position[1])) {
							snapToWall(KGame.ladderTile);
						}
						break;
					case 5:
						// A path longer than 8 nodes while grounded forces a restart: teleport if
						// beyond six times attributes[31], then a new variant-0 PathFinder
						// searches from scratch toward the followed actor.
						if (pathFinder.pathLength > 8 && onGround) {
							int dist = FontRenderer.approxDistance(position[0], position[1],
									KGame.actors[attributes[29]].position[0], KGame.actors[attributes[29]].position[1]);
							if (dist > attributes[31] * 6) {
								timers[0] = 0;
								timers[1] = 0;
								position[0] = KGame.actors[attributes[29]].position[0];
								position[1] = KGame.actors[attributes[29]].position[1] - (3 << KGame.shiftBits);
								System.out.println("repos actor to: " + position[1] + " , follow"
										+ KGame.actors[attributes[29]].position[1]);
							}
							setAnimState(0);
							System.out.println("force walk!");
							pathFinder = new PathFinder();
							pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 0);
							pathFinder.findPath((short) (position[0] >> KGame.worldShift),
									(short) (position[1] >> KGame.worldShift),
									(short) (KGame.actors[attributes[29]].position[0] >> KGame.worldShift),
									(short) (KGame.actors[attributes[29]].position[1] >> KGame.worldShift));
							System.out.println("repos actor2 to: " + position[1] + " , follow"
									+ KGame.actors[attributes[29]].position[1]);
						}
						playSequence(attributes[26], 1, true);
						break;
					case 7:
						// State 7 is the landing state set by landOnFloor; when its animation
						// finishes, setActionState returns to 0 and rewinds the sequence.
						if (isAnimationDone()) {
							setActionState(0, true);
						}
						playSequence(attributes[26], 1, true);
						break;
					case 8:
						if (isAnimationDone() && attributes[16] <= 0) {
							KGame.setHeroDead(true);
						}
						playSequence(attributes[26], 1, true);
						System.out.println("lynch dead!");
						break;
					case 9:
						if (isAnimationDone()) {
							setAnimState(4);
						}
						// Descending holds speed at 20 and adds a fixed 100-unit nudge each tick,
						// switching to ladder state 4 when the animation ends.
						timers[1] = 20;
						position[1] += 100;
						if (isBlockedAbove(position[0], position[1])) {
							snapToWall(KGame.ladderTile);
						}
						playSequence(attributes[26], 1, true);
						break;
					default:
						break;
				}
				// While alive, Lynch re-plans every tick, and a null follow target falls back to
				// the hero index. Once a search has completed with a grounded target on a
				// variant-0 finder, it is replaced by a fresh instance that plans again at once.
				if (attributes[16] > 0) {
					if (KGame.actors[attributes[29]] != null) {
						pathFinder.findPath((short) (position[0] >> KGame.worldShift),
								(short) (position[1] >> KGame.worldShift),
								(short) (KGame.actors[attributes[29]].position[0] >> KGame.worldShift),
								(short) (KGame.actors[attributes[29]].position[1] >> KGame.worldShift));
					} else {
						attributes[29] = KGame.heroIndex;
					}
					if (!pathFinder.searchIncomplete && ((GameActor) KGame.actors[attributes[29]]).onGround
							&& pathFinder.variant == 0) {
						pathFinder = new PathFinder();
						pathFinder.setup(KGame.mapWidth, KGame.mapHeight, (byte) 0);
						pathFinder.findPath((short) (position[0] >> KGame.worldShift),
								(short) (position[1] >> KGame.worldShift),
								(short) (KGame.actors[attributes[29]].position[0] >> KGame.worldShift),
								(short) (KGame.actors[attributes[29]].position[1] >> KGame.worldShift));
						System.out.println("new pathfinder init!!");
					}
				}
				if (!inhibited && attributes[16] > 0 && !isInState(1) && !isInState(2)) {
					int nodeIndex;
					// With a path of 0 or 1 nodes the index equals the length, so pathDir needs at
					// least two entries for this read to stay in range.
					if (pathFinder.pathLength > 1) {
						nodeIndex = pathFinder.pathLength - 1;
					} else {
						nodeIndex = pathFinder.pathLength;
					}
					// Direction codes map to actions: 0/1 walk (unless falling or on a ladder), 2
					// sets mode 2, 3/4 arm a ledge hop, 5/6 arm a wall hop, 7 starts climbing if
					// the tile just above is KGame.ladderTile, and 8 starts descending if the tile
					// 3 units below is.
					switch (pathFinder.pathDir[nodeIndex]) {
						case 0:
						case 1:
							if (!isInState(6) && !isInState(4)) {
								setAnimState(0);
								moveMode = 0;
							}
							break;
						case 2:
							moveMode = 2;
							break;
						case 3:
						case 4:
							moveMode = 3;
							ledgeStepPending = true;
							break;
						case 5:
						case 6:
							moveMode = 5;
							wallStepPending = true;
							break;
						case 7:
							switch (attributes[26]) {
								case 0:
								case 5:
									if (KGame.getTileType(position[0] >> KGame.worldShift,
											position[1] - (1 << KGame.shiftBits) >> KGame.worldShift) == KGame.ladderTile) {
										setAnimState(4);
										playSequence(attributes[26], 1, false);
										moveMode = 7;
										timers[0] = 0;
									}
									break;
								default:
									break;
							}
							break;
						case 8:
							switch (attributes[26]) {
								case 0:
								case 5:
									if (KGame.getTileType(position[0] >> KGame.worldShift,
											position[1] + (3 << KGame.shiftBits) >> KGame.worldShift) == KGame.ladderTile) {
										setAnimState(9);
										playSequence(attributes[26], 1, false);
										position[1] += 100;
										timers[0] = 0;
										moveMode = 8;
									}
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
					// Path length is a second trigger: lengths 3 to 4 arm the ledge hop and 5 to 6
					// the wall hop whatever the direction, unless Lynch is on or entering a
					// ladder.
					if (!isInState(4) && moveMode != 7 && moveMode != 8) {
						switch (pathFinder.pathLength) {
							case 3:
							case 4:
								moveMode = 3;
								ledgeStepPending = true;
								break;
							case 5:
							case 6:
								moveMode = 5;
								wallStepPending = true;
								break;
							default:
								break;
						}
					}
				}
				break;
			case 2:
				if (GameState.actorLoaded[2]) {
					// A destroyed thug outside its death state hands over to onDestroy and stops.
					// The death state sets destroyed itself on its first tick, so later ticks can
					// blink in paint.
					if (destroyed && attributes[26] != 3) {
						onDestroy();
						return;
					}
					// If attributes[35] is 0, as in a fresh array from setType, this test fails on
					// the first tick (0 is not below 0, and it becomes -1) and ends invincibility
					// on the second.
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								Math.abs(KGame.actors[attributes[30]].position[1] - position[1]);
								// Walks along the path when out of range but already engaged
								// (attributes[34] == 1), or when in range at a different y. In
								// range at the same y it engages and picks an attack.
								if (dist > attributes[32] && attributes[34] == 1
										|| dist < attributes[32] && position[1] != KGame.actors[attributes[30]].position[1]) {
									// Path walking needs at least one node, moveMode other than 2,
									// ground contact and a search that is still incomplete.
									if (pathFinder.pathLength >= 1 && moveMode != 2 && onGround && pathFinder.searchIncomplete) {
										if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift > position[0]
												&& timers[0] >= 0) {
											timers[0] += attributes[24];
										} else if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift < position[0]
												&& timers[0] <= 0) {
											timers[0] -= attributes[24];
										}
									}
								} else if (dist < attributes[32] && position[1] == KGame.actors[attributes[30]].position[1]) {
									attributes[34] = 1;
									int targetState = KGame.actors[attributes[30]].attributes[26];
									// chance is nextInt() % 30, and Java's % keeps the dividend's
									// sign. Against a target not in states 2 to 4, only 29 picks
									// state 4 and 11 to 28 pick state 1. Otherwise, at a third of
									// the range or more, 9 to 14 pick state 4 and lower rolls do
									// nothing, while any other case picks state 1.
									int chance = Main.random.nextInt() % 30;
									if (targetState != 2 && targetState != 3 && targetState != 4) {
										if (chance > 28) {
											setAnimState(4);
											playSequence(attributes[26], 1, true);
											attributes[27] = 0;
										} else if (chance > 10) {
											setAnimState(1);
											playSequence(attributes[26], 1, true);
										}
									} else if (chance <= 14 && dist >= attributes[32] / 3) {
										if (chance > 8) {
											setAnimState(4);
											playSequence(attributes[26], 1, true);
											attributes[27] = 0;
										}
									} else {
										setAnimState(1);
										playSequence(attributes[26], 1, true);
									}
								}
								if (timers[0] != 0 && onGround) {
									playSequence(attributes[26], 1, false);
								}
							}
							break;
						case 1:
							if (KGame.actors[attributes[30]] != null) {
								// At the same y the thug faces the target and stops. Beyond range
								// it returns to walking and ends the tick without moving. Within
								// range it keeps firing when altRandom % 20 is 2 to 9 or the
								// target is within a third of the range; otherwise it goes back to
								// walking.
								if (position[1] == KGame.actors[attributes[30]].position[1]) {
									if (position[0] > KGame.actors[attributes[30]].position[0]) {
										attributes[2] |= 8;
										timers[0] = 0;
									} else {
										attributes[2] &= ~8;
										timers[0] = 0;
									}
								}
								int dist;
								if ((dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1])) > attributes[32]) {
									setAnimState(0);
									playSequence(attributes[26], 1, false);
									return;
								}
								int chance = Main.altRandom.nextInt() % 20;
								if (1 < chance && chance < 10 || dist < attributes[32] / 3) {
									playSequence(attributes[26], 1, false);
									if (frame % 2 == 1) {
										int[] muzzle = computeMuzzleOffset();
										((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
											(attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
												: position[0] - (muzzle[0] << KGame.shiftBits),
											position[1] - (muzzle[1] << KGame.shiftBits),
											hasFlag(8) ? -112 : 112,
											0,
											40,
											2,
											0,
											0);
									}
									if (!GameState.isSoundBlocked(false, 1)) {
										GameState.startPlayer(1, false, false);
										GameState.musicLocked = true;
									}
									break;
								}
								setAnimState(0);
							}
							break;
						case 2:
							if (isAnimationDone()) {
								setAnimState(0);
								playSequence(attributes[26], 1, false);
								playSequence(attributes[26], 1, false);
								playSequence(attributes[26], 1, false);
								break;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 3:
							// Death state: the first tick sets destroyed and zeroes
							// attributes[27]. When the animation ends, doDestroy removes the actor
							// and the return skips the movement tail.
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							playSequence(attributes[26], 1, true);
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							break;
						case 4:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								// After the animation plus more than 15 ticks, a roll of random %
								// 15 decides. At a third of the range or more, 8 to 13 go to state
								// 6 and lower rolls stay; a roll of 14, or any roll when closer
								// than a third of the range, goes to state 5.
								if (isAnimationDone() && attributes[27]++ > 15) {
									int chance;
									if ((chance = Main.random.nextInt() % 15) <= 13 && dist >= attributes[32] / 3) {
										if (chance > 7) {
											setAnimState(6);
											attributes[27] = 0;
										}
									} else {
										setAnimState(5);
										attributes[27] = 0;
									}
								}
								playSequence(attributes[26], 1, true);
							}
							break;
						case 5:
							if (frame % 2 == 1) {
								int[] muzzle = computeMuzzleOffset();
								((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
									(attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
										: position[0] - (muzzle[0] << KGame.shiftBits),
									position[1] - (muzzle[1] << KGame.shiftBits),
									hasFlag(8) ? -112 : 112,
									0,
									40,
									2,
									0,
									0);
							}
							if (!GameState.isSoundBlocked(false, 1)) {
								GameState.startPlayer(1, false, false);
								GameState.musicLocked = true;
							}
							playSequence(attributes[26], 1, false);
							// After more than 10 firing ticks, a roll of random % 15 above 7 goes
							// to state 4, 1 to 7 go to state 6, and 0 or negative keeps firing.
							if (attributes[27]++ > 10) {
								int chance;
								if ((chance = Main.random.nextInt() % 15) > 7) {
									setAnimState(4);
									playSequence(attributes[26], 1, true);
									attributes[27] = 0;
									break;
								}
								if (chance > 0) {
									setAnimState(6);
									playSequence(attributes[26], 1, true);
									attributes[27] = 0;
								}
							}
							break;
						case 6:
							if (isAnimationDone()) {
								setAnimState(0);
							}
							playSequence(attributes[26], 1, true);
							break;
						default:
							break;
					}
					// Re-planning happens only in state 0, grounded and alive, on ticks where
					// nextInt() % 10 is 5 to 9; the last node's direction then resets state 0 and
					// sets moveMode to 0 or 2.
					if (Main.random.nextInt() % 10 > 4 && onGround && !destroyed && isInState(0)) {
						if (KGame.actors[attributes[30]] != null) {
							pathFinder.findPath((short) (position[0] >> KGame.worldShift),
									(short) (position[1] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
						}
						if (!inhibited && onGround) {
							int nodeIndex;
							if (pathFinder.pathLength > 1) {
								nodeIndex = pathFinder.pathLength - 1;
							} else {
								nodeIndex = pathFinder.pathLength;
							}
							switch (pathFinder.pathDir[nodeIndex]) {
								case 0:
								case 1:
									setAnimState(0);
									moveMode = 0;
									break;
								case 2:
									setAnimState(0);
									moveMode = 2;
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			case 3:
				if (GameState.actorLoaded[3]) {
					if (destroyed && attributes[26] != 4) {
						onDestroy();
						return;
					}
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							if (KGame.actors[attributes[30]] != null) {
								// The trigger uses the closer of Kane and Lynch, but movement
								// still targets attributes[30]. Once attributes[34] leaves -1 the
								// brute stays engaged at any distance, and rowDiff < 368 limits
								// the first trigger to nearly the same height.
								int kaneDist = FontRenderer.approxDistance(KGame.actors[KGame.kaneIndex].position[0],
										KGame.actors[KGame.kaneIndex].position[1], position[0], position[1]);
								int lynchDist = FontRenderer.approxDistance(KGame.actors[KGame.lynchIndex].position[0],
										KGame.actors[KGame.lynchIndex].position[1], position[0], position[1]);
								int rowDiff = Math.abs(KGame.actors[attributes[30]].position[1] - position[1]);
								int nearest;
								if ((nearest = kaneDist > lynchDist ? lynchDist : kaneDist) < attributes[32] && rowDiff < 368
										|| attributes[34] != -1) {
									attributes[34] = 1;
									// Melee starts within a sixth of the range (5000 with 30000),
									// exactly at the target's y.
									if (nearest < attributes[32] / 6 && position[1] == KGame.actors[attributes[30]].position[1]) {
										setAnimState(2);
										playSequence(attributes[26], 1, false);
									}
									if (FontRenderer.approxDistance(position[0], position[1], KGame.actors[attributes[30]].position[0],
											KGame.actors[attributes[30]].position[1]) > attributes[31]
											&& pathFinder.pathLength >= 1 && onGround && pathFinder.searchIncomplete) {
										if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift < position[0]
												&& timers[0] <= 0) {
											timers[0] -= attributes[24];
										} else if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift > position[0]
												&& timers[0] >= 0) {
											timers[0] += attributes[24];
										}
									}
									if (ledgeStepPending && onGround
											&& !isTileBlocked(hasFlag(8) ? position[0] - (10 << KGame.shiftBits)
												: position[0] + (10 << KGame.shiftBits), position[1] + (10 << KGame.shiftBits))) {
										timers[1] = -74;
										setAnimState(1);
										ledgeStepPending = false;
									}
									int wallX;
									if (wallStepPending && onGround
											&& isTileBlocked(wallX = hasFlag(8) ? position[0] - (29 << KGame.shiftBits)
												: position[0] + (29 << KGame.shiftBits), position[1] - (2 << KGame.shiftBits))
											&& !isTileBlocked(wallX, position[1] - (36 << KGame.shiftBits))) {
										timers[1] = -74;
										setAnimState(1);
										wallStepPending = false;
									}
									if (timers[0] != 0) {
										playSequence(attributes[26], 1, false);
									}
								}
							}
							break;
						case 1:
							playSequence(attributes[26], 1, true);
							break;
						case 2:
							// Melee hit on the third frame knocks back Kane or Lynch
							if (frame == 3) {
								int[] muzzle = computeMuzzleOffset();
								if (FontRenderer.hitTest((attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
										: position[0] - (muzzle[0] << KGame.shiftBits), position[1] - (muzzle[1] << KGame.shiftBits),
										KGame.actors[KGame.kaneIndex])) {
									// Only one hero is hit per swing, since Lynch is tested only
									// when the test against Kane fails. The victim gets 296 along
									// the brute's facing (negative x when bit 8 is set), -37
									// upward, state 5 and 15 damage.
									KGame.actors[KGame.kaneIndex].timers[0] = (attributes[2] & 8) != 0 ? -296 : 296;
									KGame.actors[KGame.kaneIndex].timers[1] = -37;
									((GameActor) KGame.actors[KGame.kaneIndex]).setAnimState(5);
									KGame.actors[KGame.kaneIndex].doHarm(15);
									if (!GameState.isSoundBlocked(false, 8)) {
										GameState.startPlayer(8, false, false);
									}
								} else if (FontRenderer.hitTest((attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
										: position[0] - (muzzle[0] << KGame.shiftBits), position[1] - (muzzle[1] << KGame.shiftBits),
										KGame.actors[KGame.lynchIndex])) {
									KGame.actors[KGame.lynchIndex].timers[0] = (attributes[2] & 8) != 0 ? -296 : 296;
									KGame.actors[KGame.lynchIndex].timers[1] = -37;
									((GameActor) KGame.actors[KGame.lynchIndex]).setAnimState(5);
									KGame.actors[KGame.lynchIndex].doHarm(15);
									if (!GameState.isSoundBlocked(false, 8)) {
										GameState.startPlayer(8, false, false);
									}
								}
							}
							// The swing holds until its animation ends and 21 more counted ticks
							// pass, then setActionState rewinds to state 0.
							if (isAnimationDone() && attributes[27]++ > 20) {
								setActionState(0, true);
								attributes[27] = 0;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 3:
							if (isAnimationDone()) {
								setAnimState(0);
							}
							playSequence(attributes[26], 1, true);
							break;
						case 4:
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							playSequence(attributes[26], 1, true);
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							break;
						default:
							break;
					}
					if (Main.random.nextInt() % 10 > 4 && onGround && !destroyed && isInState(0)) {
						if (KGame.actors[attributes[30]] != null) {
							pathFinder.findPath((short) (position[0] >> KGame.worldShift),
									(short) (position[1] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
						}
						if (!inhibited && onGround) {
							int nodeIndex;
							if (pathFinder.pathLength > 1) {
								nodeIndex = pathFinder.pathLength - 1;
							} else {
								nodeIndex = pathFinder.pathLength;
							}
							switch (pathFinder.pathDir[nodeIndex]) {
								case 0:
								case 1:
									if (!isInState(2)) {
										setAnimState(0);
										moveMode = 0;
									}
									break;
								case 2:
									moveMode = 2;
									break;
								case 3:
								case 4:
									moveMode = 3;
									ledgeStepPending = true;
									break;
								case 5:
								case 6:
									moveMode = 5;
									wallStepPending = true;
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			case 4:
				if (GameState.actorLoaded[4]) {
					if (destroyed && attributes[26] != 4) {
						onDestroy();
						return;
					}
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								Math.abs(KGame.actors[attributes[30]].position[1] - position[1]);
								if (dist > attributes[32] && attributes[34] == 1
										|| dist < attributes[32] && position[1] != KGame.actors[attributes[30]].position[1]) {
									if (pathFinder.pathLength >= 1 && moveMode != 2 && onGround && pathFinder.searchIncomplete) {
										if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift > position[0]
												&& timers[0] >= 0) {
											timers[0] += attributes[24];
										} else if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift < position[0]
												&& timers[0] <= 0) {
											timers[0] -= attributes[24];
										}
									}
								} else if (dist < attributes[32] && position[1] == KGame.actors[attributes[30]].position[1]) {
									attributes[34] = 1;
									// In range at the same y, an altRandom % 20 above 10 starts
									// firing state 2.
									int chance = Main.altRandom.nextInt() % 20;
									if (chance > 10) {
										setAnimState(2);
									}
								}
								if (timers[0] != 0 && onGround) {
									playSequence(attributes[26], 1, false);
								}
							}
							break;
						case 2:
							if (KGame.actors[attributes[30]] != null) {
								// State 2 always faces the target and stands still. Beyond range
								// it waits for the animation to end before walking; within range,
								// rolls up to 8 at a third of the range or more also return to
								// walking, and other rolls fire.
								if (position[0] > KGame.actors[attributes[30]].position[0]) {
									attributes[2] |= 8;
									timers[0] = 0;
								} else {
									attributes[2] &= ~8;
									timers[0] = 0;
								}
								int dist;
								if ((dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1])) > attributes[32]) {
									if (isAnimationDone()) {
										setAnimState(0);
										System.out.println("changeState to WALK");
										return;
									}
								} else {
									int chance = Main.altRandom.nextInt() % 20;
									if (chance <= 8 && dist >= attributes[32] / 3) {
										if (isAnimationDone()) {
											setAnimState(0);
											System.out.println("changeState to WALK");
										}
									} else {
										// Hold the firing frames for a short burst
										if (frame == 3 && attributes[27]++ < 6) {
											frame = 2;
										}
										if (frame == 2 || frame == 3 && attributes[27] < 6) {
											int[] muzzle = computeMuzzleOffset();
											((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
												(attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
													: position[0] - (muzzle[0] << KGame.shiftBits),
												position[1] - (muzzle[1] << KGame.shiftBits),
												hasFlag(8) ? -112 : 112,
												0,
												40,
												19,
												0,
												attributes[11]);
											if (frame == 3) {
												attributes[27] = 0;
											}
											if (!GameState.isSoundBlocked(false, 1)) {
												GameState.startPlayer(1, false, false);
												GameState.musicLocked = true;
											}
										}
									}
								}
								playSequence(attributes[26], 1, false);
							}
							break;
						case 3:
							if (isAnimationDone()) {
								setAnimState(0);
							}
							playSequence(attributes[26], 1, true);
							break;
						case 4:
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							playSequence(attributes[26], 1, true);
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							break;
						default:
							break;
					}
					if (Main.random.nextInt() % 10 > 4 && onGround && !destroyed && isInState(0)) {
						if (KGame.actors[attributes[30]] != null) {
							pathFinder.findPath((short) (position[0] >> KGame.worldShift),
									(short) (position[1] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
						}
						if (!inhibited && onGround) {
							int nodeIndex;
							if (pathFinder.pathLength > 1) {
								nodeIndex = pathFinder.pathLength - 1;
							} else {
								nodeIndex = pathFinder.pathLength;
							}
							switch (pathFinder.pathDir[nodeIndex]) {
								case 0:
								case 1:
									setAnimState(0);
									moveMode = 0;
									break;
								case 2:
									setAnimState(0);
									moveMode = 2;
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			case 5:
				if (GameState.actorLoaded[5]) {
					if (destroyed && attributes[26] != 6) {
						onDestroy();
						return;
					}
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								int dist2 = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								int rowDiff = Math.abs(KGame.actors[attributes[30]].position[1] - position[1]);
								int nearest;
								// dist and dist2 are computed the same way, so nearest is simply
								// the distance to attributes[30].
								if ((nearest = dist > dist2 ? dist2 : dist) < attributes[32] && rowDiff < 368
										|| attributes[34] != -1) {
									attributes[34] = 1;
									// Checks run in order: in range at the same y fires (state 4);
									// otherwise a pending ledge hop, then a pending wall hop, then
									// walking along the path when farther than attributes[31] from
									// attributes[29].
									if (nearest < attributes[32] && position[1] == KGame.actors[attributes[30]].position[1]) {
										setAnimState(4);
										playSequence(attributes[26], 1, false);
									} else if (ledgeStepPending && onGround) {
										if (!isTileBlocked(hasFlag(8) ? position[0] - (10 << KGame.shiftBits)
												: position[0] + (10 << KGame.shiftBits), position[1] + (10 << KGame.shiftBits))) {
											timers[1] = -74;
											setAnimState(3);
											ledgeStepPending = false;
										}
									} else if (wallStepPending && onGround) {
										int wallX;
										if (isTileBlocked(wallX = hasFlag(8) ? position[0] - (29 << KGame.shiftBits)
												: position[0] + (29 << KGame.shiftBits), position[1] - (2 << KGame.shiftBits))
												&& !isTileBlocked(wallX, position[1] - (36 << KGame.shiftBits))) {
											timers[1] = -74;
											setAnimState(3);
											wallStepPending = false;
										}
									} else if (KGame.actors[attributes[29]] != null) {
										if (FontRenderer.approxDistance(position[0], position[1], KGame.actors[attributes[29]].position[0],
												KGame.actors[attributes[29]].position[1]) > attributes[31]) {
											if (pathFinder.pathLength >= 1 && onGround && pathFinder.searchIncomplete) {
												if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift < position[0]
														&& timers[0] <= 0) {
													timers[0] -= attributes[24];
												} else if (pathFinder.pathX[pathFinder.pathLength - 1] << KGame.worldShift > position[0]
														&& timers[0] >= 0) {
													timers[0] += attributes[24];
												}
											}
										} else if (nearest < attributes[32] && position[1] == KGame.actors[attributes[30]].position[1]) {
											attributes[34] = 1;
											int targetState = KGame.actors[attributes[30]].attributes[26];
											int chance = Main.random.nextInt() % 30;
											if (targetState != 2 && targetState != 3 && targetState != 4) {
												if (chance > 28) {
													setAnimState(1);
													playSequence(attributes[26], 1, true);
													attributes[27] = 0;
												} else if (chance > 10) {
													setAnimState(4);
													playSequence(attributes[26], 1, true);
												}
											} else if (chance > 14) {
												setAnimState(4);
												playSequence(attributes[26], 1, true);
											} else if (chance > 8) {
												setAnimState(1);
												playSequence(attributes[26], 1, true);
												attributes[27] = 0;
											}
										}
									}
									if (timers[0] != 0) {
										playSequence(attributes[26], 1, false);
									}
								}
							}
							break;
						case 1:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(KGame.actors[attributes[30]].position[0],
										KGame.actors[attributes[30]].position[1], position[0], position[1]);
								// Closer than half the range always forces state 7 and restarts
								// its counter.
								if (dist < attributes[32] / 2) {
									setAnimState(7);
									attributes[27] = 0;
								}
								if (isAnimationDone() && attributes[27]++ > 15) {
									int chance;
									if ((chance = Main.random.nextInt() % 15) > 13) {
										setAnimState(7);
										attributes[27] = 0;
									} else if (chance > 7) {
										setAnimState(2);
										attributes[27] = 0;
									}
								}
								playSequence(attributes[26], 1, true);
							}
							break;
						case 2:
							if (isAnimationDone()) {
								setAnimState(0);
								inhibited = false;
							}
							playSequence(attributes[26], 1, true);
							break;
						case 3:
							// State 3, set on landing, moves to state 4 on every fifth frame
							// counter.
							if (GameState.frameCounter % 5 == 0) {
								setAnimState(4);
							}
							playSequence(attributes[26], 1, true);
							break;
						case 4:
							if (KGame.actors[attributes[30]] != null) {
								if (position[0] > KGame.actors[attributes[30]].position[0]) {
									attributes[2] |= 8;
									timers[0] = 0;
								} else {
									attributes[2] &= ~8;
									timers[0] = 0;
								}
								int[] muzzle = computeMuzzleOffset();
								((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
									(attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
										: position[0] - (muzzle[0] << KGame.shiftBits),
									position[1] - (muzzle[1] << KGame.shiftBits),
									hasFlag(8) ? -112 : 112,
									0,
									40,
									2,
									0,
									0);
								if (!GameState.isSoundBlocked(false, 3)) {
									GameState.startPlayer(3, false, false);
									GameState.musicLocked = true;
								}
								playSequence(attributes[26], 1, false);
								// Fires on every tick of state 4; after more than 5 ticks, any
								// positive random % 15 returns to walking.
								if (attributes[27]++ > 5) {
									int chance = Main.random.nextInt() % 15;
									if (chance > 0) {
										setAnimState(0);
										playSequence(attributes[26], 1, true);
										attributes[27] = 0;
									}
								}
							}
							break;
						case 5:
							if (isAnimationDone()) {
								setActionState(0, true);
							}
							playSequence(attributes[26], 1, true);
							break;
						case 6:
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							// The death state returns in both branches, so a dying type-5 actor
							// never runs the movement tail.
							setAnimState(6);
							playSequence(attributes[26], 1, true);
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							return;
						case 7: {
							int[] muzzle = computeMuzzleOffset();
							((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
								(attributes[2] & 8) != 0 ? position[0] + (muzzle[0] << KGame.shiftBits)
									: position[0] - (muzzle[0] << KGame.shiftBits),
								position[1] - (muzzle[1] << KGame.shiftBits),
								hasFlag(8) ? -112 : 112,
								0,
								40,
								2,
								0,
								0);
							if (!GameState.isSoundBlocked(false, 3)) {
								GameState.startPlayer(3, false, false);
								GameState.musicLocked = true;
							}
							playSequence(attributes[26], 1, false);
							// After more than 35 firing ticks, rolls above 7 go to state 1 and 1
							// to 7 go to state 2.
							if (attributes[27]++ > 35) {
								int chance;
								if ((chance = Main.random.nextInt() % 15) > 7) {
									setAnimState(1);
									playSequence(attributes[26], 1, true);
									attributes[27] = 0;
									break;
								}
								if (chance > 0) {
									setAnimState(2);
									playSequence(attributes[26], 1, true);
									attributes[27] = 0;
								}
							}
							break;
						}
						default:
							break;
					}
					if (Main.random.nextInt() % 10 > 4 && onGround && isInState(0) && !destroyed && !isInState(6)) {
						if (KGame.actors[attributes[30]] != null) {
							pathFinder.findPath((short) (position[0] >> KGame.worldShift),
									(short) (position[1] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
									(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
						}
						if (!inhibited && onGround) {
							int nodeIndex;
							if (pathFinder.pathLength > 1) {
								nodeIndex = pathFinder.pathLength - 1;
							} else {
								nodeIndex = pathFinder.pathLength;
							}
							switch (pathFinder.pathDir[nodeIndex]) {
								case 0:
								case 1:
									if (!isInState(4)) {
										setAnimState(0);
										moveMode = 0;
									}
									break;
								case 2:
									moveMode = 2;
									break;
								case 3:
								case 4:
									moveMode = 3;
									ledgeStepPending = true;
									break;
								case 5:
								case 6:
									moveMode = 5;
									wallStepPending = true;
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			case 6:
				if (GameState.actorLoaded[6]) {
					if (destroyed && attributes[26] != 3) {
						onDestroy();
						return;
					}
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							// Slide out of cover along attributes[6] direction
							if (chargeOffset <= chargeMax) {
								// chargeOffset rises in steps of 16 while it is at most chargeMax:
								// with chargeMax 64 the sniper moves five steps, 80 units, before
								// a positive random draw lets it enter state 1. Direction 1 moves
								// toward -x, 2 toward +x, 3 toward +y.
								if (attributes[6] == 1) {
									position[0] -= 16;
									chargeOffset += 16;
									break;
								}
								if (attributes[6] == 2) {
									position[0] += 16;
									chargeOffset += 16;
									break;
								}
								if (attributes[6] == 3) {
									position[1] += 16;
									chargeOffset += 16;
								}
								break;
							}
							if (Main.random.nextInt() > 0) {
								setAnimState(1);
							}
							break;
						case 1:
							// Slide back into cover
							if (chargeOffset >= 0) {
								// The return runs while chargeOffset is at least 0; from 80 it
								// takes six steps, leaving chargeOffset at -16, before state 2 can
								// start.
								if (attributes[6] == 1) {
									position[0] += 16;
									chargeOffset -= 16;
									break;
								}
								if (attributes[6] == 2) {
									position[0] -= 16;
									chargeOffset -= 16;
									break;
								}
								if (attributes[6] == 3) {
									position[1] -= 16;
									chargeOffset -= 16;
								}
								break;
							}
							if (Main.random.nextInt() > 0) {
								setAnimState(2);
								attributes[27] = 0;
							}
							break;
						case 2:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(position[0], position[1],
										KGame.actors[attributes[30]].position[0], KGame.actors[attributes[30]].position[1]);
								// Shoots only on the first two ticks of state 2 (attributes[27] 0
								// and 1) and only within range, emitting on even frames with
								// aimVector as velocity; after that a positive random draw returns
								// to state 0.
								if (attributes[27]++ < 2 && dist < attributes[32]) {
									computeMuzzleOffset();
									int[] aim = aimVector();
									if (GameState.frameCounter % 2 == 0) {
										((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
											position[0],
											position[1],
											aim[0],
											aim[1],
											40,
											15,
											0,
											attributes[11]);
									}
									if (!GameState.isSoundBlocked(false, 6)) {
										GameState.startPlayer(6, false, false);
									}
									break;
								}
								if (attributes[27] >= 2 && Main.random.nextInt() > 0) {
									attributes[27] = 0;
									setAnimState(0);
								}
							}
							break;
						case 3:
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							playSequence(attributes[26], 1, true);
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							return;
						default:
							break;
					}
					// This repeats the countdown above in the same tick, so for type 6
					// attributes[35] drops by two on each tick that invincible is still true.
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
				}
				break;
			case 7:
				if (GameState.actorLoaded[7]) {
					if (destroyed && attributes[26] != 2) {
						onDestroy();
						return;
					}
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					switch (attributes[26]) {
						case 0:
							// Descend on the rope until the stored spawn height is reached
							if (attributes[33] > 0) {
								position[1] += 8;
								if (attributes[33] <= position[1]) {
									// Negating marks arrival: attributes[33] is then at most 0,
									// which stops the descent, while paint still reads the rope
									// length through Math.abs.
									attributes[33] = -attributes[33];
								}
								break;
							}
							// After at least 10 waiting ticks, a roll of 5 to 9 (from Math.abs of
							// % 10, so 0 to 9) starts shooting and rewinds the sequence.
							if (attributes[27]++ >= 10) {
								int roll = Math.abs(Main.random.nextInt() % 10);
								if (roll > 4) {
									setActionState(1, true);
									attributes[27] = 0;
								}
							}
							break;
						case 1:
							if (KGame.actors[attributes[30]] != null) {
								int dist = FontRenderer.approxDistance(position[0], position[1],
										KGame.actors[attributes[30]].position[0], KGame.actors[attributes[30]].position[1]);
								// setActionState(0) runs whenever attributes[33] is not -1.
								if (attributes[33] != -1) {
									setActionState(0, true);
								}
								if (attributes[27]++ < 2 && dist < attributes[32]) {
									int[] muzzle = computeMuzzleOffset();
									int[] aim = aimVector();
									if (GameState.frameCounter % 2 == 0) {
										((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
											position[0],
											position[1] - (muzzle[1] << KGame.shiftBits),
											aim[0],
											aim[1],
											40,
											15,
											0,
											attributes[11]);
									}
									if (!GameState.isSoundBlocked(false, 6)) {
										GameState.startPlayer(6, false, false);
									}
									break;
								}
								// After 20 or more counted ticks, a positive random draw returns
								// to state 0.
								if (attributes[27] >= 20 && Main.random.nextInt() > 0) {
									attributes[27] = 0;
									setAnimState(0);
								}
							}
							break;
						case 2:
							attributes[27]++;
							if (isAnimationDone()) {
								doDestroy();
								return;
							}
							if (!destroyed) {
								attributes[27] = 0;
								destroyed = true;
							}
							playSequence(attributes[26], 1, true);
							return;
						default:
							break;
					}
					playSequence(attributes[26], 1, true);
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
				}
				break;
			case 8:
				if (GameState.actorLoaded[8]) {
					if (invincible && attributes[35]-- < 0) {
						invincible = false;
					}
					if (attributes[26] == 0) {
						// The turret stays in state 0 until it is linked (attributes[34] == 1),
						// then waits in state 1 for a frame counter that is a multiple of 25.
						if (attributes[34] == 1) {
							setAnimState(1);
							System.out.print("GUN ACTIVATED!");
						}
					} else {
						switch (attributes[26]) {
							case 1:
								if (GameState.frameCounter % 25 == 0) {
									setAnimState(2);
								}
								break;
							case 2:
								if (KGame.actors[attributes[30]] != null) {
									// Ten shots (attributes[27] 0 to 9), emitted on even frames
									// from the muzzle and aimed by aimVector; then setActionState
									// returns to state 1, which waits for the next 25-frame tick.
									if (attributes[27]++ < 10) {
										int[] muzzle = computeMuzzleOffset();
										int[] aim = aimVector();
										if (GameState.frameCounter % 2 == 0) {
											((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
												position[0] + (muzzle[0] << KGame.shiftBits),
												position[1] - (muzzle[1] << KGame.shiftBits),
												aim[0],
												aim[1],
												40,
												2,
												0,
												attributes[11]);
										}
										if (!GameState.isSoundBlocked(false, 1)) {
											GameState.startPlayer(1, false, false);
											GameState.musicLocked = true;
										}
										break;
									}
									setActionState(1, true);
									attributes[27] = 0;
								}
								break;
							default:
								break;
						}
					}
					playSequence(attributes[26], 1, true);
				}
				break;
			case 11:
				// Spawners act only when linked (attributes[34] == 1) and on frames that are a
				// multiple of the world's timing value. gunShots is static, so the cap of 4 is
				// shared by all type-11 actors, and activate() of any one of them resets it to 0.
				if (attributes[34] == 1 && GameState.frameCounter % KGame.worldCodes[KGame.world] == 0) {
					if (gunShots < 4) {
						gunShots++;
						setAnimState(1);
						if (!GameState.isSoundBlocked(false, 7)) {
							GameState.startPlayer(7, false, false);
						}
					}
				} else if (isInState(1)) {
					// The type-2 actor is spawned when the state-1 animation ends, at this actor's
					// position; the spawner then returns to state 0 and requests a re-sort.
					if (isAnimationDone()) {
						KGame.spawnActor(position[0], position[1], 2);
						setAnimState(0);
						KGame.sortPending = true;
						if (!GameState.isSoundBlocked(false, 7)) {
							GameState.startPlayer(7, false, false);
						}
					}
				} else if (attributes[34] == 0) {
					// An unlinked spawner is reset to state 0 and moves to state 2 when that
					// animation ends.
					setAnimState(0);
					if (isAnimationDone()) {
						setAnimState(2);
					}
				}
				playSequence(attributes[26], 1, true);
				break;
			case 12:
				// A linked door in state 2 rewinds to state 0. In state 1, attributes[27] counts
				// down, and state 0 follows with sound 7 once the old value was at or below zero.
				if (attributes[34] == 1 && isInState(2)) {
					setActionState(0, true);
				} else if (isInState(1) && attributes[27]-- <= 0) {
					setAnimState(0);
					if (!GameState.isSoundBlocked(false, 7)) {
						GameState.startPlayer(7, false, false);
					}
				}
				playSequence(attributes[26], 1, true);
				break;
			case 13:
				// Types 13 and 14/15 map attributes[34] in opposite senses: type 13 shows state 0
				// for 1, while types 14 and 15 show state 1 for 1.
				if (attributes[34] == 1) {
					setAnimState(0);
				} else {
					setAnimState(1);
				}
				playSequence(attributes[26], 1, true);
				break;
			case 14:
			case 15:
				if (attributes[34] == 1) {
					setAnimState(1);
				} else {
					setAnimState(0);
				}
				playSequence(attributes[26], 1, true);
				break;
			case 18:
				invincible = false;
				break;
			case 19:
				invincible = false;
				break;
			case 20:
				// An unreleased crate (attributes[34] == 0) has its vertical speed cleared each
				// tick so it stays put. Once no type-21 actor shares its x, attributes[34] becomes
				// 1, the clearing stops, and landOnFloor destroys it on first ground contact.
				if (attributes[34] == 0) {
					timers[1] = 0;
				}
				if (findNearestActor(21) == -1) {
					attributes[34] = 1;
				}
				invincible = false;
				break;
			case 21:
				if (attributes[26] == 0) {
					try {
						// Re-linking runs only when the stored index already points at a type-20
						// actor; attributes[29] > 0 rules out index 0 and -1.
						if (attributes[29] > 0 && KGame.actors[attributes[29]] != null && attributes[29] != -1
								&& KGame.actors[attributes[29]].attributes != null
								&& KGame.actors[attributes[29]].attributes[0] == 20) {
							int nearest = findNearestActor(20);
							attributes[29] = nearest;
							if (attributes[29] != -1) {
								// Keep the linked crate hanging below the chain
								KGame.actors[attributes[29]].position[1] = position[1] + (31 << KGame.shiftBits);
							}
						}
					} catch (Exception ex) {
						System.out.println("index" + attributes[29]);
						ex.printStackTrace();
					}
				}
				// When the state-1 animation ends, the linked crate's attributes[34] is set to 1,
				// so it is no longer held, and the chain destroys itself without running the tail.
				if (attributes[26] == 1 && isAnimationDone()) {
					if (attributes[29] > 0 && KGame.actors[attributes[29]] != null && attributes[29] != -1
							&& KGame.actors[attributes[29]].attributes != null
							&& KGame.actors[attributes[29]].attributes[0] == 20) {
						KGame.actors[attributes[29]].attributes[34] = 1;
					}
					doDestroy();
					return;
				}
				playSequence(attributes[26], 1, true);
				invincible = false;
				break;
			default:
				break;
		}
		try {
			// Speeds below the dead zone attributes[23] snap to zero. activate() sets it only for
			// type 0 (13); new slots start at 0. The speed is then clamped to plus or minus
			// attributes[24], for example 38 for Kane and Lynch.
			if (Math.abs(timers[0]) < attributes[23]) {
				timers[0] = 0;
			}
			if (timers[0] > attributes[24]) {
				timers[0] = attributes[24];
			} else if (timers[0] < -attributes[24]) {
				timers[0] = -attributes[24];
			}
			// The position is advanced before the collision test, which compares it with targetPos
			// to find which tile boundary the step crossed.
			position[0] += timers[0];
			position[1] += timers[1];
			// Tile collision against the previous position
			if ((props & 0x800) != 0) {
				int bounce = attributes[19];
				int landSpeed = attributes[20];
				int tileX = position[0] >> KGame.worldShift;
				int tileY = position[1] >> KGame.worldShift;
				int prevTileX = targetPos[0] >> KGame.worldShift;
				int prevTileY = targetPos[1] >> KGame.worldShift;
				int diffX = position[0] - targetPos[0];
				int diffY = position[1] - targetPos[1];
				boolean blocked;
				// Collision is tested only when the step entered a different tile; a step within
				// one tile leaves blocked false, which clears onGround below.
				if (tileX != prevTileX || tileY != prevTileY) {
					// Kane in state 12, or Lynch in state 9, entering a tile equal to
					// KGame.ladderTile skips collision. Otherwise a tile is tested when moving
					// down, when bit 0x1000 of attributes[1] is set, or when it is blocked
					// together with the tile above or below.
					if (!(attributes[0] == 0 && KGame.getTileType(tileX, tileY) == KGame.ladderTile && attributes[26] == 12
							|| attributes[0] == 1 && KGame.getTileType(tileX, tileY) == KGame.ladderTile && attributes[26] == 9)
							&& (tileY > prevTileY || (attributes[1] & 0x1000) != 0
								|| KGame.isSolid(tileX, tileY, position[0], position[1])
									&& (KGame.isSolid(tileX, tileY - 1, position[0], position[1] - (32 << KGame.shiftBits))
										|| KGame.isSolid(tileX, tileY + 1, position[0], position[1] + (32 << KGame.shiftBits))))) {
						// A diagonal tile change needs an order. cross, with its sign flipped when
						// moving down, decides whether the wall test or the floor test goes first.
						// When the first test blocks, the other axis is checked against the
						// previous tile, so the actor slides along the surface instead of stopping
						// dead.
						if (tileX != prevTileX && tileY != prevTileY) {
							int edgeX;
							if (tileX < prevTileX) {
								edgeX = prevTileX << 9;
							} else {
								edgeX = prevTileX + 1 << 9;
							}
							int edgeY;
							if (tileY < prevTileY) {
								edgeY = prevTileY << 9;
							} else {
								edgeY = prevTileY + 1 << 9;
							}
							int cross = (edgeX - targetPos[0] - diffY) * (edgeY - targetPos[1] - diffX);
							if (tileY > prevTileY) {
								cross = -cross;
							}
							if (cross > 0) {
								if (clampToWallX(tileX, prevTileX, tileY)) {
									landOnFloor(prevTileX, tileY, prevTileY, bounce, landSpeed);
									blocked = true;
								} else {
									blocked = landOnFloor(tileX, tileY, prevTileY, bounce, landSpeed);
								}
							} else if (landOnFloor(prevTileX, tileY, prevTileY, bounce, landSpeed)) {
								clampToWallX(tileX, prevTileX, prevTileY);
								blocked = true;
							} else {
								blocked = clampToWallX(tileX, prevTileX, tileY);
							}
						} else {
							// A change of column alone tests the wall; a change of row alone tests
							// floor or ceiling.
							blocked = tileX != prevTileX ? clampToWallX(tileX, prevTileX, tileY)
									: landOnFloor(tileX, tileY, prevTileY, bounce, landSpeed);
						}
					} else {
						blocked = false;
					}
				} else {
					blocked = false;
				}
				// With no contact this tick the actor counts as airborne. Because landOnFloor
				// leaves y on the last unit above the floor tile, the next tick's gravity step
				// crosses back into that tile and restores onGround, as long as attributes[15] is
				// at least 1.
				if (!blocked) {
					onGround = false;
				}
			}
			// Ground friction
			if ((props & 0x2000) != 0 && onGround && attributes != null) {
				// Ground friction scales horizontal speed by attributes[21]/256 (with 200, 38
				// becomes 29) and cancels vertical speed while standing.
				timers[0] = timers[0] > 0 ? timers[0] * attributes[21] >> 8 : -(-timers[0] * attributes[21] >> 8);
				timers[1] = 0;
			}
			// targetPos must be written after collision so that the snapped position is the
			// reference for next tick's crossing test.
			targetPos[0] = position[0];
			targetPos[1] = position[1];
			maskX = maskWidth << position[0] / KGame.worldSize;
			maskY = maskHeight << position[1] / KGame.worldSize;
			if (attributes != null && (attributes[0] == 12 || attributes[0] == 13 || attributes[0] == 7)) {
				// Types 12, 13 and 7 use a shift one smaller for maskY.
				maskY = maskHeight << position[1] / KGame.worldSize - 1;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Draws at renderPos minus spriteOffset. Clips for the sniper, leg offsets and Kane's weapon
	 * decide which frame is drawn and where, and health pips, the overlay and debug markers are
	 * drawn on top.
	 */
	public final void paint(Graphics g) {
		// Destroyed actors blink
		if (destroyed && GameState.frameCounter % 2 == 0 || !destroyed) {
			boolean flip = (attributes[2] & 8) != 0;
			// Rope for the rappelling type
			if (attributes[0] == 7) {
				g.setColor(0x000000);
				// The rope is 2 pixels wide and runs from the top of the screen down to
				// |attributes[33]| >> shiftBits minus the camera y, at an x offset by half of
				// sprite.offsets[0][1].
				g.fillRect(renderPos[0] - spriteOffset[0] + (sprite.offsets[0][1] >> 1), 0, 2,
						(Math.abs(attributes[33]) >> KGame.shiftBits) - KGame.cameraTile[1]);
			}
			if (attributes[0] == 6 && attributes[6] == 1) {
				// For the sliding sniper, a square clip of chargeMax >> shiftBits pixels shows
				// only part of the sprite; its x (directions 1 and 2) or y (direction 3, where the
				// term reduces to -chargeOffset) moves with chargeOffset.
				g.setClip(renderPos[0] - spriteOffset[0] + (chargeOffset + chargeMax + 2 >> KGame.shiftBits),
						renderPos[1] - spriteOffset[1] + sprite.defaultCollision[1],
						chargeMax >> KGame.shiftBits, chargeMax >> KGame.shiftBits);
				sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
						sprite.tagData[sequence][frame], true);
				// The clip is put back to the full screen before returning, because Graphics keeps
				// a clip for later draws.
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				return;
			}
			if (attributes[0] == 6 && attributes[6] == 2) {
				g.setClip(renderPos[0] - spriteOffset[0] + (chargeMax + 2 - chargeOffset >> KGame.shiftBits),
						renderPos[1] - spriteOffset[1] + sprite.defaultCollision[1],
						chargeMax >> KGame.shiftBits, chargeMax >> KGame.shiftBits);
				sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
						sprite.tagData[sequence][frame], false);
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				return;
			}
			if (attributes[0] == 6 && attributes[6] == 3) {
				g.setClip(renderPos[0] - spriteOffset[0] + sprite.defaultCollision[0],
						renderPos[1] - spriteOffset[1] + sprite.defaultCollision[1]
							+ (-chargeMax - chargeOffset + chargeMax >> KGame.shiftBits),
						chargeMax >> KGame.shiftBits, chargeMax >> KGame.shiftBits);
				sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
						sprite.tagData[sequence][frame], flip);
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				return;
			}
			// Separate leg sprite; its frame offset shifts the body
			if ((attributes[1] & 0x4000) != 0 && legSprite != null) {
				byte legSequence = 0;
				try {
					// sprite.extraData maps the body sequence to a leg sequence. The leg frame's
					// own offset becomes offsetX/offsetY, which shift the body drawn afterwards.
					if (sprite.extraData != null && sequence < sprite.extraData.length && sequence > -1) {
						legSequence = sprite.extraData[sequence];
						offsetX = legSprite.offsets[legSprite.tagData[legSequence][frame]][0];
						offsetY = legSprite.offsets[legSprite.tagData[legSequence][frame]][1];
						// Enemy types 2 to 8 standing still in state 0 draw leg frame 1 shifted by
						// the offset. Living actors draw the animated leg frame at the unshifted
						// origin. Destroyed actors and dead Kane (11) or Lynch (8) draw it
						// shifted.
						if (attributes[0] > 1 && attributes[0] <= 8 && timers[0] == 0 && isInState(0)) {
							legSprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX,
									renderPos[1] - spriteOffset[1] + offsetY, 1, flip);
						} else if (!destroyed && (attributes[0] != 0 || !isInState(11))
								&& (attributes[0] != 1 || !isInState(8))) {
							legSprite.draw(g, renderPos[0] - spriteOffset[0], renderPos[1] - spriteOffset[1],
									legSprite.tagData[legSequence][frame], flip);
						} else {
							legSprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX,
									renderPos[1] - spriteOffset[1] + offsetY, legSprite.tagData[legSequence][frame], flip);
						}
					}
				} catch (Exception ex) {
					System.out.println("Error painting legs: " + legSequence);
					ex.printStackTrace();
				}
				// The damage box is a copy moved down by offsetY, so hits follow the shifted body
				// while bodyBox itself stays as it was.
				int[] box = bodyBox;
				int[] shifted = new int[4];
				for (int i = 0; i < shifted.length; i++) {
					shifted[i] = box[i];
				}
				shifted[1] = box[1] + (offsetY << KGame.shiftBits);
				setDamageBox(shifted);
			}
			// Kane in states 7, 12, 21 and 11 skips the weapon-offset draw and falls to the
			// generic branch. Each weapon has 6 frames, so tag frame 3 with weapon 2 draws frame
			// 15.
			if (sprite != null && renderPos != null && spriteOffset != null && sprite.tagData != null
					&& 0 == attributes[0] && attributes[26] != 7 && attributes[26] != 12 && attributes[26] != 21
					&& attributes[26] != 11) {
				try {
					// Kane's frames are offset by the current weapon
					sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
							sprite.tagData[sequence][frame] + attributes[28] * 6, flip);
				} catch (Exception ex) {
					System.out.println("animSeq: " + sequence + " animCurrentFrame: " + frame);
					ex.printStackTrace();
				}
			} else if (attributes[0] == 1 && attributes[26] == 6) {
				// Lynch in state 6 is always drawn unflipped.
				sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
						sprite.tagData[sequence][frame], false);
			} else if (sprite != null && renderPos != null && spriteOffset != null && sprite.tagData != null) {
				try {
					sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY,
							sprite.tagData[sequence][frame], flip);
				} catch (Exception ex) {
					System.out.println("type: " + attributes[0] + "animSeq: " + sequence + " animCurrentFrame: " + frame);
					ex.printStackTrace();
				}
			} else {
				sprite.draw(g, renderPos[0] - spriteOffset[0] + offsetX, renderPos[1] - spriteOffset[1] + offsetY, 1,
						false);
			}
			// Health pips while invincible
			if (invincible && attributes[0] <= 8) {
				// Three 4x4 pips at x offsets 28, 34 and 40; pip n lights when the health percent
				// exceeds 33n, blinking white and red by frame. Example: 120 of 200 is 60%, so
				// pips 0 and 1 light and pip 2 (needs more than 66) stays dark. A maximum of 0
				// leaves the percent at 0.
				for (int pip = 0; pip < 3; pip++) {
					g.setColor(0x000000);
					g.fillRect(renderPos[0] - spriteOffset[0] + 28 + (pip << 2) * 3 / 2,
							renderPos[1] - spriteOffset[1] + offsetY + 4, 4, 4);
					int hpPercent = 0;
					if (attributes[17] != 0) {
						hpPercent = attributes[16] * 100 / attributes[17];
					}
					if (hpPercent > pip * 33) {
						if (GameState.frameCounter % 2 == 0) {
							g.setColor(0xffffff);
						} else {
							g.setColor(0xff0000);
						}
						g.fillRect(renderPos[0] - spriteOffset[0] + 28 + (pip << 2) * 3 / 2 + 1,
								renderPos[1] - spriteOffset[1] + offsetY + 4 + 1, 2, 2);
					}
				}
			}
			// Overlay filled in proportion to attributes[27]
			if ((attributes[1] & 0x10000) != 0 && overlaySprite != null && attributes[26] == 6) {
				overlayX = (posX >> KGame.shiftBits) - KGame.cameraTile[0];
				overlayY = (posY >> KGame.shiftBits) - KGame.cameraTile[1];
				Sprite overlay = overlaySprite;
				// clipY scales entry [3] of frame 1 by attributes[27]/40: if that entry were 40
				// and attributes[27] were 10, clipY would be 10, so frame 2 is drawn whole and
				// frame 1 only from 10 pixels down.
				int clipY = overlay.getFrame(1)[3] * attributes[27] / 40;
				overlaySprite.draw(g, overlayX, overlayY, 2, flip);
				g.setClip(overlayX, overlayY + clipY, 50, 50);
				overlaySprite.draw(g, overlayX, overlayY, 1, flip);
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			}
			// Debug view: path nodes, origin and boxes
			if (GameState.debugMode) {
				// In debug mode, Lynch's path nodes are drawn as small squares, and every actor
				// shows its origin, hit box and damage box.
				if (attributes[0] == 1) {
					g.setColor(0xFF9999);
					for (int i = 0; i < pathFinder.pathLength; i++) {
						g.fillRect((pathFinder.pathX[i] << KGame.worldShift >> KGame.shiftBits) - KGame.cameraTile[0],
								(pathFinder.pathY[i] << KGame.worldShift >> KGame.shiftBits) - KGame.cameraTile[1], 3, 3);
					}
				}
				g.setColor(0x4040FF);
				g.fillRect(renderPos[0] - 1, renderPos[1] - 1, 3, 3);
				g.setColor(0x40FF40);
				FontRenderer.drawBox(g, renderPos, hitBox);
				if (damageBox != null) {
					g.setColor(0xFF4040);
					FontRenderer.drawBox(g, renderPos, damageBox);
				}
			}
		}
	}

	/**
	 * activate reads attributes[0] and sprite, so setType has to run first. The initial state is 1
	 * for types 0 and 16 and 0 for most others, and type 1 falls into type 36's case. Types
	 * outside the switch keep state 0 from the zeroed new array.
	 */
	public final void setType(int type) {
		attributes = new int[37 + attributeCounts[type]];
		attributes[0] = type;
		// Sprites are keyed "A" + type, looked up first in gameGenericPack and then in gameWorldPack.
		sprite = (Sprite) GameState.gameGenericPack.getResource("A" + type);
		if (sprite == null) {
			sprite = (Sprite) GameState.gameWorldPack.getResource("A" + type);
		}
		switch (type) {
			case 0:
				System.out.println("create kane");
				setAnimState(1);
				return;
			case 1:
				System.out.println("create lynch");
			case 36:
				setAnimState(0);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				setAnimState(0);
				return;
			case 16:
				setAnimState(1);
				return;
			case 17:
			case 18:
			case 19:
				setAnimState(0);
				return;
			default:
				break;
		}
	}

	/**
	 * Tests bit 4 of the tile type one tile above the given point.
	 */
	public static boolean isBlockedAbove(int x, int y) {
		if ((KGame.getTileType(x >> KGame.worldShift, (y >> KGame.worldShift) - 1) & 4) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Changes attributes[26] only, leaving sequence and frame alone. Any change is refused while
	 * Kane is in state 11 or Lynch in state 8, so their death animations keep running.
	 */
	public final void setAnimState(int state) {
		if (attributes != null) {
			// Dead Kane or Lynch keep their state
			if (attributes[0] == 0 && isInState(11) || attributes[0] == 1 && isInState(8)) {
				System.out.println("kane or lynch dead!");
				return;
			}
			attributes[26] = state;
		}
	}

	/**
	 * Sets the state and, with reset, makes sequence equal to the state index and frame the last
	 * one of that sequence, with frameTimer 0. It does not apply setAnimState's guard for a dead
	 * Kane or Lynch.
	 */
	public final void setActionState(int action, boolean reset) {
		attributes[26] = action;
		if (reset) {
			this.sequence = action;
			frame = sprite.tagData[action].length - 1;
			frameTimer = 0;
		}
	}

	public final boolean isInState(int state) {
		if (attributes != null && attributes[26] == state) {
			return true;
		}
		return false;
	}

	// Moves horizontally onto the nearest tile in this row that matches the mask.
	public final void snapToWall(int tileMask) {
		int bestDist = Integer.MAX_VALUE;
		int bestColumn = -1;
		for (int column = 0; column < KGame.mapWidth; column++) {
			int dist;
			if ((KGame.getTileType(column, position[1] >> KGame.worldShift) & tileMask) != 0
					&& (dist = FontRenderer.approxDistance(position[0], position[1], column << KGame.worldShift, position[1])) < bestDist) {
				bestDist = dist;
				bestColumn = column;
			}
		}
		if (bestColumn != -1) {
			// x becomes the chosen column's left edge plus 12 units, and nothing moves when no
			// tile in the row matches. The mask is tested with & here, while other code compares
			// tile types with ==.
			position[0] = (bestColumn << KGame.worldShift) + (12 << KGame.shiftBits);
		}
	}

	private static boolean isTileBlocked(int x, int y) {
		// Converts a world point to tile indices and passes both forms to KGame.isSolid.
		return KGame.isSolid(x >> KGame.worldShift, y >> KGame.worldShift, x, y);
	}

	/** Snaps to the near face of a blocked column; returns true if blocked. */
	private boolean clampToWallX(int tileX, int prevTileX, int tileY) {
		// Moving right, x goes one unit (1 << shiftBits) left of the previous column's right edge;
		// moving left, one unit right of its left edge. For prevTileX 3 moving right, that is (4
		// << 8) minus that unit.
		if (KGame.isSolid(tileX, tileY, position[0], position[1])) {
			if (prevTileX < tileX) {
				position[0] = (prevTileX + 1 << 8) - (1 << KGame.shiftBits);
			} else {
				position[0] = (prevTileX << 8) + (1 << KGame.shiftBits);
			}
			return true;
		}
		return false;
	}

	/** Handles vertical floor/ceiling contact; returns true if blocked. */
	private boolean landOnFloor(int tileX, int tileY, int prevTileY, int bounce, int landSpeed) {
		// Moving down, y is set to the last value inside the previous row, (prevTileY + 1 << 8) -
		// 1. A speed up to landSpeed lands, with timers[1] = 0 and onGround true. A faster impact
		// bounces with timers[1] = -(timers[1] * bounce >> 8): 100 with bounce 128 gives -50.
		if (KGame.isSolid(tileX, tileY, position[0], position[1])) {
			if (prevTileY < tileY) {
				position[1] = (prevTileY + 1 << 8) - 1;
				if (Math.abs(timers[1]) <= landSpeed) {
					// Landing reactions run only on the tick of first contact, not while the actor
					// is already grounded.
					if (!onGround) {
						// Dust on hard landings
						if (timers[1] > 70) {
							((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(position[0], position[1],
									Main.random.nextInt() % 50, -Math.abs(Main.random.nextInt() % 12), 30, 0, 0, 0);
							((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(position[0], position[1],
									Main.random.nextInt() % 50, -Math.abs(Main.random.nextInt() % 12), 30, 0, 0, 0);
						}
						// Dust needs timers[1] above 70 while also within landSpeed, so it appears
						// only when attributes[20] exceeds 70. Per-type reactions follow: Kane
						// coming out of states 5 or 6 enters state 9, and Lynch, unless falling,
						// enters state 7 and drops any pending hops.
						switch (attributes[0]) {
							case 0:
								System.out.println("onIsOnGround()::event!Kane " + timers[1]);
								if (attributes[26] == 5 || attributes[26] == 6) {
									setAnimState(9);
								}
								playSequence(attributes[26], 1, true);
								break;
							case 1:
								System.out.println("onIsOnGround()::event!Lynch");
								if (!isInState(6)) {
									setActionState(7, true);
									playSequence(attributes[26], 1, true);
									wallStepPending = false;
									ledgeStepPending = false;
									inhibited = false;
								}
								break;
							case 2:
								System.out.println("thug landing");
								setAnimState(2);
								playSequence(attributes[26], 1, false);
								// The thug re-plans toward attributes[30] at once, so it resumes
								// the chase from where it landed.
								pathFinder.findPath((short) (position[0] >> KGame.worldShift),
										(short) (position[1] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
								break;
							case 3:
								setActionState(3, true);
								playSequence(attributes[26], 1, false);
								pathFinder.findPath((short) (position[0] >> KGame.worldShift),
										(short) (position[1] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
								wallStepPending = false;
								ledgeStepPending = false;
								inhibited = false;
								break;
							case 4:
								setAnimState(3);
								break;
							case 5:
								setAnimState(5);
								playSequence(attributes[26], 1, true);
								pathFinder.findPath((short) (position[0] >> KGame.worldShift),
										(short) (position[1] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[0] >> KGame.worldShift),
										(short) (KGame.actors[attributes[30]].position[1] >> KGame.worldShift));
								wallStepPending = false;
								ledgeStepPending = false;
								inhibited = false;
								break;
							case 20:
								// A released crate marks attributes[34] and is destroyed on its
								// first landing.
								attributes[34] = 1;
								doDestroy();
								break;
							default:
								break;
						}
					}
					timers[1] = 0;
					onGround = true;
					return true;
				}
				onGround = false;
				timers[1] = -(timers[1] * bounce >> 8);
				return true;
			}
			// Ceiling
			onGround = false;
			timers[1] = -(timers[1] * bounce >> 8);
			// Moving up into a solid tile, y is set from prevTileY and the speed bounces the same
			// way as on the floor.
			position[1] = (prevTileY << 8) - 1;
			return true;
		}
		return false;
	}

	/**
	 * For the listed types the result is a pixel offset: sprite.offsets[0] minus the weapon entry
	 * (Kane) or type entry, and for most types minus offsetY as well. Callers shift it by
	 * KGame.shiftBits and add or subtract the x part by facing. Unlisted types get the raw
	 * position. Example: offsets[0] = (60, 40), weapon 1 {59, 29} and offsetY 0 give (1, 11).
	 */
	private int[] computeMuzzleOffset() {
		// Returns null while KGame.checkFailedA() is true.
		if (KGame.checkFailedA()) {
			return null;
		}
		int[] result = new int[2];
		result[0] = position[0];
		result[1] = position[1];
		if (attributes != null) {
			switch (attributes[0]) {
				case 0:
					result[0] = sprite.offsets[0][0] - gunOffsets[attributes[28]][0];
					result[1] = sprite.offsets[0][1] - gunOffsets[attributes[28]][1] - offsetY;
					break;
				case 2:
					result[0] = sprite.offsets[0][0] - limbOffsets[2][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[2][1] - offsetY;
					break;
				case 3:
					result[0] = sprite.offsets[0][0] - limbOffsets[3][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[3][1] - offsetY;
					break;
				case 4:
					result[0] = sprite.offsets[0][0] - limbOffsets[4][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[4][1] - offsetY;
					break;
				case 5:
					result[0] = sprite.offsets[0][0] - limbOffsets[5][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[5][1] - offsetY;
					break;
				case 6:
					result[0] = sprite.offsets[0][0] - limbOffsets[6][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[6][1];
					break;
				case 7:
					result[0] = sprite.offsets[0][0] - limbOffsets[7][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[7][1];
					break;
				case 8:
					result[0] = sprite.offsets[0][0] - limbOffsets[8][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[8][1] - offsetY;
					break;
				case 11:
					result[0] = sprite.offsets[0][0] - limbOffsets[11][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[11][1] - offsetY;
					break;
				case 12:
					result[0] = sprite.offsets[0][0] - limbOffsets[12][0];
					result[1] = sprite.offsets[0][1] - limbOffsets[12][1] - offsetY;
					break;
				default:
					break;
			}
			return result;
		}
		return result;
	}

	// Thrown-object motion with strong damping; reverts on solid tiles or closed doors.
	public final void move() {
		int prevX = posX;
		int prevY = posY;
		posX += velocityX;
		posY += velocityY;
		// Collision is checked at the point 12 units right of and below posX/posY, after the step.
		int centerX = posX + (12 << KGame.shiftBits);
		int centerY = posY + (12 << KGame.shiftBits);
		// Each tick adds the velocity first, then quarters it, and speeds below 6 stop: 400 moves
		// 400, 100, 25 and 6 and then stops, 531 in all.
		velocityX >>= 2;
		if (Math.abs(velocityX) < 6) {
			velocityX = 0;
		}
		velocityY >>= 2;
		if (Math.abs(velocityY) < 6) {
			velocityY = 0;
		}
		// A tile equal to KGame.solidTile, or a type-12 actor not in state 1, undoes this
		// tick's step and stops the object.
		if (KGame.getTileType(centerX >> KGame.worldShift, centerY >> KGame.worldShift) == KGame.solidTile) {
			posX = prevX;
			posY = prevY;
			velocityX = 0;
			velocityY = 0;
		}
		for (int i = 48; i < 96; i++) {
			if (KGame.actors[i] != null && KGame.actors[i].attributes != null && KGame.actors[i].attributes[0] == 12
					&& KGame.actors[i].attributes[26] != 1 && FontRenderer.hitTest(centerX, centerY, KGame.actors[i])) {
				posX = prevX;
				posY = prevY;
				velocityX = 0;
				velocityY = 0;
			}
		}
	}

	// Fires Kane's current weapon (attributes[28]) from the muzzle position.
	private void fireWeapon() {
		// Nothing fires while KGame.checkFailedA() is true.
		if (KGame.checkFailedA()) {
			return;
		}
		int[] muzzle = computeMuzzleOffset();
		GameState.musicLocked = true;
		// Weapon 0 costs nothing. The other weapons check KGame.heroEnergy against ammoCosts and drop
		// back to weapon 0 when it would go negative. For example, 500 ammo buys 6 shots of weapon
		// 3 (450), leaving 50.
		switch (attributes[28]) {
			case 0:
				if (!GameState.isSoundBlocked(false, 1)) {
					GameState.startPlayer(1, false, false);
				}
				// Weapon 0 costs nothing and shows shots on odd frames only; every third frame
				// counter a spark follows and the method ends.
				if (frame % 2 == 1) {
					((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
						(attributes[2] & 8) != 0
							? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
							: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
						position[1] - (muzzle[1] << KGame.shiftBits),
						hasFlag(8) ? -112 : 112,
						0,
						40,
						2,
						0,
						KGame.heroIndex);
					if (GameState.frameCounter % 3 == 0) {
						((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
							position[0],
							position[1] - (muzzle[1] << KGame.shiftBits),
							Main.random.nextInt() % 32,
							Main.random.nextInt() % 10,
							25,
							11,
							0,
							KGame.heroIndex);
						return;
					}
				}
				break;
			case 1:
				// Weapon 1 fires only on ticks where the frame tag is 5. Short of energy, it drops
				// back to weapon 0 without firing.
				if (sprite.tagData[sequence][frame] == 5) {
					if (KGame.heroEnergy - ammoCosts[attributes[28]] >= 0) {
						if (!GameState.isSoundBlocked(false, 2)) {
							GameState.startPlayer(2, false, false);
						}
						((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
							(attributes[2] & 8) != 0
								? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
								: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
							position[1] - (muzzle[1] << KGame.shiftBits),
							hasFlag(8) ? -112 : 112,
							0,
							40,
							13,
							0,
							KGame.heroIndex);
						((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
							position[0],
							position[1] - (muzzle[1] << KGame.shiftBits),
							Main.random.nextInt() % 32,
							Main.random.nextInt() % 10,
							25,
							8,
							0,
							KGame.heroIndex);
						KGame.heroEnergy -= ammoCosts[attributes[28]];
						return;
					}
					attributes[28] = 0;
					return;
				}
				break;
			case 2:
				// Weapon 2 has no frame gate: it charges and fires on every call while energy
				// lasts, and shows a spark every third frame counter either way.
				if (KGame.heroEnergy - ammoCosts[attributes[28]] >= 0) {
					KGame.heroEnergy -= ammoCosts[attributes[28]];
					((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
						(attributes[2] & 8) != 0
							? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
							: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
						position[1] - (muzzle[1] << KGame.shiftBits),
						hasFlag(8) ? -112 : 112,
						0,
						40,
						2,
						0,
						KGame.heroIndex);
					if (!GameState.isSoundBlocked(false, 3)) {
						GameState.startPlayer(3, false, false);
					}
				} else {
					attributes[28] = 0;
				}
				if (GameState.frameCounter % 3 == 0) {
					((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
						position[0],
						position[1] - (muzzle[1] << KGame.shiftBits),
						Main.random.nextInt() % 32,
						Main.random.nextInt() % 10,
						25,
						11,
						0,
						KGame.heroIndex);
					return;
				}
				break;
			case 3:
				// Weapon 3 needs Kane on the ground; in the air the frame is reset to 0 each tick.
				// On the ground it fires on tag 5 and even frame counters, with a vertical
				// velocity of -32.
				if (onGround) {
					if (sprite.tagData[sequence][frame] == 5 && GameState.frameCounter % 2 == 0) {
						if (KGame.heroEnergy - ammoCosts[attributes[28]] >= 0) {
							KGame.heroEnergy -= ammoCosts[attributes[28]];
							((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
								(attributes[2] & 8) != 0
									? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
									: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
								position[1] - (muzzle[1] << KGame.shiftBits),
								hasFlag(8) ? -112 : 112,
								-32,
								40,
								12,
								0,
								KGame.heroIndex);
							if (!GameState.isSoundBlocked(false, 4)) {
								GameState.startPlayer(4, false, false);
							}
							((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
								position[0],
								position[1] - (muzzle[1] << KGame.shiftBits),
								Main.random.nextInt() % 32,
								Main.random.nextInt() % 10,
								25,
								7,
								0,
								KGame.heroIndex);
							return;
						}
						attributes[28] = 0;
						return;
					}
					break;
				}
				frame = 0;
				return;
			case 4:
				// Weapon 4 charges on every call while energy lasts, with a spark every third
				// frame counter; short of energy it drops back to weapon 0.
				if (KGame.heroEnergy - ammoCosts[attributes[28]] >= 0) {
					KGame.heroEnergy -= ammoCosts[attributes[28]];
					if (!GameState.isSoundBlocked(false, 5)) {
						GameState.startPlayer(5, false, false);
					}
					((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
						(attributes[2] & 8) != 0
							? position[0] + (muzzle[0] << KGame.shiftBits) - (Main.random.nextInt() % 8 << KGame.shiftBits)
							: position[0] - (muzzle[0] << KGame.shiftBits) + (Main.random.nextInt() % 8 << KGame.shiftBits),
						position[1] - (muzzle[1] << KGame.shiftBits),
						hasFlag(8) ? -112 : 112,
						0,
						40,
						13,
						0,
						KGame.heroIndex);
					if (GameState.frameCounter % 3 == 0) {
						((ParticleSystem) KGame.actors[KGame.effectIndex]).emit(
							position[0],
							position[1] - (muzzle[1] << KGame.shiftBits),
							Main.random.nextInt() % 32,
							Main.random.nextInt() % 10,
							25,
							9,
							0,
							KGame.heroIndex);
						return;
					}
					break;
				}
				attributes[28] = 0;
				break;
			default:
				break;
		}
	}

	// Step toward Kane, a thirteenth of the distance.
	private int[] aimVector() {
		// Integer division truncates toward zero, so a gap under 13 units on an axis gives 0
		// there; a gap of 1300 gives 100.
		int[] vector = new int[2];
		vector[0] = (KGame.actors[KGame.kaneIndex].position[0] - position[0]) / 13;
		vector[1] = (KGame.actors[KGame.kaneIndex].position[1] - position[1]) / 13;
		return vector;
	}

	// Nearest actor of the given type in the same column, or -1.
	private int findNearestActor(int type) {
		// Only slots 48 to 95 are searched, and the x coordinates must match exactly, not just the
		// tile.
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = -1;
		for (int i = 48; i < 96; i++) {
			int dist;
			if (KGame.actors[i] != null && KGame.actors[i].attributes != null && KGame.actors[i].attributes[0] == type
					&& position[0] == KGame.actors[i].position[0]
					&& (dist = FontRenderer.approxDistance(position[0], position[1], KGame.actors[i].position[0],
						KGame.actors[i].position[1])) < bestDist) {
				bestDist = dist;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	public static final void resetStateFlags() {
		// Restores the values stateFlags starts with and refills KGame.heroEnergy to 500, the pool
		// fireWeapon charges weapons 1 to 4 against.
		stateFlags[0] = true;
		stateFlags[1] = false;
		stateFlags[2] = false;
		stateFlags[3] = false;
		stateFlags[4] = false;
		KGame.heroEnergy = 500;
	}
}
