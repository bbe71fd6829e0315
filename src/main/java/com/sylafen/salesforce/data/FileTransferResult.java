package com.sylafen.salesforce.data;

/**
 * status is "success", "failed" or "config_error" and is sent to Salesforce as given. Only success
 * carries a driveFileId, and the failure kinds carry errorMessage instead.
 */
public record FileTransferResult(
    String recordId,
    String fileId,
    String status,
    String driveFileId,
    String errorMessage,
    String driveFileName
) {
    public static FileTransferResult success(String recordId, String fileId, String driveFileId, String driveFileName) {
        return new FileTransferResult(recordId, fileId, "success", driveFileId, null, driveFileName);
    }
    
    public static FileTransferResult error(String recordId, String fileId, String errorMessage, String driveFileName) {
        return new FileTransferResult(recordId, fileId, "failed", null, errorMessage, driveFileName);
    }
    
    public static FileTransferResult configError(String recordId, String fileId, String message, String driveFileName) {
        return new FileTransferResult(recordId, fileId, "config_error", null, message, driveFileName);
    }
}
