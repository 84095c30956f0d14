/*
 * Holds one media entry for the picker: its id, file path, media type, size text and a picked
 * flag, all set through setters. isImage and isVideo compare the stored type with MediaStore's
 * constants, so a type left at its default of 0 matches neither.
 */
package kr.co.alrarix.cloudium.gallery;

import android.provider.MediaStore;

/**
 * One MediaStore row of the gallery: its _ID, file path, media type, size and whether it is picked.
 */
public class ImageInfo {
	private String id;
	private String data;
	private int mediaType;
	/**
	 * Kept as text because the picker hands sizes back to the page as strings.
	 */
	private String fileSize;
	private boolean checkedState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean getCheckedState() {
		return checkedState;
	}

	public void setCheckedState(boolean checkedState) {
		this.checkedState = checkedState;
	}

	public boolean isImage() {
		return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	}

	public boolean isVideo() {
		return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	}
}
