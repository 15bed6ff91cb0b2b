/*
 * Checks the first start and chunk loading. startsAtTheStartMenuWithNothingFailing scans all
 * console output captured by Phone for failure words. continueWithoutASaveShowsTheNoticeUntilAKey
 * checks that Continue without a saved record shows a notice and then returns to the choice.
 * chunksAreReadWhenTheStreamGivesFewerBytesThanAsked makes the image bank's stream return at most
 * 7 bytes per read, so decoding must loop until each read is filled.
 */
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
		// The whole captured output is the failure message, so a failing run shows what was
		// printed.
		assertFalse(printed, printed.contains("Exception") || printed.contains("Error") || printed.contains("Ooops"));
	}

	@Test
	public void continueWithoutASaveShowsTheNoticeUntilAKey() throws Exception {
		Phone.toStartChoice();
		for (int round = 0; round < 2; ++round) {
			// A store left without its record, as by a save whose write failed, is no saved game either.
			if (round == 1)
				RecordStore.openRecordStore("ZRGD", true).closeRecordStore();
			Phone.key(-2);
			Phone.waitFor("Continue is chosen", () -> Phone.game.selectedIndex == 1);
			// Continue without a save opens the notice (3, 3), and '5' returns to the choice (3,
			// 2).
			Phone.softKeyTo(false, 3, 3);
			Phone.key(53);
			Phone.waitForScreen(3, 2);
			assertEquals(3, Phone.game.screenId);
		}
	}

	@Test
	public void chunksAreReadWhenTheStreamGivesFewerBytesThanAsked() throws Exception {
		Phone.start();
		ImageBank bank = new ImageBank();
		bank.loadChunks("/main_0");
		// The stream is replaced after loadChunks, so only decodeImage's reads are limited to 7
		// bytes at a time.
		bank.stream = new FilterInputStream(bank.stream) {
			public int read(byte[] buffer, int offset, int length) throws IOException {
				return super.read(buffer, offset, Math.min(length, 7));
			}
		};
		// The nearest flak, 14x14, past a skip of more than 1000 bytes.
		Image flak = bank.decodeImage(12);
		assertEquals(14, flak.getWidth());
		assertEquals(14, flak.getHeight());
	}
}
