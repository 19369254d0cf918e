package org.solrefen.mycpd.export.pdf.writer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>This class provides an output stream that encodes the stream contents into
 * the ascii85 representation.</p>
 */
public class Ascii85OutputStream extends FilterOutputStream {
	/**
	 * Phase 4 means no group is open, so the next byte starts one. A value of -1 for groupIndex
	 * means no byte has been written yet.
	 */
	private int phase = 4;
	private int maxLineLength = -1;
	private int groupIndex = -1;
	private int accumulator0, accumulator1, accumulator2, accumulator3;
	private byte[] headerBytes, trailerBytes;
	private int lineBytes;

	public Ascii85OutputStream (OutputStream out) {
		super(out);
	}

	private void emit(int b) throws IOException {
		// Determine if we need to end a line.
		if (maxLineLength >= 0) {
			// Each line starts with the header bytes, which count toward maxLineLength.
			if (lineBytes == 0) {
				// Write out the header, if any.
				if (headerBytes != null) {
					out.write(headerBytes, 0, headerBytes.length);
					lineBytes = headerBytes.length;
				}
			}

			out.write(b);

			// Check for next end of line.
			lineBytes++;
			if (lineBytes >= maxLineLength) {
				out.write(trailerBytes, 0, trailerBytes.length);
				lineBytes = 0;
			}
		} else {
			out.write(b);
		}
	}

	/** Ensures that the stream is finished. */
	@Override
	public void close () throws IOException {
		// Flush the last, possibly partial, group.
		long v;
		// A partial group of n bytes gives n + 1 digits: phase 1 after one byte gives 2 digits,
		// phase 3 after three bytes gives 4. The 'z' short form is never used here.
		if (groupIndex >= 0) {
			v = accumulator3;
			accumulator2 += v / 85;
			v = accumulator2;
			accumulator1 += v / 85;
			v = accumulator1;
			accumulator0 += v / 85;
			v = accumulator0;
			groupIndex += v / 85;

			// output the 5-tuple
			v = groupIndex;
			emit(33 + (int)v);

			v = accumulator0 % 85;
			emit(33 + (int)v);

			if (phase > 1) {
				v = accumulator1 % 85;
				emit(33 + (int)v);

				if (phase > 2) {
					v = accumulator2 % 85;
					emit(33 + (int)v);

					if (phase > 3) {
						v = accumulator3 % 85;
						emit(33 + (int)v);
					}
				}
			}

			// Every encoded stream that has data ends with "~>".
			emit('~');
			emit('>');
		}

		// Make sure that the last line ends.
		if (lineBytes != 0) {
			out.write(trailerBytes, 0, trailerBytes.length);
		}
		out.close();
	}

	/** Accumulates a 4-tuple. */
	@Override
	public void write(int b) throws IOException {
		// Each byte is added straight into base-85 digits, with carries put off until the group is
		// output. 256 = 3*85 + 1, 256^2 = 9*85^2 + 6*85 + 1, and 256^3 = 27*85^3 + 27*85^2 + 9*85
		// + 1.
		b &= 0xff;
		// Phase changes (1 -> 2) (2 -> 3) (3 -> 4)
		int nextPhase = phase + 1;
		switch (phase) {
		case 1:
			accumulator1 += 9 * b;
			accumulator2 += 6 * b;
			accumulator3 += b;
			break;

		case 2:
			accumulator2 += 3 * b;
			accumulator3 += b;
			break;

		case 3:
			accumulator3 += b;
			break;

		default:
			if (groupIndex >= 0) {
				// Only a full group of four zero bytes becomes 'z'.
				if (groupIndex == 0 && accumulator0 == 0 && accumulator1 == 0
						&& accumulator2 == 0 && accumulator3 == 0) {
					emit('z');
				} else {
					// Carries run from the lowest digit up. groupIndex then holds the top digit,
					// which is below 85 for any 32-bit group.
					long v = accumulator3;
					accumulator2 += v / 85;
					v = accumulator2;
					accumulator1 += v / 85;
					v = accumulator1;
					accumulator0 += v / 85;
					v = accumulator0;
					groupIndex += v / 85;

					// Output the 5-tuple.
					v = groupIndex;
					emit(33 + (int)v);

					v = accumulator0 % 85;
					emit(33 + (int)v);

					v = accumulator1 % 85;
					emit(33 + (int)v);

					v = accumulator2 % 85;
					emit(33 + (int)v);

					v = accumulator3 % 85;
					emit(33 + (int)v);
				}
			}
			groupIndex = 0;
			accumulator0 = 27 * b;
			accumulator1 = accumulator0;
			accumulator2 = 9 * b;
			accumulator3 = b;
			nextPhase = 1;
			break;
		}

		// Advance to the next phase.
		phase = nextPhase;
	}
}
