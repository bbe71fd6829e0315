/*
 * Holds fixed tuning values for size-tiered batch transfer: an enum of file-size tiers, each
 * carrying its byte bounds, fetch limit, per-sub-batch thread cap and sub-batch count, plus
 * constant retry and timeout settings. Tiers are walked in declaration order, so getNextRange and
 * isLastRange depend on the order of the constants.
 */
package com.sylafen.batch;

/**
 * Configuration class for batch processing
 */
public final class BatchConfig {

    /**
     * Represents file size ranges for batch processing
     */
    public enum SizeRange {
        /**
         * Bounds are in bytes, and each tier's minimum equals the previous tier's maximum; for
         * example, 1_048_576 is 1024 × 1024.
         */
        RANGE_0_1_MB(0, 1_048_576, 2000, "0-1MB", 50, 4),
        RANGE_1_10_MB(1_048_576, 10_485_760, 400, "1-10MB", 10, 4),
        RANGE_10_100_MB(10_485_760, 104_857_600, 40, "10-100MB", 1, 4),
        /**
         * Integer.MAX_VALUE widens to long here, which gives the open-ended top tier a finite
         * upper bound.
         */
        RANGE_100_PLUS_MB(104_857_600, Integer.MAX_VALUE, 4, "100+MB", 1, 4);
        
        private final long minSize;
        private final long maxSize;
        private final int batchSize;
        private final String displayName;
        private final int maxConcurrentThreads;
        private final int numberOfBatches;
        
        SizeRange(long minSize, long maxSize, int batchSize, String displayName, 
                 int maxConcurrentThreads, int numberOfBatches) {
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.batchSize = batchSize;
            this.displayName = displayName;
            this.maxConcurrentThreads = maxConcurrentThreads;
            this.numberOfBatches = numberOfBatches;
        }
        
        public long getMinSize() { return minSize; }
        public long getMaxSize() { return maxSize; }
        public int getBatchSize() { return batchSize; }
        public String getDisplayName() { return displayName; }
        public int getMaxConcurrentThreads() { return maxConcurrentThreads; }
        public int getNumberOfBatches() { return numberOfBatches; }
        
        /**
         * Returns the next constant by ordinal, or null after RANGE_100_PLUS_MB; current must be
         * non-null.
         */
        public static SizeRange getNextRange(SizeRange current) {
            SizeRange[] values = values();
            if (current.ordinal() < values.length - 1) {
                return values[current.ordinal() + 1];
            }
            return null; // No more ranges
        }

        public boolean isLastRange() {
            return this.ordinal() == values().length - 1;
        }
    }
    
    // Sub-batch configuration
    public static final int SUB_BATCH_SIZE = 100;
    public static final long SUB_BATCH_TIMEOUT_MINUTES = 60;
    public static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Multiplied by the attempt number between retries, so the waits are 2000 ms and then 4000 ms.
     */
    public static final long RETRY_BACKOFF_MS = 2000;
    
    // Notification retry configuration
    public static final int NOTIFICATION_MAX_RETRIES = 3;
    public static final long NOTIFICATION_RETRY_DELAY_MS = 5000;
    
    private BatchConfig() {
        // Utility class
    }
}
