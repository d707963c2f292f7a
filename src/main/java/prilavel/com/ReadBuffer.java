package prilavel.com;

// پایگاه داده ساده
final class ReadBuffer {
    /**
     * data starts null, and length is set apart from it, so the two must be kept in step.
     */
    public byte[]           data            = null; // پایگاه داده
    public int      length; // طول داده

    public ReadBuffer(SelectMenu menuRef) {
    }
}
