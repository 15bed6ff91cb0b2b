/**
 * Mutable record for one radar slot; the tests treat state 0 as a free slot.
 */
public class Target
{
	public int state;
	public int x, y;
	public int vx, vy;
	public int heading, distance;
	public int timer, damage;
	public int lockIndex, depth;
	public int screenX, screenY;
}
