/*
 * Runs a first-person radar combat view on a fixed pool of 18 slots in the static targets array.
 * The slots hold the player's bullets and missiles, enemy bombers, turrets and their missiles,
 * flak and a waypoint, and a state number per slot picks the behaviour. Each frame, updatePlayer
 * and updateAndSpawn move the player and advance every slot. Then draw paints sky, ground,
 * projected objects, lock box, HUD and popup in that order. projectTarget subtracts the player's
 * per-frame offset from every object, so coordinates stay relative to the player. Mission outcome
 * is reported by writing game.missionResult.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Entity that controls the targets and the ground
public class RadarView
{
	//==========================================
	// mission parameters
	public String title;
	public String turretName;
	public String bomberName;
	
	/**
	 * Shared by every instance; state 0 marks a free slot. The states seen here are 4 and 5 for
	 * short explosions, 6 for a gun bullet, 7 and 8 for a wrecked turret or bomber, 9 for the
	 * waypoint, 10 for flak, 11 for a player missile, 12 for an enemy missile, 13 for a bomber and
	 * 14 for a turret.
	 */
	public static Target targets[] = new Target[18];
	public Loadout player;
	
	public int shotDamage;
	public int turretHitPoints;
	public int missileDamage;
	public int bomberHitPoints;
	/**
	 * A non-zero image set is what lets updateAndSpawn create that kind of enemy.
	 */
	public int turretImageSet = 0;
	public int bomberImageSet = 0;
	/**
	 * When above zero, startMission spawns a waypoint and the waypoint, not the turret, drives
	 * targetBearing.
	 */
	public int waypointMode = 0;
	/**
	 * Zero means no spawn limit; otherwise the kill counter reaching exactly this value ends the
	 * mission with result 6.
	 */
	public int bomberKillGoal;
	public int turretKillGoal;
	public int countdown;
	public int targetBearing;
	public int sequenceId;
	public int compensation;
	public int waypointX;
	public int waypointY;
	//==========================================
	
	//ImageBank which contains graphics
	public ImageBank sprites;
	
	public MetalCombat game;
	public Random random = new Random();
	/**
	 * Counts down once per update and is set to 4 again when a gun shot goes out while it is at or
	 * below zero.
	 */
	public int alarm = 0;
	/**
	 * Live counts of enemy missiles, bombers plus turrets and flak, kept in step by initTarget and
	 * by each removal, and used to cap spawning.
	 */
	public int activeMissiles = 0;
	public int activeCount = 0;
	public int activeFlak = 0;
	public int panelX;
	
	public int primaryColor;
	public int secondaryColor;
	public int lastTarget = -1;
	/**
	 * Slot index of the locked enemy or -1; lockTimer counts down from 5 while the lock holds, and
	 * a missile is given the lock only once it reaches 0.
	 */
	public int lockedIndex = -1;
	public int lockTimer = 0;
	/**
	 * Player displacement for the current frame, which projectTarget subtracts from every object's
	 * position.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int strafeX = 0;
	public int strafeY = 0;
	public int tick = 0;
	public int turnStep = 0;
	public int speedDelta = 0;
	public int turnRate = 0;
	/**
	 * Decreases by offsetY each frame; every change of horizon >> 10 spawns flak, and horizon >>
	 * 14 lowers the sky backdrop.
	 */
	public int horizon;
	/**
	 * Frames of damage effect left; drawHud decrements it by one per frame.
	 */
	public int hitFlash = 0;
	public int heading = 90;
	public int speed = 0;
	public int scroll = 0;
	public boolean autoFire = false;
	public boolean fireRequested = false;
	public int fireCooldown = 0;
	public int gunCooldown = 0;
	public boolean missionOver = false;

	/**
	 * Alternates between 0 and 1 on each gun bullet, giving bullets lifetimes of 10 and 11.
	 */
	public int side = 0;
	
	public int turretKills;
	public int bomberKills;
	public int turretSpawns;
	public int bomberSpawns;

	/**
	 * Seeded to match what the functions return for angle 0: sinDeg(0) reads sinTable[0], and
	 * cosDegCached(0) calls sinDeg(90), which reads the never-assigned index 90, left at zero.
	 */
	public int cachedSinInput = 0;
	public int cachedSin = 64;
	public int cachedCosInput = 0;
	public int cachedCos = 0;
	/**
	 * Each row holds the near and far depth of one ground stripe; initHorizon and drawGround use
	 * rows 0 and 1.
	 */
	public int[][] horizonLines = new int[3][2];
	public int lastHorizonBand = 0;
	public String popupText;
	public int popupX;
	public int popupY;
	/**
	 * Zero means no popup is pending.
	 */
	public int popupColor = 0;
	/**
	 * sinDeg reads entries 0 to 90 after folding the angle into that range. atan2Deg
	 * binary-searches atanTable's 46 entries, which cover 0 to 45, with a ratio scaled so 64 means
	 * equal sides.
	 */
	public static byte[] sinTable;
	public static byte[] atanTable;

	static
	{
		 byte[] x;
		 byte[] y;
		 
		x = new byte[91];
		x[ 0] = 64;
		x[ 1] = 63;
		x[ 2] = 63;
		x[ 3] = 63;
		x[ 4] = 63;
		x[ 5] = 63;
		x[ 6] = 63;
		x[ 7] = 63;
		x[ 8] = 63;
		x[ 9] = 63;
		x[10] = 63;
		x[11] = 62;
		x[12] = 62;
		x[13] = 62;
		x[14] = 62;
		x[15] = 61;
		x[16] = 61;
		x[17] = 61;
		x[18] = 60;
		x[19] = 60;
		x[20] = 60;
		x[21] = 59;
		x[22] = 59;
		x[23] = 58;
		x[24] = 58;
		x[25] = 58;
		x[26] = 57;
		x[27] = 57;
		x[28] = 56;
		x[29] = 55;
		x[30] = 55;
		x[31] = 54;
		x[32] = 54;
		x[33] = 53;
		x[34] = 53;
		x[35] = 52;
		x[36] = 51;
		x[37] = 51;
		x[38] = 50;
		x[39] = 49;
		x[40] = 49;
		x[41] = 48;
		x[42] = 47;
		x[43] = 46;
		x[44] = 46;
		x[45] = 45;
		x[46] = 44;
		x[47] = 43;
		x[48] = 42;
		x[49] = 41;
		x[50] = 41;
		x[51] = 40;
		x[52] = 39;
		x[53] = 38;
		x[54] = 37;
		x[55] = 36;
		x[56] = 35;
		x[57] = 34;
		x[58] = 33;
		x[59] = 32;
		x[60] = 31;
		x[61] = 31;
		x[62] = 30;
		x[63] = 29;
		x[64] = 28;
		x[65] = 27;
		x[66] = 26;
		x[67] = 25;
		x[68] = 23;
		x[69] = 22;
		x[70] = 21;
		x[71] = 20;
		x[72] = 19;
		x[73] = 18;
		x[74] = 17;
		x[75] = 16;
		x[76] = 15;
		x[77] = 14;
		x[78] = 13;
		x[79] = 12;
		x[80] = 11;
		x[81] = 10;
		x[82] = 8;
		x[83] = 7;
		x[84] = 6;
		x[85] = 5;
		x[86] = 4;
		x[87] = 3;
		x[88] = 2;
		x[89] = 1;
		
		sinTable = x;
		
		y = new byte[46];
		y[0] = 0;
		y[1] = 1;
		y[2] = 2;
		y[3] = 3;
		y[4] = 4;
		y[5] = 5;
		y[6] = 6;
		y[7] = 7;
		y[8] = 8;
		y[9] = 10;
		y[10] = 11;
		y[11] = 12;
		y[12] = 13;
		y[13] = 14;
		y[14] = 15;
		y[15] = 17;
		y[16] = 18;
		y[17] = 19;
		y[18] = 20;
		y[19] = 22;
		y[20] = 23;
		y[21] = 24;
		y[22] = 25;
		y[23] = 27;
		y[24] = 28;
		y[25] = 29;
		y[26] = 31;
		y[27] = 32;
		y[28] = 34;
		y[29] = 35;
		y[30] = 36;
		y[31] = 38;
		y[32] = 39;
		y[33] = 41;
		y[34] = 43;
		y[35] = 44;
		y[36] = 46;
		y[37] = 48;
		y[38] = 50;
		y[39] = 51;
		y[40] = 53;
		y[41] = 55;
		y[42] = 57;
		y[43] = 59;
		y[44] = 61;
		y[45] = 64;
		
		atanTable = y;
	}
	
	// constructor sets initial conditions
	public RadarView(MetalCombat owner, ImageBank spriteBank)
	{
		this.game = owner;
		this.sprites = spriteBank;
		this.player = owner.gameState;
		
		for(int n1=0; n1<18; n1++)
		{
			targets[n1] = new Target();
		}
	}

	// turn heading 10 degrees towards the given point
	public void aimAt(Target target, int x1, int y1)
	{
		int x0 = target.x;
		int y0 = target.y;
		int vx0 = target.vx;
		int vy0 = target.vy;
		int angle = target.heading;
		
		int turn = 10;
		int cross = vx0 * (y1 - y0) - vy0 * (x1 - x0);
		
		if (cross < 0) 
		{
			turn = -turn;
		}

		angle += turn;
		target.vx = sinDegCached(angle) * 6;
		target.vy = cosDegCached(angle) * 6;
		target.heading = angle;
	}

	// clear all movement input
	public void clearMotion()
	{
		turnStep  = 0;
		speedDelta = 0;
		strafeY      = 0;
		strafeX      = 0;
	}

	// effects of player being hit
	public void onPlayerHit()
	{
		hitFlash = 1000;
		player.hull = 0;
		autoFire = false;
		fireRequested = false;
		game.missionResult = 7;
		
		clearMotion();
		speedDelta = -20;
	}
	
	// update and spawn new objects 
	public void updateAndSpawn()
	{
		int new_id = 0;
		
		tick++;
		alarm--;
		
		for (int n1=0; n1<18; n1++)
		{
			Target target;
			
			target = targets[n1];
			
			updateTarget(target, n1);
		}

		if ((tick & 3) == 0) // tick % 4 == 0
		{
			if (activeCount < 2) 
			{
				// decide which kind of new alien to add, if any
				if ((turretImageSet != 0) && (Math.abs(random.nextInt() & 7) <= 1))
				{
					if ((turretKillGoal == 0) || (turretKillGoal > turretSpawns))
					{
						new_id = 14;
					}
				}

				if (bomberImageSet != 0)
				{
					if (new_id != 14)
					{
						if ((bomberKillGoal == 0) || (bomberKillGoal > bomberSpawns))
						{
							new_id = 13;
						}
					}
				}

				if (new_id > 0)
				{
					spawn(new_id, 0);
				}
			}
		}
		
		// Every 1024 units of horizon travel crosses into a new band, and each crossing adds flak
		// while fewer than 2 are active.
		int new_band = horizon >> 10;
		if (new_band != lastHorizonBand)
		{
			if (activeFlak < 2) 
			{
				spawn(10, 0);
			}
			
			lastHorizonBand = new_band;
		}
	}

	
	// Player input and control
	public void updatePlayer()
	{
		turnRate += turnStep;
		
		if (turnStep == 0)
		{
			if (turnRate > 0) turnRate--;
			if (turnRate < 0) turnRate++;
		}
		
		if (turnRate > 4) turnRate=4;
		if (turnRate < -4) turnRate=-4;
		
		heading -= turnRate;
		
		if (heading < 0) heading = heading+360;
		if (heading >= 360) heading=heading-360;

		offsetX = (sinDegCached(heading) * speed >> 6) + strafeX;
		offsetY = (cosDegCached(heading) * speed >> 6) + strafeY;

		horizon  -= offsetY;

		speed += speedDelta;

		if (speed > 100) speed=100;
		if (speed < 0  ) speed=0;

		// mission countdown
		if ((countdown > 0) && ((tick & 3) == 0))
		{
			countdown--;
			if (countdown <= 0)
			{
				countdown--;
			
				// time is up
				game.missionResult = 7;
			}
		}

		// update cooldown timers
		fireCooldown--;
		gunCooldown--;

		// Auto fire spawns gun bullets (state 6), paced by gunCoolTime through gunCooldown, and
		// switches itself off when bullets is empty.
		if (autoFire)
		{
			if ((gunCooldown <= 0) && (player.bullets > 0))
			{
				if (spawn(6, 0))
				{
					player.bullets--;
					gunCooldown = player.gunCoolTime;
					if (alarm <= 0) alarm = 4;
				}
			}

			if (player.bullets <= 0)
			{
				autoFire = false;
			}
		}

		if (fireRequested)
		{
			// fireCooldown must be strictly negative. The missile gets the lock only after
			// lockTimer has finished; otherwise it is spawned with -1 and flies straight.
			if ((fireCooldown < 0) && (player.missiles > 0))
			{
				int locked_index = lockedIndex;

				if ((lockedIndex < 0) || (lockTimer > 0)) locked_index = -1;

				if (spawn(11, locked_index))
				{
					player.missiles--;
					fireCooldown = player.mslCoolTime;
				}
			}

			// The request is consumed every frame even when nothing was fired, so a press during
			// cooldown is dropped.
			fireRequested = false;
		}
	}



	// update one object: move it and handle its state
	public void updateTarget(Target targetObject, int id)
	{
		int state = targetObject.state;
		
		if (state == 0)
		{
			// don't do anything for inactive aliens
			return;
		}

		targetObject.timer--;

		if ((state <= 6) && (targetObject.timer <= 0))
		{
			// critters that just disappear on timeout
			targetObject.state = 0;
			return;
		}

		targetObject.x += targetObject.vx;
		targetObject.y += targetObject.vy;
			
		switch (state)
		{
		case 12:

			if (targetObject.timer <= 0)
			{
				// miss
				targetObject.state = 0;
				activeMissiles--;

				return;
			}
			
			
			// missile heading toward player
			
			// missile is near the player
			if (targetObject.distance < 150)
			{
				int missileDamage = targetObject.damage;
				
				hitFlash += 3;
				player.applyDamage(missileDamage);

				if (player.hull <= 0)
				{
					onPlayerHit();
				}
				
				targetObject.state = 0;
				activeMissiles--;
			}
			
			break;
			
		case 13:
		case 14:

			// The turret drives the bearing indicator only when waypointMode is 0; otherwise the
			// waypoint does.
			if ((state == 14) && (waypointMode == 0)) 
			{
				targetBearing = 
				angleDiff(atan2Deg(targetObject.x, targetObject.y), heading);
			}

			// Bombers and turrets only re-steer when their timer expires; the steering method
			// returns the next delay in frames.
			if (targetObject.timer <= 0)
			{
				int timer;
				
				if (state == 13)
				{
					timer = updateBomber(targetObject, id);
				}
				else
				{
					timer = updateTurret(targetObject, id);
				}

				targetObject.timer = timer;
			}

			break;
			
		case 11:

			if (targetObject.timer <= 0)
			{
				targetObject.state = 0;
				return;
			}

			int locked_index = targetObject.lockIndex;

			// A missile fired without a lock keeps its launch velocity until its 30-frame timer
			// ends.
			if (locked_index == -1)
			{
				return;
			}

			int locked_state = targets[locked_index].state;

			// A target that is gone, wrecked or whose slot now holds something else ends the
			// missile.
			if (locked_state < 13)
			{
				targetObject.state = 0;
				return;
			}

			int px = targets[locked_index].x;
			int py = targets[locked_index].y;
			aimAt(targetObject, px, py);

			int xd = targetObject.x - targets[locked_index].x;
			int yd = targetObject.y - targets[locked_index].y;

			// A hit uses Manhattan distance below 300. The missile turns into a two-frame
			// explosion, state 4, while the target loses mslDamage and becomes a wreck at zero.
			if (Math.abs(xd) + Math.abs(yd) < 300)
			{
				// hit enemy
				targetObject.state = 4;
				targetObject.timer = 2;

				targets[locked_index].damage -= player.mslDamage;

				if (targets[locked_index].damage <= 0)
				{
					if (targets[locked_index].state == 14)
					{
						targets[locked_index].state = 7;
						targets[locked_index].timer = 4;
					}
					else
					{
						targets[locked_index].state = 8;
						targets[locked_index].timer = 2;
					}
				}
			}

			break;
			
		case 10: // flak

			// Depth 8 is set by projectTarget when the object has moved behind the projection
			// plane.
			if (targetObject.depth == 8)
			{
				// too far away to effect player
				targetObject.state = 0;
				activeFlak--;
				return;
			}

			if (targetObject.depth < 6)
			{
				return;
			}

			int screenX = targetObject.screenX;

			// Flak only harms the player once it reaches depth 6 or 7 and is within 20 pixels of
			// screen centre; the hull loss is a fixed 50.
			if ((screenX > -20) && (screenX < 20))
			{
				// flak hit player
				hitFlash += 2;

				targetObject.state = 0;
				activeFlak--;
				player.hull -= 50;

				if (player.hull <= 0)
				{
					onPlayerHit();
				}
			}

			break;
			
		case 9:

			targetBearing = angleDiff(atan2Deg(targetObject.x, targetObject.y), heading);

			// The waypoint counts as reached inside a Manhattan distance of 200 from the player.
			int dist = Math.abs(targetObject.x) + Math.abs(targetObject.y);
			
			if (dist < 200)
			{
				game.missionResult = 6;
			}
			break;

			
		case 7:
		case 8:

			if (targetObject.timer <= 0)
			{
				targetObject.state = 0;

				if (state == 7)
				{
					turretKills++;
					// The equality test means a goal of 0 never completes here, since kills are at
					// least 1 after the increment.
					if (turretKillGoal == turretKills)
					{
						game.missionResult = 6;
					}
				}
				else
				{
					bomberKills++;
					if (bomberKillGoal == bomberKills)
					{
						game.missionResult = 6;
					}
				}

				activeCount--;
			}

			break;
		case 6:

			// Any slot in state 13 or 14 can be struck. The bullet stops at the first enemy that
			// applyHit accepts and becomes a two-frame impact, state 5.
			for (int n1=0; n1<18; n1++)
			{
				// check if bullet hit enemies
				state = targets[n1].state;

				if (state >= 13)
				{
					if (applyHit(targetObject, targets[n1]))
					{
						targetObject.state = 5; // bullet impact
						targetObject.timer = 2;
						return;
					}
				}
			}
				
			break;
		}
	}
  
    // angle difference, in degrees
    public int angleDiff(int a1, int a2)
    {
    	int diff = a2 - a1;
    	
    	if (diff > 180) diff -= 360;
    	if (diff < -180) diff += 360;
    	
    	return diff;
	}
    
    // apply damage from src to dst when they are close enough
	public boolean applyHit(Target src, Target dst)
	{
		int xd = Math.abs(src.x - dst.x);
		int yd = Math.abs(src.y - dst.y);
		
		if (xd + yd < 200)
		{
			dst.damage -= src.damage;
			dst.timer += 5;
			if (dst.damage <= 0)
			{
				if (dst.state == 14)
				{
					dst.state = 7;
					dst.timer = 4;
				}
				else
				{
					dst.state = 8;
					dst.timer = 2;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	// approximate angle of vector (x, y) in degrees
    public int atan2Deg(int x, int y)
    {
		int angle = 90;
		
		if (x == 0)
		{
			if (y > 0)
			{
				return 90;
			}
			else
			{
				return 270;
			}
		}
		
		if (y == 0) 
		{	
			if (x > 0) 
			{
				return 0;
			}
			else
			{
				return 180;
			}
		}
		
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		
		// ratio
		int cr = 0;
		if (ax > ay) 
		{
			cr = (ay << 6) / ax;
		}
		else
		{
			cr = (ax << 6) / ay;
		}
		
		if (cr < 64) // 1.0
		{
			// binary search
			int min = 0;
			int max = 45;
			for (int n1=0; n1<5; n1++) // 5 iterations
			{
				// The returned angle is the last midpoint tried, not min or max.
				angle = (min + max) >> 1;
				
		        if (cr > atanTable[angle])
		        {
		            min = angle;
		        }
		        else
		        {
		            max = angle;
		        }
			}
		}
		else
		{
			angle = 45;
		}
		
		if (ay > ax) angle = 90 - angle;
		
		if (x < 0) angle = 180 - angle;
		if (y < 0) angle = 360 - angle;
		
		return angle;
	}
    
    // calculates aproximate distance between player and aliens
	public int approxDistance(int dx, int dy)
	{
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;

		if (dx+dy == 0) return 0;

		int widthBase = 18;
		int closeness = 0;

		if (dx > dy)
		{
			closeness = ((widthBase - (dx << 3)  / (dx+dy)) * dx);
		}
		else
		{
			closeness = ((widthBase - (dy << 3) / (dx+dy)) * dy);
		}
		return closeness / 10;
	}
	
	// draw random explosion sparks around a point
	public void drawDebris(Graphics g, int x, int y, int max, int size, int count)
	{
		for (int n1=0; n1<count; n1++)
		{
			// Each offset falls in roughly -max/2..max/2 around the point; odd-numbered sparks use
			// the first colour pair and even ones the second.
			int dx = Math.abs(random.nextInt() % max) - (max>>1);
			int dy = Math.abs(random.nextInt() % max) - (max>>1);
			
			if ((n1&1) == 1) // n1 % 2
			{
				drawPlus(g, x+dx, y+dy, size, 0xFF5000, 0x800000);
			}
			else
			{
				drawPlus(g, x+dx, y+dy, size, 0xFFFFFF, 0xFFFF00);
			}
		}
	}
	
	//calculate sin of an angle
    public int sinDeg(int value)
    {
		// Applying the wrap twice accepts inputs from -720 up to 719, which occur when a random
		// angle from -359..359 is added to a heading.
		if (value < 0) value += 360;
		if (value >= 360) value -= 360;
		
		if (value < 0) value += 360;
		if (value >= 360) value -= 360;
		
		// pick the quadrant
		if ((value >= 0) && (value < 90))
		{
			return sinTable[value];
		}
		else if ((value >= 90) && (value < 180))
		{
			return -sinTable[180 - value];
		}
		else if ((value >= 180) && (value < 270))
		{
			return - sinTable[value - 180];
		}
		
		return sinTable[360 - value]; 
	}
	
    // sin with a single-entry cache
	public int sinDegCached(int value)
    {
    	// One remembered input per function; repeated calls with the same angle in a frame skip
    	// the table lookup.
    	if (value == cachedSinInput)
    	{
    		return cachedSin;
    	}
    	
    	cachedSinInput = value;
    	cachedSin = sinDeg(value);
    	
    	return cachedSin;
    }

	//draw plus sign with icons
	public void drawPlus(Graphics g, int x, int y, int size, int color1, int color2)
	{
		g.setColor(color2);
		g.fillRect(x-size, y-(size>>1), size<<1, size);
		g.fillRect(x-(size>>1), y-size, size, size<<1);
			
		g.setColor(color1);
		g.fillRect(x-(size>>1), y-(size>>1), size, size);
	}

    //calculate rotation at angle
	public int rotateVector(int angle, int x, int y)
	{
		// With theta = 450 - heading from projectTarget, this and rotatePoint turn world offsets
		// into the player's forward and sideways coordinates, still scaled by 64 before the shift.
		return (cosDegCached(angle) * x + sinDegCached(angle) * y) >> 6;
	}


	public int rotatePoint(int angle, int x, int y)
	{
		return (sinDegCached(angle) * x - cosDegCached(angle) * y) >> 6;
	}
	



	
	// draw the whole game view
	public void draw(Graphics g)
	{
		// draw the sky
		drawSky(g);

		// draw ground
		drawGround(g);

		// draw alien blobs
		drawTargets(g);

		// draw targetting box
		drawLockBox(g);

		// draw heads up display
		drawHud(g);

		// draw popup text etc
		drawPopup(g);
	}

	// draw ground and moving stripes
	public void drawGround(Graphics g)
	{
		// Draw ground as solid rectangle (faster than polygon)
		g.setColor(0xdba603);
		g.fillRect(0, 68, 128, 59);
		
		// Now draw horizontal lines at top of ground
		g.setColor(0xffd850);
		
		for (int n1=0; n1 < 2; n1++) 
		{
			int nearLimit = 100;
			int farLimit  = 20000;
			
			int depthNear = horizonLines[ n1 ][ 0 ];
			int depthFar = horizonLines[ n1 ][ 1 ];
			
			int yNear = depthNear + nearLimit <= 0 ? 68 : farLimit / (depthNear + nearLimit);
			int yFar  = depthFar  + nearLimit <= 0 ? 68 : farLimit / (depthFar  + nearLimit);
			
			if (yFar >= 68) 
			{
				// reset horizon line
				horizonLines[ n1 ][0] += 2 * 1200; // separation between lines
				horizonLines[ n1 ][1] += 2 * 1200;
			}
			else 
			{
				if (yNear > 68) 
				{
					// overflow check
					yNear = 68;
				}
				
				g.fillRect(0, 61 + yFar, 128, yNear - yFar);
			}
			
			// move nearline away from player if moving forward
			horizonLines[ n1 ][0] -= speed << 1;
			horizonLines[ n1 ][1] -= speed << 1;
		}
	}

	// initialise ground stripe depths
	public void initHorizon()
	{
		// Row 0 starts at depths 0 to 600 and row 1 at 1200 to 1800.
		for (int n1=0; n1<2; n1++)
		{
			horizonLines[n1][0] = (n1 * 600) * 2;
			horizonLines[n1][1] = 600 * (n1 * 2 + 1);
		}
	}
	
	
	// project all objects, then draw them ordered by depth
	public void drawTargets(Graphics g)
	{
		sprites.drawFrameAt(11, g, 98, 0);
		
		for (int n1=0; n1<18; n1++) // 18 targets
		{
			if (targets[n1].state != 0)
			{
				projectTarget(g, targets[n1]);
			}
		}

		g.setClip(0, 30, 128, 90);
		
		for (int n1=0; n1 < 7; n1++)
		{
			for (int n2=0; n2<18; n2++)
			{
				if (targets[n2].state != 0)
				{
					if (targets[n2].depth == n1)
					{
						drawTarget(g, targets[n2]);
					}
				}
			}
		}
	}
	
	/**
	 * screenY grows as an object gets nearer, so several cases use it as the size of the marker.
	 */
	public void drawTarget(Graphics g, Target targetObject)
	{
		int state = targetObject.state;
		int screenX = targetObject.screenX;
		int screenY = targetObject.screenY;
		int depth = targetObject.depth;

		switch (state)
		{
		case 4: // missile explosion
		case 7: // destroyed turret
		case 8: // destroyed bomber

			drawDebris(
	            g, screenX + 64 , 68 - screenY, 
	            2 + (depth << 2), depth+1, depth+1);

			setPopup(screenX + 44, 58 - screenY, 0x00FF00, "TGT HIT");
			break;

		case 5: // bullet impact

			drawDebris(
	            g, 64 + screenX, 68 - screenY, 
	            2 + depth, depth+1, 1);
			break;
			
		case 6: // machine gun bullets
		
			drawMarker(g, screenX + 66 , screenY + 57, screenY >> 2, targetObject.timer);
			
			break;
			
		case 9: // waypoint
			
			g.setColor(0x00FF00);
			
			int k = screenY;
			int x1 = screenX + 64 - k;
			int y1 = screenY + 53 - k;
			
			g.drawLine(x1, y1, x1 + (k<<1), y1);
			g.drawLine(x1, y1, x1 + k, y1 + (k<<1));
			g.drawLine(x1 + k, y1 + (k<<1), x1 + (k<<1), y1);
			
			break;
			
		case 10: // flak

			sprites.drawFrame(36 + depth, g,
				64 + screenX, 64 + screenY);
			
			break;
			
		case 11: // player missile

			drawPlus(g, 64 + screenX, screenY + 58, screenY >> 1, 0xffffff, 0x80);
			
			break;
			
		case 12: // enemy missile

			drawPlus(g, 64 + screenX, screenY + 58, screenY >> 2, 0xFFFF00, 0x800000);

			break;
			
		case 13: // bomber

			sprites.drawFrame(13 + depth, g, 64 + screenX, 68 - screenY);

			break;
			
		case 14: // turret

			sprites.drawFrame(20 + depth, g, 64 + screenX, 68 - screenY);

			break;
		}
	}

	// workout where an object should be drawn
	public void projectTarget(Graphics g, Target targetObject)
	{
		int[] colors = new int[]{0x0000FF, 0xFF0000, 0xFFFF00, 0xFFFF00};
		int state = targetObject.state;
		int x = targetObject.x;
		int y = targetObject.y;
		int rtpOffsetX;
		int rtpOffsetY;
		int theta;
		
		theta = 450 - heading;
		rtpOffsetX = rotatePoint (theta, x, y);
		rtpOffsetY = rotateVector(theta, x, y);
		
		if (state >= 11) // missiles / other objects
		{
			targetObject.distance = approxDistance(x, y);
			
			if (targetObject.distance < 3584) // 64*56
			{
				int minimapX = 113 + (rtpOffsetX >> 8);
				int minimapY = 15  - (rtpOffsetY >> 8);

				g.setColor(colors[state - 11]);
				g.fillRect(minimapX, minimapY, 2, 2);
			}
		}
		
		rtpOffsetY += 300;
		
		if (rtpOffsetY + 100 > 0)
		{
			targetObject.screenY = 20000 / (rtpOffsetY + 100);
			targetObject.screenX = (100 * rtpOffsetX) / (rtpOffsetY + 100);
			targetObject.depth = 7 - (rtpOffsetY >> 9);
		}
		else
		{
			// Objects at or behind -400 forward keep their previous screen coordinates and are
			// only marked as depth 8.
			targetObject.depth = 8;
		}
		
		// Moving objects here, inside drawing, is what keeps the world centred on the player,
		// since updateTarget does not subtract offsetX or offsetY.
		targetObject.x -= offsetX;
		targetObject.y -= offsetY;
	}
	
	// draw targeting frame and lock box
	public void drawLockBox(Graphics g)
	{
		int n1, x, y, size;
		boolean locked = false;

		g.setColor(0x00FF00);

		// The frame slides with turn rate, so panelX ranges from 2 to 58.
		panelX = 30 + 7*turnRate;
		
		g.drawLine(panelX+4  , 35, panelX+4 +10, 35);
		g.drawLine(panelX+4  , 35, panelX+4    , 35+10);
		g.drawLine(panelX+4  , 93, panelX+4 +10, 93);
		g.drawLine(panelX+4  , 93, panelX+4    , 93-10);
		g.drawLine(panelX+64 , 35, panelX+64-10, 35);
		g.drawLine(panelX+64 , 35, panelX+64   , 35+10);
		g.drawLine(panelX+64 , 93, panelX+64-10, 93);
		g.drawLine(panelX+64 , 93, panelX+64   , 93-10);

		// check we can still see currently locked target
		if (lockedIndex >= 0)
		if (targets[lockedIndex].state == 0) // locked target is gone
		{
			// lost lock
			lockedIndex = -1;
		}
		
		// see if any enemy is in bounding box
		for (n1=0; n1<18; n1++) // 18 -> Total number of enemies
		{
			int state = targets[n1].state;
			int depth = targets[n1].depth;

			// Only enemies at depth 1 to 5 can be locked. The first one found inside the frame
			// while nothing is locked takes the lock with timer 5. On later frames the timer falls
			// by one while that enemy stays inside. If it leaves the frame, locked stays false and
			// the lock is dropped below.
			if (state >= 13 && depth >= 1 && depth < 6)
			{
				x = targets[n1].screenX + 64;
				y = 68 - targets[n1].screenY;
				
				if (x > panelX && x < panelX + 64 && y > 30 && y < 97)
				{
					// found enemy inside bounding box
					if (lockedIndex == -1)
					{
						// lock on to new enemy
						locked = true;
						lockedIndex = n1;
						lockTimer = 5;
						continue;
					}

					if (lockedIndex == n1)
					{
						// already locked on this enemy
						locked = true;
						if (lockTimer > 0) lockTimer--;
					}
				}
			}
		}

		if (locked)
		{
			if (lockedIndex >= 0) // if is lockd on a target
			{
				// draw small lock box around enemy, red once the lock is complete
				if (lockTimer == 0)
				{
					g.setColor(0xFF0000);
				}
				else
				{
					g.setColor(0x00FF00);
				}
				
				//-> draw lock box around moving enemies
				x = targets[lockedIndex].screenX + 64;
				y = 68 - targets[lockedIndex].screenY;
				size = 4 + (targets[lockedIndex].depth << 3);
				g.drawRect(x - (size>>1), y - (size>>1), size, size);
			}
		}
		else
		{
			lockedIndex = -1;
		}
	}
	
	// draw the sky and the scrolling backdrop
	public void drawSky(Graphics g)
	{
		// The backdrop moves 4 pixels per degree and is drawn only while skyAngle is within
		// -180..180 exclusive, which is headings 46 to 134. The starting horizon of 262143 gives a
		// vertical offset of 262143 >> 14 = 15.
		int skyAngle = 4 * (-heading) + 360;
		int skyOffset = horizon >> 14;
		if (skyOffset < 0) skyOffset = 0;
			
		g.setColor(2124031);
		g.fillRect(0, 30, 128, 38);
		
		if ( (skyAngle > -180) && (skyAngle < 180) )
		{	
			sprites.saveClip(g);
			g.clipRect(0, 33, 128, 35);
			sprites.drawFrameAt(35, g, -64 - skyAngle, 33 + skyOffset);
			sprites.restoreClip(g);
		}
	}
	
	public void drawHud(Graphics g)
	{
		int nDisplay;

		// scroll builds up with speed and is cleared at rest. (scroll / 100) & 3 cycles through
		// frames 0 to 3 faster as speed rises.
		scroll = scroll + speed;
		if (speed == 0) scroll = 0;
		
		if (hitFlash > 0)
		{
			// damage sparks
			drawDebris(g, 64, 88, 30, 8, 4);

		}
		
		// draw frame
		nDisplay = (scroll / 100) & 3;
		g.setClip(0, 0, 128, 127);
		sprites.drawFrame(nDisplay, g, 64, 98);

		// show damage warning
		if (hitFlash > 0)
		{
			drawDebris(g, 64, 88, 30, 8, 4);
	
			drawLabel(g, 44, 76, 0xFF0000, "DAMAGED");
			hitFlash--;
		}
	}
	
	//Target steers bomber and turret
	
    // steer bomber
    public int updateBomber(Target targetObject, int id)
    {
        int vx;
        int vy;
        
        int heading, cnt;

        // distance comes from projectTarget. A bomber beyond 4000 turns straight at the player and
        // commits for 20 frames. Closer in, it waits 5 to 12 frames, or 10 after a drop. It drops
        // a bomb when a 0..7 roll meets |distance - 3500| >> 8. Example: at 3500 the threshold is
        // 0, so it always drops; at 1500 it is 2000 >> 8 = 7, so one roll in eight. Its heading
        // drifts between -14 and +14 degrees.
        if (targetObject.distance > 4000)
        {
            // too far from player -> turn towards it
            heading = atan2Deg(-targetObject.x, -targetObject.y);

            cnt = 20;
        }
        else
        {
            cnt = 5 + (Math.abs(random.nextInt()) & 7);
            
            int nValue = Math.abs(random.nextInt() & 7);
            int distance = Math.abs(targetObject.distance - 3500) >> 8;
            
            if (nValue >= distance)
            {
                // drop bomb
                if (activeMissiles < 2)
                {
                    spawn(12, id);
                }
                
                cnt = 10;
            }

            heading  = targetObject.heading + ((nValue << 2) - 14);

            if (heading < 0)     heading += 360;
            if (heading >= 360)  heading -= 360;
        }

        vx = sinDegCached(heading);
        vy = cosDegCached(heading);

        // Velocity includes the player's offset less the strafe, because projectTarget subtracts
        // offsetX every frame.
        targetObject.vx = offsetX - strafeX + vx;
        targetObject.vy = offsetY - strafeY + vy;

        targetObject.heading = heading;

        return cnt;
    }
    
    // steer turret
    public int updateTurret(Target targetObject, int id)
    {
        // Same scheme as updateBomber, but the threshold shift is 9, so turrets fire over a wider
        // band. Up to 4 enemy missiles may be active, the wait after firing is 8, the turn spread
        // is -28..+28 and the speed factor is 2.
        int heading, cnt;

        if (targetObject.distance > 4000)
        {
            // too far away to shoot
            // turn towards player
            heading = atan2Deg(-targetObject.x, -targetObject.y);

            cnt = 20;
        }
        else
        {
            heading = targetObject.heading;
            cnt = 5 + (Math.abs(random.nextInt()) & 7);

            int nValue = Math.abs(random.nextInt() & 7);
            int distance = Math.abs( targetObject.distance - 3500) >> 9;
            
            if (nValue >= distance)
            {
                // fire missile
                if (activeMissiles < 4)
                {
                    spawn(12, id);
                }
                
                cnt = 8;
            }

            heading += (nValue << 3) - 28;

            if (heading < 0) heading = heading + 360;
            if (heading >= 360) heading = heading - 360;
        }

        // update velocity
        targetObject.vx = offsetX - strafeX + sinDegCached(heading) * 2;
        targetObject.vy = offsetY - strafeY + cosDegCached(heading) * 2;

        targetObject.heading = heading;

        return cnt;
    }
	
	// player controls
	public void setThrust(boolean b)
	{
		// Thrust or brake at 20 per frame; the effect lasts until clearMotion or another call.
		speedDelta = b ? 20 :-20;
	}
	
	public void setTurning(boolean b)
	{
		// true gives a negative step, which makes heading increase because updatePlayer subtracts
		// turnRate.
		turnStep = b ? -4 : 4;
	}
	
	public void setStrafe(boolean b)
	{
		int angle = b ? 90 : -90;
		
		// A strafe pushes sideways, perpendicular to the heading.
		strafeX = sinDegCached(heading + angle) * 2;
		strafeY = cosDegCached(heading + angle) * 2;
	}
	
	public void requestFire()
	{
		fireRequested = true;
	}
	
	public void toggleAutoFire()
	{
		autoFire = !autoFire;
	}
	
	public void startMission()
	{
		// Mission parameters such as waypointMode and waypointX/Y must be set before this call,
		// because the waypoint spawned at the end reads them. Slots are freed first so it lands in
		// slot 0. fireCooldown of 10 holds back the first missile, and missionResult 25 is written
		// here as the running value.
		clearMotion();

		turnRate = 0;
		speed = 0;
		offsetY = 0;
		offsetX = 0;
		scroll = 0;
		targetBearing = 0;
		heading = 90;
		tick = 0;
		hitFlash = 0;
		autoFire = false;
		fireRequested = false;
		fireCooldown = 10;
		gunCooldown = 0;
		turretKills = 0;
		bomberKills = 0;
		bomberSpawns = 0;
		turretSpawns = 0;
		horizon = 262143;
		activeFlak = 0;
		activeCount = 0;
		activeMissiles = 0;
		popupColor = 0;
		game.missionResult = 25;
		missionOver = false;
		lastTarget = -1;
		alarm = 0;

		// reset targets
		for (int n1=0; n1 < 18; n1++)
		{
			targets[n1].state = 0;
		}

		initHorizon();

		if (waypointMode > 0)
		{
			spawn(9, 0);
		}
	}

	// draw a two-block bullet sprite, pattern chosen by type
	public void drawMarker(Graphics g, int x, int y, int size, int type)
	{		
		// Callers pass the bullet's timer as type, so the pattern changes every frame as the timer
		// counts down.
		g.setColor(primaryColor);
		
		switch (type & 3)
		{
		case 0:
			g.fillRect(x + 0, y - size, size, size);
			g.fillRect(x - size, y, size, size);
			
			break;
			
		case 1:
			g.fillRect(x - (size>>1), y - size, size, size);
			g.fillRect(x - (size>>1), y, size, size);
			
			break;
		case 2:
			g.fillRect(x - size, y - size, size, size);
			g.fillRect(x + 0, y + 0, size, size);
			
			break;
			
		case 3:
			g.fillRect(x - size, y - (size>>1), size, size);
			g.fillRect(x + 0, y - (size>>1), size, size);
			
			break;
		}
		
		g.setColor(secondaryColor);
		g.fillRect(x - (size>>1), y - (size>>1), size, size);
	}
	
	// launch new object (fired player missile, etc)
	// use free slot
	public boolean spawn(int new_id, int owner)
	{
		// Takes the lowest free slot. It returns false when all 18 are busy, and callers spend
		// ammunition only on true.
		int index = 0;
		while ((index < 18) && (targets[index].state != 0)) index++;
		
		if (index == 18)
		{
			return false;
		}
			
		initTarget(targets[index], new_id, owner);
		return true;
	}
	
	// initialise new object (fired player missile, etc)
	public void initTarget(Target targetObject, int new_id, int owner)
	{
		int angle;
		int value;
		
		// damage is attack strength for bullets and missiles but hit points for bombers
		// (bomberHitPoints) and turrets (turretHitPoints).
		targetObject.damage = 0;
		
		// The distance field doubles as storage for the spawn angle of flak, bombers and turrets.
		// projectTarget overwrites it for states 11 and above, but flak keeps it.
		switch (new_id)
		{
		case  9: // way point
			
			targetObject.x = waypointX;
			targetObject.y = waypointY;
			targetObject.distance = 99999;
			targetObject.vx = 0;
			targetObject.vy = 0;
			
			break;
			
		case 10: // flak
			
			targetObject.damage = 50;
			
			// Flak appears within -15..+16 degrees of the heading, at radius factor 63 to 70.
			angle = (random.nextInt() & 31) - 15;
			value = (random.nextInt() & 7) + 63;
			
			targetObject.x = sinDegCached(angle + heading) * value;
			targetObject.y = cosDegCached(angle + heading) * value;
			
			targetObject.vx = 0;
			targetObject.vy = 0;
			targetObject.distance = angle;
			
			activeFlak++;
			
			break;
				
		case 6: // player gun bullets
			
			targetObject.heading = heading;
			targetObject.vx = 6 * sinDegCached(heading);
			targetObject.vy = 6 * cosDegCached(heading);
			
			// Bullets start a quarter turn to one side of the heading and missiles a quarter turn
			// to the other side, each one velocity step ahead.
			targetObject.x = sinDegCached(heading + 90) + targetObject.vx;
			targetObject.y = cosDegCached(heading + 90) + targetObject.vy;
			
			targetObject.distance = 64;
			targetObject.timer = 10 + side;
			
			side = 1 - side;
			
			targetObject.damage = player.gunDamage;
			
			break;
		
		case 11: // player missile

			targetObject.heading = heading;
			targetObject.vx = 6 * sinDegCached(heading);
			targetObject.vy = 6 * cosDegCached(heading);

			targetObject.x = sinDegCached(heading - 90) + targetObject.vx;
			targetObject.y = cosDegCached(heading - 90) + targetObject.vy;

			targetObject.distance = 64;
			targetObject.lockIndex = owner;
			targetObject.timer = 30;

			targetObject.damage = player.mslDamage;
			
			break;

		case 13:
			
			targetObject.damage = bomberHitPoints;
		     // Bombers appear within -63..+64 degrees of the heading and face back toward the
		     // player; timer 2 makes them steer almost at once.
		     angle = (random.nextInt() & 127) - 63;
		     
		     targetObject.x = sinDegCached(angle + heading) * 64;
		     targetObject.y = cosDegCached(angle + heading) * 60;
		     targetObject.distance = angle;
		     targetObject.vy = 0;
		     targetObject.vx = 0;
		     targetObject.heading = (heading + 180) % 360;
		     targetObject.timer = 2;
		     
		     bomberSpawns++;
		     activeCount++;
			
			break;
			
		case 14:
			
			targetObject.damage = turretHitPoints;
			 // The Java remainder keeps the sign of nextInt, so this angle spans -359..359.
			 angle = random.nextInt() % 360;
		     targetObject.x = sinDegCached(angle + heading) * 64;
		     targetObject.y = cosDegCached(angle + heading) * 60;
		     targetObject.distance = angle;
		     targetObject.vy = 0;
		     targetObject.vx = 0;
		     targetObject.heading = heading;
		     targetObject.timer = 2;
		     
		     turretSpawns++;
		     activeCount++;
			
			break;

		case 12: // enemy missile

			targetObject.x = targets[owner].x;
			targetObject.y = targets[owner].y;
			targetObject.distance = approxDistance(targetObject.x, targetObject.y);

			// The missile aims at the player's position after this frame's offset. Its velocity
			// includes the offset, which cancels the subtraction done in projectTarget. Turret
			// shots use shotDamage; anything else uses missileDamage.
			targetObject.heading = atan2Deg(-targetObject.x + offsetX,
					-targetObject.y + offsetY);
			targetObject.vx = 3 * sinDegCached(targetObject.heading) + offsetX;
			targetObject.vy = 3 * cosDegCached(targetObject.heading) + offsetY;
			targetObject.timer = 30;

			targetObject.damage = targets[owner].state == 14 ? shotDamage : missileDamage; // turret else bomber

			activeMissiles++;
			
			break;
		}
		
		// The state is written last, so the slot only counts as occupied once its fields are set.
		targetObject.state = new_id;
	}
	
	//Draw labels
	
	// draw a string with background
	public void drawLabel(Graphics g, int x, int y, int col, String text)
	{
		g.setColor(col);
		// The background is 6 pixels wide per character and 11 high, starting 3 pixels above y.
		g.fillRect(x, y - 3, 6 * text.length(), 11);
		
		sprites.drawNumbers(g, x, y, text);
	}
	
	// set popup status
	public void setPopup(int x, int y, int color, String msg)
	{
		popupX = x;
		popupY = y;
		popupColor = color;
		
		popupText = msg;
	}
	
	// draw any popup text
	public void drawPopup(Graphics g)
	{
		// A popup shows for one frame, and colour 0 means none.
		if (popupColor > 0)
		{
			drawLabel(g, popupX, popupY, popupColor, popupText);
			popupColor = 0;
		}
	}
	
	// cos with a single-entry cache
    public int cosDegCached(int nValue)
    {
    	if (nValue == cachedCosInput)
    	{
    		return cachedCos;
    	}
    	
    	cachedCosInput = nValue;
    	// The argument is at most 90 - (-359) = 449 or as low as 90 - 718 = -628, both inside what
    	// sinDeg's double wrap accepts.
    	cachedCos = sinDeg(90 - nValue);
    	
    	return cachedCos;
    }
}
