package prilavel.com;

// پایگاه داده ساده
final class ReadBuffer {
    /**
     * data starts null, and recordId is set apart from it, so the two must be kept in step.
     */
    public byte[]           data            = null; // پایگاه داده
    public int      recordId;

    public ReadBuffer(SelectMenu menuRef) {
    }
}
