import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Exit ends the MIDlet, so this runs in a JVM of its own. */
public class SystemExitTest
{
	@Test
	public void systemExitSavesBeforeTheMidletEnds() throws Exception {
		MetalCombat game = Phone.mainMenu();
		game.gameState.money = 2468;
		while (game.selectedIndex != 4)
			Phone.key(-2);
		Phone.softKeyTo(false, 12, 1);
		Phone.key(54);
		Phone.waitForScreen(12, 60);
		Phone.key(49);
		Phone.waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game);
		assertEquals(2468, MenusTest.savedInt(0));
	}
}
