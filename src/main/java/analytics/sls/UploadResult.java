package analytics.sls;

// A value, or a non-zero error code.
public final class UploadResult {
    public final Object value;
    public final int code;

    /**
     * Only code 0 counts as success, so failure(0) would read as a success.
     */
    public UploadResult(final Object value, final int code) {
        this.value = value;
        this.code = code;
    }

    public static UploadResult failure(final int code) {
        return new UploadResult(null, code);
    }

    public static UploadResult success(final Object value) {
        return new UploadResult(value, 0);
    }

    // Whether this result carries no error code.
    public final boolean isSuccess() {
        return code == 0;
    }
}
