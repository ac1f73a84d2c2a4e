/*
 * Drives CreateCommandActivity as a user would under Robolectric: it fills fields, adds and
 * removes action cards through the add dialog, imports JSON from the menu, and saves. The helpers
 * find views by walking the view tree in order, and they idle the main looper so that posted work
 * lands before the checks. save() turns the result intent back into a CommandItem with Gson, so
 * the tests can check both the saved fields and that a saved command reopens into the same form.
 */
package com.fenmeVik.discordbots

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.CompletionInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
class CreateCommandActivityTest {
    /**
     * Actions that choosing type 2 drops from the form and leaves out of the add dialog.
     */
    private val limited = listOf("Delete if contains", "Delete command message after", "Delete X messages", "Kick", "Ban",
        "Voice mute", "Requires role", "Require administrator privilege", "NSFW only")

    /** Starts the screen as the host does: through the manifest's launcher entry, with the editor's extras. */
    private fun launch(json: String? = null, pos: Int = 4): CreateCommandActivity {
        val app = RuntimeEnvironment.getApplication()
        // The activity class comes from the manifest's launcher entry, so this works only while
        // that entry names CreateCommandActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Extras are set only when editing; without JSON the screen opens a new command, and its
        // result then carries POS -1.
        if (json != null) intent.putExtra("JSON", json).putExtra("POS", pos)
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<CreateCommandActivity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        (Shadow.extract(activity.window.decorView.parent) as ShadowViewRootImpl).callWindowFocusChanged(true)
        return activity
    }

    /**
     * Runs everything queued on the main looper; spinner selections reach their listener only
     * after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order walk: the view first, then each child's subtree in child order, so list positions
     * follow screen order.
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private fun Activity.view(id: Int) = findViewById<View>(id)!!

    private fun Activity.cards() = (view(R.id.actions_container) as LinearLayout).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /**
     * The title is taken as the first TextView of each card; this relies on it coming before any
     * EditText, since EditText is also a TextView.
     */
    private fun Activity.titles() = cards().map { it.tree().filterIsInstance<TextView>().first().text.toString() }

    /**
     * Texts of every EditText in every card, in card order. An embed card contributes six, title
     * first and hex colour sixth, as in "T", "", "", "", "", "#fff".
     */
    private fun Activity.inputs() = cards().flatMap { c -> c.tree().filterIsInstance<EditText>().map { it.text.toString() } }

    /**
     * Checks the snackbar shown last, then waits it out so that the next one shows at once: one
     * queued behind another is held only weakly and can be lost to garbage collection.
     */
    private fun Activity.assertSnackbar(expected: String) {
        idle()
        val shown = window.decorView.tree().lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }
        assertEquals(expected, (shown as TextView?)?.text?.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    /**
     * setText fires the field's watchers at once, so error states change without idling.
     */
    private fun Activity.type(id: Int, text: String) = (view(id) as EditText).setText(text)

    private fun Activity.selectType(type: Int) {
        (view(R.id.type_spinner) as Spinner).setSelection(type)
        idle()
    }

    private fun Activity.openAddDialog(): AlertDialog {
        view(R.id.add_action_fab).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    private fun Activity.addAction(name: String): View {
        val dialog = openAddDialog()
        // Matches by label, because the dialog lists only actions not yet added and positions
        // shift as cards are added.
        val index = dialog.items().indexOf(name)
        dialog.listView.performItemClick(null, index, index.toLong())
        idle()
        // Relies on a newly added card going to the end of the container.
        return cards().last()
    }

    private fun Activity.importJson(json: String) {
        shadowOf(this).clickMenuItem(R.id.menu_import)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.tree().filterIsInstance<EditText>().single().setText(json)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Activity.save(): CommandItem? {
        shadowOf(this).clickMenuItem(R.id.menu_save)
        idle()
        // A missing result intent means save was refused, as when a check fails.
        val result = shadowOf(this).resultIntent ?: return null
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return Gson().fromJson(result.getStringExtra("JSON"), CommandItem::class.java)
    }

    @Test
    fun newCommandShowsEmptyForm() {
        val activity = launch()
        val types = activity.view(R.id.type_spinner) as Spinner
        val trigger = activity.view(R.id.phrase_checkbox) as Spinner
        // Expects the type spinner at 0 of 6 entries and the trigger spinner at 0 of 3.
        assertEquals(listOf(0, 6, 0, 3), listOf(types.selectedItemPosition, types.count, trigger.selectedItemPosition, trigger.count))
        assertEquals("", (activity.view(R.id.description_edittext) as EditText).text.toString())
        for (id in listOf(R.id.command_layout, R.id.phrase_text, R.id.phrase_checkbox, R.id.no_actions_hint, R.id.add_action_fab)) {
            assertEquals(View.VISIBLE, activity.view(id).visibility)
        }
        assertTrue(activity.cards().isEmpty())
        // Expects the theme's primary colour to resolve to R.color.colorPrimary.
        assertEquals(activity.getColor(R.color.colorPrimary), activity.window.statusBarColor)
    }

    @Test
    fun editCommandFillsFormAndCardsInEnumOrder() {
        // Key order in the JSON differs from card order, so the cards below show the screen's own
        // fixed order.
        val activity = launch("""{"type":1,"commandDescription":"Greets","command":"!hi","isPhrase":true,"isStartsWith":true,
            "actionArr":[true,false],"channelMessage":"Hello","isDeleteX":true,"deleteNum":5,"isReact":true,"reaction":":wave:",
            "isSendChannelEmbed":true,"channelEmbed":{"title":"T","hexColor":"#fff"},"isRoleAssigner":true,"roleToAssign":"Member",
            "isDeleteIf":true,"deleteIfStrings":"a, b"}""")
        assertEquals("Greets", (activity.view(R.id.description_edittext) as EditText).text.toString())
        assertEquals("!hi", (activity.view(R.id.command_edittext) as EditText).text.toString())
        assertEquals(1, (activity.view(R.id.type_spinner) as Spinner).selectedItemPosition)
        // isPhrase with isStartsWith selects trigger 2. The import test shows isStartsWith alone
        // gives 1, and saving trigger 1 stores isStartsWith without isPhrase.
        assertEquals(2, (activity.view(R.id.phrase_checkbox) as Spinner).selectedItemPosition)
        assertEquals(listOf("Send channel message", "Send channel message embed", "React to received message",
            "Delete if contains", "Delete X messages", "Assign or remove role"), activity.titles())
        // Eleven inputs: one for the channel message, six for the embed, then one each for the
        // reaction, the delete-if words, the delete count and the role.
        assertEquals(listOf("Hello", "T", "", "", "", "", "#fff", ":wave:", "a, b", "5", "Member"), activity.inputs())
        assertEquals(View.GONE, activity.view(R.id.no_actions_hint).visibility)
    }

    @Test
    fun typeChangeHidesFieldsAndDropsLimitedActions() {
        val activity = launch()
        activity.addAction("Kick")
        activity.addAction("Send channel message")
        // Type 2 hides the command and trigger fields and drops the Kick card, although it was
        // added first; the message card stays.
        activity.selectType(2)
        assertEquals(View.GONE, activity.view(R.id.command_layout).visibility)
        assertEquals(View.GONE, activity.view(R.id.phrase_checkbox).visibility)
        assertEquals(listOf("Send channel message"), activity.titles())
        assertTrue(activity.openAddDialog().items().none { it in limited })
        activity.selectType(5)
        assertEquals(View.VISIBLE, activity.view(R.id.command_layout).visibility)
        // Type 5 brings back the command field but keeps phrase_text hidden.
        assertEquals(View.GONE, activity.view(R.id.phrase_text).visibility)
    }

    @Test
    fun addActionBuildsCodeEditorThatSuggestsAndHighlightsPlaceholders() {
        val activity = launch()
        // Seventeen actions are offered for the default type 0.
        assertEquals(17, activity.openAddDialog().items().size)
        val card = activity.addAction("Send channel message")
        assertEquals(listOf("Send channel message"), activity.titles())
        assertTrue(activity.openAddDialog().items().none { it == "Send channel message" })
        val editor = card.tree().filterIsInstance<MultiAutoCompleteTextView>().single()
        editor.requestFocus()
        editor.append("Hi {au")
        // Filtering runs off the main thread, so this polls up to 250 times, 20 ms apart, idling
        // to deliver the result, until fewer than four placeholders remain.
        for (i in 0 until 250) { if (editor.adapter.count < 4) break; Thread.sleep(20); idle() }
        assertEquals(listOf("{author_mention}", "{author_name}"), (0 until editor.adapter.count).map { editor.adapter.getItem(it) })
        editor.showDropDown()
        // Position 0 commits the first suggestion, which replaces the token "{au" at 3 to 6 and
        // adds the tokenizer's trailing space.
        editor.onCommitCompletion(CompletionInfo(0, 0, null))
        assertEquals("Hi {author_mention} ", editor.text.toString())
        val spans = editor.text.getSpans(0, editor.length(), ForegroundColorSpan::class.java)
        // "{author_mention}" has 16 characters, so its span runs from 3 to 3 + 16 = 19; the
        // trailing space stays uncoloured.
        assertEquals(listOf(3 to 19), spans.map { editor.text.getSpanStart(it) to editor.text.getSpanEnd(it) })
        assertEquals(activity.getColor(R.color.colorPrimary), spans.single().foregroundColor)
        // Saving needs a description and a command, so both are filled first.
        activity.type(R.id.description_edittext, "Greets")
        activity.type(R.id.command_edittext, "!hi")
        assertEquals("Hi {author_mention} ", activity.save()!!.channelMessage)
    }

    @Test
    fun allAllowedActionsAddedShowsSnackbar() {
        val activity = launch()
        activity.selectType(3)
        // Type 3 offers eight actions. The list is read once, before adding, so each name is added
        // in turn.
        for (name in activity.openAddDialog().items()) activity.addAction(name)
        assertEquals(8, activity.cards().size)
        // With nothing left to add, the button shows a snackbar instead of the dialog.
        activity.openAddDialog()
        activity.assertSnackbar("All available actions have been added")
    }

    @Test
    fun removeActionRestoresHintAndKeepsText() {
        val activity = launch()
        val card = activity.addAction("Send private message")
        card.tree().filterIsInstance<EditText>().single().setText("Secret")
        // The first ImageButton in a card is its remove button.
        card.tree().filterIsInstance<ImageButton>().first().performClick()
        assertTrue(activity.cards().isEmpty())
        assertEquals(View.VISIBLE, activity.view(R.id.no_actions_hint).visibility)
        activity.addAction("Send private message")
        // Re-adding a removed action brings back the text it had.
        assertEquals(listOf("Secret"), activity.inputs())
    }

    @Test
    fun descriptionAndCommandShowErrorsWhileBlank() {
        val activity = launch()
        val description = activity.view(R.id.description_layout) as TextInputLayout
        val command = activity.view(R.id.command_layout) as TextInputLayout
        activity.type(R.id.description_edittext, " ")
        activity.type(R.id.command_edittext, "")
        assertEquals("A description is required", description.error)
        assertEquals("A command is required for this type", command.error)
        activity.type(R.id.description_edittext, "Greets")
        activity.type(R.id.command_edittext, "!hi")
        assertNull(description.error)
        assertNull(command.error)
        activity.selectType(2)
        // Type 2 needs no command, so a blank one no longer shows an error.
        activity.type(R.id.command_edittext, "")
        assertNull(command.error)
    }

    @Test
    fun importFillsFormAndRebuildsCardsWithDefaultsForMissingKeys() {
        val activity = launch()
        // This Kick card must vanish, because import replaces all cards with those of the imported
        // command.
        activity.addAction("Kick")
        activity.importJson("""{"type":5,"commandDescription":"Imported","command":"!x","isStartsWith":true,"isBan":true}""")
        activity.assertSnackbar("Imported command successfully")
        assertEquals("Imported", (activity.view(R.id.description_edittext) as EditText).text.toString())
        assertEquals(5, (activity.view(R.id.type_spinner) as Spinner).selectedItemPosition)
        // isStartsWith without isPhrase selects trigger 1. Keys left out keep CommandItem's
        // defaults, so Ban is the only card.
        assertEquals(1, (activity.view(R.id.phrase_checkbox) as Spinner).selectedItemPosition)
        assertEquals(listOf("Ban"), activity.titles())
    }

    @Test
    fun importRejectsBlankAndMalformedJsonAndChangesNothing() {
        val activity = launch()
        activity.type(R.id.description_edittext, "Kept")
        activity.addAction("Kick")
        // A blank string and a cut-off object are both rejected, and the form keeps its
        // description and its Kick card.
        for (json in listOf(" ", """{"type":"""")) {
            activity.importJson(json)
            activity.assertSnackbar("Invalid JSON")
            assertEquals("Kept", (activity.view(R.id.description_edittext) as EditText).text.toString())
            assertEquals(listOf("Kick"), activity.titles())
        }
    }

    @Test
    fun saveReturnsCommandThatOpensAgainTheSame() {
        val activity = launch()
        activity.type(R.id.description_edittext, "Greets")
        activity.type(R.id.command_edittext, "!hi")
        (activity.view(R.id.phrase_checkbox) as Spinner).setSelection(1)
        activity.addAction("Send private message").tree().filterIsInstance<EditText>().single().setText("Welcome")
        // Index 5 of an embed card's inputs is its hex colour.
        activity.addAction("Send channel message embed").tree().filterIsInstance<EditText>()[5].setText("#fff")
        activity.addAction("Delete X messages").tree().filterIsInstance<EditText>().single().setText("99")
        activity.addAction("Ban")
        activity.addAction("Send channel message").tree().filterIsInstance<EditText>().single().setText("left out")
        // Removes the channel message card just added, so "left out" is not saved and
        // channelMessage stays empty.
        activity.cards().last().tree().filterIsInstance<ImageButton>().first().performClick()
        // Card 1 is the channel embed card; input 0 is its title.
        activity.cards()[1].tree().filterIsInstance<EditText>()[0].setText("Title")
        val item = activity.save()!!
        assertTrue(activity.isFinishing)
        assertEquals(-1, shadowOf(activity).resultIntent.getIntExtra("POS", 0))
        assertEquals(listOf(false, true), item.actionArr.toList())
        assertEquals(listOf("", "Welcome", "", 99), listOf(item.channelMessage, item.privateMessage, item.reaction, item.deleteNum))
        // Embed fields left empty are saved as empty strings, not null, while having no private
        // embed card leaves privateEmbed null.
        assertEquals(EmbedMessageTemplate("Title", "", "", "", "", "#fff"), item.channelEmbed)
        assertEquals(listOf(true, false, true, false), listOf(item.isStartsWith, item.isPhrase, item.isBan, item.isKick))
        assertNull(item.privateEmbed)

        val json = shadowOf(activity).resultIntent.getStringExtra("JSON")
        // Reopens the saved JSON under position 7, which the next save must hand back unchanged.
        val reopened = launch(json, 7)
        assertEquals(activity.titles(), reopened.titles())
        assertEquals(activity.inputs(), reopened.inputs())
        reopened.save()
        // Identical JSON shows that the form keeps every saved field through a reload.
        assertEquals(json, shadowOf(reopened).resultIntent.getStringExtra("JSON"))
        assertEquals(7, shadowOf(reopened).resultIntent.getIntExtra("POS", 0))
    }

    @Test
    fun saveShowsTheFirstFailingCheck() {
        val activity = launch()
        fun failsWith(message: String) {
            assertNull(activity.save())
            activity.assertSnackbar(message)
        }
        // Checks run in a fixed order: description, command, at least one action, delete count,
        // embed content, then each action's own field.
        failsWith("A description is required")
        activity.type(R.id.description_edittext, "Greets")
        failsWith("A command is required for this type")
        activity.type(R.id.command_edittext, "!hi")
        failsWith("Add at least one action")
        val count = activity.addAction("Delete X messages").tree().filterIsInstance<EditText>().single()
        // An empty count fails just as 100 does; the allowed range is 1 to 99.
        failsWith("The number of messages to delete must be from 1 to 99")
        count.setText("100")
        failsWith("The number of messages to delete must be from 1 to 99")
        count.setText("1")
        // A hex colour alone does not count as embed content.
        activity.addAction("Send private message embed").tree().filterIsInstance<EditText>()[5].setText("#fff")
        failsWith("An embed needs a title, description, footer, image or thumbnail")
        for ((name, message) in listOf("Send channel message" to "A message is required to send in the channel",
                "Send private message" to "A message is required to send privately",
                "Send in specific channel" to "A channel name is required", "React to received message" to "An emote is required",
                "Delete if contains" to "Words to delete on are required", "Requires role" to "A role name is required")) {
            // Removes the last card before adding the next, so only one card is blank at each
            // save; the first pass removes the embed card.
            activity.cards().last().tree().filterIsInstance<ImageButton>().first().performClick()
            activity.addAction(name)
            failsWith(message)
        }
    }

    @Test
    fun backAsksBeforeLeaving() {
        val activity = launch()
        for ((button, finishing) in listOf(AlertDialog.BUTTON_NEGATIVE to false, AlertDialog.BUTTON_POSITIVE to true)) {
            // Back is sent as a down and up pair, as a key press would arrive.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            assertEquals(finishing, activity.isFinishing)
        }
        // Neither answer changes the result code from RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
