package it.gartazo.printagent;

/**
 * Outcome of one print job; receiptNumber is set only by fiscal printers that return one.
 */
final class JobResult {
    public String jobId;
    public boolean success;
    public String message;
    public String receiptNumber;

    static JobResult success(String jobId) {
        return success(jobId, null);
    }

    static JobResult success(String jobId, String receiptNumber) {
        JobResult result = new JobResult();
        result.jobId = jobId;
        result.success = true;
        result.receiptNumber = receiptNumber;
        return result;
    }

    static JobResult failure(String jobId, String message) {
        JobResult result = new JobResult();
        result.jobId = jobId;
        result.message = message;
        return result;
    }
}
