/*
 * Immutable record of one imported file, holding its internal URI, display name, content type and
 * byte size, all assigned once here.
 */
package com.jalriro.util.document_import;

public class DocumentImportInternalFile {
	public final String internalUri;
	public final String name;
	public final String contentType;
	public final long size;

	public DocumentImportInternalFile( String internalUri, String name, String contentType, long size ) {
		this.internalUri = internalUri;
		this.name = name;
		this.contentType = contentType;
		this.size = size;
	}
}
