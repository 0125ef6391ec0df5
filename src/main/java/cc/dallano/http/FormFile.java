/*
 * Holds one file part of a multipart request. HttpUtil's multipart post writes the field name and
 * file name into the part's Content-Disposition header and the content type into its Content-Type
 * header. It then sends the bytes unchanged as the part body.
 */
package cc.dallano.http;

/**
 * A file sent in a multipart/form-data request.
 */
public class FormFile {
	private final String fileName;
	private final byte[] data;
	private final String formFieldName;
	private final String contentType;

	public FormFile(String fileName, byte[] data, String formFieldName, String contentType) {
		this.fileName = fileName;
		this.data = data;
		this.formFieldName = formFieldName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormFieldName() {
		return formFieldName;
	}

	public String getContentType() {
		return contentType;
	}
}
