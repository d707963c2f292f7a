package prilavel.com;

final class StateSaver {
    private final ReaderCanvas owner;
    private short       savedValue; // پارامتر ذخیره شده گزینه انتخاب
    private int  savedPos; // آدرس ذخیره شده
    private byte[]      savedBytes; // بایت های پارامتر ذخیره شده

    public StateSaver(ReaderCanvas owner) {
        this.owner = owner;
    }

    // ذخیره فعلی
    public final void saveState() {
        // Page, selected option and input bytes are taken together.
        savedPos = ReaderCanvas.getPageIndex(owner);
        savedValue = ReaderCanvas.getOptionMenu(owner).getSelectedIndex();
        savedBytes = ReaderCanvas.getInputBytes(owner);
    }

    // نمایش ذخیره قبلی
    public final void restoreState() {
        ReaderCanvas.setPageIndex(owner, savedPos);
        // The selection is not put back here; callers read it through getSavedValue. Before any
        // save, this writes page 0 and null bytes.
        ReaderCanvas.setInputBytes(owner, savedBytes);
    }

    // مقدار ذخیره شده
    public final short getSavedValue() {
        return savedValue;
    }
}
