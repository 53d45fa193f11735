/*
 * Reads a whole GIF stream into memory, then decodes it block by block into full-size ARGB
 * bitmaps, one per image block. Each image is drawn onto one shared canvas, after the previous
 * frame's disposal is applied, and that canvas is copied into a Bitmap. Graphics control
 * extensions set the delay, disposal and transparent index for the next image only. Callers run
 * read() first; the getters then index the frame and delay lists, which grow in step.
 */
package com.valdaza.file.manager.viewer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) into full-size frames, with each frame's delay and the loop count of
 * the NETSCAPE2.0 extension.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private byte[] mData;
	private int mPos;
	private int mWidth, mHeight;
	/** 0 = forever; a GIF without the looping extension plays once. */
	private int mLoopCount = 1;
	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final List<Integer> mDelays = new ArrayList<Integer>();

	/**
	 * Reads and closes the stream. Returns STATUS_OK, STATUS_FORMAT_ERROR for data that is not a
	 * GIF (or ends early), or STATUS_OPEN_ERROR if the stream can't be read.
	 */
	public int read(InputStream is) {
		mFrames.clear();
		mDelays.clear();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			// Stops at end of stream (-1) and also on a zero-length read.
			while ((length = is.read(buffer)) > 0)
				bytes.write(buffer, 0, length);
			is.close();
			mData = bytes.toByteArray();
		} catch (Exception e) {
			return STATUS_OPEN_ERROR;
		} finally {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
		try {
			decode();
		} catch (RuntimeException e) {
			return STATUS_FORMAT_ERROR;
		}
		return mFrames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrame(int n) {
		return mFrames.get(n);
	}

	/**
	 * Delay of frame n in milliseconds.
	 */
	public int getDelay(int n) {
		return mDelays.get(n);
	}

	public int getLoopCount() {
		return mLoopCount;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	private int readByte() {
		return mData[mPos++] & 0xff;
	}

	private int readShort() {
		// Little-endian: bytes 0x0A then 0x01 give 266.
		return readByte() | (readByte() << 8);
	}

	private int[] readColorTable(int size) {
		// Always 256 entries, so any pixel byte is a valid index; entries beyond size stay 0,
		// fully transparent black.
		int[] table = new int[256];
		for (int i = 0; i < size; i++)
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		return table;
	}

	/**
	 * Joins the data sub-blocks that follow (each a length byte, up to a zero length).
	 */
	private byte[] readBlocks() {
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			blocks.write(mData, mPos, size);
			mPos += size;
		}
		return blocks.toByteArray();
	}

	private void decode() {
		mPos = 0;
		mLoopCount = 1;
		if (!new String(mData, 0, 3).equals("GIF"))
			throw new IllegalArgumentException("not a GIF");
		// Skips the "87a"/"89a" version after the signature.
		mPos = 6;
		mWidth = readShort();
		mHeight = readShort();
		int packed = readByte();
		// Skips the background colour index and the aspect byte.
		mPos += 2;
		// The low three bits n give 2 << n colours of three RGB bytes each; n = 2 gives 8 colours,
		// 24 bytes.
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : new int[256];
		int[] canvas = new int[mWidth * mHeight];
		int[] saved = null;
		int delay = 0, disposal = 0, transparent = -1;
		int[] lastRect = null;
		int lastDisposal = 0;
		while (true) {
			int block = readByte();
			if (block == 0x3b) {
				return;
			} else if (block == 0x21) {
				int label = readByte();
				byte[] ext = readBlocks();
				if (label == 0xf9 && ext.length >= 4) {
					// Disposal is bits 2 to 4 of the packed byte; the delay is in hundredths of a
					// second, so a stored 5 becomes 50 ms.
					disposal = (ext[0] >> 2) & 7;
					transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
					delay = ((ext[1] & 0xff) | ((ext[2] & 0xff) << 8)) * 10;
				} else if (label == 0xff && ext.length >= 14 && new String(ext, 0, 11).equals("NETSCAPE2.0")) {
					// Bytes 12 and 13 follow the 11-byte identifier and the sub-block id byte.
					mLoopCount = (ext[12] & 0xff) | ((ext[13] & 0xff) << 8);
				}
			} else if (block == 0x2c) {
				int left = readShort(), top = readShort(), w = readShort(), h = readShort();
				packed = readByte();
				int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
				int minCodeSize = readByte();
				byte[] pixels = decodeLzw(minCodeSize, readBlocks(), w * h);
				// the previous frame leaves as its disposal says: 2 clears its area, 3 restores
				if (lastDisposal == 2)
					fill(canvas, lastRect, 0);
				else if (lastDisposal == 3 && saved != null)
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				// Saved before this frame is drawn, so its disposal 3 brings back the canvas as it
				// was before it.
				if (disposal == 3)
					saved = canvas.clone();
				for (int row = 0; row < h; row++) {
					int y = top + ((packed & 0x40) != 0 ? interlacedRow(row, h) : row);
					// Pixels past the logical screen's edges are skipped instead of written into
					// other rows.
					for (int x = 0; x < w && y < mHeight; x++) {
						int index = pixels[row * w + x] & 0xff;
						if (index != transparent && left + x < mWidth)
							canvas[y * mWidth + left + x] = table[index];
					}
				}
				mFrames.add(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
				mDelays.add(delay);
				lastRect = new int[] { left, top, w, h };
				lastDisposal = disposal;
				// Resets so a later image without its own control extension gets no delay,
				// disposal or transparency.
				delay = 0;
				disposal = 0;
				transparent = -1;
			} else {
				throw new IllegalArgumentException("unknown block " + block);
			}
		}
	}

	private void fill(int[] canvas, int[] rect, int color) {
		for (int y = rect[1]; y < rect[1] + rect[3] && y < mHeight; y++) {
			for (int x = rect[0]; x < rect[0] + rect[2] && x < mWidth; x++)
				canvas[y * mWidth + x] = color;
		}
	}

	/**
	 * Interlaced images store rows 0, 8, 16.., then 4, 12.., then 2, 6.., then 1, 3..
	 */
	private static int interlacedRow(int row, int height) {
		int[] starts = { 0, 4, 2, 1 }, steps = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// Rows in a pass round up: for height 10 the passes hold 2, 1, 2 and 5 rows, so stored
			// row 3 falls in the third pass and maps to image row 2.
			int rows = (height - starts[pass] + steps[pass] - 1) / steps[pass];
			if (row < rows)
				return starts[pass] + row * steps[pass];
			row -= rows;
		}
		return row;
	}

	/**
	 * Variable-length-code LZW, as GIF packs it: codes of minCodeSize+1 bits growing to 12, a
	 * clear code and an end code.
	 */
	private static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) {
		byte[] out = new byte[pixelCount];
		// With minCodeSize 2, clear is 4, end is 5, the first new code is 6 and codes start at 3
		// bits.
		int clear = 1 << minCodeSize, end = clear + 1;
		int codeSize = minCodeSize + 1, next = clear + 2;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		// One more than the table, since a code's string can be 4096 bytes plus the extra first
		// byte of the code-not-yet-defined case.
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int old = -1, count = 0, bits = 0, datum = 0, pos = 0;
		byte first = 0;
		while (count < pixelCount) {
			// Codes are packed least significant bit first.
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			if (bits < codeSize)
				break;
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			// After a clear the first code is a single root byte and adds no table entry.
			if (old == -1) {
				out[count++] = suffix[code];
				old = code;
				first = suffix[code];
				continue;
			}
			int in = code, sp = 0;
			// A code not yet in the table stands for the previous string plus that string's own
			// first byte.
			if (code >= next) {
				stack[sp++] = first;
				code = old;
			}
			// Walks the prefix chain, pushing bytes last to first.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[sp++] = first;
			// Once 4096 entries exist the table stops growing until a clear code.
			if (next < 4096) {
				prefix[next] = old;
				suffix[next] = first;
				next++;
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			old = in;
			// Popping emits the string in order; output stops at pixelCount.
			while (sp > 0 && count < pixelCount)
				out[count++] = stack[--sp];
		}
		return out;
	}
}
