/*
 * Builds a screen for writing a disk image to the recovery or boot partition. The user picks the
 * partition and the image, and the code turns those choices into a shell script that copies the
 * file with dd. The script is shown in an editor that can be unlocked, and flash runs the editor's
 * text as root. init creates every view and sets mRootView, and setScriptText and flash both
 * depend on mScriptEditor, so init must run before either of them. The three setters only shape
 * the screen if they are called before init, because init reads them once to prefill fields and
 * disable controls. After that, the spinner and path field rewrite mPartition and mImgFile, and
 * each change rebuilds the script.
 */
package com.valdaza.apps.rom.installer.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.filebrowser.FileBrowser;
import com.valdaza.apps.rom.installer.util.PartitionHelper;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.syntaxhighlight.ScriptEditor;
import com.jrummyapps.rominstaller.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Flash recovery or boot img.
 */
public class ImageFlasher extends AndroidContent {

    /**
     * Partition name, by default "recovery" and otherwise the spinner item or the value given to
     * setPartition. It serves as the PartitionHelper lookup key and also as the name of the shell
     * variable that holds the image path.
     */
    private String mPartition;
    /**
     * When non-empty, this replaces the generated dd body of the script, and init disables the
     * partition and file inputs.
     */
    private String mCustomCommand;
    /**
     * Null until a file is set, picked or typed; a null value makes the script ask for a file
     * instead of holding a dd command.
     */
    private File mImgFile;

    /**
     * Every edit to this path text replaces mImgFile and rebuilds the script.
     */
    private EditText mPathEditor;
    /**
     * Holds the script that flash actually runs, so any manual edits made after a long press are
     * what get executed.
     */
    private ScriptEditor mScriptEditor;

    public ImageFlasher(Activity activity) {
        super(activity, null);
        // The default partition puts the spinner at index 0 in init.
        mPartition = "recovery";
    }

    /**
     * Rebuilds the script from mCustomCommand, mPartition and mImgFile and replaces the editor's
     * text, which discards any manual edits. mScriptEditor must already exist. The result is a
     * header, then either the custom command or a variables block plus one dd line. For example,
     * with partition "boot" and /sdcard/boot.img it writes partition="<location from
     * PartitionHelper>", boot="/sdcard/boot.img" and then dd if="${boot}" of="${partition}".
     */
    private void setScriptText() {

        String busyboxUtil;
        StringBuilder script = new StringBuilder();

        script.append("#!/system/bin/sh").append("\n");
        script.append("##########################").append("\n");
        script.append("#").append("\n");
        script.append("# Flash " + mPartition).append("\n");
        script.append("#").append("\n");
        script.append("\n");

        // A custom command is appended verbatim after the header, and the method returns before
        // any partition lookup or busybox check.
        if (!TextUtils.isEmpty(mCustomCommand)) {
            script.append(mCustomCommand);
            mScriptEditor.setUpdateDelay(0);
            mScriptEditor.setText(script.toString());
            return;
        } else {
            // If no busybox binary exists at the reported path, the path is cleared so the later
            // check falls back to the system dd.
            busyboxUtil = RootUtils.getBusyboxUtil(getContext());
            final File f = new File(busyboxUtil);
            if (!f.exists())
                busyboxUtil = "";
        }

        try {

            PartitionHelper.getPartition(getContext(), mPartition);

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (RootAccessDeniedException e1) {
            e1.printStackTrace();
        }

        try {

            // The partition lookup can fail by throwing; each failure is turned into a comment
            // line in the script rather than being reported to the user.
            final String partitionLocation = PartitionHelper.getPartition(getContext(), mPartition);

            script.append("# variables").append("\n");
            script.append("partition=\"" + partitionLocation + "\"").append("\n");
            // If mImgFile is null, this line throws a NullPointerException. By then the "#
            // variables" and partition= lines are already in the script, and the handler below
            // adds the "select a file" note after them.
            script.append(mPartition + "=\"" + mImgFile.getAbsolutePath() + "\"").append("\n");

            // The busybox line and $busybox dd are used only when the binary exists on disk;
            // otherwise the script calls dd directly.
            if (new File(busyboxUtil).exists()) {

                script.append("busybox=\"" + busyboxUtil + "\"").append("\n");
                script.append("\n");
                script.append("# main").append("\n");
                // The variables are quoted inside the script so that image paths containing spaces
                // stay a single argument to dd.
                script.append("$busybox dd if=\"${" + mPartition + "}\" of=\"${partition}\"");

            } else {

                script.append("\n");
                script.append("# main").append("\n");
                script.append("dd if=\"${" + mPartition + "}\" of=\"${partition}\"");

            }

        } catch (FileNotFoundException e) {

            script.append("\n");
            script.append("# ERROR: cannot locate " + mPartition + " partition");

        } catch (RootAccessDeniedException e) {

            script.append("\n");
            script.append("# ERROR: cannot locate " + mPartition + " partition");

        } catch (Exception e) {

            script.append("\n");

            // a missing img file shows up as a NullPointerException
            if (e instanceof NullPointerException) {
                script.append("# Please select a file to flash");
            } else {
                script.append("# ERROR: cannot locate " + mPartition + " partition");
            }

        }

        mScriptEditor.setUpdateDelay(0);
        mScriptEditor.setText(script.toString());

    }

    /**
     * Entry point for a flash started by the user. It refuses a null or missing image, then asks
     * for confirmation and calls flash only on "yes". The image check applies even when a custom
     * command replaces the dd body.
     */
    public void confirmFlash() {
        if (mImgFile == null || !mImgFile.exists()) {
            AppMsg.makeText(getActivity(),
                    "PLEASE SELECT A VALID IMG FILE",
                    AppMsg.STYLE_ALERT).show();
            return;
        }

        new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setIcon(R.drawable.ic_action_warning)
                .setIconColor(0xff0099cc)
                .setTitle("CONFIRM INSTALL")
                .setMessage("Are you sure you want to flash " + mImgFile.getName() + "?")
                .setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        flash();
                    }

                })
                .show();
    }

    /**
     * Requires a non-null mImgFile, because its name goes into the progress dialog; confirmFlash
     * guarantees this. The root shell call blocks, so it runs on a new thread, and the dialog is
     * dismissed and the result shown back on the UI thread.
     */
    public void flash() {

        final EasyDialog progressDialog = new EasyDialog.Builder(mContext)
                .setMainFont(Font.getRobotoLight(mContext.getAssets()))
                .setTitleFont(Font.getRobotoRegular(mContext.getAssets()))
                .setTitle(R.string.please_wait)
                .setIndeterminateProgress("Overwriting " + mPartition + " ...")
                .setIndeterminateHorizontalProgress(mImgFile.getName())
                .show();

        new Thread() {

            @Override
            public void run() {
                final File filesDir = getContext().getFilesDir();
                // Creates the app's files directory if it is missing, before the script is written
                // into it.
                if (!filesDir.exists()) filesDir.mkdirs();

                // Any su.sh left over from an earlier run is deleted first, so the file that runs
                // holds only the current editor text.
                final File flashScript = new File(filesDir, "su.sh");
                if (flashScript.exists()) {
                    flashScript.delete();
                }

                // The editor's current text is written as is, not regenerated, so manual edits and
                // custom commands are preserved.
                FileUtil.writeNewFile(flashScript, mScriptEditor.getText().toString());
                // Runs the file through sh inside a "su" shell and waits for the exit, with the
                // stdout, stderr and exit value collected into result.
                final Shell.CommandResult result = new Shell("su").run("sh " + flashScript);
                // The script is deleted after the run whatever the outcome.
                flashScript.delete();

                // The dialog and message calls below touch views, so they are posted back to the
                // UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        if (result.success()) {
                            AppMsg.makeText(getActivity(), "SUCCESS", AppMsg.STYLE_INFO).show();
                        } else {
                            AppMsg.makeText(getActivity(), "FAILED", AppMsg.STYLE_ALERT).show();
                            // The detailed dialog appears only when stderr is non-null. It shows
                            // stdout, stderr and the exit code together, while the plain FAILED
                            // message is always shown.
                            if (result.stderr != null) {
                                new EasyDialog.Builder(getContext())
                                        .setTitle("ERROR")
                                        .setMessage("stdout: " + "\n"
                                                + result.stdout + "\n\n"
                                                + "stderr: " + "\n"
                                                + result.stderr + "\n\n"
                                                + "exit code: "
                                                + result.exitValue)
                                        .show();
                            }
                        }

                    }

                });

            }

        }.start();

    }

    /**
     * Builds scrollView > vertical llMain containing, in order, the partition label and divider,
     * the spinner, the image label and divider, the path-and-browse row, the script label and
     * divider, and the script editor. The scroll view then becomes mRootView.
     */
    @Override
    public void init() {

        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout.LayoutParams scrollViewLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The dimension resources come back in pixels as floats and are truncated to int for
        // setPadding.
        int pLR = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int pTB = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        scrollView.setLayoutParams(scrollViewLP);
        scrollView.setPadding(pLR, pTB, pLR, pTB);

        LinearLayout llMain = new LinearLayout(getContext());
        llMain.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(llMain);

        TextView tvPartitionLabel = new TextView(getContext());
        tvPartitionLabel.setText("SELECT PARTITION");
        tvPartitionLabel.setTextColor(0xff0099cc);
        LinearLayout.LayoutParams tvPartitionLabelLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvPartitionLabelLP.setMargins(0, convertDpToPx(0), 0, 0);
        llMain.addView(tvPartitionLabel, tvPartitionLabelLP);

        View tvPartitionLabelDivider = new View(getContext());
        tvPartitionLabelDivider.setBackgroundColor(0xff0099cc);
        LinearLayout.LayoutParams tvPartitionLabelDividerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPx(1)
        );
        tvPartitionLabelDividerLP.setMargins(0, convertDpToPx(1), 0, convertDpToPx(5));
        llMain.addView(tvPartitionLabelDivider, tvPartitionLabelDividerLP);

        // The entry order must match the index mapping in setSelection below, with "recovery" at 0
        // and "boot" at 1.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, new String[]{
                        "recovery",
                        "boot"
        });

        Spinner partitionSpinner = new Spinner(getContext());
        partitionSpinner.setAdapter(spinnerArrayAdapter);

        partitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking an entry overwrites mPartition and regenerates the script, which drops
                // any manual script edits.
                mPartition = spinnerArrayAdapter.getItem(i);
                setScriptText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        llMain.addView(partitionSpinner);
        // Only "recovery" maps to index 0; every other value, including a custom one from
        // setPartition, shows "boot".
        partitionSpinner.setSelection(mPartition.equals("recovery") ? 0 : 1);

        TextView tvPathLabel = new TextView(getContext());
        tvPathLabel.setText("SELECT IMG TO FLASH");
        tvPathLabel.setTextColor(0xff0099cc);
        LinearLayout.LayoutParams tvPathLabelLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvPathLabelLP.setMargins(0, convertDpToPx(15), 0, 0);
        llMain.addView(tvPathLabel, tvPathLabelLP);

        View tvPathLabelDivider = new View(getContext());
        tvPathLabelDivider.setBackgroundColor(0xff0099cc);
        LinearLayout.LayoutParams tvPathLabelDividerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPx(1)
        );
        tvPathLabelDividerLP.setMargins(0, convertDpToPx(1), 0, convertDpToPx(5));
        llMain.addView(tvPathLabelDivider, tvPathLabelDividerLP);

        // Single-line path field whose text is parsed into mImgFile on every change.
        mPathEditor = new EditText(getContext());
        mPathEditor.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mPathEditor.setSingleLine();
        mPathEditor.setTextSize(12f);

        // The ids are set by hand because the RelativeLayout rule for the path editor refers to
        // the browse button by id 2.
        mPathEditor.setId(1);

        // The path is prefilled before the watcher is attached, so it doesn't call setScriptText
        // while mScriptEditor is still null.
        if (mImgFile != null)
            mPathEditor.setText(mImgFile.getAbsolutePath());

        mPathEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke makes a new File even when the path is partial or doesn't exist;
                // existence is checked only later in confirmFlash.
                mImgFile = new File(editable.toString());
                setScriptText();
            }

        });

        Button buttonFileBrowse = new Button(getContext());
        buttonFileBrowse.setId(2);
        buttonFileBrowse.setText("...");

        buttonFileBrowse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the file browser at the external storage root; a pick fills the path
                // field.
                FileBrowser.pick(getContext(),
                        Environment.getExternalStorageDirectory().getPath(),
                        new FileBrowser.FilePickListener() {

                            @Override
                            public void onPicked(FileBrowser fileBrowser, View view, FileInfo fileInfo) {
                                // setText fires the path watcher, which rebuilds mImgFile from the
                                // path and regenerates the script.
                                mImgFile = fileInfo.getFile();
                                mPathEditor.setText(fileInfo.path);
                                // Closes the browser through its close listener once a file is
                                // chosen.
                                fileBrowser.mCloseListener.onClose();
                            }

                        });
            }

        });

        RelativeLayout rlFilePicker = new RelativeLayout(getContext());
        rlFilePicker.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )
        );

        RelativeLayout.LayoutParams lpButtonFileBrowse = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpButtonFileBrowse.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams lpPathEditor = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                convertDpToPx(48)
        );
        // With the button pinned right and this rule, the 48dp-tall path editor fills the width to
        // the button's left.
        lpPathEditor.addRule(RelativeLayout.LEFT_OF, 2);

        rlFilePicker.addView(buttonFileBrowse, lpButtonFileBrowse);
        rlFilePicker.addView(mPathEditor, lpPathEditor);

        llMain.addView(rlFilePicker);

        TextView tvScriptLabel = new TextView(getContext());
        tvScriptLabel.setText("FLASH SCRIPT");
        tvScriptLabel.setTextColor(0xff0099cc);
        LinearLayout.LayoutParams tvScriptLabelLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvScriptLabelLP.setMargins(0, convertDpToPx(15), 0, 0);
        llMain.addView(tvScriptLabel, tvScriptLabelLP);

        View tvScriptLabelDivider = new View(getContext());
        tvScriptLabelDivider.setBackgroundColor(0xff0099cc);
        LinearLayout.LayoutParams tvScriptLabelDividerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpToPx(1)
        );
        tvScriptLabelDividerLP.setMargins(0, convertDpToPx(1), 0, convertDpToPx(5));
        llMain.addView(tvScriptLabelDivider, tvScriptLabelDividerLP);

        mScriptEditor = new ScriptEditor(getContext());
        // The first script is generated only here, once the editor exists.
        setScriptText();
        mScriptEditor.setPadding(20, 20, 20, 20);
        mScriptEditor.setBackgroundResource(R.drawable.darky_list_item_background);
        // Not focusable at first, so the script stays read-only until a long press.
        mScriptEditor.setFocusable(false);
        // a long press toggles editing of the script
        mScriptEditor.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Toggles focusable and focusable-in-touch-mode together, so each long press flips
                // between editing and read-only. Returning false leaves the long click unconsumed.
                boolean editable = !view.isFocusable();
                view.setFocusable(editable);
                view.setFocusableInTouchMode(editable);
                return false;
            }

        });
        llMain.addView(mScriptEditor);

        // A custom command script doesn't use the partition or image fields, so those inputs are
        // disabled.
        if (!TextUtils.isEmpty(mCustomCommand)) {
            partitionSpinner.setEnabled(false);
            mPathEditor.setEnabled(false);
            buttonFileBrowse.setEnabled(false);
        }

        mRootView = scrollView;
    }

    /**
     * Only stores the file; the path field and script are not refreshed, so this should be called
     * before init.
     */
    public void setImgFile(File imgFile) {
        mImgFile = imgFile;
    }

    /**
     * Stores the name without touching the spinner or script; init later maps it to a spinner
     * index.
     */
    public void setPartition(String partition) {
        mPartition = partition;
    }

    /**
     * Needs to be set before init for the inputs to be disabled and the script to show the
     * command.
     */
    public void setCustomCommand(String customCommand) {
        mCustomCommand = customCommand;
    }

    public static interface OnFlashListener {
        public void onComplete(File img, String partition, Shell.CommandResult result);
    }

}
