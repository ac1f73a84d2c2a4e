/*
 * Adds placeholder colouring to an EditText. On every edit, a TextWatcher removes the spans it set
 * before and rescans the whole text for each placeholder, so the colours always follow the current
 * text. PlaceholderSpan exists only to tell those spans apart from other colour spans.
 */
package com.fenmeVik.discordbots;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

public final class JavaUtilities {
    private JavaUtilities() {}

    /** Colours each placeholder of R.array.placeholders in the editor's text, anew after every edit. */
    public static void applySyntaxHighlighting(EditText editText, final int color) {
        final String[] placeholders = editText.getResources().getStringArray(R.array.placeholders);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                for (PlaceholderSpan span : s.getSpans(0, s.length(), PlaceholderSpan.class)) {
                    s.removeSpan(span);
                }
                // Setting spans leaves the characters alone, so offsets found in this snapshot
                // stay valid.
                String text = s.toString();
                for (String placeholder : placeholders) {
                    // Each search resumes after the end of the last match, so matches never
                    // overlap: with a placeholder "{a}", the text "{a}{a}" gets spans at 0 and 3.
                    for (int at = text.indexOf(placeholder); at >= 0; at = text.indexOf(placeholder, at + placeholder.length())) {
                        s.setSpan(new PlaceholderSpan(color), at, at + placeholder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        });
    }

    /** Marks the spans set here, so that only these are cleared. */
    private static final class PlaceholderSpan extends ForegroundColorSpan {
        PlaceholderSpan(int color) {
            super(color);
        }
    }
}
