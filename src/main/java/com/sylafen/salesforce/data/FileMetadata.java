/*
 * Immutable description of one staging record; each type check accepts either the stored fileType
 * or the id prefix.
 */
package com.sylafen.salesforce.data;

public record FileMetadata(
    String recordId,
    String fileId,
    String fileName,
    long fileSize,
    String fileType,
    String status,
    String exportJobId,
    String parentFolderId,
    String customPath,
    Boolean doReplace
) {
    public boolean isContentVersion() {
        return "ContentVersion".equals(fileType) || fileId.startsWith("068");
    }

    public boolean isAttachment() {
        return "Attachment".equals(fileType) || fileId.startsWith("00P");
    }

    /**
     * Unboxes doReplace, so it must be non-null: true gives replace, false rename.
     */
    public String doReplaceFile(){
        return doReplace ? "replace" : "rename";
    }
}
