/*
 * Holds one attachment's file name, MIME type and bytes, all fixed by the constructor. getData
 * returns the very array object that was passed in.
 */
package com.galrivio.email.api;

import java.io.Serializable;

/**
 * A file attached to an {@link Email}.
 */
public class EmailAttachment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String filename;
    private final String contentType;
    private final byte[] data;

    public EmailAttachment(final String filename, final String contentType, final byte[] data) {
        this.filename = filename;
        this.contentType = contentType;
        this.data = data;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
