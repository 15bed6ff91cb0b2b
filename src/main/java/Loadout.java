/**
 * Holds the player's money, mission counters and the ids of the chosen armor, missile and gun,
 * which writeTo and readFrom keep in a SaveStore as six integers in one fixed order. loadAll loads
 * each item's text file and copies the stats of the entry keyed by the chosen id through
 * TextScript.seekKey, which leaves the entry's label line for readLine. resetForMission then fills
 * hull, bullets and missiles to those maxima, and applyDamage wears the hull down during play.
 */
public class Loadout
{
	public int money, briefedMission, mission;
	public int gunId, missileId, armorId;
	public int maxHull, armDefense, repairPrice, hull, armorResale;
	public String armLabel;
	public int maxBullets, gunDamage, gunCoolTime, bulletPrice, bullets, gunResale;
	public String gunLabel;
	public int maxMissiles, mslDamage, mslCoolTime, missilePrice, missiles, missileResale;
	public String mslLabel;

	/**
	 * Copies the capacities set by applyArmor, applyGun and applyMissile, so it must run after loadAll.
	 */
	public void resetForMission() {
		hull = maxHull;
		bullets = maxBullets;
		missiles = maxMissiles;
	}

	public void readFrom(SaveStore store) {
		money = store.readInt();
		briefedMission = store.readInt();
		mission = store.readInt();
		gunId = store.readInt();
		missileId = store.readInt();
		armorId = store.readInt();
	}

	public void applyGun(TextScript text) {
		text.seekKey(gunId);
		gunDamage = text.values[0];
		maxBullets = text.values[1];
		gunCoolTime = text.values[2];
		bulletPrice = text.values[3];
		gunResale = text.values[4];
		gunLabel = text.readLine();
	}

	public void loadAll(TextScript text) {
		text.loadText("arm");
		applyArmor(text);
		text.loadText("msl");
		applyMissile(text);
		text.loadText("gun");
		applyGun(text);
	}

	public void applyMissile(TextScript text) {
		text.seekKey(missileId);
		mslDamage = text.values[0];
		maxMissiles = text.values[1];
		mslCoolTime = text.values[2];
		missilePrice = text.values[3];
		missileResale = text.values[4];
		mslLabel = text.readLine();
	}

	// Damage is reduced by the armor's defense value.
	public void applyDamage(int damage) {
		// Armor cuts the blow to damage²/(2·defense+damage) in integer math; e.g. 10 damage
		// against defense 5 removes 100/20 = 5 hull.
		hull -= damage * damage / (armDefense * 2 + damage);
	}

	public void applyArmor(TextScript text) {
		text.seekKey(armorId);
		maxHull = text.values[0];
		armDefense = text.values[1];
		repairPrice = text.values[2];
		armorResale = text.values[3];
		armLabel = text.readLine();
	}

	public void resetDefaults() {
		money = 1000;
		briefedMission = -1;
		mission = 0;
		armorId = missileId = gunId = 1;
	}

	public void writeTo(SaveStore store) {
		store.writeInt(money);
		store.writeInt(briefedMission);
		store.writeInt(mission);
		store.writeInt(gunId);
		store.writeInt(missileId);
		store.writeInt(armorId);
	}
}
