package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for version 1 of the Dropbox SDK (not part of the app): Dropbox is a sign-in service
 * that is not available here, so no session is ever linked and every call on the account fails with
 * "not signed in".
 */
public class DropboxAPI<SESS_T> {

	public enum ThumbSize { ICON_64x64 }

	public enum ThumbFormat { PNG }

	public static class Entry {
		public boolean isDir;
		public List<Entry> contents;
		public String path;
		public long bytes;
		public String modified;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public interface UploadRequest {
		Entry upload() throws DropboxException;
		void abort();
	}

	private static DropboxException notSignedIn() {
		return new DropboxException("Not signed in to Dropbox");
	}

	public void delete(String path) throws DropboxException {
		throw notSignedIn();
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		throw notSignedIn();
	}

	public Object getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		throw notSignedIn();
	}

	public Object getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format,
			ProgressListener listener) throws DropboxException {
		throw notSignedIn();
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
			ProgressListener listener) throws DropboxException {
		throw notSignedIn();
	}

}
