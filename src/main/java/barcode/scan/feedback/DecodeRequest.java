package barcode.scan.feedback;

import android.graphics.Rect;

/** один кадр превью для распознавания: яркость в начале data, ширина и высота кадра и рамка поиска в нём */
public final class DecodeRequest {
    public final byte[] data;
    public final int width;
    public final int height;
    public final Rect frame;

    /**
     * The Rect is kept, not copied, so prepare changes the caller's object.
     */
    public DecodeRequest(byte[] data, int width, int height, Rect frame) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.frame = frame;
    }

    /** рамка обрезается по кадру; пустое пересечение даёт пустую рамку. Повторный вызов ничего не меняет */
    public void prepare() {
        // intersect changes frame only when they overlap and otherwise returns false.
        if (!frame.intersect(0, 0, width, height)) {
            frame.setEmpty();
        }
    }
}
