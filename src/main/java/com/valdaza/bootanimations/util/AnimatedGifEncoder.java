package com.valdaza.bootanimations.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a: one local colour table and one LZW-compressed image per frame. A
 * frame of 256 colours or fewer keeps its exact colours, any other is mapped to a 6x7x6 colour
 * cube. Every frame takes the size of the first.
 */
public class AnimatedGifEncoder {

	private OutputStream mOut;
	private int mWidth, mHeight;
	private int mDelay; // hundredths of a second
	private int mRepeat = -1; // -1 plays once, 0 forever, n repeats n times
	private boolean mStarted, mFirstFrame;

	public boolean start(OutputStream os) {
		mOut = os;
		mFirstFrame = true;
		mStarted = os != null;
		try {
			if (mStarted) writeString("GIF89a");
		} catch (IOException e) {
			mStarted = false;
		}
		return mStarted;
	}

	public void setFrameRate(float fps) {
		if (fps > 0) mDelay = Math.round(100f / fps);
	}

	/** Delay of each following frame in milliseconds. */
	public void setDelay(int ms) {
		mDelay = Math.round(ms / 10f);
	}

	public void setRepeat(int iter) {
		mRepeat = iter;
	}

	public boolean addFrame(Bitmap im) {
		if (!mStarted || im == null) return false;
		try {
			if (mFirstFrame) {
				mWidth = im.getWidth();
				mHeight = im.getHeight();
				writeShort(mWidth);
				writeShort(mHeight);
				mOut.write(new byte[] { 0, 0, 0 }); // no global colour table
				if (mRepeat >= 0) {
					mOut.write(new byte[] { 0x21, (byte) 0xff, 11 });
					writeString("NETSCAPE2.0");
					mOut.write(new byte[] { 3, 1 });
					writeShort(mRepeat);
					mOut.write(0);
				}
				mFirstFrame = false;
			}
			if (im.getWidth() != mWidth || im.getHeight() != mHeight)
				im = Bitmap.createScaledBitmap(im, mWidth, mHeight, true);
			int[] pixels = new int[mWidth * mHeight];
			im.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
			writeFrame(pixels);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (!mStarted) return false;
		mStarted = false;
		try {
			mOut.write(0x3b);
			mOut.flush();
			mOut.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void writeFrame(int[] pixels) throws IOException {
		// Exact palette when the frame has few colours, else the colour cube.
		Map<Integer, Integer> colours = new HashMap<Integer, Integer>();
		for (int p : pixels) {
			p &= 0xffffff;
			if (!colours.containsKey(p)) {
				if (colours.size() == 256) {
					colours = null;
					break;
				}
				colours.put(p, colours.size());
			}
		}
		int[] palette;
		byte[] indexed = new byte[pixels.length];
		if (colours != null) {
			palette = new int[colours.size()];
			for (Map.Entry<Integer, Integer> e : colours.entrySet())
				palette[e.getValue()] = e.getKey();
			for (int i = 0; i < pixels.length; i++)
				indexed[i] = (byte) (int) colours.get(pixels[i] & 0xffffff);
		} else {
			palette = new int[252];
			for (int i = 0; i < 252; i++)
				palette[i] = (i / 42 * 51) << 16 | (i / 6 % 7 * 255 / 6) << 8 | (i % 6 * 51);
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				int r = (p >> 16 & 0xff) * 6 >> 8, g = (p >> 8 & 0xff) * 7 >> 8, b = (p & 0xff) * 6 >> 8;
				indexed[i] = (byte) ((r * 7 + g) * 6 + b);
			}
		}
		int bits = 1;
		while (1 << bits < palette.length) bits++;

		// graphic control extension: no disposal, no transparency
		mOut.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
		writeShort(mDelay);
		mOut.write(new byte[] { 0, 0 });
		// image descriptor with a local colour table
		mOut.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(mWidth);
		writeShort(mHeight);
		mOut.write(0x80 | (bits - 1));
		for (int i = 0; i < 1 << bits; i++) {
			int c = i < palette.length ? palette[i] : 0;
			mOut.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
		}
		new Lzw(Math.max(2, bits)).encode(indexed);
	}

	/** Variable-length LZW codes, packed least significant bit first into sub-blocks. */
	private class Lzw {
		private final int mMinSize, mClear, mEnd;
		private final byte[] mBlock = new byte[255];
		private int mBlockLen, mBits, mBitCount, mSize, mNext;

		Lzw(int minSize) {
			mMinSize = minSize;
			mClear = 1 << minSize;
			mEnd = mClear + 1;
		}

		void encode(byte[] data) throws IOException {
			mOut.write(mMinSize);
			Map<Integer, Integer> table = new HashMap<Integer, Integer>();
			reset(table);
			emit(mClear);
			int prefix = data[0] & 0xff;
			for (int i = 1; i < data.length; i++) {
				int k = data[i] & 0xff;
				Integer code = table.get(prefix << 8 | k);
				if (code != null) {
					prefix = code;
					continue;
				}
				emitCode(prefix);
				if (mNext < 4096) {
					table.put(prefix << 8 | k, mNext++);
				} else {
					emit(mClear);
					reset(table);
				}
				prefix = k;
			}
			emitCode(prefix);
			emit(mEnd);
			if (mBitCount > 0) put(mBits);
			if (mBlockLen > 0) flush();
			mOut.write(0);
		}

		private void reset(Map<Integer, Integer> table) {
			table.clear();
			mSize = mMinSize + 1;
			mNext = mClear + 2;
		}

		/** Writes a data code, then widens the codes as the reader's table will have grown. */
		private void emitCode(int code) throws IOException {
			emit(code);
			if (mNext >= 1 << mSize && mSize < 12) mSize++;
		}

		private void emit(int code) throws IOException {
			mBits |= code << mBitCount;
			mBitCount += mSize;
			while (mBitCount >= 8) {
				put(mBits);
				mBits >>>= 8;
				mBitCount -= 8;
			}
		}

		private void put(int b) throws IOException {
			mBlock[mBlockLen++] = (byte) b;
			if (mBlockLen == 255) flush();
		}

		private void flush() throws IOException {
			mOut.write(mBlockLen);
			mOut.write(mBlock, 0, mBlockLen);
			mBlockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		mOut.write(v & 0xff);
		mOut.write(v >> 8 & 0xff);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) mOut.write(s.charAt(i));
	}
}
