package com.sylafen.batch;

import com.sylafen.salesforce.service.SalesforceNotificationService;

import java.util.logging.Logger;

/**
 * Coordinates batch processing with Salesforce notification management
 */
public class BatchCoordinator {
    
    private final BatchProcessor batchProcessor;
    private final SalesforceNotificationService notificationService;
    
    public BatchCoordinator(BatchProcessor batchProcessor, SalesforceNotificationService notificationService) {
        this.batchProcessor = batchProcessor;
        this.notificationService = notificationService;
    }
    
    /**
     * Coordinates the execution of a batch for a given size range, including result processing and progression logic.
     */
    public CoordinationResult coordinateExecution(String exportJobId, BatchConfig.SizeRange currentRange, Logger log) {
        // Any exception from processBatch, including its too-many-failures abort, becomes a fatal
        // result with a null batchResult and no next range.
        try {
            // Delegate batch execution to processBatch
            BatchProcessor.BatchExecutionResult result = batchProcessor.processBatch(exportJobId, currentRange, log);

            // Notifications are sent per sub-batch by BatchProcessor; read the aggregated outcome here.
            boolean notificationSuccess = result.allSubBatchesNotifiedSuccessfully();

            // Determine next range based on batch completion and notification success
            BatchConfig.SizeRange nextRange = determineNextRange(currentRange, result, notificationSuccess, log);
            // determineNextRange already returns null when notification failed. Progression
            // therefore stops either on a failed notification or after the last range completes.
            boolean shouldContinue = nextRange != null && notificationSuccess;

            // Surface the aggregated error message only when notification failed
            String errorMsg = notificationSuccess ? null : result.errorMessage();

            return new CoordinationResult(
                result,
                currentRange,
                nextRange,
                shouldContinue,
                notificationSuccess,
                errorMsg,
                false
            );
        } catch (Exception e) {
            // getMessage() can return null, so both the log line and the returned message may read
            // "null".
            log.severe("Batch coordination failed: " + e.getMessage());
            return new CoordinationResult(
                null,
                currentRange,
                null,
                false,
                false,
                e.getMessage(),
                true
            );
        }
    }
    
    /**
     * The checks run in this order. A notification failure stops progression even when the range
     * is incomplete. An incomplete range is returned again so it is repeated. A complete range
     * advances, and the last range yields null.
     */
    private BatchConfig.SizeRange determineNextRange(BatchConfig.SizeRange currentRange, 
                                                   BatchProcessor.BatchExecutionResult result, 
                                                   boolean notificationSuccess, 
                                                   Logger log) {
        // If notifications failed, don't progress
        if (!notificationSuccess) {
            log.warning("Salesforce notification failed, stopping progression");
            return null;
        }
        
        // If current range not complete, return same range to continue
        if (!result.batchComplete()) {
            return currentRange;
        }
        
        // Check if there's a next range
        BatchConfig.SizeRange nextRange = BatchConfig.SizeRange.getNextRange(currentRange);
        if (nextRange != null) {
            return nextRange;
        }
        
        // No more ranges to process
        return null;
    }
    
    /**
     * Record representing the result of coordinated batch execution
     */
    public record CoordinationResult(
        BatchProcessor.BatchExecutionResult batchResult,
        BatchConfig.SizeRange currentRange,
        BatchConfig.SizeRange nextRange,
        boolean shouldContinue,
        boolean notificationSuccess,
        String errorMessage,
        boolean hasFatalError
    ) {}
}
