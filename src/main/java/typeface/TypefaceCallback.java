package typeface;

import android.graphics.Typeface;

/** The app's listener for a requested font: it is handed the typeface once it is retrieved. */
public interface TypefaceCallback {
    void onTypeface(Typeface typeface);
}
