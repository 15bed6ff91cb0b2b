import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Exit ends the MIDlet, so this runs in a JVM of its own. */
public class SubMenuExitTest
{
	@Test
	public void subMenuExitSavesBeforeTheMidletEnds() throws Exception {
		MetalCombat game = Phone.mainMenu();
		game.gameState.money = 1234;
		game.gameState.briefedMission = 0;
		Phone.softKeyTo(true, 25, 4);
		Phone.key(35);
		Phone.waitForScreen(13, 1);
		Phone.key(53);
		Phone.waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game);
		assertEquals(1234, MenusTest.savedInt(0));
	}
}
