/*
 * Holds one multipart form item; a text item keeps value, and a file item keeps filePath.
 */
package kd.isc.iscb.platform.core.api.quick;

/**
 * multipart/form-data 请求体中的一项：文本值，或文件（路径或地址）。
 */
public class FormItem {
	private String key;
	private String value;
	private boolean file;
	private String filePath;

	public FormItem() {
	}

	/**
	 * Stores the given text in filePath when file is true and in value otherwise, so only one of
	 * the two is set.
	 */
	public FormItem(String key, String value, boolean file) {
		this.key = key;
		this.file = file;
		if (file) {
			this.filePath = value;
		} else {
			this.value = value;
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
