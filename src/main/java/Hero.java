/*
 * Runs a dashing opponent that stays in minX..maxX and hunts Player2. update drives a state
 * machine: IDLE counts down, then chooseAction and jump pick a target. MOVE creeps 2 pixels per
 * frame, DASH charges 12, SKID brakes, and WATCH or IDLE follow. A hit through interact leads to
 * HURT, and when lives run out it leads through DIED bounces to FALL, which switches LevelScreen
 * to another map. collide lets a dash cost the player a life, draw picks animation and frame from
 * state and stateTimer, and drawOverlay shows the remaining lives.
 */
import java.io.DataInputStream;

public final class Hero extends GameObject
{
	/**
	 * Single-bit values let interact test several states with one mask; state is only ever
	 * assigned one of them.
	 */
	private final int STATE_IDLE 	= 1;
	private final int STATE_MOVE 	= 2;
	private final int STATE_DASH 	= 4;
	private final int STATE_SKID 	= 8;
	private final int STATE_WATCH	  	= 0x10;
	private final int STATE_HURT	= 0x20;
	private final int STATE_DIED	= 0x40;
	private final int STATE_FALL	= 0x80;
	
	public SpriteSet sprites;
	public int posX;
	public int posY;
	public int startY;
	public int minX;
	public int maxX;
	public int state;
	public int stateTimer;
	public int facing;
	public int targetX;
	public int step;
	public int idleDelay;
	public int watchCycles;
	public boolean longJump = false;
	
	public int offsetX;
	public int hitOffsetX;
	public int hitOffsetY;
	public int velocityY;

	public int lives;
	public int stepSize;
	public int frameCount;
	
	/**
	 * Indexed by animation. widths and heights take each animation's origin bytes from the sprite
	 * data and serve as its box size for culling and hit tests; frameCounts holds its number of
	 * frames.
	 */
	public int[] widths;
	public int[] heights;
	public int[] frameCounts;
	
	public Hero()
	{
		sprites = new SpriteSet(Game.resources, 74, 73);
		
		int animCount = sprites.getAnimCount();
		widths = new int[animCount];
		heights = new int[animCount];
		frameCounts = new int[animCount];
		for(int i=0; i<animCount; i++)
		{
			widths  [i] = sprites.getOriginX(i); 
			heights[i] = sprites.getOriginY(i); 
			frameCounts[i] = sprites.getFrameCount(i);
		}
		
		// Centres animation 4 over animation 0; for example, widths of 40 and 20 give offsetX 10.
		offsetX = (widths[0] - widths[4]) / 2;
		// The 22 by 28 vulnerable box is centred horizontally and flush with the bottom of the
		// idle frame.
		hitOffsetX = (widths[0] - 22) / 2;
		hitOffsetY = heights[0] - 28;
		
		stepSize = widths[5]/2;
		frameCount = 0;
	}
	
	public final void release()
	{
		super.release();
		sprites.release(); sprites = null;
		widths = null;
		heights = null;
		frameCounts = null;
	}

	
	public final int getType(){return 47;}
	
	public final void load(DataInputStream dataInputStream)
	{
		try
		{
			posX = dataInputStream.readUnsignedShort();
			posY = dataInputStream.readUnsignedShort();
			startY = posY;
			// The stream gives the reach to the left and then to the right of the start. maxX is
			// reduced by the idle width so posX, a left edge, keeps the whole sprite inside. step
			// is a tenth of the range: minX 100 and maxX 300 give 20.
			minX = posX - dataInputStream.readUnsignedShort();
			maxX = (posX - widths[0]) + dataInputStream.readUnsignedShort();
			step = (maxX - minX) / 10;
			lives = (Game.cheatEnabled) ? 1 : 10;
		}
		catch(Exception e){}
		
		// This is set even when reading fails, so a short stream still leaves a valid state.
		state = STATE_IDLE;
		stateTimer = 10;
		facing = 1;
	}
	
	public final int collide(int x, int y, int width, int height)
	{
		int hit = 0;
		// facing 1 moves left, so the 20-pixel leading edge is the left side; facing 2 takes the
		// rightmost 20 pixels of the dash frame.
		int heroX = (facing == 1) ? posX : (posX + widths[3]-20);
		
		// Contact harms only during STATE_DASH and only in the listed player modes; only then is
		// 2 returned.
		if(state == STATE_DASH && (heroX < x+width && x < heroX + 20 && posY < y+height && y < posY + heights[3]))
		{
			if(Player2.mode == 0 || Player2.mode == 1 || Player2.mode == 2 || 
						   Player2.mode == 4 || Player2.mode == 6)
			{
				hit = 2;
				LevelScreen.shakeTimer = 2;
				LevelScreen.loseLife();
			}
		}
		
		return hit;
	}
	
	public final int interact(int x, int y, int width, int height, int flags)
	{		
		int collX= posX + hitOffsetX, collY= posY + hitOffsetY;
		if ((state & (STATE_IDLE|STATE_SKID|STATE_WATCH|STATE_HURT)) != 0) //states in which the hero can be hit
		{
			if(collX < x+width && x < collX + 22 && collY < y+height && y < collY + 28) {
				// Every overlapping call costs a life, but re-entering STATE_HURT does not
				// restart its timer, so steady contact does not prolong the stagger.
				if(state != STATE_HURT)
				{
					state = STATE_HURT;
					stateTimer = 0;
				}
				// Turns toward Player2, whose centre is taken as x + 9; the HURT update then
				// pushes posX the other way, away from the player.
				facing = ((posX + widths[0]/2) < Player2.x + 9) ? 2 : 1;
				LevelScreen.shakeTimer = 2;
				lives--;
				if(lives < 1)
				{
					state = STATE_DIED;
					stateTimer = 0;
					// Launches upward at 12 pixels per frame. For the DIED and FALL drawing,
					// animation 4 is placed at the right edge for facing 1 and at the left edge
					// for facing 2.
					velocityY = -12;
					if(facing == 1)
						offsetX = widths[0] - widths[4];
					else
						offsetX = 0;
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * targetX holds a horizontal goal for posX. An attack lands beside the player, clamped to
	 * minX..maxX; a trip over 60 pixels sets longJump.
	 */
	private void jump(boolean makeAttack) { 
		if(makeAttack) {
			if (Player2.x < posX) { 
				facing = 1; 
				// Ends the dash with the dash frame's right edge at the player's left side; on the
				// other side, 18 is the player width that chooseAction also assumes.
				targetX = Player2.x- widths[3]; 
				if (targetX < minX) 
					targetX = minX; 
			    longJump = (posX - targetX > 60);
			} else {
				facing = 2;
				targetX = Player2.x + 18; 
				if (targetX > maxX) 
					targetX = maxX;
				longJump = (targetX - posX > 60);
			}
			state = STATE_MOVE; 
			stateTimer = 0;
			return;

		} else {
			// With less than one step left ahead, it turns round and idles instead; stateTimer 1
			// makes the next update call chooseAction again.
			if((facing == 1 && (posX - minX < step)) || (facing == 2 && (maxX - posX < step))) {
				if (facing == 1) {
					facing=2; 
				} else {
					facing=1; 
				}
				targetX = posX;
				state = STATE_IDLE;
				stateTimer = 1;
				return;
			}
		}

		if (facing == 1) {
			// Travel is step plus a random extra that keeps the target at least two pixels inside
			// the range: posX 250, minX 100 and step 20 call nextRandom(129), so targetX lies from
			// 102 to 230.
			targetX = (posX - (step + LevelScreen.game.nextRandom(posX - minX - step - 1))); 

		    longJump = (posX - targetX > 60);
	    } else {
			targetX = (posX + (step + LevelScreen.game.nextRandom(maxX - posX - step - 1)));
		    longJump = (targetX - posX > 60);
		}
		
		state = STATE_MOVE; 
		stateTimer = 0;
	}
	
	private void chooseAction() {
		// Player2 is treated as an 18 by 49 box. An attack needs that box inside the patrol range,
		// overlapping the dash frame horizontally and sharing rows with it.
		boolean outOfRange = ( Player2.x + 18 < minX || Player2.x > maxX );
		boolean overlapsX = ( Player2.x < posX + widths[3] && posX < Player2.x + 18 );
		
		if(!outOfRange && (Player2.y < posY + heights[3] && posY < Player2.y + 49) && overlapsX) {
			jump(true); 
		    // After an attack the hero idles 1 frame; after a patrol move it idles 1 to 10 frames.
		    idleDelay = 1;
		} else { 
			jump(false);
			idleDelay = 1 + LevelScreen.game.nextRandom(10);
		} 
	}
	
	public final void update()
	{
		if(state == STATE_IDLE)
		{
			stateTimer--;
			if(stateTimer < 1)
			{
				chooseAction();
				return;
			}
		}
		else if(state == STATE_MOVE)
		{
			if (facing == 1) posX -= 2; 
			else posX += 2;
			stateTimer++;
			// MOVE lasts one pass of animation 0, and draw takes that animation's frame from
			// stateTimer.
			if (stateTimer >= frameCounts[0]) 
			{ 
				state = STATE_DASH; 
				stateTimer = 0;
				return; 
			}
		}
		else if(state == STATE_DASH)
		{
			// Dashes 12 pixels per frame, so posX may pass targetX by up to 11.
			if (facing == 1) { 
				posX -= 12; 
				if (posX <= targetX) { 
					state = STATE_SKID; 
					stateTimer = 0;
				} 
			} else { 
				posX += 12; 
				if (posX >= targetX) { 
					state = STATE_SKID; 
					stateTimer = 0; 
				} 
			}
			// This increment still runs after the switch, so STATE_SKID begins with stateTimer 1.
			// During a long dash stateTimer wraps to 0 so that animation 3 keeps cycling.
			stateTimer++;
			if(stateTimer > frameCounts[3]-1)
			{
				stateTimer=0;
				return;
			}
		}
		else if(state == STATE_SKID)
		{
			// stateTimer indexes Tables.skidSteps here and Tables.skidFrames in draw. Without longJump
			// this state lasts one frame.
			if (facing == 1) 
				posX -= Tables.skidSteps[stateTimer]; 
			else 
				posX += Tables.skidSteps[stateTimer];
			stateTimer++;
			if(!longJump || (stateTimer >= Tables.skidStepCount))
			{
				// A level player keeps the hero in STATE_WATCH for 3 to 7 cycles of
				// Tables.watchFrameCount frames; otherwise it idles for idleDelay.
				if (Player2.y < posY + heights[3] && posY < Player2.y + 49) 
				{ 
					state = STATE_WATCH; 
					watchCycles = 3 + LevelScreen.game.nextRandom(5);
					stateTimer = 0; 
				}
				else
				{
					state = STATE_IDLE;
					stateTimer = idleDelay; 
				}
			}
		}
		else if(state == STATE_WATCH)
		{
			facing = (posX < Player2.x) ? 2 : 1; 
			stateTimer++;
			// stateTimer indexes Tables.watchFrames in draw, so it wraps at Tables.watchFrameCount.
			if(stateTimer == Tables.watchFrameCount)
			{
				stateTimer = 0;
				watchCycles--;
				if(watchCycles < 1)
				{
					chooseAction();
					return;
				}
			}
		}
		else if(state == STATE_HURT)
		{
			// The hero is pushed back 1 pixel per frame for the first 6 of the 12 frames.
			if(stateTimer<6) 
			{
				if (facing == 1) 
					posX +=1; 
				else 
					posX -=1;
			}
			
			stateTimer++;
			
			if(stateTimer >= 12) //stays in the hit state for 12 frames
			{
				chooseAction();
				return;
			}
		}
		else if(state == STATE_DIED) //in the air
		{
			posY += velocityY; 
			
			if(velocityY < 10)
				velocityY += 2;
			
			if(posY >= startY) //bounce on the ground
			{
				posY = startY;
				stateTimer = 1; 
				// Each landing halves and reverses the speed, and bouncing continues while the
				// result is below -2. Landing at 7 gives -3 and another bounce; landing at 5 gives
				// -2, which ends in STATE_FALL. The bounce speed is handed to shakeTimer.
				velocityY = -(velocityY / 2); 
				
				if(velocityY < -2) 
					LevelScreen.shakeTimer = velocityY; 
				else 
					state = STATE_FALL;
			} 
			
			// Drifts opposite to facing, the same direction as the knockback.
			if(facing == 2)
				posX -= 2; 
			else 
				posX += 2;
		}
		else if(state == STATE_FALL)
		{
			// frameCounts[4] must be non-zero. From frame 46 on, the screen change is set again
			// every frame.
			stateTimer = (stateTimer + 1) % frameCounts[4];
			frameCount++;
			
			if(frameCount > 45)
			{
				LevelScreen.screenMode = 1;
				LevelScreen.mapId = 54;
			}
		}
	}
	
	public final void draw()
	{
		int left = LevelScreen.cameraX;
		int top = LevelScreen.cameraY;
		int right = LevelScreen.cameraX + LevelScreen.viewWidth;
		int bottom = LevelScreen.cameraY + LevelScreen.viewHeight;
				
		// Each state draws only when its box meets the camera view, at its world position minus
		// the camera; facing 1 or 2 selects layer 0 or 1.
		if(state == STATE_IDLE && posX < right	   && left < posX + widths[0] && 
				                  posY < bottom && top  < posY + heights[0])
			sprites.drawFrame(graphics, 0, facing - 1, 0, posX  - left, posY - top);
		else if(state == STATE_MOVE && posX < right && left < posX + widths[0] &&
				                       posY < bottom && top  < posY + heights[0])
			sprites.drawFrame(graphics, 0, facing - 1, stateTimer, posX  - left, posY - top);
		else if(state == STATE_DASH && posX < right && left < posX + widths[3] &&
				                        posY < bottom && top  < posY + heights[3])
			sprites.drawFrame(graphics, 3, facing - 1, stateTimer, posX  - left, posY - top);
		else if(state == STATE_SKID && posX < right && left < posX + widths[2] && 
				                        posY < bottom && top  < posY + heights[2])
			sprites.drawFrame(graphics, 2, facing - 1, Tables.skidFrames[stateTimer], posX  - left, posY - top);
		else if(state ==  STATE_WATCH && posX < right && left < posX + widths[2] &&
				                      posY < bottom && top  < posY + heights[2])
			sprites.drawFrame(graphics, 2, facing - 1, Tables.watchFrames[stateTimer], posX  - left, posY - top);
		else if(state == STATE_HURT && posX < right && left < posX + widths[2] &&
				                        posY < bottom && top  < posY + heights[2])
		{
			sprites.drawFrame(graphics, 0, facing - 1, 0, posX - left, posY - top);
			// Animation 4 cycles above the head, using stateTimer modulo its frame count.
			sprites.drawFrame(graphics, 4, 0, stateTimer % frameCounts[4], posX + offsetX - left, posY - heights[4] - top);	
		}
		else if(state == STATE_DIED && posX < right && left < posX + widths[2] &&
				                       posY < bottom && top  < posY + heights[2])
			sprites.drawFrame(graphics, 1, facing - 1, stateTimer, posX  - left, posY  - top);
		else if(state == STATE_FALL && posX < right && left < posX + widths[2] &&
				                             posY < bottom && top  < posY + heights[2])
		{
			sprites.drawFrame(graphics, 1, facing - 1, 1, posX  - left, posY  - top);
			sprites.drawFrame(graphics, 4, 0, stateTimer, posX + offsetX  - left, posY - top);
		}
	}
	
	public final void drawOverlay()
	{
		if(lives > 0)//draw remaining lives
		{
			// Icons start at the bottom-right corner of the 176 by 220 screen with a 2-pixel
			// margin and run leftward, one per life.
			int x = 176-widths[5]-2;
			int y = 220-heights[5]-2;
			
			for(int i=0; i<lives; i++)
			{
				sprites.drawFrame(graphics, 5, 0, 0, x, y);
				x -= stepSize;
			}
		}
	}
	
}
