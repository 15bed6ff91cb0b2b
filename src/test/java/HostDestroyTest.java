import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** The host's destroy ends the MIDlet, so this runs in a JVM of its own. */
public class HostDestroyTest
{
	@Test
	public void theHostsDestroySavesTheGame() throws Exception {
		MetalCombat game = Phone.mainMenu();
		game.gameState.money = 1357;
		MIDletBridge.getMIDletAccess(game).destroyApp(true);
		assertEquals(1357, MenusTest.savedInt(0));
	}
}
