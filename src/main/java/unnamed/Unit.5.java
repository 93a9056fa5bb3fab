package unnamed;

public final class Unit implements Entity {

	int kind;
	int slot;
	int ownerId;
	int flags;
	private int lifeCounter;
	int posX;
	int posY;
	int heading;
	long lastTime;
	byte[] attributes;
	short[] counters;
	int[] coords;
	private int animTick;
	int[] bounds = new int[4];
	byte kind2;
	int health;
	private int idleTicks;
	boolean active;
	boolean highlighted;
	int groupIndex = -1;
	static int spawnCount;
	static int baseY;
	static int cameraOriginY;
	static Unit selectedUnit;
	static Unit current;
	static boolean paused;
	private static int tickCount;
	static int inputFlags;
	private static long lastTime2;
	static int frameCounter;
	private static int cycleIndex;
	int cellIndex;
	int action;
	int frame;
	private int delayTicks;
	private MoveCandidate attachment;
	private int moveTimer;
	private static int spawnIndex;
	private static int turnCounter;
	private static short[][] pathCache = null;
	private static int minX;
	private static short[][] pairs;
	private static int anchorX;
	private static int anchorY;
	private static int curX;
	private static int curY;
	private static int moveDir;
	private static int attackPower;
	private static int attackRange;
	private static short[] effectTable;
	private static int buildCounter;
	private static int buildProgress;
	private static int fadeTarget;
	int velX;
	int velY;
	boolean removed;

	final boolean isInView() {

		int level = 0;
		int x = level + (posX >> 16);
		int y = level + (posY >> 16);

		int dx = x - Scene.cameraX;
		int dy = y - Scene.cameraY;

		// Strict bounds, so a unit exactly on the camera edge is out of view.
		if(dx > 0 && dx < Game.screenWidth && dy > 0 && dy < Game.screenHeight) return true;
		else return false;
	}

	final int getScreenY() {

		return posY - 786432;
	}

	private boolean hasTarget() {
		// Both components must be non-zero; movement along one axis alone returns false.
		return velX != 0 && velY != 0;
	}

	final void setFacing(int facing) {
		attributes[5] = (byte)facing;
		if(attributes[5] == 1) flags |= 1;
		else flags &= ~1;
	}

	private void updateAction2() {

		scheduleAction(attributes[16]);
	}

	private void scheduleAction(int code) {

		// Hidden sprites or screen state 4 skip the timers. Code 23 is the only code that leaves
		// the screen state unchanged.
		if(Scene.hideSprites || Game.getScreenState() == 4) {
			Game.setScreenState(5);
			return;
		}

		switch(code) {

			case 0, 7, 8, 9, 10, 11, 13, 14, 16, 21, 22, 24, 29 -> {
				Scene.checkTimers();
				Scene.timerDuration = 6000L;
			}

			case 1, 2, 3, 4 -> {
				Scene.checkTimers();
				Scene.timerDuration = Game.turnTime * 1000;
			}

			case 5, 6 -> {
				if(Game.actionCount >= getPriority() - 1 && coords[9] == 0 && !Game.turnLocked) {
					Scene.checkTimers();
					Scene.timerDuration = 6000L;
				}
			}

			case 12 -> {
				Scene.checkTimers();
				Scene.timerDuration = Game.turnTime * 1000;
			}

			case 15 -> {
				Scene.startTimer();
				Scene.checkTimers();
				Scene.timerDuration = 6000L;
			}

			case 17 -> {
				Scene.checkTimers();
				Scene.timerDuration = 25000L;
			}

			case 23 -> {
				return;
			}

			case 28 -> {
				Scene.checkTimers();
				Scene.timerDuration = 10000L;
			}
		}

		Game.setScreenState(5);
	}

	static boolean isEnemy(int typeA, int typeB) {

		// In mode 375 any two different types are hostile. Otherwise only type 0 against a
		// non-zero type is, so two non-zero types are allies.
		if(Game.gameMode == 375) {
			if(typeA != typeB) return true;
			else return false;

		} else {
			if(typeA == 0 && typeB != 0) return true;
			if(typeA != 0 && typeB == 0) return true;
			return false;
		}
	}

	static int randomDelay() {
		return Game.random(65, 70);
	}

	private Object getSprite() {

		return switch(attributes[3]) {
			case 1 -> Game.labelStyle1;
			case 2 -> Game.labelStyle2;
			case 0 -> Game.labelStyle0;
			default -> Game.labelStyle0;
		};
	}

	private static void setTypeSelected(int type, boolean selected) {

		for(int index = Scene.firstUnit; index < Scene.firstUnit + Scene.unitCount; ++index) {

			if(Scene.actorActive[index] == 1 && Scene.sceneActors[index].attributes[3] == type) {

				if(selected) {

					Scene.sceneActors[index].attributes[29] = 1;
					Game.showMessage(Game.getText(436));

					// groupIndex 0 to 9 selects text 422 to 431.
					if(Game.activeUnit.groupIndex < 10) Game.queueText(436, 422 + Game.activeUnit.groupIndex, 1);

				} else {
					Scene.sceneActors[index].attributes[29] = 0;
					Scene.refreshSelection();
				}
			}
		}
	}

	private void setWaitTimer() {

		int value;

		// coords[5] is a 16.16 fraction: 0.5 gives 29 + 5 = 34, and 1.0 or more is capped at 39.
		value = 29 + (11 * coords[5] >> 16);
		if(value > 39) value = 39;
		setAnimation(value);
	}

	final void releaseSlot() {

		// A count of -1 is never decremented.
		if(attributes[16] != -1 && Game.slotCounts[attributes[3]][attributes[16]] != -1) {
			Game.slotCounts[attributes[3]][attributes[16]]--;
			Game.onSlotReleased(this, attributes[16]);
		}

		if(attributes[16] != -1 && Game.slotCounts[attributes[3]][attributes[16]] == 0) {

			// Copied first because the loop can also match this unit, when it is kind 1 and not in
			// combat, and set its own attributes[16] to -1.
			byte target = attributes[16];

			for(int index = Scene.firstUnit; index < Scene.firstUnit + Scene.unitCount; ++index) {

				Unit other;

				if(Scene.actorActive[index] == 1 && (other = Scene.sceneActors[index]) != null && other.kind == 1 && !other.isInCombat() && other.attributes[3] == attributes[3] && other.attributes[16] == target)
					other.attributes[16] = -1;
			}
		}
	}

	private static int getRadius(int type) {

		int radius = 0;

		if(type == 0 || type == 1 || type == 13 || type == 2 || type == 4 || type == 3 || type == 29) radius = 655360;

		return radius;
	}

	final void markDirty() {
		attributes[22] = 1;
	}

	final void setType(int type) {

		// -1 picks the type from slot parity: even slots get 0, odd slots get 1.
		if(type == -1) attributes[3] = (byte)(slot % 2);
		else attributes[3] = (byte)type;

		attributes[12] = 1;

		if(attributes[3] != 0 && Game.gameMode == 0) {
			attributes[12] = 0;
			initTables();
		}
	}

	private void die() {

		if((flags & 0x18) == 0) {

			// Flag 0x8000 or kind2 15 removes the unit without sound, score or events.
			if((flags & 0x8000) != 0 || kind2 == 15) {
				Scene.removeActor(slot);
				return;
			}

			if(Game.killStreak > 1) Game.playSound(237);
			Game.triggerEffect(16);

			if(Game.activeUnit != null && Game.activeUnit.attributes[12] == 1 && isEnemy(attributes[3], Game.activeUnit.attributes[3])) {

				++Game.killStreak;
				++Game.killCount;

				if(attributes[20] == 1) {
					Game.awardBonus(6);
					Game.refreshScore();
				}
			}

			if(Game.activeUnit != null && slot == Game.activeUnit.slot) {
				Game.cameraFollow = false;
				Game.setScreenState(5);
			}

			// Event 63 is posted before the team size drops and event 67 after it.
			Scene.postEvent((short)63, this);
			--Game.teamSizes[attributes[3]];
			Scene.postEvent((short)67, this);

			if(Game.attackerIndex != -1) ++Scene.sceneActors[Game.attackerIndex].attributes[24];

			Scene.removeActor(slot);
		}
	}

	private void drawHint(int x, int y) {

		if(Game.isMenuOpen() && Game.activeUnit != null && Game.activeUnit == this) return;
		if(attributes[22] == 1 && Game.labelMode == 1) return;

		Game.drawLabel(coords[6], x, y - 50, 33, getSprite());
	}

	private void updateIdle() {

		if(this == Game.activeUnit) {

			if(attributes[21] == 1 && !Scene.hideSprites) {
				setAnimation(7);
				attributes[21] = 0;
				Game.cameraFollow = false;
				Game.setScreenState(5);
				return;
			}

			if(this == Game.activeUnit && !Game.cameraFollow && Game.actionCount < getPriority() && attributes[16] != -1)
				setState2((byte)3);

		} else {

			if(action == 7) {
				if(attributes[4] > counters[0]) setAnimation(Game.random(65, 70));

			} else if(isIdle()) {

				setAnimation(7);
				attributes[4] = 0;
				counters[0] = (short)Game.random(120, 200);
			}

			++attributes[4];
		}
	}

	private void updateTimed() {

		long elapsed;

		if(attributes[10] == 1) {

			if(Scene.cameraAtTarget) {
				setAnimation(56);
				attributes[10] = 0;
			}

		} else if(isIdle()) {

			elapsed = Clock.now() - lastTime2;

			switch(action) {

				case 56 -> {

					if(elapsed > 3500L) {
						setAnim(57);
						Scene.sendCommand((short)slot, (byte)1, (byte)20, (byte)1);
						lastTime2 = Clock.now();
					}

					// Both checks can pass in the same tick, so moveTo also runs on the tick that
					// switches to 57. lastTime2 is static and shared by all units.
					if(elapsed > 2500L) moveTo(coords[3], coords[4]);
				}

				case 57 -> {

					if(!Scene.hideSprites) {
						setState2((byte)7);
						attributes[21] = 1;
						Scene.removeActor(current.slot);

					} else setState2((byte)0);
				}
			}
		}
	}

	private void attack() {

		if(Clock.now() - lastTime >= 3000L || (inputFlags & 0x20) != 0) {
			++Game.actionCount;
			setState2((byte)0);
			updateAction2();
			return;
		}

		if(attributes[5] == 1) inputFlags |= 2;
		else inputFlags |= 1;

		if(coords[5] > 32768) setAnimation(43);
		else if(coords[5] < 32768) setAnimation(45);
		else setAnimation(44);

		int offset = -4;
		int step;
		int centerX;
		int centerY;

		if(coords[5] > 32768) {

			step = attributes[5] == 1 ? 11 : -11;

			// Raises or lowers the aim point by the rise of |step| at the slope sin(22)/cos(22).
			// Level aim (coords[5] == 0.5) keeps offset -4 and a longer step.
			offset = -4 - ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(step) << 16) >> 16) >> 16);

		} else if(coords[5] < 32768) {

			step = attributes[5] == 1 ? 11 : -11;
			offset = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(step) << 16) >> 16) >> 16);

		} else {
			step = attributes[5] == 1 ? 23 : -23;
		}

		centerX = (posX >> 16) + step / 2;
		centerY = (posY - 786432 >> 16) + offset;

		Scene.addParticle(posX >> 16, centerY, 12);
		Scene.addParticle(centerX, centerY, 12);

		if(offset == -4) Scene.addParticle(centerX + step / 2, centerY, 12);

		Scene.spawnEffect(15, 13, centerX << 16, centerY << 16);
		moveStep();
	}

	private void updateMovement() {

		if(coords[7] <= 0) {
			setState2((byte)0);
			attributes[16] = -1;
			Game.playSounds(226, 227);
			return;
		}

		attributes[19] = 0;

		if((inputFlags & 0x40) != 0) {
			nudge(0, -65536);
			attributes[19] = 1;
		}

		// Left wins when both direction bits are set. Each moving tick spends 0.5 of coords[7],
		// which is clamped at 0.
		if((inputFlags & 1) != 0) {
			nudge(-16384, 0);
			attributes[19] = 1;
			setFacing(-1);

		} else {
			if((inputFlags & 2) != 0) {
				nudge(16384, 0);
				attributes[19] = 1;
				setFacing(1);
			}
		}

		if((inputFlags & 0x20) != 0) {
			setState2((byte)0);
			attributes[16] = -1;
			Game.playSounds(226, 227);
		}

		setAnimation(41);

		if(attributes[19] == 1) {
			coords[7] -= 32768;
			if(coords[7] < 0) coords[7] = 0;
		} else setAnimation(87);
	}

	private void spawnChild() {

		Unit child = Scene.createUnit(10);
		child.posX = posX;
		child.posY = posY;
		child.cellIndex = 4;
		child.flags |= 64;
		child.flags |= 32;
		child.coords[0] = 11;
		child.action = -1;
		child.frame = 44;
	}

	private void checkLimit() {

		// Compares whole parts only, then clamps spawnCount to the capacity.
		if(spawnCount >> 16 >= attachment.capacity >> 16) {
			inputFlags |= 32;
			spawnCount = attachment.capacity;
		}
	}

	private boolean findTarget() {

		int attempts;
		boolean targetFound = false;

		Unit current;

		if(Game.slotCounts[attributes[3]][23] != 0 && moveTimer == -1) {

			for(int index = Scene.firstUnit; index < Scene.firstUnit + Scene.unitCount; ++index) {

				if(Scene.actorActive[index] != 1) continue;

				current = Scene.sceneActors[index];

				if(current != null && current.kind == 1 && !current.isInCombat() && current.attributes[3] == 0) {

					for(attempts = 0; ; ++attempts) {

						// Spot up to 30 units to either side of the unit and 10 to 40 units above
						// it.
						baseY = current.posX + Game.random(-1966080, 1966080);
						cameraOriginY = current.posY - Game.random(655360, 2621440);
						targetFound = true;

						if(isPassable(baseY << 16, cameraOriginY << 16)) targetFound = false;
						if(findGroundY(baseY >> 16, cameraOriginY >> 16, false) >= Scene.bottomLimit) targetFound = false;
						if(attempts >= 4 || targetFound) break;
					}

					// Only a spot found within the first four tries is used; one found on the
					// fifth try is dropped.
					if(attempts < 4) {

						// From here baseY holds the x coordinate and cameraOriginY the y, both in
						// whole units.
						baseY >>= 16;
						cameraOriginY >>= 16;

						setPath((byte)39, (byte)-1);
						return true;
					}
				}
			}
		}

		return false;
	}

	private void setPath(int index, byte dir) {

		if(index == 0) {
			setPath(dir, (byte)-1);
			return;
		}

		moveDir = effectTable[index * 3 + 2];
		anchorX = effectTable[index * 3] << 16;
		anchorY = effectTable[index * 3 + 1] << 16;
		curX = anchorX;
		curY = anchorY;

		setPath((byte)38, dir);
	}

	private void scoreTargets(MoveCandidate candidate, boolean something) {

		int x = candidate.posX >> 16;
		int y = candidate.posY >> 16;
		int width = 0;
		int height = 0;
		int weight = 0;

		Unit other;

		switch(candidate.type) {

			case 10 -> {

				int scale = -(int)((long)393216L * Game.sin(90) >> 16);
				int scale2 = (int)((long)scale * (scale + 65536) >> 16) / 2;

				y = (candidate.posY - scale2) >> 16;
				width = candidate.direction * Game.weaponStats[13][3];
				height = scale2 >> 16;
			}

			case 14 -> {

				x = (candidate.posX >> 16) + (candidate.direction << 2);
				if(candidate.direction == -1) x -= Game.weaponStats[22][3];
				width = Game.weaponStats[22][3];
				height = Game.weaponStats[22][3];
				candidate.scaleFactor = 36044;
			}

			case 11 -> {

				x = (candidate.posX >> 16) + (candidate.direction << 2);
				if(candidate.direction == -1) x -= Game.weaponStats[23][3];

				width = Game.weaponStats[23][3];
				height = Game.weaponStats[23][3];
				candidate.scaleFactor = 32768;
			}

			case 22 -> {

				x = (candidate.posX >> 16) + (candidate.direction << 1);
				y = (candidate.posY >> 16) - 25;
				if(candidate.direction == -1) x -= 14;
				width = 14;
				height = 25;
			}
		}

		if(width < 0) {
			x = x + width;
			width = -width;
		}

		int enemyWeight = 0;
		int alliedWeight = 0;
		weight = candidate.damage;

		for(int index = Scene.firstUnit; index < Scene.firstUnit + Scene.unitCount; ++index) {

			boolean match;

			if(Scene.actorActive[index] == 1 && (other = Scene.sceneActors[index]) != null && other.kind == 1 && !other.isInCombat() && other != this) {

				match = false;

				if(candidate.type != 14 && candidate.type != 11) {

					if(Game.intersects(x, y, width, height, (other.posX >> 16) + other.bounds[0], (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1]))
						match = true;

				} else {

					Game.vector[0] = other.posX - candidate.posX;
					Game.vector[1] = other.posY - 786432 - candidate.posY;
					if((Game.length(Game.vector) >> 16) < width) match = true;
				}

				if(match) {

					// The weights cross over from their names: a non-hostile unit in range adds
					// five times the damage to risk, while a hostile unit adds the damage once to
					// gain.
					if(!isEnemy(attributes[3], other.attributes[3])) enemyWeight = enemyWeight + weight * 5;
					else alliedWeight += weight;
				}
			}
		}

		candidate.gain = alliedWeight;
		candidate.risk = enemyWeight;
	}

	private void computeInfluence(MoveCandidate candidate, boolean something) {

		int targetX = candidate.targetX;
		int targetY = candidate.targetY;
		int nearWeight = candidate.edgeDamage;
		int farWeight = candidate.damage;
		int alliedWeight = 0;
		int enemyWeight = 0;
		int distance = 0;
		int score = 0;

		// A zero radius returns at once and leaves gain and risk as they were.
		if(candidate.radius == 0) return;

		for(int index = Scene.firstUnit; index < Scene.firstUnit + Scene.unitCount; ++index) {

			Unit other;

			if(Scene.actorActive[index] != 1) continue;

			other = Scene.sceneActors[index];

			if(other.kind != 1) continue;

			int ox = other.posX;
			int oy = other.posY;

			Game.vector[0] = ox - targetX;
			Game.vector[1] = oy - targetY;

			if((distance = Game.length(Game.vector)) > candidate.radius) continue;

			score = nearWeight << 16;
			// Linear falloff from damage at the target to edgeDamage at the radius. For example,
			// damage 50, edgeDamage 10, radius 100 and distance 50 give 10 + 40 * 0.5 = 30.
			score += (int)((long)(farWeight - nearWeight << 16) * (int)(((long)candidate.radius - distance << 16) / candidate.radius) >> 16);

			if(score >> 16 <= 0) continue;

			long shifted = (long)score << 16;
			// Divides by 1 + 2 * (100 - d) / 100, where d is the vertical distance to bottomLimit.
			// A unit on the limit keeps a third of its score; one 100 units away keeps all of it.
			score = (int)(shifted / (Game.mulFixed((6553600 - Math.abs((Scene.bottomLimit << 16) - oy)) / 100, 131072) + 65536));

			int penalty = 0;

			// Hostile units count toward gain, doubled when their attributes[12] is 1. Non-hostile
			// units count three times toward risk. The loop does not skip this unit itself.
			if(!isEnemy(attributes[3], other.attributes[3])) penalty += 2;

			if(penalty == 0) {

				if(other.attributes[12] == 1)
					score <<= 1;

				alliedWeight += score;

			} else {

				enemyWeight += score * (penalty + 1);
			}
		}

		candidate.gain = alliedWeight;
		candidate.risk = enemyWeight;
	}

	private void advance(int x, int y, int distance, int limit) {

		walkPath(x, y, distance, limit, true);
	}

	// Searches the ground reachable from (x, y) in the given direction; with record set,
	// the start point is stored in pairs.
	private void walkPath(int x, int y, int distance, int limit, boolean record) {

		int penalty;

		if(distance == 0) return;

		if(hasTarget()) return;

		if(buildCounter >= 2048) return;

		if(!isPassable(x, y + 65536)) return;

		// minX bounds the writes into pairs, and hasPair below stops the search from revisiting a
		// point.
		if(minX >= 4080 || turnCounter >= 112) return;

		if(hasPair(x, y)) return;

		if(++fadeTarget >= 16) {
			fadeTarget = 0;
			addSegment(x >> 16, y >> 16);
		}

		// Only the first walk records points; walks started from an arc landing pass false.
		if(record) {
			pairs[minX][0] = (short)(x >> 16);
			pairs[minX][1] = (short)(y >> 16);
			++minX;
		}

		addVertex(x, y, distance);

		switch(searchPosition(distance * 131072, x, y)) {

			case -1: {

				int scale = 0;

				// Searches up to buildProgress units downward for a passable row. A row whose
				// penalty exceeds the limit ends the search.
				while(scale < buildProgress) {

					if(isPassable(x, y + (scale + 1 << 16))) break;

					if(getCrowdPenalty(x, y + (++scale << 16)) > limit) scale = buildProgress;
				}

				if(scale >= buildProgress || hasPair(x, y + (scale << 16))) {
					attackPower = 8;
					break;
				}

				addVertex(x, y, 4);

				attackPower = 0;

				advance(x, y + (scale << 16), distance, limit);

				attackPower = 0;

				advance(x, y + (scale << 16), -distance, limit);

				attackPower = 0;

				--turnCounter;

			} break;

			case 0: {

				attackPower = 16;
			} break;

			case 1: {

				x = coords[0];
				y = coords[1];

				attackPower = 0;

				// The penalty found here becomes the limit for the next step, so the cost along a
				// path can never rise.
				if((penalty = getCrowdPenalty(x, y)) <= limit) advance(x, y, distance, penalty);
				else attackPower = 8;
			} break;
		}

		--turnCounter;

		// attackRange is static, so it counts across the whole recursion. The four arc sweeps run
		// only on the call where it reaches attackPower (8 after a blocked step, 16 after result
		// 0); every other call returns here.
		if(attackPower > 0 && ++attackRange >= attackPower) {

			attackPower = 0;
			attackRange = 0;
		} else return;

		addVertex(x, y, distance << 1);

		sweepLeft(x, y, distance, limit);

		--turnCounter;

		attackPower = 0;
		attackRange = 0;

		addVertex(x, y, distance * 3);

		sweepRight(x, y, distance, limit);

		--turnCounter;

		attackPower = 0;
		attackRange = 0;

		addVertex(x, y, distance * -2);

		sweepLeft(x, y, -distance, limit);

		--turnCounter;

		attackPower = 0;
		attackRange = 0;

		addVertex(x, y, distance * -3);

		sweepRight(x, y, -distance, limit);

		--turnCounter;

		attackPower = 0;
		attackRange = 0;
	}

	private void sweepLeft(int x, int y, int distance, int limit) {

		slideAlong(x, y,

				(int)((long)393216L * Game.cos(65) >> 16) * distance,
				-(int)((long)393216L * Game.sin(65) >> 16),

				distance,

				limit
		);
		return;
	}

	private void sweepRight(int x, int y, int distance, int limit) {

		slideAlong(x, y,

				(int)((long)589824L * Game.cos(85) >> 16) * distance,
				-(int)((long)589824L * Game.sin(85) >> 16),

				distance,

				limit
		);
	}

	// Traces a falling arc from (x, y) with start velocity (dx, dy); where the arc meets the
	// ground steeply and the spot below holds, the path search goes on both ways from there.
	private void slideAlong(int x, int y, int dx, int dy, int distance, int limit) {

		boolean flag;
		int scale = 65536;

		int startX = x >> 16;
		int startY = y >> 16;
		int prevY = y;

		int scale2, nextX, nextY, stepY, speedY;
		int direction;

		while(scale < 4194304) {

			scale2 = (int)((long)(scale + 65536) * scale >> 16);

			nextX = x + (int)((long)dx * scale >> 16);
			// Arc position after t steps (t = 1..63): x + dx*t and y + dy*t + t(t+1)/4. With t = 2
			// the drop from gravity is 1.5 units.
			nextY = y + (int)((long)dy * scale >> 16) + (int)((long)32768 * scale2 >> 16) / 2;

			stepY = nextY - prevY;
			prevY = nextY;

			// Lands on the first step that falls at least one whole unit onto a point where
			// isPassable holds.
			if(stepY >= 65536 && isPassable(nextX, nextY)) {

				if(startX == nextX >> 16 && startY == nextY >> 16) return;

				speedY = dy + scale + 65536;

				if(Math.abs(dx) >= Math.abs(speedY)) {
					direction = 1;
					if(dx < 0) direction = 0;
				} else {
					direction = 2;
					if(speedY > 0) direction = 3;
				}

				// Only a landing where the vertical speed dominates starts new walks; a horizontal
				// hit ends the arc.
				if(direction != 0 && direction != 1) {

					int targetX = nextX - dx;
					int targetY = nextY - speedY;

					int count = 1;

					while(!isPassable(targetX, targetY) && count != 0) {

						targetY += 65536;

						// The downward scan stops at the first passable point or when it leaves
						// rows 0 to mapHeight + mapExtraHeight.
						if(targetY >> 16 >= 0 && targetY >> 16 < Scene.mapHeight + Scene.mapExtraHeight) count = 1;
						else count = 0;
					}

					if(hasPair(targetX, targetY)) return;

					Unit current = this;

					final int offsets = 3;

					int offset = 0;
					int stateValue = 65536;

					int ox = targetX;
					int oy = targetY;

					flag = true;

					while(offset < offsets) {

						if(current.searchPosition(-stateValue, ox, oy) != 1) {
							flag = false;
							break;
						}

						if(Math.abs(0) > 262144) {
							flag = false;
							break;
						}

						++offset;
					}

					if(flag) {

						offset = 0;

						while(offset < offsets) {

							if(current.searchPosition(stateValue, ox, oy) != 1) {
								flag = false;
								break;
							}

							if(Math.abs(0) > 262144) {
								flag = false;
								break;
							}

							++offset;
						}

						if(flag) {

							walkPath(targetX, targetY, distance, limit, false);
							walkPath(targetX, targetY, -distance, limit, false);
						}
					}

					return;
				}

				return;
			}

			scale = scale + 65536;
		}
		return;
	}

	// Cost of standing at (x, y): closeness to props of kind 16 and depth below the bottom limit.
	private int getCrowdPenalty(int x, int y) {

		int y2 = y >> 16;

		int penalty = 0;
		final int threshold = 28;

		for(int index = Scene.firstProp; index < Scene.firstProp + Scene.propCount; index++) {

			Unit other = Scene.sceneActors[index];

			if(Scene.actorActive[index] != 1 || other == null || other.kind != 16) continue;

			int ox = other.posX;
			int oy = other.posY;

			// Manhattan distance in whole units. A kind-16 prop 10 units away adds 28 - 10 = 18.
			int dx = Math.abs(x - ox >> 16);
			int dy = Math.abs(y - oy >> 16);

			int dist;
			if((dist = dx + dy) < threshold) penalty += threshold - dist;
		}

		int row = y2;

		int margin = Scene.bottomLimit - 8;

		// Each row below bottomLimit - 8 adds 10, so a row 3 below that margin adds 30.
		if(row <= margin) return penalty;
		else return penalty += (row - margin) * 10;
	}
}
