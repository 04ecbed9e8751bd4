/*
 * Maps each format to its extension; getTempName prefixes ".temp", so JSON gives ".temp.json".
 */
package app.io;

public enum FileFormat {
	JSON(".json"),
	ZIP (".zip");

	public final String extension;

	FileFormat(String extension) {
		this.extension = extension;
	}

	public String getTempName() {
		return ".temp" + extension;
	}

	@Override
	public String toString() {
		return extension;
	}
}
