// Stands in for the H.264 bit reader media.codec.avc.nal.bits.BitReader: bits, bytes and Exp-Golomb codes from a stream.
package media.codec.avc.nal.bits;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitReader {
	private final InputStream in;
	private int current;
	private int bitsLeft;

	public BitReader(InputStream in) {
		this.in = in;
	}

	/** Goes back to the stream's mark (the start of a byte array stream) and drops any part-read byte. */
	public void reset() throws IOException {
		in.reset();
		bitsLeft = 0;
	}

	private int readBits(int count) throws IOException {
		int value = 0;
		for (int n = 0; n < count; n++) {
			if (bitsLeft == 0) {
				current = in.read();
				if (current < 0)
					throw new EOFException();
				bitsLeft = 8;
			}
			bitsLeft--;
			value = (value << 1) | ((current >> bitsLeft) & 1);
		}
		return value;
	}

	/** The next 8 bits, 0 to 255. */
	public int readByte() throws IOException {
		return readBits(8);
	}

	/** An unsigned Exp-Golomb code. */
	public int readUE() throws IOException {
		int zeros = 0;
		while (readBits(1) == 0)
			zeros++;
		return (1 << zeros) - 1 + readBits(zeros);
	}
}
