package com.sylafen.batch;

import com.sylafen.googledrive.GoogleDriveService;
import com.sylafen.salesforce.client.SalesforceClient;
import com.sylafen.salesforce.data.FileMetadata;
import com.sylafen.salesforce.data.FileTransferResult;
import com.sylafen.salesforce.service.FileDownloadService;
import com.sylafen.salesforce.service.SalesforceNotificationService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Handles batch processing for file transfers from Salesforce to Google Drive.
 * Coordinates the entire file transfer pipeline including:
 * - Querying file metadata from Salesforce
 * - Splitting files into manageable sub-batches
 * - Processing files concurrently within each sub-batch
 * - Managing file download/upload operations with retry logic
 * - Sending completion notifications to Salesforce
 * - Determining when to progress to larger file sizes
 */
public class BatchProcessor {
    
    private final SalesforceClient salesforceClient;
    private final FileDownloadService downloadService;
    private final GoogleDriveService googleDriveService;
    private final SalesforceNotificationService notificationService;
    
    /**
     * Constructor for BatchProcessor.
     * 
     * @param salesforceClient Client for Salesforce operations
     * @param downloadService Service for downloading files from Salesforce
     * @param googleDriveService Service for uploading files to Google Drive
     * @param notificationService Service for sending notifications to Salesforce
     */
    public BatchProcessor(SalesforceClient salesforceClient,
                         FileDownloadService downloadService,
                         GoogleDriveService googleDriveService,
                         SalesforceNotificationService notificationService) {
        this.salesforceClient = salesforceClient;
        this.downloadService = downloadService;
        this.googleDriveService = googleDriveService;
        this.notificationService = notificationService;
    }
    
    /**
     * Processes a batch of files within a specified size range (e.g., 0-1MB, 1-10MB).
     * This method orchestrates the complete batch processing workflow:
     * 1. Queries queued files from Salesforce within the size range
     * 2. Splits files into sub-batches for concurrent processing
     * 3. Each sub-batch transfers files to Google Drive using multithreading 
     * 4. Notifies Salesforce of the transfer results of each sub-batch
     * 5. Determines if the batch is complete and can progress to the next size range
     * 
     * @param sizeRange The file size range to process (determines batch size and thread count)
     * @throws Exception If critical errors occur during batch processing
     */
    public BatchExecutionResult processBatch(String exportJobId, BatchConfig.SizeRange sizeRange, Logger log) throws Exception {

        // Quick safety check: abort if export job has too many failures
        if (salesforceClient.hasTooManyFailedFiles(exportJobId, log)) {
            // Thrown before anything is queried or transferred; BatchCoordinator turns it into a
            // fatal result.
            throw new IllegalStateException("Aborting export job " + exportJobId +
                          " due to excessive failed files.");
        }

        // Returns at most getBatchSize() records, so one call handles at most that many files. For
        // example, 0-1MB allows 2000 files per call.
        List<FileMetadata> allFiles = salesforceClient.queryExportStagingRecords(
            exportJobId,
            sizeRange.getMinSize(),
            sizeRange.getMaxSize(),
            sizeRange.getBatchSize(),
            log
        );     

        // An empty range reports complete with all notifications successful, so the coordinator
        // advances. Returning early also avoids a fixed thread pool of size zero, which Executors
        // rejects with IllegalArgumentException.
        if (allFiles.isEmpty()) {
            return new BatchExecutionResult(
                Collections.emptyList(),
                0,
                true,
                true,
                ""
            );
        }
        
        // Calculate sub-batch parameters
        int numBatches = sizeRange.getNumberOfBatches();
        
        // Split files into sub-batches
        List<List<FileMetadata>> batches = splitIntoBatches(allFiles, numBatches);
        
        // This list is synchronized because sub-batch threads call addAll on it concurrently. Its
        // order follows completion, not query order.
        List<FileTransferResult> allResults = Collections.synchronizedList(new ArrayList<>());
        List<Future<Boolean>> batchFutures = new ArrayList<>();
        // Only the calling thread writes this array, one slot per future. Index i matches
        // sub-batch i.
        boolean[] notificationResults = new boolean[batches.size()];
        List<String> subBatchErrors = Collections.synchronizedList(new ArrayList<>());
        
        // Create executor for batch processing
        ExecutorService batchExecutor = Executors.newFixedThreadPool(batches.size());
        
        try {
            // Submit each sub-batch for processing
            for (int i = 0; i < batches.size(); i++) {
                final int batchIndex = i;
                final List<FileMetadata> subBatchFiles = batches.get(i);
                
                // The pool has one thread per sub-batch, so all sub-batches run at once, each with
                // its own file pool. For 0-1MB this allows up to 4 × 50 = 200 transfers in flight.
                Future<Boolean> batchFuture = batchExecutor.submit(() -> 
                    processSingleBatch(batchIndex, batches.size(), subBatchFiles, sizeRange,
                                      exportJobId, allResults, log, subBatchErrors)
                );
                batchFutures.add(batchFuture);
            }
            
            // Wait for all sub-batches to complete
            for (int i = 0; i < batchFutures.size(); i++) {
                try {
                    // Futures are awaited in submission order. An InterruptedException here is not
                    // caught and leaves processBatch, but the finally block still shuts the pool
                    // down.
                    notificationResults[i] = batchFutures.get(i).get(); // No timeout - wait indefinitely
                } catch (ExecutionException e) {
                    // processSingleBatch catches Exception itself, so this path is reached only by
                    // a Throwable that is not an Exception.
                    log.severe("Error processing batch " + (i + 1) + ": " + e.getMessage());
                    notificationResults[i] = false;
                    subBatchErrors.add("Batch " + (i + 1) + " ExecutionException: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                }
            }
        } finally {
            batchExecutor.shutdown();
            // After every future has returned, this wait is short. If an exception escaped the
            // wait loop, running sub-batches may hold it for up to an hour.
            if (!batchExecutor.awaitTermination(1, TimeUnit.HOURS)) {
                log.warning("Batch executor did not terminate gracefully");
            }
        }
        
        // Calculate final results
        int successfulTransfers = (int) allResults.stream()
            .filter(r -> "success".equalsIgnoreCase(r.status()))
            .count();
        
        // Determine completion based on queued count (if queued < batch size, all files were processed)
        boolean batchComplete = allFiles.size() < sizeRange.getBatchSize();

        boolean allNotificationsSuccessful = checkAllNotificationsSuccessful(notificationResults);

        // Aggregate any sub-batch errors into a single message
        String aggregatedErrorMessage = "";
        if (!subBatchErrors.isEmpty()) {
            aggregatedErrorMessage = String.join("; ", subBatchErrors);
        }

        // batchComplete depends only on how many records the query returned, not on transfer
        // outcomes. With a limit of 2000, 2000 records mean false and the range is repeated; 1999
        // records mean true.
        return new BatchExecutionResult(
            allResults, 
            successfulTransfers, 
            batchComplete,
            allNotificationsSuccessful,
            aggregatedErrorMessage
        );
    }
    
    /**
     * Checks if all sub-batch notifications were successful.
     * Used to determine if it's safe to progress to the next size range.
     */
    private boolean checkAllNotificationsSuccessful(boolean[] notificationResults) {
        // An empty array yields true. That cannot occur here, because the early return guarantees
        // at least one sub-batch.
        for (boolean result : notificationResults) {
            if (!result) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Processes a single sub-batch of files.
     * This method is called by the ExecutorService for each sub-batch.
     * 
     * @param batchIndex The index of this batch (for logging)
     * @param totalBatches Total number of batches
     * @param subBatchFiles Files in this sub-batch
     * @param sizeRange Size range being processed
     * @param allResults Shared list to collect results
     * @return true if notifications sent successfully
     */
    private boolean processSingleBatch(int batchIndex, int totalBatches,
                                      List<FileMetadata> subBatchFiles,
                                      BatchConfig.SizeRange sizeRange,
                                      String exportJobId,
                                      List<FileTransferResult> allResults,
                                      Logger log,
                                      List<String> subBatchErrors) {
        // Failures are reported through the boolean and subBatchErrors rather than thrown. If
        // processFilesConcurrently throws, this sub-batch adds no results and sends no
        // notification.
        try {
            // Process files within this sub-batch using multithreading
            List<FileTransferResult> subBatchResults = processFilesConcurrently(
                subBatchFiles, sizeRange, log
            );
            
            // Add to shared results
            allResults.addAll(subBatchResults);
            
            // Notify Salesforce for this sub-batch and capture any error per sub-batch
            String notifyErr = notificationService.notifySalesforceWithError(subBatchResults, exportJobId, log);
            // A null error string from notifySalesforceWithError is taken as success.
            boolean notifySuccess = (notifyErr == null);
            if (!notifySuccess) {
                log.warning(String.format("Salesforce notification failed for sub-batch %d: %s", (batchIndex + 1), notifyErr));
                subBatchErrors.add("Sub-batch " + (batchIndex + 1) + ": " + notifyErr);
            }
            
            return notifySuccess;
        } catch (Exception e) {
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            log.severe(String.format("Error processing sub-batch %d: %s", (batchIndex + 1), msg));
            subBatchErrors.add("Sub-batch " + (batchIndex + 1) + " exception: " + msg);
            return false;
        }
    }
    
    /**
     * Processes files concurrently using a thread pool.
     * Ensures only the specified number of threads run at any time as files complete. 
     * Each file is downloaded from Salesforce and uploaded to Google Drive.
     * 
     * @param files List of file metadata to process
     * @param sizeRange Size range (used to determine thread count)
     * @return List of transfer results (successes and errors) for all files
     * @throws Exception If thread execution fails
     */
    private List<FileTransferResult> processFilesConcurrently(List<FileMetadata> files,
                                                             BatchConfig.SizeRange sizeRange,
                                                             Logger log) throws Exception {
        // This keeps at least one thread, because a fixed pool of size zero is rejected.
        int maxThreads = Math.max(1, sizeRange.getMaxConcurrentThreads());
        int totalFiles = files.size();

        // Create a thread pool to run file downloads/uploads concurrently
        ExecutorService executor = Executors.newFixedThreadPool(maxThreads);
        // CompletionService lets us submit tasks and take completed futures
        CompletionService<FileTransferResult> completionService = new ExecutorCompletionService<>(executor);

        // Collect transfer results here
        List<FileTransferResult> results = new ArrayList<>(totalFiles);

        // The submit/complete counters form a sliding window: at most maxThreads tasks are
        // submitted but unfinished, and each completion submits one more. For example, 10 files
        // with 4 threads gives 4 initial submits, then 6 top-ups, then the loop ends after 10
        // takes.
        int submitted = 0; // how many tasks have been submitted so far
        int completed = 0; // how many tasks have completed (successfully or with error)

        try {
            // Submit initial batch up to maxThreads
            while (submitted < maxThreads && submitted < totalFiles) {
                final FileMetadata fm = files.get(submitted);
                completionService.submit(() -> processSingleFile(fm, log));
                submitted++;
            }

            // Wait for completion and top up the pool as tasks finish
            while (completed < totalFiles) {
                Future<FileTransferResult> future;
                try {
                    // take() blocks until any submitted task completes
                    future = completionService.take();
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before rethrowing. The finally block then
                    // still waits up to 30 minutes for in-flight transfers.
                    Thread.currentThread().interrupt();
                    log.severe("Interrupted while waiting for file completion");
                    throw ie;
                }

                try {
                    // This does not block, because take() only returns futures that are already
                    // done.
                    FileTransferResult result = future.get();
                    results.add(result);
                } catch (ExecutionException ee) {
                    // processSingleFile handles retries itself, but catch any unexpected errors
                    Throwable cause = ee.getCause();
                    String msg = (cause != null) ? (cause.getClass().getSimpleName() + ": " + cause.getMessage())
                                                 : "ExecutionException: " + ee.getMessage();
                    // The future does not say which file failed, so the placeholder carries
                    // "unknown" ids. It still counts toward the sub-batch's results.
                    log.severe("Execution error while processing file: " + msg);
                    // Add a placeholder error result so the notification counts this file properly
                    results.add(FileTransferResult.error(
                        "unknown",
                        "unknown",
                        "Execution error: " + msg,
                        null
                    ));
                }

                // Placeholders are counted here too, so the loop always ends after exactly
                // totalFiles takes.
                completed++;

                // Submit a new task if there are remaining files
                if (submitted < totalFiles) {
                    final FileMetadata fm = files.get(submitted);
                    completionService.submit(() -> processSingleFile(fm, log));
                    submitted++;
                }
            }
        } finally {
            // Clean shutdown
            executor.shutdown();
            try {
                if (!executor.awaitTermination(30, TimeUnit.MINUTES)) {
                    log.warning("File executor did not terminate gracefully");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                log.severe("Interrupted while awaiting executor termination");
            }
        }

        // Results are in completion order, not in the order of files.
        return results;
    }
    
    /**
     * Processes a single file with download and upload operations.
     * Includes retry logic for transient network failures.
     * This method is called for each file in the thread pool.
     * 
     * @param metadata File metadata including ID, name, size, and target location
     * @return FileTransferResult with success/error status
     */
    private FileTransferResult processSingleFile(FileMetadata metadata, Logger log) {
        // Makes up to MAX_RETRY_ATTEMPTS tries in total, which is 3: one try plus two retries.
        for (int attempt = 1; attempt <= BatchConfig.MAX_RETRY_ATTEMPTS; attempt++) {
            // Each attempt opens a fresh download stream, so a stream partly consumed by a failed
            // upload is never reused. try-with-resources closes it whether the upload succeeds or
            // throws.
            try {
                // Download file content from Salesforce
                try (InputStream fileStream = downloadService.downloadFile(metadata, log)) {
                    // Upload to Google Drive
                    GoogleDriveService.UploadResult result = googleDriveService.uploadFile(
                        metadata.fileName(),
                        fileStream,
                        metadata.fileSize(),
                        metadata.parentFolderId(),
                        metadata.customPath(), 
                        log
                    );

                    // Return success result with Google file ID and file name
                    return FileTransferResult.success(
                        metadata.recordId(),
                        metadata.fileId(),
                        result.getFileId(),
                        result.getFileName()
                    );
                }
            } catch (Exception e) {
                log.warning(String.format("Attempt %d failed for file %s: %s", attempt, metadata.fileId(), e.getMessage()));
                
                // If this was the last attempt, return error result
                if (attempt == BatchConfig.MAX_RETRY_ATTEMPTS) {
                    // The final failure returns an error result instead of throwing, so one bad
                    // file never fails its sub-batch.
                    log.severe(String.format("All retry attempts failed for file %s", metadata.fileId()));
                    return FileTransferResult.error(
                        metadata.recordId(),
                        metadata.fileId(),
                        e.getClass().getSimpleName() + ": " + e.getMessage(),
                        null
                    );
                }
                
                // Linear backoff: 2s, 4s
                try {
                    // The waits are 2000 × 1 = 2000 ms after the first failure and 2000 × 2 = 4000
                    // ms after the second. No wait follows the last attempt.
                    long sleepTime = Math.max(1, BatchConfig.RETRY_BACKOFF_MS * attempt);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // An interrupt during backoff ends retrying at once. The flag is restored and
                    // an error result is returned instead of throwing.
                    Thread.currentThread().interrupt();
                    return FileTransferResult.error(
                        metadata.recordId(),
                        metadata.fileId(),
                        "Interrupted",
                        null
                    );
                }
            }
        }
        
        // Should never reach here
        return FileTransferResult.error(
            metadata.recordId(),
            metadata.fileId(),
            "Max retries exceeded",
            null
        );
    }
    
    /**
     * Splits a list of files into equally sized sub-batches.
     * Each sub-batch will be processed by a separate thread.
     * 
     * @param files Complete list of files to process
     * @param numBatches Target number of sub-batches
     * @return List of file batches, each containing similar numbers of files
     */
    private List<List<FileMetadata>> splitIntoBatches(List<FileMetadata> files, int numBatches) {
        List<List<FileMetadata>> batches = new ArrayList<>();
        int total = files.size();
        // Rounds up, so the count of sub-batches can fall below numBatches. For example, 10 files
        // over 4 gives size 3 and groups of 3, 3, 3 and 1. 5 files over 4 gives size 2 and only 3
        // groups of 2, 2 and 1. Callers must use the returned size.
        int batchSize = (int) Math.ceil((double) total / numBatches);
        
        for (int i = 0; i < total; i += batchSize) {
            int end = Math.min(i + batchSize, total);
            // Copies the range so each sub-batch holds its own list instead of a subList view of
            // the shared input.
            List<FileMetadata> batch = new ArrayList<>(files.subList(i, end));
            batches.add(batch);
        }
        
        return batches;
    }
    
    /**
     * Record representing the complete result of a batch execution.
     * 
     * @param results Individual file transfer results
     * @param successfulTransfers Number of files successfully uploaded
     * @param batchComplete Whether all queued files in this range have been processed
     * @param allSubBatchesNotifiedSuccessfully Whether all Salesforce notifications succeeded
     * @param errorMessage Aggregated sub-batch error messages, empty if none
     */
    public record BatchExecutionResult(
        List<FileTransferResult> results,
        int successfulTransfers,
        boolean batchComplete,
        boolean allSubBatchesNotifiedSuccessfully,
        String errorMessage
    ) {}
}
