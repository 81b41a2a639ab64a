/*
 * Simulates and draws a single player character whose state lives entirely in static fields, so
 * the constructor must run before update, and draw and releaseAll must come last. Each tick,
 * update reads an input bitmask and runs the current mode's step: 0 idle, 1 walk, 2 jump, 3 fall,
 * 4 attack, 5 burst, 6 launch and 7 end pose. It then applies gravity, sweeps the 18x49 box
 * against the level vertically and then horizontally, and reacts to collision flags. A separate
 * projectile, tracked by phase, posX and posY, is launched during mode 6 and advanced at the end
 * of each update.
 */
import javax.microedition.lcdui.Image;

public final class Player2 {
	public static LevelScreen app;
	public static SpriteSet[] animations;
	public static Image effectImage;

	/**
	 * phase drives the projectile: 0 means none is active, 1 means it is flying horizontally from
	 * anchorX and 2 means it is falling off the map.
	 */
	public static int anchorX, posX, posY, effectW, effectH, dir, phase;
	public static int speed, vy, x, y, facing, vertSpeed, burstCount;
	/**
	 * pauseTicks has two uses: it is the landing delay in mode 2 and the overlay frame counter in
	 * mode 7.
	 */
	public static int pauseTicks, loopsLeft, cooldown, frameTick = 0, jumpVx;

	public static int mode, frame;
	public static boolean pendingAttack = false;
	public static boolean inSlowZone = false;
	public static byte frameCount, frameMod;

	public Player2(LevelScreen level) {
		app = level;
		animations = new SpriteSet[8];
		for (int idx = 0; idx < 8; ++idx)
			animations[idx] = new SpriteSet(Game.resources, Tables.playerImageIds[idx], Tables.playerDataIds[idx]);

		// frameCount caps the end-pose frame at 6, and frameMod is the number of frames the
		// overlay animation cycles through.
		frameCount = 7;
		frameMod = (byte) animations[7].getFrameCount(1);
		effectImage = Game.resources.loadImage(40);
		effectW = effectImage.getWidth();
		// The effect image holds one row per direction, so the height is halved and draw picks a
		// row by dir.
		effectH = effectImage.getHeight() / 2;
	}

	public static final void releaseAll() {
		for (int idx = 0; idx < animations.length; ++idx) {
			animations[idx].release();
			animations[idx] = null;
		}
		animations = null;
		effectImage = null;
	}

	/**
	 * This is an axis-aligned rectangle intersection test between the player box (x, y, 18, 49)
	 * and the given rectangle, using strict edges.
	 */
	private static boolean overlaps(int left, int top, int width, int height) {
		if (left < x + 18 && x < left + width && top < y + 49 && y < top + height)
			return true;
		return false;
	}

	public static final void reset() {
		facing = 2;
		// The player respawns 36 pixels to the right of the level's exit point, facing direction
		// 2.
		x = LevelScreen.exitX + 36;
		y = LevelScreen.exitY;
		mode = 0;
		pendingAttack = false;
		frame = 0;
		vertSpeed = 0;
		LevelScreen.deathPending = false;
	}

	private static void resetTimers() {
		// This is the common return to idle. A pending deathPending turns it into the end pose, so that
		// pose waits until the current action finishes.
		cooldown = 30 + LevelScreen.game.nextRandom(60);
		loopsLeft = 1 + LevelScreen.game.nextRandom(3);
		mode = 0;
		frame = 0;
		if (LevelScreen.deathPending) {
			beginDeath();
			LevelScreen.deathPending = false;
		}
	}

	public static final void beginBurst() {
		pendingAttack = false;
		mode = 5;
		frame = 0;
		burstCount = 4;
	}

	private static void launchEffect() {
		phase = 1;
		anchorX = posX = x;
		posY = y + 20;
		dir = facing;
		speed = effectW;
		vy = 0;
	}

	private static void beginDeath() {
		LevelScreen.screenMode = 2;
		pauseTicks = 0;
		mode = 7;
		frame = 0;
	}

	private static void updateEffect() {
		if (phase == 1) {
			// The sweep direction is the opposite of dir, so dir 1 passes 2 and moves left.
			int side = dir == 1 ? 2 : 1;
			int amount = speed > 0 ? speed : -speed;
			int moved;
			if ((moved = LevelScreen.sweepMove(posX, posY, effectW, effectH, side, amount, true)) > 0) {
				if (dir == 1)
					posX -= moved;
				else
					posX += moved;
			}
			else
				phase = 2;

			// The effect stops flying once it has travelled more than 150 pixels from its launch
			// x.
			if (dir == 1 && anchorX - posX > 150 || dir == 2 && posX - anchorX > 150)
				phase = 2;

			if ((LevelScreen.collideUntilHit(posX, posY, effectW, effectH, dir) & 4) != 0)
				phase = 2;
			if (posY > LevelScreen.mapPixelHeight)
				phase = 2;
		}
		else if (phase == 2) {
			// While falling, the projectile gains 2 of speed per tick and is freed (phase 0) only
			// after it drops below the map, which is what allows another launch.
			vy += 2;
			posY += vy;
			if (posY > LevelScreen.mapPixelHeight)
				phase = 0;
		}
	}

	private static void tickIdle() {
		if (mode == 0) {
			if (cooldown > 0) {
				--cooldown;
				return;
			}
			++frame;
			// The idle loop restarts at frame 1. After loopsLeft loops, a new random cooldown
			// starts.
			if (frame > Tables.modeFrameCounts[mode] - 1) {
				frame = 1;
				--loopsLeft;
				if (loopsLeft < 1)
					resetTimers();
			}
		}
	}

	private static void tickAttack() {
		if (mode == 4) {
			// The hit test runs only on the first tick of frame 3, so one attack strikes at most
			// once.
			if (frame == 3 && frameTick == 0) {
				int hits;
				// A 27x31 box is tested 15 pixels below the top of the player. Bit 2 bounces the
				// player into a fall, bit 1 queues or starts a burst, and bit 8 plays a sound.
				if (((hits = LevelScreen.collideFirst(x + Tables.attackOffsetX[facing == 1 ? 0 : 1], y + 15, 27, 31, facing)) & 2) != 0) {
					mode = 3;
					vertSpeed = -10;
					jumpVx = facing == 1 ? -6: 6;
				}
				if ((hits & 1) != 0)
					if (mode == 3)
						pendingAttack = true;
					else
						beginBurst();
				if ((hits & 8) != 0)
					LevelScreen.playSound(1);
			}
			++frameTick;
			// Each frame lasts Tables.attackFrameDelays[frame] + 1 updates.
			if (frameTick > Tables.attackFrameDelays[frame]) {
				frameTick = 0;
				++frame;
				if (frame > Tables.modeFrameCounts[mode] - 1)
					resetTimers();
			}
		}
	}

	public static final void update(int input) {
		if (mode == 7) {
			if (frame < frameCount - 1)
				++frame;
			if (frame > 4)
				++pauseTicks;
			return;
		}

		// Landing sets frame 7 with pauseTicks 1, so the player holds for one update before
		// returning to idle.
		if (mode == 2 && frame == 7) {
			if (pauseTicks > 0) {
				--pauseTicks;
				return;
			}
			resetTimers();
		}

		int dx = 0;
		int dy = 0;
		vertSpeed += 2;
		if (vertSpeed > 10)
			vertSpeed = 10;

		// The jump advances two frames per tick and reads only odd steps. For example, frame 0
		// becomes 1, dy becomes jumpSteps[1], and frame becomes 2, until frame reaches 6 and
		// gravity takes over.
		if (mode == 2) {
			if (frame < 6) {
				++frame;
				dy = Tables.jumpSteps[frame];
				++frame;
			}
			else {
				dy = vertSpeed;
				jumpVx = facing == 1 ? -6 : 6;
			}
			dx = jumpVx;
		}
		else if (mode == 3) {
			dy = vertSpeed;
			dx = jumpVx;
		}
		else if (mode == 6) {
			++frame;
			if (frame == 3)
				launchEffect();
			if (frame > Tables.modeFrameCounts[6] - 1)
				resetTimers();
		}
		else if (mode == 5) {
			++frame;
			if (frame > Tables.modeFrameCounts[5] - 1) {
				frame = 2;
				--burstCount;
				if (burstCount < 1)
					resetTimers();
			}
		}
		else if (mode == 0 || mode == 1) {
			dy = vertSpeed;
			// In a slow zone, walking speed drops from 8 to 2 pixels per tick.
			if ((input & 2) != 0) {
				dx = inSlowZone ? -2 : -8;
				facing = 1;
				if (mode != 1) {
					mode = 1;
					frame = 0;
				}
				else {
					++frame;
					if (frame > Tables.modeFrameCounts[1] - 1)
						frame = 0;
				}
			}
			else if ((input & 1) != 0) {
				dx = inSlowZone ? 2 : 8;
				facing = 2;
				if (mode != 1) {
					mode = 1;
					frame = 0;
				}
				else {
					++frame;
					if (frame > Tables.modeFrameCounts[1] - 1)
						frame = 0;
				}
			}
			else if ((input & 8) != 0) {
				jumpVx = facing == 1 ? -10 : 10;
				dx = jumpVx;
				mode = 2;
				frame = 0;
				dy = Tables.jumpSteps[frame];
			}
			else if ((input & 16) != 0) {
				mode = 4;
				frame = 0;
			}
			else if ((input & 4) != 0) {
				// A launch needs both a free projectile slot (phase 0) and a positive counter, and
				// it consumes one count.
				if (phase == 0 && LevelScreen.rightCounter > 0) {
					mode = 6;
					frame = 0;
					--LevelScreen.rightCounter;
					LevelScreen.playSound(0);
				}
			}
			else if (mode != 0)
				resetTimers();
		}

		if (dy < 0) {
			// When blocked overhead with no room at all, the rise turns into a fall from zero
			// speed. Otherwise dy is trimmed to the distance that is free.
			int moved = LevelScreen.sweepMove(x, y, 18, 49, 8, -dy, true);
			if (-dy > moved) {
				if (moved == 0) {
					mode = 3;
					vertSpeed = 0;
				}
				dy = -moved;
			}
		}
		else if (dy > 0) {
			int moved = LevelScreen.sweepMove(x + dx, y, 18, 49, 4, dy, true);
			// When a walking player's full downward step is unobstructed, there is no ground
			// underfoot, so the player switches to the falling part of a jump at frame 6.
			if (dy == moved && mode == 1) {
				jumpVx = dx;
				mode = 2;
				frame = 6;
			}
			// A full stop (moved 0) counts as landing: a fall ends in a burst or idle, and a jump
			// enters its frame-7 pause.
			if (dy > moved) {
				if (moved == 0) {
					if (mode == 3) {
						if (pendingAttack && !LevelScreen.deathPending)
							beginBurst();
						else
							resetTimers();
					}
					else if (mode == 2) {
						pauseTicks = 1;
						++frame;
					}
					vertSpeed = 0;
				}
				dy = moved;
			}
		}
		y += dy;

		if (dx != 0) {
			// The step is clamped first to keep the box inside 0 to mapPixelWidth - 1, and then
			// swept against the level.
			if (x + dx < 0)
				dx = -x;
			if (x + 18 + dx > LevelScreen.mapPixelWidth - 1)
				dx = LevelScreen.mapPixelWidth - x - 18;

			int absDx = dx < 0 ? -dx : dx;
			int moved;
			if ((moved = LevelScreen.sweepMove(x, y, 18, 49, dx < 0 ? 2 : 1, absDx, true)) < absDx) {
				int clamped;
				if (moved == 0) {
					// Walking straight into a wall drops the player back to idle.
					if (mode == 1)
						resetTimers();
					clamped = 0;
				}
				else
					clamped = dx < 0 ? -moved : moved;
				dx = clamped;
			}
		}
		x += dx;

		// A box lying fully outside the map costs a life and respawns the player.
		if (!overlaps(0, 0, LevelScreen.mapPixelWidth, LevelScreen.mapPixelHeight)) {
			LevelScreen.loseLife();
			reset();
		}

		int flags;
		inSlowZone = ((flags = LevelScreen.collideAll(x, y, 18, 49, facing)) & 16) != 0;
		if ((flags & 2) != 0) {
			mode = 3;
			frame = 0;
			vertSpeed = -10;
			// The knockback is opposite to facing: facing 1 gives 10 / 2 = 5.
			jumpVx = (facing == 1 ? 10 : -10) / 2;
		}
		if ((flags & 1) != 0)
			if (mode == 3)
				pendingAttack = true;
			else
				beginBurst();

		tickIdle();
		tickAttack();
		updateEffect();
	}

	public static final void draw() {
		try {
			int frameIndex = mode == 2 ? Tables.stepIndexes[frame] : frame;
			// The sprite is centred on the 18x49 box. For example, an originX of 38 shifts it (38
			// - 18) / 2 = 10 pixels left.
			int drawX = x - (animations[mode].getOriginX(0) - 18) / 2 - LevelScreen.cameraX;
			int drawY = y - LevelScreen.cameraY - (animations[mode].getOriginY(0) - 49) / 2;
			animations[mode].drawFrame(LevelScreen.graphics, 0, facing - 1, frameIndex, drawX, drawY);
			if (mode == 7 && frame > 4)
				animations[7].drawFrame(LevelScreen.graphics, 1, 0, pauseTicks % frameMod, drawX + Tables.overlayOffsetX[facing - 1], drawY + 25);
		}
		catch (Exception e) {
		}

		if (phase > 0) {
			int camX = LevelScreen.cameraX;
			int camY = LevelScreen.cameraY;
			int viewRight = LevelScreen.cameraX + LevelScreen.viewWidth;
			int viewBottom = LevelScreen.cameraY + LevelScreen.viewHeight;
			// The effect is drawn only when its box intersects the camera view.
			if (posX < viewRight && camX < posX + effectW && posY < viewBottom && camY < posY + effectH) {
				int sx = posX - camX;
				int sy = posY - camY;
				LevelScreen.graphics.setClip(sx, sy, effectW, effectH);
				// The clip shows one row, and dir 2 shifts the image up by effectH to expose the
				// second row.
				LevelScreen.graphics.drawImage(effectImage, sx, sy - (dir - 1) * effectH, 0);
			}
		}
	}
}
