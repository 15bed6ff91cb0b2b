/*
 * Parses a small text resource, read once into a 1000-byte buffer, made of entries that each start
 * with '<' and a numeric key, carry '+'-prefixed numbers on that same line, and are followed by
 * text lines. seekKey locates an entry through findKey, collects its numbers into values and
 * leaves pos at the next line. readLine then returns the entry's text lines one at a time until it
 * meets the next '<'.
 */
import java.io.InputStream;

public class TextScript
{
	public ImageBank owner = null;
	public int selectedItem = 1;
	public int itemCount = 0;
	public int lineCount;
	public int length;
	public int pos;
	public byte[] buffer = new byte[1000];
	public int[] values = new int[9];
	public int currentKey = -1;
	public int lastValue = -1;

	public boolean seekKey(int key) {
		int index = 0;
		if (currentKey != key) {
			selectedItem = 1;
			itemCount = 0;
			currentKey = key;
		}

		lastValue = 0;
		for (int i = 0; i < 9; ++i)
			values[i] = 0;

		pos = findKey(key);
		if (pos == -1) {
			pos = 0;
			return false;
		}

		while (skipTo('+')) {
			lastValue = values[index++] = parseNumber(pos);
		}

		// skipTo stops one byte before the newline, so adding two moves pos to the start of the
		// following line.
		pos += 2;
		return true;
	}

	public TextScript(ImageBank owner) {
		this.owner = owner;
	}

	public void loadText(String base) {
		String path = "/text/" + base + ".txt";
		try {
			InputStream in = getClass().getResourceAsStream(path);
			length = in.read(buffer);
			buffer[length] = 0;
			in.close();
		} catch (Exception ignored) {}
		countLines();
		pos = 0;
	}

	public int parseNumber(int start) {
		int result = 0;
		int i = start;

		// Non-digits are skipped first, so when started on '<' this reads the key that follows;
		// pos ends just after the last digit.
		while (i < length && (buffer[i] < '0' || buffer[i] > '9'))
			++i;

		while (i < length && (buffer[i] >= '0' && buffer[i] <= '9')) {
			result = result * 10 + (buffer[i] - '0');
			++i;
		}

		pos = i;
		return result;
	}

	public String readLine() {
		String text = null;
		int i = pos;
		while (i < length) {
			if (buffer[i] == '<') {
				pos = i;
				return null;
			}
			if (buffer[i] == '\n') {
				text = new String(buffer, pos, i - pos);
				break;
			}
			++i;
		}
		// A last line with no newline ends at the buffer's end.
		if (i == length && i > pos)
			text = new String(buffer, pos, i - pos);
		pos = i + 1;
		return text;
	}

	public int findKey(int key) {
		for (int i = 0; i < length; ++i) {
			if (buffer[i] == '<' && parseNumber(i) == key)
				return i;
		}
		return -1;
	}

	public void countLines() {
		lineCount = 0;
		for (int i = 0; i < length; ++i) {
			if (buffer[i] == '\n')
				++lineCount;
		}
		currentKey = -1;
	}

	public boolean skipTo(char target) {
		int i = pos;
		while (i < length) {
			if (buffer[i] == '\n') {
				pos = i - 1;
				return false;
			}
			if (buffer[i] == target)
				break;
			++i;
		}
		pos = i;
		// The buffer's end closes the line too, with no target found.
		return i < length;
	}
}
