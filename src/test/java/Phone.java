import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the game in MicroEmulator as the start command does (with an in-memory record
 * store), presses keys through the emulator's display and waits for the game's own state.
 */
public class Phone
{
	public static MetalCombat game;
	public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public static MetalCombat start() throws Exception {
		if (game == null) {
			System.setOut(new PrintStream(new Tee(System.out), true));
			System.setErr(new PrintStream(new Tee(System.err), true));
			org.microemu.app.Main.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MetalCombat"});
			waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof MetalCombat
				&& ((MetalCombat) MIDletBridge.getCurrentMIDlet()).gameCanvas != null);
			game = (MetalCombat) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	public static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Presses and releases a key, as the emulator's keypad does. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	/** Presses a soft key: the emulator hands the command on the screen to the game's listener. */
	public static void softKey(boolean left) throws Exception {
		Field field = MetalCombat.class.getDeclaredField(left ? "leftCommand" : "rightCommand");
		field.setAccessible(true);
		display().commandAction((Command) field.get(game), display().getCurrent());
		Thread.sleep(60);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting until " + what + " (screen " + (game == null ? -1 : game.screenId)
					+ ", state " + (game == null ? -1 : game.subState) + ")");
			Thread.sleep(10);
		}
	}

	public static void waitForScreen(int screen, int state) throws Exception {
		// The paint has taken the state on (lastSubState) and drawn its first frame, which reads its
		// text block, before the next paint counts frame 1.
		waitFor("screen " + screen + " state " + state, () -> game.screenId == screen && game.previousScreen == screen
			&& game.subState == state && game.lastSubState == state && game.frameCounter >= 1 && !game.inputLocked);
	}

	/** From the start menu's choice (screen 3, state 2), starts a new game and reaches the main menu. */
	public static void newGame() throws Exception {
		waitForScreen(3, 2);
		while (game.selectedIndex != 0)
			key(-2);
		softKey(false);
		waitForScreen(5, 1);
	}

	/**
	 * Starts the game if it is not running and brings it to the main menu (5, 1), through a new game
	 * the first time.
	 */
	public static MetalCombat mainMenu() throws Exception {
		start();
		waitFor("the logo ends", () -> game.screenId != 0);
		if (game.screenId == 3) {
			toStartChoice();
			newGame();
		}
		// Every way out of the main menu asks it to load its images again.
		game.reloadAssets = true;
		game.screenId = 5;
		waitForScreen(5, 1);
		return game;
	}

	public static void keyTo(int key, int screen, int state) throws Exception {
		key(key);
		waitForScreen(screen, state);
	}

	public static void softKeyTo(boolean left, int screen, int state) throws Exception {
		softKey(left);
		waitForScreen(screen, state);
	}

	/** Starts the game and passes the intro to the start menu's choice. */
	public static void toStartChoice() throws Exception {
		start();
		waitFor("the intro can be skipped", () -> game.screenId == 3 && game.previousScreen == 3 && (game.subState == 2
			|| game.subState == 0 && game.frameCounter >= 12));
		if (game.subState == 0)
			key(-5);
		waitForScreen(3, 2);
	}

	static class Tee extends OutputStream
	{
		private final OutputStream out;

		Tee(OutputStream out) {
			this.out = out;
		}

		public void write(int b) throws java.io.IOException {
			synchronized (printed) {
				printed.write(b);
			}
			out.write(b);
		}
	}
}
