/*
 * Turns a boot animation zip into an animated GIF. show() collects a folder, a file name, a frame
 * rate and a repeat flag in a dialog, and its OK button calls start(). start() empties a shared
 * temp folder, extracts the zip into it and, on success, calls createGif(). createGif() lists the
 * extracted images, shows a cancellable progress dialog and encodes each frame on a worker thread.
 * Progress, dismissal, failure and the finished path go back through mHandler, which runs on the
 * thread that built this object.
 */
package com.valdaza.bootanimations.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.bootanimations.data.LocalData;
import com.valdaza.bootanimations.preview.FileListing;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.util.AnimatedGifEncoder;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.bootanimations.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class BootAnimationToGIF {
   
   private static final String TAG = "BootToGif";
   /**
    * Scratch folder shared by every instance and every run; start() wipes and recreates it before
    * each extraction, and cleanup() deletes it after encoding.
    */
   private static final File TMP_DIR = new File(Constants.EXTERNAL_STORAGE + "/romtoolbox/tmp");
   
   private static final String KEY_MESSAGE = "msg"; // used for bundle messages passed to handler
   
   // handler message IDs
   private static final int DISMISS_PROGRESS   = 0;
   private static final int UPDATE_PROGRESS    = 1;
   private static final int GIF_FAILED         = 2;
   private static final int ADD_TO_FILELIST    = 3;
   
   private Activity mActivity;
   private EasyDialog mPbarDialog;
   /**
    * Written by the progress dialog's cancel button and read by the worker thread between frames.
    */
   private boolean mIsCancelled;
   private int mThemeId;
   
   /**
    * A Handler built with no explicit Looper binds to the creating thread's looper, so the
    * worker's messages run where the dialog, toast and file list can be touched.
    */
   private Handler mHandler = new Handler () {
      
      @Override
      public void handleMessage(Message msg) {
         // Once IOHelper has no context, every message is dropped, so nothing acts on a dialog or
         // list after that.
         if (IOHelper.getContext() == null)
            return;
         
         switch (msg.what) {
            
            case DISMISS_PROGRESS:
               if (mPbarDialog != null)
                  mPbarDialog.dismiss();
               break;
               
            case UPDATE_PROGRESS:
               // One message per frame; with the bar's maximum set to the frame count, the last
               // frame fills it, and the frame's file name is shown as the label.
               mPbarDialog.incrementProgress(msg.getData().getString(KEY_MESSAGE));
               break;
            
            case GIF_FAILED:
               Toast.makeText(mActivity, R.string.tst_failed_creating_gif, Toast.LENGTH_LONG).show();
               break;
               
            case ADD_TO_FILELIST:
               // The finished GIF goes into the file list held in the activity's static data; if
               // the data or the list is absent, the path is silently dropped.
               LocalData data = BootAnimationActivity.sLocalData;
               if (data == null) return;
               FileList list = data.mFileList;
               if (list == null) return;
               list.addFileToList(msg.getData().getString("path"));
               break;
         }
      }
   };

   public BootAnimationToGIF (Activity activity) {
      this(activity, MainUtil.getDialogTheme());
   }
   
   public BootAnimationToGIF (Activity activity, int themeId) {
      mActivity = activity;
      mThemeId = themeId;
   }
   
   private void cleanup () {
      FileUtils.deleteDirectory(TMP_DIR);
   }
   
   /**
    * Reads frames from TMP_DIR, so the folder must already hold the extracted images. An empty or
    * missing listing only sends GIF_FAILED, and no progress dialog is shown.
    */
   public void createGif (final int fps, final int delay, final boolean repeat, final String gifPath) {
      final List<File> images = FileListing.main(TMP_DIR.getAbsolutePath());
      if (images == null || images.isEmpty()) {
         mHandler.sendEmptyMessage(GIF_FAILED);
         return;
      }
      // Reset here so a cancel from an earlier run cannot stop this one.
      mIsCancelled = false;
      mPbarDialog = new EasyDialog.Builder(mActivity, mThemeId)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .setTitle(R.string.please_wait)
            .setHorizontalProgress(images.size(), 0, "")
            .setIndeterminateProgress(R.string.dm_creating_gif)
            .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener () {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  mIsCancelled = true;
               }
            }).show();
      new Thread () {
         @Override
         public void run() {
            // Gives the worker thread its own Looper, but every message below still targets
            // mHandler and runs on its thread.
            Looper.prepare();
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            BufferedOutputStream bos = null;
            try {
               // If the output file cannot be opened, the dialog is dismissed before the toast,
               // and the temp folder is left in place.
               bos = new BufferedOutputStream(new FileOutputStream(gifPath));
            } catch (FileNotFoundException e) {
               Log.e(TAG, "Failed creating gif", e);
               mHandler.sendEmptyMessage(DISMISS_PROGRESS);
               mHandler.sendEmptyMessage(GIF_FAILED);
               return;
            }
            encoder.start(bos);
            encoder.setFrameRate(fps);
            // In the encoder's repeat convention, 0 loops forever and -1 plays once.
            encoder.setRepeat(repeat ? 0 : -1);
            // Only a positive delay overrides the timing from setFrameRate; show() always passes
            // 0, so there the frame rate alone sets timing.
            if (delay > 0) encoder.setDelay(delay);
            // Frames are added in the order FileListing returns them. Cancellation is checked
            // before each frame, so a frame already being encoded still finishes.
            for (File img : images) {
               if (mIsCancelled)
                  break;
               encoder.addFrame(BitmapFactory.decodeFile(img.getAbsolutePath()));
               Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
               Bundle b = new Bundle();
               b.putString(KEY_MESSAGE, img.getName());
               msg.setData(b);
               msg.setTarget(mHandler);
               msg.sendToTarget();
            }
            // Runs on cancel as well, before the temp folder is removed and the partial GIF is
            // deleted.
            encoder.finish();
            cleanup();
            // Read once so the delete and the early return agree, even if the flag changes in
            // between.
            final boolean cancelled = mIsCancelled;
            if (cancelled) new File(gifPath).delete();
            // Queued before ADD_TO_FILELIST, so the dialog closes before the list changes.
            mHandler.sendEmptyMessage(DISMISS_PROGRESS);
            if (cancelled) return;
            // Add file to FileList
            Message msg2 = mHandler.obtainMessage(ADD_TO_FILELIST);
            Bundle b2 = new Bundle();
            b2.putString("path", gifPath);
            msg2.setData(b2);
            msg2.setTarget(mHandler);
            msg2.sendToTarget();
         };
      }.start();
   }
   
   public void show (final BootAnimation ba) {
      View view = View.inflate(mActivity, R.layout.ba_dialog_boottogif, null);
      final EditText etLocation = (EditText) view.findViewById(R.id.et_location);
      final EditText etFilename = (EditText) view.findViewById(R.id.et_filename);
      final EditText etFramerate = (EditText) view.findViewById(R.id.et_fps);
      final CheckBox cbRepeat = (CheckBox) view.findViewById(R.id.repeat);
      Button pickFolder = (Button) view.findViewById(R.id.pick_folder);
      int framerate = ba.getFramerate();
      // A frame rate of 0 from the animation falls back to 30; for example, 0 shows "30" and 15
      // shows "15".
      etFramerate.setText("" + ((framerate == 0) ? 30 : framerate));
      // For example, the name "My Boot" becomes "my_boot" and prefills the field as "my_boot.gif".
      final String fileName = ba.getName().toLowerCase().replaceAll(" ", "_");
      etLocation.setText(Constants.EXTERNAL_STORAGE + "/");
      etFilename.setText(fileName + ".gif");
      pickFolder.setOnClickListener(new View.OnClickListener () {
         @Override
         public void onClick(View v) {
            FileDialogs fd = new FileDialogs(mActivity);
            fd.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener () {
               @Override
               public void OnFolderSelected(File folder) {
                  // The trailing slash matches the default location text.
                  etLocation.setText(folder.getAbsolutePath() + "/");
               }
            });
            // folder picker dialog
            fd.getDialog(FileDialogs.D_PICK_FOLDER).show();
         }
      });
      new EasyDialog.Builder(mActivity)
            .setIcon(R.drawable.fb_image)
            .setTitle(R.string.db_create_gif)
            .setView(view)
            .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener () {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            })
            .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener () {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  String loc = etLocation.getText().toString();
                  String filename = etFilename.getText().toString();
                  final File gifFile = new File(loc, filename);
                  final boolean repeat = cbRepeat.isChecked();
                  int fps = 30;
                  try {
                     fps = Integer.parseInt(etFramerate.getText().toString()); // keep the default on invalid input
                  } catch (NumberFormatException nfe) {}
                  // This dialog always passes a delay of 0, so timing comes only from the frame
                  // rate.
                  start(ba.getZipFile(), fps, 0, repeat, gifFile.getAbsolutePath());
               }
            })
            .show();
   }
   
   /**
    * The parameters are copied into finals so the anonymous listener can capture them. createGif
    * runs only when extraction reports success; otherwise the request ends without a message.
    */
   public void start (File zipFile, int fps, int delay, boolean repeat, String gifPath) {
      final int fps2 = fps;
      final int delay2 = delay;
      final boolean repeat2 = repeat;
      final String gifPath2 = gifPath;
      ExtractZip extract = new ExtractZip(mActivity, zipFile, TMP_DIR);
      extract.setOnExtractListener(new ExtractZip.OnExtractListener () {
         @Override
         public void OnExtracted(boolean extracted) {
            if (extracted) {
               createGif(fps2, delay2, repeat2, gifPath2);
            }
         }
      });
      // The listener is set and the folder is emptied before extraction starts, so frames from an
      // earlier run cannot mix in.
      FileUtils.deleteDirectory(TMP_DIR);
      TMP_DIR.mkdirs();
      extract.execute();
   }

}
