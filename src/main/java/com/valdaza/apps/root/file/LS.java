/*
 * Builds and runs an `ls -l` command through toolbox, busybox or a plain ls, and turns each output
 * line into a FileInfo. Setter methods return this, so options can be chained; after the options
 * are set, execute or list is called. The command runs as root when asked to, or when the path
 * cannot be read. isShortFormat tells FileInfo which column layout to parse. The running flag is
 * set during list calls so that halt can stop the root shell only while a listing is under way.
 */
package com.valdaza.apps.root.file;

import android.text.TextUtils;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LS {
	
	public static final String BUSYBOX = "busybox";
	public static final String TOOLBOX = "toolbox";
	
	public static final SimpleDateFormat TOOLBOX_LS_DATE_FORMAT = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public enum IdType { Name, Numeric };
	
	private String path;
	private boolean asRoot;
	private boolean listHidden;
	private boolean listRecursive;
	private boolean listSingle;
	private IdType idType;
	private String toolbox;
	/**
	 * tool is the requested name, used for flag choices. toolbox is its resolved path, or "" when
	 * not found, and is written into the command.
	 */
	private String tool;
	private int timeout;
	
	public boolean running;
	
	public LS() {
		// Defaults: toolbox, numeric ids, hidden files shown, and a listing of directory contents
		// rather than of the entry itself.
		with(TOOLBOX).setIdType(IdType.Numeric)
			.listHiddenFiles(true)
			.listSingle(false);
	}
	
	public LS asRoot(boolean root) {
		asRoot = root;
		return this;
	}
	
	public Shell.CommandResult execute() {
		if (path == null)
			throw new RuntimeException("The path cannot be null");
		String cmd = getCommand();
		// Root is used if asked for or if the path cannot be read by this process. The timeout is
		// 0 unless setTimeout was called.
		if (asRoot || !new File(path).canRead())
			return Root.executeAsRoot(timeout, new String[]{cmd});
		return Root.execute(timeout, new String[]{cmd});
	}
	
	public String getCommand() {
		if (path == null)
			throw new RuntimeException("The path cannot be null");
		StringBuilder cmd = new StringBuilder();
		// Built as "<tool> ls -l [-d] [-R] [-n] [-a|-A] 'path'". With an empty toolbox the line
		// begins " ls -l", so the shell's own ls runs.
		cmd.append(toolbox + " ls -l ");
		if (listSingle)
			cmd.append("-d ");
		if (listRecursive)
			cmd.append("-R ");
		if (idType == IdType.Numeric)
			cmd.append("-n ");
		if (listHidden)
			if (tool.contains(BUSYBOX))
				cmd.append("-A ");
			else
				cmd.append("-a ");
		cmd.append(quotePath(path));
		return cmd.toString();
	}
	
	// quotes a path as a single-quoted shell argument
	private static String quotePath(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
	public void halt() {
		if (running)
			Root.destroy();
	}
	
	boolean isShortFormat() {
		// Only a resolved path containing "toolbox" selects the short layout. An unresolved tool
		// ("") is parsed as the busybox layout.
		return toolbox.contains(TOOLBOX);
	}
	
	public List<FileInfo> list() {
		running = true;
		final Shell.CommandResult CR = execute();
		boolean shortFormat = isShortFormat();
		
		List<FileInfo> files = new ArrayList<FileInfo>();
		if (CR.stdout != null)
			for (String stdout : CR.stdout.split("[\r\n]+"))
				try {
					files.add(new FileInfo(path, stdout, shortFormat, listSingle));
				} catch (Exception e) {
					// skip lines that can't be parsed
				}
		running = false;
		return files;
	}
	
	public List<FileInfo> list(String path) {
		return path(path).list();
	}
		
	public List<FileInfo> list(String path, boolean showHidden, 
			boolean getDirCount, String... fileExtensions) {
		List<FileInfo> files = list(path);
		// The inner list call cleared running, so it is set again to cover filtering and directory
		// counting.
		running = true;
		if (!showHidden || fileExtensions != null)
			for (Iterator<FileInfo> i = files.iterator(); i.hasNext();) {
				FileInfo f = i.next();
				if (!showHidden && f.isHidden()) {
					i.remove();
					continue;
				}
				if (fileExtensions != null && f.isFile()) {
					String ext = f.getExtension();
					// An empty extension list keeps every file. Directories are never removed by
					// extension. A call with no varargs passes an empty array, not null.
					boolean wanted = fileExtensions.length == 0;
					for (String extension : fileExtensions)
						if (TextUtils.equals(extension, ext)) {
							wanted = true;
							break;
						}
					if (!wanted)
						i.remove();
				}
			}
		if (getDirCount)
			for (FileInfo file : files)
				file.getFileCount(500);
		running = false;
		return files;
	}
	
	public LS listHiddenFiles(boolean listHidden) {
		this.listHidden = listHidden;
		return this;
	}
	
	public LS listRecursive(boolean listRecursive) {
		this.listRecursive = listRecursive;
		return this;
	}
	
	public LS listSingle(boolean listSingle) {
		this.listSingle = listSingle;
		return this;
	}
	
	public LS path(String path) {
		this.path = path;
		return this;
	}
	
	public LS setIdType(IdType idType) {
		this.idType = idType;
		return this;
	}
	
	public LS setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public LS with(String tool) {
		toolbox = this.tool = tool;
		// Only the names toolbox and busybox are looked up in PATH; any other string is used as
		// given.
		if (this.tool.equals(TOOLBOX))
			toolbox = RootUtils.findUtilityInPath(TOOLBOX);
		else if (this.tool.equals(BUSYBOX))
			toolbox = RootUtils.findUtilityInPath(BUSYBOX);
		if (toolbox == null)
			toolbox = "";
		return this;
	}
	
}
