public class Loadout
{
	public int credits, stage, score;
	public int gunOffset, mslOffset, armOffset;
	public int armCapacity, armDefense, armWeight, armCurrent, armCost;
	public String armLabel;
	public int gunAmmo, gunRate, gunRange, gunSpread, gunCurrent, gunCost;
	public String gunLabel;
	public int mslCapacity, mslDamage, mslRange, mslSpeed, mslCurrent, mslCost;
	public String mslLabel;

	/**
	 * Copies the capacities set by loadArm, loadGun and loadMsl, so it must run after loadAll.
	 */
	public void resetCurrent() {
		armCurrent = armCapacity;
		gunCurrent = gunAmmo;
		mslCurrent = mslCapacity;
	}

	public void readFrom(SaveStore store) {
		credits = store.readInt();
		stage = store.readInt();
		score = store.readInt();
		gunOffset = store.readInt();
		mslOffset = store.readInt();
		armOffset = store.readInt();
	}

	public void loadGun(TextScript text) {
		text.seekKey(gunOffset);
		gunRate = text.values[0];
		gunAmmo = text.values[1];
		gunRange = text.values[2];
		gunSpread = text.values[3];
		gunCost = text.values[4];
		gunLabel = text.readLine();
	}

	/**
	 * Each loadText replaces the shared buffer, so each seek must follow its own file's load.
	 */
	public void loadAll(TextScript text) {
		text.loadText("arm");
		loadArm(text);
		text.loadText("msl");
		loadMsl(text);
		text.loadText("gun");
		loadGun(text);
	}

	public void loadMsl(TextScript text) {
		text.seekKey(mslOffset);
		mslDamage = text.values[0];
		mslCapacity = text.values[1];
		mslRange = text.values[2];
		mslSpeed = text.values[3];
		mslCost = text.values[4];
		mslLabel = text.readLine();
	}

	// Damage is reduced by the armor's defense value.
	public void applyDamage(int damage) {
		// Lost armor is damage * damage / (2 * armDefense + damage), so with armDefense 5 a hit of
		// 10 removes 100 / 20 = 5. armDefense and damage must not both be zero.
		armCurrent -= damage * damage / (armDefense * 2 + damage);
	}

	public void loadArm(TextScript text) {
		text.seekKey(armOffset);
		armCapacity = text.values[0];
		armDefense = text.values[1];
		armWeight = text.values[2];
		armCost = text.values[3];
		armLabel = text.readLine();
	}

	public void resetDefaults() {
		credits = 1000;
		stage = -1;
		score = 0;
		// All three items start at key 1 in their text files.
		armOffset = (mslOffset = gunOffset = 1);
	}

	/**
	 * Field order must match readFrom. Only the offsets are saved; item stats are rebuilt by
	 * loadAll.
	 */
	public void writeTo(SaveStore store) {
		store.writeInt(credits);
		store.writeInt(stage);
		store.writeInt(score);
		store.writeInt(gunOffset);
		store.writeInt(mslOffset);
		store.writeInt(armOffset);
	}
}
