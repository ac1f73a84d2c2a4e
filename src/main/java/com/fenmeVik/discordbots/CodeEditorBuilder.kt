/*
 * Assembles a code-entry field: the chainable setters record a label resource and two switches,
 * and build() turns them into an outlined TextInputLayout wrapping a monospace, multi-line
 * MultiAutoCompleteTextView. With autocomplete on, the editor gets an adapter over the
 * placeholders array and a tokenizer that treats each whitespace-separated word as the text to
 * complete. Unless jsOnlyHighlighting is set, JavaUtilities attaches its placeholder colouring.
 * Setters affect only later build() calls, and each call makes new views.
 */
package com.fenmeVik.discordbots

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

/**
 * Builds a labelled code editor: an outlined field holding a multi-line MultiAutoCompleteTextView
 * that suggests the placeholders of R.array.placeholders and colours them.
 */
class CodeEditorBuilder(private val context: Context) {
    /**
     * String resource id that build() passes to getString for the hint, so it must name a string.
     */
    private var label = 0
    private var autocompleteEnabled = false
    private var jsOnlyHighlighting = false

    fun setLabel(label: Int) = apply { this.label = label }

    fun setAutocompleteEnabled(enabled: Boolean) = apply { autocompleteEnabled = enabled }

    fun setJsOnlyHighlighting(jsOnly: Boolean) = apply { jsOnlyHighlighting = jsOnly }

    /** first is the labelled field to add to a layout, second the editor inside it. */
    fun build(): Pair<View, MultiAutoCompleteTextView> {
        val layout = TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        layout.hint = context.getString(label)
        val editor = MultiAutoCompleteTextView(layout.context, null, androidx.appcompat.R.attr.editTextStyle).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            typeface = Typeface.MONOSPACE
        }
        if (autocompleteEnabled) {
            editor.setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line,
                context.resources.getStringArray(R.array.placeholders)))
            // With the cursor at 6 in "Hi {au", the tokenizer yields the token "{au" from 3 to 6,
            // so suggestions match that word rather than the whole text.
            editor.setTokenizer(WhitespaceTokenizer())
        }
        if (!jsOnlyHighlighting) {
            JavaUtilities.applySyntaxHighlighting(editor, context.getColor(R.color.colorPrimary))
        }
        layout.addView(editor)
        return Pair(layout, editor)
    }

    /** A token is a run of text between white space. */
    private class WhitespaceTokenizer : MultiAutoCompleteTextView.Tokenizer {
        override fun findTokenStart(text: CharSequence, cursor: Int): Int {
            var start = cursor
            while (start > 0 && !text[start - 1].isWhitespace()) start--
            return start
        }

        override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
            var end = cursor
            while (end < text.length && !text[end].isWhitespace()) end++
            return end
        }

        override fun terminateToken(text: CharSequence): CharSequence = "$text "
    }
}
