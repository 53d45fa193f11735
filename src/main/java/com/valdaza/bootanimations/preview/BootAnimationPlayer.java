/*
 * Plays an Android boot animation zip as a preview inside an ImageView. load() extracts the zip
 * into the temp directory and, on success, calls start(). start() parses desc.txt, sizes the view
 * and launches a background thread. That thread lists each folder's png/jpg frames, then
 * repeatedly sleeps and posts an empty message to the handler, which picks the next frame, counts
 * loops and pauses, and draws the frame. The current frame number is kept in the view's tag, while
 * currentFolder, playFor, pauseFor and stopped are fields shared by the thread and the handler.
 */
package com.valdaza.bootanimations.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valdaza.bootanimations.types.BootDesc;
import com.valdaza.bootanimations.types.BootDesc.ImageFolder;
import com.valdaza.file.manager.actions.extract.ExtractZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BootAnimationPlayer {
	
	public interface OnProcessListener {
		public void OnStarted();
		public void OnStopped();
		public void OnErrorProcessing();
	}
	
	/**
	 * The width and height here replace the desc.txt size in start() only when customSize is true;
	 * otherwise they are ignored.
	 */
	public static class PreviewConfiguration {
		
		public static final int DRAWABLE = 1;
		public static final int REDUCED_BITMAP= 0;
		
		private int decodeType = DRAWABLE;
		private boolean customSize = false;
		private int width = 480;
		private int height = 720;
		
		public int getDecodeType() { return decodeType; }
		
		public int getHeight() { return height; }
		
		public int getWidth() { return width; }
		
		public boolean isCustomSize() { return customSize; }
		
		public PreviewConfiguration setCustomSize(boolean custom) {
			customSize = custom;
			return this;
		}
		
		public PreviewConfiguration setDecodeType(int decodeType) {
			this.decodeType = decodeType;
			return this;
		}
		
		public PreviewConfiguration setLayoutParams(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}
	}
	
	private static final String TAG = "ProcessAnimation";

	private Context mContext;
	private BootDesc mBootDesc;
	private File mTempDir, mBootAnimation;
	/**
	 * Holds one sorted frame list per image folder, in desc.txt order, so it is indexed by
	 * currentFolder; an entry is null when its folder could not be listed.
	 */
	private List<List<File>> mFileListings;
	private OnProcessListener mOnProcessListener = null;
	private PreviewConfiguration mPreviewConfiguration;
	private Thread mPreviewThread;
	private boolean stopped = true;
	/**
	 * playFor is -1 before a folder's loop count is read, -2 for a folder that loops forever, and
	 * otherwise the number of passes left; pauseFor is in milliseconds and is slept by the
	 * playback thread before the next tick.
	 */
	private int pauseFor=0, playFor=-1, currentFolder=0;
	private ImageView mPreviewBaseImage;
	private Handler mPreviewHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The pause applies only to the tick that ends a pass, so it is cleared first and set
			// again below only at the end of a pass.
			pauseFor = 0;
			// A desc.txt play count of 0 means loop forever, so it is stored as -2 to keep it
			// apart from -1.
			if (playFor == -1) {
				int extractPlayFor = mBootDesc.getImageFolders().get(currentFolder).getPlayFor();
				if (extractPlayFor == 0) {
					playFor = -2;
				} else {
					playFor = extractPlayFor;
				}
			}
			List<File> mFileList = mFileListings.get(currentFolder);
			// An unlisted folder makes every tick return here, so playback stays on this folder
			// without drawing.
			if (mFileList == null) return;
			int maxIndex = mFileList.size();
			// The tag holds the 1-based number of the last frame shown, with "0" meaning none yet,
			// so the first tick shows frame 1.
			int currentIndex = Integer.parseInt(mPreviewBaseImage.getTag().toString());
			int index = 1;
			// Past the last frame, index stays 1, so the loop wraps to the first frame after the
			// folder's pause.
			if (playFor == -2) {
				if (currentIndex < maxIndex)
					index = currentIndex+1;
				else
					pauseFor = mBootDesc.getImageFolders().get(currentFolder).getPauseFor();
			} else {
				if (currentIndex < maxIndex)
					index = currentIndex+1;
				else {
					// Example: 3 frames with playFor 2 shows 1,2,3, drops to 1 and wraps, shows
					// 1,2,3 again, then reaches 0 here and moves on.
					playFor--;
					if (playFor == 0) {
						int max = mBootDesc.getImageFolders().size();
						// After the last folder finishes, the view is hidden and stopped is set,
						// which also ends the playback thread's loop.
						if (currentFolder == max-1) {
							stopped = true;
							mPreviewBaseImage.setVisibility(View.GONE);
							return;
						} else {
							currentFolder++;
							playFor = -1;
							// Resetting the tag makes the next folder start at frame 1; this tick
							// draws nothing, and the next one waits for the new folder's pause.
							mPreviewBaseImage.setTag("0");
							pauseFor = mBootDesc.getImageFolders().get(currentFolder).getPauseFor();
						}
						return;
					} else {
						pauseFor = mBootDesc.getImageFolders().get(currentFolder).getPauseFor();
					}
				}
			}
			// An empty folder never draws; with a finite count each tick uses up one pass, and
			// with an endless count it waits forever.
			if (maxIndex == 0) return;
			String file = mFileList.get(index-1).getPath();
			mPreviewBaseImage.setTag(index + "");
			// The tag is already advanced here, so a stop between ticks keeps the position but
			// draws nothing.
			if (stopped) return;
			try {
				if (mPreviewConfiguration != null) {
					if (mPreviewConfiguration.getDecodeType() == PreviewConfiguration.REDUCED_BITMAP) {
						mPreviewBaseImage.setImageBitmap(bitmap(file));
					} else {
						mPreviewBaseImage.setImageDrawable(Drawable.createFromPath(file));
					}
				} else {
					mPreviewBaseImage.setImageDrawable(Drawable.createFromPath(file));
				}
			} catch (OutOfMemoryError e) {
				Log.i(TAG, "out of memory trying to load " + file);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Create a ProcessAnimation task.
	 * 
	 * @param ctx
	 *          The application context.
	 * @param imagePreview
	 *          The image view to preview the boot animation to.
	 * @param tempDir
	 *          The directory where all files will be extracted to.
	 * @param animationLocation
	 *          The location of the boot animation file.
	 */
	public BootAnimationPlayer(final Context ctx, final ImageView imagePreview, final String tempDir, final String animationLocation) {
		mContext = ctx;
		mTempDir = new File(tempDir);
		mBootAnimation = new File(animationLocation);
		mPreviewBaseImage = imagePreview;
		// Seeds the frame counter that handleMessage reads back from the tag.
		mPreviewBaseImage.setTag("0");
	}
	
	/**
	 * method to decode bitmaps which aren't too big
	 * 
	 * @param filename
	 * @return loaded bitmap
	 */
	private static Bitmap bitmap(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution; only the listed options change the
		// decode.
		options.inSampleSize = 1;
		options.inPurgeable = true;
		options.inDither = false;
		options.inInputShareable = true;
		options.inTempStorage = new byte[12 * 1024];
		return BitmapFactory.decodeFile(filename, options);
	}
	
	/**
	 * The parse method, it is used to hold the parsed contents of the desc.txt
	 * 
	 * @param descTxt
	 * @return parsed boot animation
	 */
	public static BootDesc parseDesc(File descTxt) {
		BufferedReader br = null;

		try {
			String line;
			int lineCount = 0;
			BootDesc bootDesc = new BootDesc();
			List<ImageFolder> imageFolders = new ArrayList<ImageFolder>();

			br = new BufferedReader(new FileReader(descTxt), 1024);
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("#"))
					continue;

				// The first non-comment line is the header "width height fps"; the values are used
				// only when it has exactly three tokens, and any token that is not a number keeps
				// its default.
				if (lineCount == 0) {
					String[] tmp = line.split("\\s+");

					int length = tmp.length, index = 0;
					int[] sizes = { 480, 720, 30 };
					if (length == sizes.length) {
						for (String s : tmp) {
							try {
								sizes[index] = Integer.parseInt(s);
							} catch (NumberFormatException e) {
								// keep the default for this value
							}
							index++;
						}
					}
					bootDesc.setWidth(sizes[0]);
					bootDesc.setHeight(sizes[1]);
					bootDesc.setFramerate(sizes[2]);
				}

				// A part line such as "p 1 0 part0" gives playFor 1, pauseFor 0 and folder part0.
				if (line.contains("p ")) {
					String[] tmp = line.split("\\s+");

					if (tmp.length >= 4) {
						String folderName = tmp[3];
						// If playFor does not parse, it stays 0, which playback treats as loop
						// forever; if only pauseFor fails, playFor keeps its parsed value.
						int playFor = 0;
						int pauseFor;

						try {
							playFor = Integer.parseInt(tmp[1]);
							pauseFor = Integer.parseInt(tmp[2]);
						} catch (NumberFormatException e) {
							Log.e(TAG, "Failed parsing playFor and pauseFor on line " + lineCount, e);
							pauseFor = 0;
						}

						ImageFolder im = new ImageFolder();
						im.setPlayFor(playFor);
						im.setPauseFor(pauseFor);
						im.setFolderName(folderName);
						imageFolders.add(im);
					} else {
						// incomplete part lines are not counted
						continue;
					}
				}

				// lineCount only marks the header line and labels log messages, so comment lines
				// and short part lines do not advance it.
				lineCount++;
			}

			bootDesc.setImageFolders(imageFolders);
			return bootDesc;
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Failed parsing desc.txt", e);
			return null;
		} catch (NumberFormatException e) {
			Log.i(TAG, "Failed parsing desc.txt", e);
			return null;
		} catch (IOException e) {
			Log.i(TAG, "Failed parsing desc.txt", e);
			return null;
		} catch (Exception e) {
			Log.i(TAG, "Failed parsing desc.txt", e);
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean isStop() { return this.stopped; }

	/**
	 * Stop the ProcessAnimation task and reset the playback state.
	 */
	public void kill() {
		// Unlike stop(), this also resets the loop state, but currentFolder and the frame tag keep
		// their values.
		stopped = true;
		pauseFor = 0;
		playFor = -1; 
	}
	
	/**
	 * Load the boot animation zip file.
	 */
	public void load() {
		ExtractZip extractZip = new ExtractZip(mContext, mBootAnimation, mTempDir);
		extractZip.setOnExtractListener(new ExtractZip.OnExtractListener() {
			@Override
			public void OnExtracted(boolean success) {
				if (success) {
					start();
				} else {
					if (mOnProcessListener != null) {
						mOnProcessListener.OnErrorProcessing();
					}
				}
			}
		});
		extractZip.execute();
	}
	
	public void setOnProcessListener(OnProcessListener onProcessListener) {
		this.mOnProcessListener = onProcessListener;
	}
	
	public void setPreviewConfigurations(PreviewConfiguration configuration) {
		this.mPreviewConfiguration = configuration;
	}
	
	/**
	 * Start the ProcessAnimation task.
	 */
	public void start() {
		mBootDesc = parseDesc(new File(mTempDir, "desc.txt"));
		if (mBootDesc == null) {
			if (mOnProcessListener != null) {
				mOnProcessListener.OnErrorProcessing();
			}
			return;
		} else if (mBootDesc.getImageFolders().size() == 0) {
			if (mOnProcessListener != null) {
				mOnProcessListener.OnErrorProcessing();
			}
			return;
		}
		// The desc.txt size is applied first, so a custom size, when enabled, overrides it.
		mPreviewBaseImage.getLayoutParams().width = mBootDesc.getWidth();
		mPreviewBaseImage.getLayoutParams().height = mBootDesc.getHeight();
		if (mPreviewConfiguration != null && mPreviewConfiguration.isCustomSize()) {
			mPreviewBaseImage.getLayoutParams().width = mPreviewConfiguration.getWidth();
			mPreviewBaseImage.getLayoutParams().height = mPreviewConfiguration.getHeight();
		}
		stopped = false;
		mPreviewThread = new Thread() {
			@Override
			public void run() {
				int size = mBootDesc.getImageFolders().size();
				// Folders are listed on this thread before the first message is sent, so the
				// handler never sees a missing list for a valid folder.
				mFileListings = new ArrayList<List<File>>();
				for (int i = 0; i < size; i++) {
					String folder = mBootDesc.getImageFolders().get(i).getFolderName();
					List<File> mFileList = FileListing.main(mTempDir +"/"+ folder +"/");
					mFileListings.add(mFileList);
				}
				// Comparing with mPreviewThread ends an older thread once start() has replaced it,
				// so only one thread keeps posting.
				while (!stopped && mPreviewThread == this) {
					try {
						Thread.sleep(60);
						// Each tick waits a fixed 60 ms plus any pause set by the last handled
						// message.
						Thread.sleep(pauseFor);
						mPreviewHandler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mPreviewThread.start();
	}
	
	/**
	 * Stop the ProcessAnimation task.
	 */
	public void stop() {
		stopped = true;
	}
}
