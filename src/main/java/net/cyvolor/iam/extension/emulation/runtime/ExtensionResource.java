/*
 * Mutable bean with no logic of its own: every field starts as null and is read and written only
 * through its getter and setter.
 */
package net.cyvolor.iam.extension.emulation.runtime;

import java.io.InputStream;

/**
 * Plain holder of one file of an extension: its ID, requested path, MIME type, encoding, archive
 * stream, Content-Security-Policy and last background script.
 */
public class ExtensionResource {
	/**
	 * No constructor is declared, so getters return null for any field not yet set.
	 */
	private String id;
	private String path;
	private String mimeType;
	/**
	 * The stream is only held here; this class never reads it or closes it, so whoever uses it
	 * must close it.
	 */
	private InputStream archiveStream;
	
	private String encoding;
	/**
	 * The fields are independent, and nothing here checks that they agree with each other.
	 */
	private String contentSecurityPolicy;
	private String lastBackgroundScript;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public InputStream getArchiveStream() {
		return archiveStream;
	}
	public void setArchiveStream(InputStream archiveStream) {
		this.archiveStream = archiveStream;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getContentSecurityPolicy() {
		return contentSecurityPolicy;
	}
	public void setContentSecurityPolicy(String contentSecurityPolicy) {
		this.contentSecurityPolicy = contentSecurityPolicy;
	}
	public String getLastBackgroundScript() {
		return lastBackgroundScript;
	}
	public void setLastBackgroundScript(String lastBackgroundScript) {
		this.lastBackgroundScript = lastBackgroundScript;
	}
}
