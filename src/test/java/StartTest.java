import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest
{
	@Test
	public void startsAtTheStartMenuWithNothingFailing() throws Exception {
		MetalCombat game = Phone.start();
		Phone.waitFor("the logo hands on to the start menu", () -> game.screenId == 3);
		Phone.toStartChoice();
		String printed = Phone.printed();
		assertFalse(printed, printed.contains("Exception") || printed.contains("Error") || printed.contains("Ooops"));
	}

	@Test
	public void continueWithoutASaveShowsTheNoticeUntilAKey() throws Exception {
		Phone.toStartChoice();
		Phone.key(-2);
		Phone.waitFor("Continue is chosen", () -> Phone.game.selectedIndex == 1);
		Phone.softKeyTo(false, 3, 3);
		Phone.key(53);
		Phone.waitForScreen(3, 2);
		assertEquals(3, Phone.game.screenId);
	}
}
