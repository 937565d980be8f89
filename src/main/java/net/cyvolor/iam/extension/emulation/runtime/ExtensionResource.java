package net.cyvolor.iam.extension.emulation.runtime;

import java.io.InputStream;

/**
 * Plain holder of an extension's ID, version, path, archive stream and display fields.
 */
public class ExtensionResource {
	private String id;
	private String version;
	private String path;
	/**
	 * The stream is only stored here; reading and closing it is up to the caller.
	 */
	private InputStream archiveStream;
	
	private String name;
	private String label;
	private String icon;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public InputStream getArchiveStream() {
		return archiveStream;
	}
	public void setArchiveStream(InputStream archiveStream) {
		this.archiveStream = archiveStream;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
