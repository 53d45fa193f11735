/*
 * Plain holder for a boot animation description: frame rate, width, height and an ordered list of
 * image folders. Each folder carries a name and integer play and pause values.
 */
package com.valdaza.bootanimations.types;

import java.util.List;

public class BootDesc {

	private int framerate;
	private int width;
	private int height;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show through the
	 * getter.
	 */
	private List<ImageFolder> imageFolders;

	public int getFramerate() {
		return framerate;
	}

	public int getHeight() {
		return height;
	}

	public List<ImageFolder> getImageFolders() {
		return imageFolders;
	}

	public int getWidth() {
		return width;
	}

	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageFolders(List<ImageFolder> imageFolders) {
		this.imageFolders = imageFolders;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Static nested class, so entries can be created without a BootDesc instance.
	 */
	static public class ImageFolder {
		private String folderName;
		/**
		 * Both ints stay 0 until set.
		 */
		private int playFor;
		private int pauseFor;

		public String getFolderName() {
			return folderName;
		}

		public int getPauseFor() {
			return pauseFor;
		}

		public int getPlayFor() {
			return playFor;
		}

		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		public void setPauseFor(int pauseFor) {
			this.pauseFor = pauseFor;
		}

		public void setPlayFor(int playFor) {
			this.playFor = playFor;
		}
	}
}
