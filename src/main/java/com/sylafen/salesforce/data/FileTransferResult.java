package com.sylafen.salesforce.data;

/**
 * status is "success", "failed" or "config_error" and is sent to Salesforce as given. Only success
 * carries a sharepointFileId, and the failure kinds carry errorMessage instead.
 */
public record FileTransferResult(
    String recordId,
    String fileId,
    String status,
    String sharepointFileId,
    String errorMessage,
    String sharepointFileName
) {
    public static FileTransferResult success(String recordId, String fileId, String sharepointFileId, String sharepointFileName) {
        return new FileTransferResult(recordId, fileId, "success", sharepointFileId, null, sharepointFileName);
    }
    
    public static FileTransferResult error(String recordId, String fileId, String errorMessage, String sharepointFileName) {
        return new FileTransferResult(recordId, fileId, "failed", null, errorMessage, sharepointFileName);
    }
    
    public static FileTransferResult configError(String recordId, String fileId, String message, String sharepointFileName) {
        return new FileTransferResult(recordId, fileId, "config_error", null, message, sharepointFileName);
    }
}
