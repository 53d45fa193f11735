/*
 * Measures sequential write and read throughput of one scratch file in MB/s. bench refuses to
 * overwrite an existing file, runs benchmark, and deletes the file afterwards. benchmark writes
 * the file block by block, syncs it, then reads the same blocks back, timing each phase. Progress
 * and final rates reach a BenchmarkListener through the static mHandler, so callbacks run on that
 * handler's thread rather than the one doing the I/O. One MB here is 1024*1024 bytes.
 */
package com.valdaza.apps.sdboost;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DiskBenchmark {
	
	/**
	 * Each callback gets a rate in MB/s; it fires after every block and once more with the phase
	 * total.
	 */
	public interface BenchmarkListener {
		public void onWrite(float rate);
		public void onRead(float rate);
	}
	
	/**
	 * Static and reassigned by every constructor, so all instances post to the looper of whichever
	 * thread built one last; a DiskBenchmark must be constructed before benchmark runs with a
	 * listener.
	 */
	private static Handler mHandler;
	
	public DiskBenchmark() {
		mHandler = new Handler();
	}
	
	/**
	 * Returns false without touching anything when fileName already exists, and false when an
	 * IOException escapes benchmark; the Report is discarded, so callers see results only through
	 * the listener.
	 */
	public boolean bench(int bufferSize, long fileSize, String fileName, BenchmarkListener listener) {
        try {
            final File file = new File(fileName);
            if (file.exists()) {
                Log.e("Bench", "File " + file + " allready exists, will not benchmark.");
                return false;
            } 
            
            benchmark(bufferSize, fileSize, file, listener);
            file.delete();
            return true;
        } catch (IOException e) {
            Log.e("Bench", "ERROR: " + e);
            return false;
        }
    }
	
    public Report benchmark(int writeSize, long size, File file, final BenchmarkListener listener) throws IOException {
        Report info = new Report();

        // Prepare write buffer
        final byte[] writeBuffer = new byte[writeSize];
        for (int i = 0, length = writeBuffer.length; i < length; i++) {
            // Fills the buffer with the letters a to z repeated, since 97 is the ASCII code of
            // 'a'.
            writeBuffer[i] = (byte) ((i % 26) + 97);
        }

        // Write test
        info.size = writeBuffer.length;
        RandomAccessFile fd = new RandomAccessFile(file, "rw");
        long writeStartTime;
        long writeEndTime;
        int writes = 0;
        try {
        // Sets the file to its full length before the timer starts.
        fd.setLength(size);
        writeStartTime = System.currentTimeMillis();
        writeEndTime = System.currentTimeMillis();
        fd.seek(0);
        // Writes only whole buffers, floor(size / writeSize) of them: a 100 MB file with a 3072 KB
        // buffer gets 33 writes, and the last 1 MB stays unwritten.
        for (long i = writeBuffer.length; i <= size; i += writeBuffer.length) {
            fd.write(writeBuffer);
            writes++;
            writeEndTime = System.currentTimeMillis();
            // Running rate from the start to this write; when less than a millisecond has passed,
            // the divisor is zero and the float result is Infinity.
            final float rate = (float) ((float) writes * writeBuffer.length
                 / 1024.0f / 1024.0f / ((writeEndTime - writeStartTime) / 1000.0));
            if (listener != null) {
                mHandler.post(new Runnable() { public void run() { listener.onWrite(rate); }});
            }
        }
        // Flushes to the device before closing, so the final write time includes the flush.
        fd.getFD().sync();
        fd.getFD().sync();
        } finally {
        fd.close();
        }
        // Taken after close, so the summary rate covers the sync and the close, unlike the
        // per-write rates.
        writeEndTime = System.currentTimeMillis();

        info.size = writeBuffer.length;
        info.writes = writes;
        info.writeDuration = (writeEndTime - writeStartTime);
        if (listener != null) {
            final float rate = info.getWriteSizeRate();
            mHandler.post(new Runnable() { public void run() { listener.onWrite(rate); }});
        }

        // Read test
        fd = new RandomAccessFile(file, "rw");
        long readStartTime = System.currentTimeMillis();
        long readEndTime = System.currentTimeMillis();
        int reads = 0;
        try {
        fd.seek(0);
        // Reads the same number of whole blocks as were written, each at its own offset.
        for (long i = 0, length = writeBuffer.length; i + length <= size; i += writeBuffer.length) {
            fd.seek(i);
            fd.readFully(writeBuffer);
            reads++;
            readEndTime = System.currentTimeMillis();
            final float rate = (float) ((float) reads * writeBuffer.length
                    / 1024.0f / 1024.0f / ((readEndTime - readStartTime) / 1000.0));
            if (listener != null) {
                mHandler.post(new Runnable() { public void run() { listener.onRead(rate); }});
            }
        }
        } finally {
        fd.close();
        }

        info.reads = reads;
        // Read duration ends at the last block read, not after close.
        info.readDuration = (readEndTime - readStartTime);
        if (listener != null) {
            final float rate = info.getReadSizeRate();
            mHandler.post(new Runnable() { public void run() { listener.onRead(rate); }});
        }
        return info;
    }

    /**
     * Report object
     */
    public static class Report {
        /**
         * Buffer size in bytes. A rate is count * size / 1048576 / seconds, so 33 writes of 3 MB
         * in 4950 ms gives 99 MB / 4.95 s = 20 MB/s.
         */
        private int size;
        private int writes;
        private int reads;
        private long writeDuration;
        private long readDuration;

        private float getWriteSizeRate() {
            return (float) ((float) writes * size / 1024.0f / 1024.0f / (writeDuration / 1000.0));
        }

        private float getReadSizeRate() {
            return (float) ((float) reads * size / 1024.0f / 1024.0f / (readDuration / 1000.0));
        }
    }

}
