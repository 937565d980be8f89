/*
 * Says whether chosen files are spliced into a request body.
 */
package net.cyvolor.iam.upload;

public enum UploadType {
    NOT_APPLICABLE,
    MULTIPART
}
