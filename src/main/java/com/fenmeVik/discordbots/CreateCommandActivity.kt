/*
 * Lets the user build or edit a single bot command in a form and hands it back to the calling
 * activity as JSON. onCreate binds the views, attaches listeners and, if the launching intent
 * carries a JSON command, fills the form from it. The type spinner then decides which inputs show
 * and which actions may stay. Each chosen action gets a generated card whose editors write
 * straight into this activity's fields, so those fields, not the views, hold the data. Saving
 * checks the description, the command text and each action in turn, then packs the fields into a
 * CommandItem, serializes it with Gson and finishes with RESULT_OK.
 */
package com.fenmeVik.discordbots

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

class CreateCommandActivity : AppCompatActivity() {
    
    // Action types; limitedToTypes actions are unavailable for command types 2, 3 and 4
    enum class ActionType(val displayName: Int, val limitedToTypes: Boolean = false) {
        /**
         * The declaration order here is the order actions are offered in the add-action dialog,
         * because showAddActionDialog filters values() without sorting; the first argument is the
         * string resource used both for the dialog entry and for the card title.
         */
        SEND_MESSAGE(R.string.send_channel_message),
        SEND_PRIVATE_MESSAGE(R.string.send_private_message),
        SEND_CHANNEL_EMBED(R.string.send_channel_message_embed),
        SEND_PRIVATE_EMBED(R.string.send_private_message_embed),
        SPECIFIC_CHANNEL(R.string.send_in_specific_channel),
        REACTION(R.string.react_to_received_message),
        DELETE_IF(R.string.delete_if_contains, true),
        DELETE_AFTER(R.string.delete_command_message_after, true),
        DELETE_X(R.string.delete_x_messages, true),
        ROLE_ASSIGNER(R.string.assign_remove_role),
        KICK(R.string.kick, true),
        BAN(R.string.ban, true),
        VOICE_MUTE(R.string.voice_mute, true),
        REQUIRED_ROLE(R.string.requires_role, true),
        REQUIRE_ADMIN(R.string.require_administrator_privilege, true),
        NSFW(R.string.nsfw_only, true),
        IGNORE_ERRORS(R.string.ignore_error_messages)
    }
    
    // An added action and its card
    data class ActiveAction(
        val type: ActionType,
        var cardView: MaterialCardView? = null
    )
    
    // UI Components
    private lateinit var typeSpinner: Spinner
    /**
     * Despite its view id, this is a three-way spinner: position 0 is the default trigger, 1 maps
     * to isStartsWith and 2 to isPhrase, both when loading and when saving.
     */
    private lateinit var triggerSpinner: Spinner
    private lateinit var descriptionLayout: TextInputLayout
    private lateinit var descriptionEditText: TextInputEditText
    private lateinit var commandLayout: TextInputLayout
    private lateinit var commandEditText: TextInputEditText
    private lateinit var phraseText: TextView
    private lateinit var actionsContainer: LinearLayout
    private lateinit var noActionsHint: TextView
    private lateinit var addActionFab: ExtendedFloatingActionButton
    
    /**
     * Index of the edited command in the caller's list, read from the "POS" extra; -1 means a new
     * command, and saveCommand returns the value unchanged so the caller can tell which case
     * applies.
     */
    private var position = -1
    /**
     * Insertion order here is both the on-screen card order and the order validateActions checks
     * in, so the first failing action in this list decides the error shown; addAction keeps at
     * most one entry per ActionType.
     */
    private val activeActions = mutableListOf<ActiveAction>()
    
    // Store data for all field types
    private var channelMessage = ""
    private var privateMessage = ""
    private var roleToAssign = ""
    private var reaction = ""
    private var requiredRole = ""
    private var specificChannel = ""
    private var deleteIfStrings = ""
    private var specificMessage = ""
    private var deleteNum = 0
    
    // Store embed data
    private var channelEmbedTitle = ""
    private var channelEmbedDesc = ""
    private var channelEmbedFooter = ""
    private var channelEmbedImageURL = ""
    private var channelEmbedThumbnailURL = ""
    private var channelEmbedColor = ""
    
    private var privateEmbedTitle = ""
    private var privateEmbedDesc = ""
    private var privateEmbedFooter = ""
    private var privateEmbedImageURL = ""
    private var privateEmbedThumbnailURL = ""
    private var privateEmbedColor = ""
    
    /**
     * The order matters: views must be bound before listeners are attached, and both must be in
     * place before loadExistingCommand calls setText and setSelection on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_command)
        
        Utilities.setStatusBar(this)
        
        initViews()
        setupListeners()
        loadExistingCommand()
    }
    
    private fun initViews() {
        typeSpinner = findViewById(R.id.type_spinner)
        triggerSpinner = findViewById(R.id.phrase_checkbox)
        descriptionLayout = findViewById(R.id.description_layout)
        descriptionEditText = findViewById(R.id.description_edittext)
        commandLayout = findViewById(R.id.command_layout)
        commandEditText = findViewById(R.id.command_edittext)
        phraseText = findViewById(R.id.phrase_text)
        actionsContainer = findViewById(R.id.actions_container)
        noActionsHint = findViewById(R.id.no_actions_hint)
        addActionFab = findViewById(R.id.add_action_fab)
    }
    
    private fun setupListeners() {
        // Type spinner listener
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                onTypeChanged(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        
        // Description validation
        descriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateDescription()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        
        // Command validation
        commandEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validateCommand()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        
        // Add action FAB
        addActionFab.setOnClickListener {
            showAddActionDialog()
        }
    }
    
    /**
     * Fills the form from the "JSON" intent extra; without it the screen starts empty as a new
     * command. Text and embed values are copied into the fields before
     * initializeActionsFromCommand runs, because each new card pre-fills its editors from those
     * fields.
     */
    private fun loadExistingCommand() {
        val jsonItem = intent.getStringExtra("JSON")
        if (jsonItem != null) {
            position = intent.getIntExtra("POS", -1)
            // The extra is parsed without a try, so malformed JSON here throws out of onCreate,
            // unlike the import dialog, which catches parse errors.
            val item = Gson().fromJson(jsonItem, CommandItem::class.java)
            
            // Set basic fields
            descriptionEditText.setText(item.commandDescription)
            commandEditText.setText(item.command)
            typeSpinner.setSelection(item.type)
            
            // Map trigger booleans to spinner selection
            val triggerPosition = when {
                item.isPhrase -> 2
                item.isStartsWith -> 1
                else -> 0
            }
            triggerSpinner.setSelection(triggerPosition)
            
            // Set text content
            channelMessage = item.channelMessage
            privateMessage = item.privateMessage
            roleToAssign = item.roleToAssign
            reaction = item.reaction
            requiredRole = item.requiredRole
            specificChannel = item.specificChannel
            deleteIfStrings = item.deleteIfStrings
            deleteNum = item.deleteNum
            specificMessage = item.specificMessage
            
            // Set embed data
            item.channelEmbed?.let {
                channelEmbedTitle = it.title ?: ""
                channelEmbedDesc = it.description ?: ""
                channelEmbedFooter = it.footer ?: ""
                channelEmbedImageURL = it.imageURL ?: ""
                channelEmbedThumbnailURL = it.thumbnailURL ?: ""
                channelEmbedColor = it.hexColor ?: ""
            }
            
            item.privateEmbed?.let {
                privateEmbedTitle = it.title ?: ""
                privateEmbedDesc = it.description ?: ""
                privateEmbedFooter = it.footer ?: ""
                privateEmbedImageURL = it.imageURL ?: ""
                privateEmbedThumbnailURL = it.thumbnailURL ?: ""
                privateEmbedColor = it.hexColor ?: ""
            }
            
            // Build actions from existing data
            initializeActionsFromCommand(item)
            
        } else {
            position = -1
        }
    }

    /**
     * Rebuilds one card for each flag set on the item, always in this fixed order rather than the
     * order the actions were first added. actionArr must hold at least two entries, since indices
     * 0 and 1 are read directly; they match the two-entry array saveCommand writes.
     */
    private fun initializeActionsFromCommand(item: CommandItem) {
        // Send Channel Message
        if (item.actionArr[0]) {
            addAction(ActionType.SEND_MESSAGE)
        }

        // Send Private Message
        if (item.actionArr[1]) {
            addAction(ActionType.SEND_PRIVATE_MESSAGE)
        }

        // Send Channel Embed
        if (item.isSendChannelEmbed) {
            addAction(ActionType.SEND_CHANNEL_EMBED)
        }

        // Send Private Embed
        if (item.isSendPrivateEmbed) {
            addAction(ActionType.SEND_PRIVATE_EMBED)
        }

        // Specific Channel
        if (item.isSpecificChannel) {
            addAction(ActionType.SPECIFIC_CHANNEL)
        }

        // Reaction
        if (item.isReact) {
            addAction(ActionType.REACTION)
        }

        // Delete If
        if (item.isDeleteIf) {
            addAction(ActionType.DELETE_IF)
        }

        // Delete After
        if (item.isDeleteAfter) {
            addAction(ActionType.DELETE_AFTER)
        }

        // Delete X
        if (item.isDeleteX) {
            addAction(ActionType.DELETE_X)
        }

        // Role Assigner
        if (item.isRoleAssigner) {
            addAction(ActionType.ROLE_ASSIGNER)
        }

        // Kick
        if (item.isKick) {
            addAction(ActionType.KICK)
        }

        // Ban
        if (item.isBan) {
            addAction(ActionType.BAN)
        }

        // Voice Mute
        if (item.isVoiceMute) {
            addAction(ActionType.VOICE_MUTE)
        }

        // Required Role
        if (item.isRequiredRole) {
            addAction(ActionType.REQUIRED_ROLE)
        }

        // Admin
        if (item.isAdmin) {
            addAction(ActionType.REQUIRE_ADMIN)
        }

        // NSFW
        if (item.isNSFW) {
            addAction(ActionType.NSFW)
        }

        // Ignore Errors
        if (item.isIgnoreErrorMessages) {
            addAction(ActionType.IGNORE_ERRORS)
        }
    }
    
    /**
     * Positions 0 and 1 show both the command and trigger inputs; 2, 3 and 4 hide both and drop
     * limited actions; 5 shows the command but hides the trigger. Any other position changes
     * nothing but the hint.
     */
    private fun onTypeChanged(type: Int) {
        when (type) {
            0 -> {
                showCommandFields(true)
                showTriggerFields(true)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(false)
            }
            1 -> {
                showCommandFields(true)
                showTriggerFields(true)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(false)
            }
            2 -> {
                showCommandFields(false)
                showTriggerFields(false)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(true)
            }
            3 -> {
                showCommandFields(false)
                showTriggerFields(false)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(true)
            }
            4 -> {
                showCommandFields(false)
                showTriggerFields(false)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(true)
            }
            5 -> {
                showCommandFields(true)
                showTriggerFields(false)
                addActionFab.visibility = View.VISIBLE
                removeUnsupportedActions(false)
            }
        }
        // Called after the switch because removeUnsupportedActions may have emptied activeActions;
        // for a type with no match in the switch, this is the only step taken.
        updateNoActionsHint()
    }

    private fun showCommandFields(show: Boolean) {
        commandLayout.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    private fun showTriggerFields(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        phraseText.visibility = visibility
        triggerSpinner.visibility = visibility
    }
    
    /**
     * filter builds a separate list before forEach runs, so removeAction can drop entries from
     * activeActions without disturbing the loop. Switching back to an unlimited type does not
     * restore removed actions; their field values remain, so re-adding one shows its old text.
     */
    private fun removeUnsupportedActions(isLimitedType: Boolean) {
        if (isLimitedType) {
            activeActions.filter { it.type.limitedToTypes }.forEach {
                removeAction(it.type)
            }
        }
    }
    
    /**
     * Offers every ActionType not yet added that the current type allows. Of the 17 types, 9 are
     * limited, so for type 3 with SEND_MESSAGE already added the list holds 7 entries.
     */
    private fun showAddActionDialog() {
        val isLimitedType = typeSpinner.selectedItemPosition in setOf(2, 3, 4)
        
        val availableActions = ActionType.values().filter { action ->
            // Filter out already added actions
            action !in activeActions.map { it.type } &&
            // Filter based on type limitations
            (!isLimitedType || !action.limitedToTypes)
        }
        
        if (availableActions.isEmpty()) {
            Snackbar.make(findViewById<View>(R.id.snackbar_layout),
                "All available actions have been added", Snackbar.LENGTH_SHORT).show()
            return
        }
        
        // actionNames is built from availableActions in the same order, so the dialog's which
        // index maps straight back to availableActions[which].
        val actionNames = availableActions.map { getString(it.displayName) }.toTypedArray()
        
        MaterialAlertDialogBuilder(this, R.style.AlertDialogStyle)
            .setTitle(R.string.select_action)
            .setItems(actionNames) { _, which ->
                addAction(availableActions[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    /**
     * The duplicate check ignores a repeated type; both the dialog, which hides added types, and
     * initializeActionsFromCommand rely on this to keep one card per type.
     */
    private fun addAction(actionType: ActionType) {
        // Check if already exists
        if (activeActions.any { it.type == actionType }) {
            return
        }
        
        // The list entry is added before its card is built, and cardView is filled in afterwards
        // so removeAction can find and detach the card.
        val action = ActiveAction(actionType)
        activeActions.add(action)
        
        // Create and add UI card
        val card = createActionCard(actionType)
        action.cardView = card
        actionsContainer.addView(card)
        
        updateNoActionsHint()
    }
    
    /**
     * Reached from a card's delete button and from removeUnsupportedActions; an absent type
     * returns quietly. The field value behind the card is kept, as described on the data fields.
     */
    private fun removeAction(actionType: ActionType) {
        val action = activeActions.find { it.type == actionType } ?: return
        
        // Remove UI
        action.cardView?.let { actionsContainer.removeView(it) }
        
        // Remove from list
        activeActions.remove(action)
        
        updateNoActionsHint()
    }
    
    private fun updateNoActionsHint() {
        noActionsHint.visibility = if (activeActions.isEmpty()) View.VISIBLE else View.GONE
    }
    
    /**
     * Builds a card holding a vertical column whose first row is the title plus a delete button,
     * followed by the inputs from addActionContent. Sizes pass through dpToPx so spacing scales
     * with screen density.
     */
    private fun createActionCard(actionType: ActionType): MaterialCardView {
        val card = MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, dpToPx(16))
            }
            radius = dpToPx(12).toFloat()
            cardElevation = dpToPx(2).toFloat()
        }
        
        val cardContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        }
        
        // Header with title and delete button
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        
        val title = TextView(this).apply {
            text = getString(actionType.displayName)
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            // A zero width with weight 1 makes the title take all space the delete button leaves,
            // pushing the button to the row's right edge.
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        
        val deleteBtn = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundResource(android.R.color.transparent)
            // The listener captures actionType rather than the card, so removal goes through
            // removeAction and keeps activeActions and the container in step.
            setOnClickListener { removeAction(actionType) }
            contentDescription = "Remove action"
        }
        
        header.addView(title)
        header.addView(deleteBtn)
        cardContent.addView(header)
        
        // Add input fields based on action type
        addActionContent(cardContent, actionType)
        
        card.addView(cardContent)
        return card
    }
    
    /**
     * For each editor, setText runs before the watcher is attached, so pre-filling from the stored
     * field doesn't echo back through the watcher; after that, every edit overwrites the field.
     * Types without input only get a fixed description line.
     */
    private fun addActionContent(container: LinearLayout, actionType: ActionType) {
        when (actionType) {
            ActionType.SEND_MESSAGE -> {
                val layout = createCodeEditorLayout(R.string.channel_message)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(channelMessage)
                    addTextChangedListener(createTextWatcher { channelMessage = it })
                }
                container.addView(layout)
            }
            
            ActionType.SEND_PRIVATE_MESSAGE -> {
                val layout = createCodeEditorLayout(R.string.private_message)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(privateMessage)
                    addTextChangedListener(createTextWatcher { privateMessage = it })
                }
                container.addView(layout)
            }
            
            ActionType.SEND_CHANNEL_EMBED -> {
                addEmbedFields(container, true)
            }
            
            ActionType.SEND_PRIVATE_EMBED -> {
                addEmbedFields(container, false)
            }
            
            ActionType.SPECIFIC_CHANNEL -> {
                val layout = createCodeEditorLayout(R.string.channel_name)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(specificChannel)
                    addTextChangedListener(createTextWatcher { specificChannel = it })
                }
                container.addView(layout)
            }
            
            ActionType.REACTION -> {
                val layout = createCodeEditorLayout(R.string.emote)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(reaction)
                    addTextChangedListener(createTextWatcher { reaction = it })
                }
                container.addView(layout)
            }
            
            ActionType.DELETE_IF -> {
                val layout = createTextInputLayout(R.string.word1_word2_word3)
                (layout.editText as TextInputEditText).apply {
                    setText(deleteIfStrings)
                    addTextChangedListener(createTextWatcher { deleteIfStrings = it })
                }
                container.addView(layout)
            }
            
            ActionType.DELETE_AFTER -> {
                // No input needed, just show a description
                val description = TextView(this).apply {
                    text = "Deletes the command message after execution."
                    setPadding(0, dpToPx(8), 0, 0)
                }
                container.addView(description)
            }
            
            ActionType.DELETE_X -> {
                val layout = createTextInputLayout(R.string._1_99)
                (layout.editText as TextInputEditText).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // Zero counts as unset, so the box stays empty until a positive count is
                    // stored.
                    if (deleteNum > 0) setText(deleteNum.toString())
                    addTextChangedListener(createTextWatcher { 
                        // Empty or unparseable text, including digits too large for an Int such as
                        // "99999999999", is stored as 0; validateActions then rejects anything
                        // outside 1 to 99, so "150" saves as 150 here but fails on save.
                        deleteNum = it.toIntOrNull() ?: 0 
                    })
                }
                container.addView(layout)
            }
            
            ActionType.ROLE_ASSIGNER -> {
                val layout = createCodeEditorLayout(R.string.role_name)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(roleToAssign)
                    addTextChangedListener(createTextWatcher { roleToAssign = it })
                }
                container.addView(layout)
            }
            
            ActionType.KICK, ActionType.BAN, ActionType.VOICE_MUTE -> {
                // No input needed, just show a description
                val description = TextView(this).apply {
                    text = when (actionType) {
                        ActionType.KICK -> "Kicks the mentioned user."
                        ActionType.BAN -> "Bans the mentioned user."
                        ActionType.VOICE_MUTE -> "Voice mutes the mentioned user."
                        else -> ""
                    }
                    setPadding(0, dpToPx(8), 0, 0)
                }
                container.addView(description)
            }
            
            ActionType.REQUIRED_ROLE -> {
                val layout = createCodeEditorLayout(R.string.role_name)
                (layout.tag as MultiAutoCompleteTextView).apply {
                    setText(requiredRole)
                    addTextChangedListener(createTextWatcher { requiredRole = it })
                }
                container.addView(layout)
            }
            
            ActionType.REQUIRE_ADMIN, ActionType.NSFW -> {
                val description = TextView(this).apply {
                    text = when (actionType) {
                        ActionType.REQUIRE_ADMIN -> "Requires Administrator privilege."
                        ActionType.NSFW -> "Requires NSFW channel."
                        else -> ""
                    }
                    setPadding(0, dpToPx(8), 0, 0)
                }
                container.addView(description)
            }
            
            ActionType.IGNORE_ERRORS -> {
                val description = TextView(this).apply {
                    text = "Ignores error messages from this command."
                    setPadding(0, dpToPx(8), 0, 0)
                }
                container.addView(description)
            }
        }
    }
    
    /**
     * Builds six editors for one embed; isChannel picks whether they read and write the channel
     * fields or the private ones. Editors are added in title, description, footer, image,
     * thumbnail, colour order, whatever order the branches below fill them in.
     */
    private fun addEmbedFields(container: LinearLayout, isChannel: Boolean) {
        val titleLayout = createCodeEditorLayout(R.string.title)
        val descLayout = createCodeEditorLayout(R.string.description)
        val footerLayout = createCodeEditorLayout(R.string.footer)
        val imageLayout = createCodeEditorLayout(R.string.image_url)
        val thumbLayout = createCodeEditorLayout(R.string.thumbnail_url)
        val colorLayout = createCodeEditorLayout(R.string.hex_hint)

        val titleEditor = titleLayout.tag as MultiAutoCompleteTextView
        val desEditor = descLayout.tag as MultiAutoCompleteTextView
        val footEditor = footerLayout.tag as MultiAutoCompleteTextView
        val imgEditor = imageLayout.tag as MultiAutoCompleteTextView
        val thumbEditor = thumbLayout.tag as MultiAutoCompleteTextView
        val hexEditor = colorLayout.tag as MultiAutoCompleteTextView
        
        if (isChannel) {
            titleEditor.apply {
                setText(channelEmbedTitle)
                addTextChangedListener(createTextWatcher { channelEmbedTitle = it })
            }
            desEditor.apply {
                setText(channelEmbedDesc)
                addTextChangedListener(createTextWatcher { channelEmbedDesc = it })
            }
            footEditor.apply {
                setText(channelEmbedFooter)
                addTextChangedListener(createTextWatcher { channelEmbedFooter = it })
            }
            imgEditor.apply {
                setText(channelEmbedImageURL)
                addTextChangedListener(createTextWatcher { channelEmbedImageURL = it })
            }
            thumbEditor.apply {
                setText(channelEmbedThumbnailURL)
                addTextChangedListener(createTextWatcher { channelEmbedThumbnailURL = it })
            }
            hexEditor.apply {
                setText(channelEmbedColor)
                addTextChangedListener(createTextWatcher { channelEmbedColor = it })
            }
        } else {
            titleEditor.apply {
                setText(privateEmbedTitle)
                addTextChangedListener(createTextWatcher { privateEmbedTitle = it })
            }
            desEditor.apply {
                setText(privateEmbedDesc)
                addTextChangedListener(createTextWatcher { privateEmbedDesc = it })
            }
            footEditor.apply {
                setText(privateEmbedFooter)
                addTextChangedListener(createTextWatcher { privateEmbedFooter = it })
            }
            imgEditor.apply {
                setText(privateEmbedImageURL)
                addTextChangedListener(createTextWatcher { privateEmbedImageURL = it })
            }
            thumbEditor.apply {
                setText(privateEmbedThumbnailURL)
                addTextChangedListener(createTextWatcher { privateEmbedThumbnailURL = it })
            }
            hexEditor.apply {
                setText(privateEmbedColor)
                addTextChangedListener(createTextWatcher { privateEmbedColor = it })
            }
        }
        
        container.addView(titleLayout)
        container.addView(descLayout)
        container.addView(footerLayout)
        container.addView(imageLayout)
        container.addView(thumbLayout)
        container.addView(colorLayout)
    }
    
    /**
     * Creates an outlined text field with its own TextInputEditText, reached afterwards through
     * editText. isErrorEnabled reserves room for an error line. With enableSyntaxHighlighting set,
     * it passes the editor and the primary colour to JavaUtilities.applySyntaxHighlighting and
     * switches to a monospace font.
     */
    private fun createTextInputLayout(hintRes: Int, enableSyntaxHighlighting: Boolean = false): TextInputLayout {
        return TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dpToPx(8), 0, dpToPx(8))
            }
            hint = getString(hintRes)
            isErrorEnabled = true
            
            val editText = TextInputEditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            addView(editText)
            
            // Apply syntax highlighting if enabled
            if (enableSyntaxHighlighting) {
                val color = resources.getColor(R.color.colorPrimary, theme)
                JavaUtilities.applySyntaxHighlighting(editText, color)
                editText.typeface = Typeface.MONOSPACE
            }
        }
    }
    
    /**
     * The builder returns a pair whose first item is the view to place and whose second is the
     * editor; keeping the editor in the view's tag lets callers pass a single View and recover the
     * editor later.
     */
    private fun createCodeEditorLayout(hint: Int): View {
        return CodeEditorBuilder(this)
                .setLabel(hint)
                .setAutocompleteEnabled(true)
                .setJsOnlyHighlighting(false)
                .build()
            .let { pair ->
                // The editor is kept in the tag of its layout
                pair.first.tag = pair.second
                pair.first
            }
    }
    
    /**
     * Calls back only from afterTextChanged, once the edit is complete, and turns a null Editable
     * into an empty string so the stored fields stay non-null.
     */
    private fun createTextWatcher(onTextChanged: (String) -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onTextChanged(s?.toString() ?: "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
    }
    
    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero, e.g. at density 2.625 16dp is 42.0, giving 42px, and 12dp is
        // 31.5, giving 31px.
        return (dp * resources.displayMetrics.density).toInt()
    }
    
    /**
     * Used both live, from the text watcher, and by saveCommand; whitespace-only text counts as
     * missing. Setting error to null clears a previously shown message.
     */
    private fun validateDescription(): Boolean {
        val text = descriptionEditText.text
        if (text.isNullOrBlank()) {
            descriptionLayout.error = getString(R.string.description_required)
            return false
        }
        descriptionLayout.error = null
        return true
    }
    
    /**
     * Types 0, 1 and 5 are the ones onTypeChanged shows the command field for; for any other type
     * the check passes and clears an old error, so a hidden field never blocks saving.
     */
    private fun validateCommand(): Boolean {
        val type = typeSpinner.selectedItemPosition
        if (type == 0 || type == 1 || type == 5) {
            val text = commandEditText.text
            if (text.isNullOrBlank()) {
                commandLayout.error = getString(R.string.command_required_for_type_channel)
                return false
            }
        }
        commandLayout.error = null
        return true
    }
    
    /**
     * Returns false with the message of the first failing action in activeActions order, or true
     * with an empty message. Actions with no inputs fall through to else and always pass.
     */
    private fun validateActions(): Pair<Boolean, String> {
        if (activeActions.isEmpty()) {
            return Pair(false, getString(R.string.action_required))
        }
        
        for (action in activeActions) {
            when (action.type) {
                ActionType.SEND_MESSAGE -> {
                    if (channelMessage.isBlank()) {
                        return Pair(false, getString(R.string.message_require_for_action_channel))
                    }
                }
                ActionType.SEND_PRIVATE_MESSAGE -> {
                    if (privateMessage.isBlank()) {
                        return Pair(false, getString(R.string.message_require_for_action_private))
                    }
                }
                ActionType.SEND_CHANNEL_EMBED -> {
                    // The colour is left out of this check, so an embed with only a colour filled
                    // in counts as empty and is rejected.
                    if (channelEmbedTitle.isBlank() && channelEmbedDesc.isBlank() &&
                        channelEmbedFooter.isBlank() && channelEmbedImageURL.isBlank() &&
                        channelEmbedThumbnailURL.isBlank()) {
                        return Pair(false, getString(R.string.embed_requirement))
                    }
                }
                ActionType.SEND_PRIVATE_EMBED -> {
                    if (privateEmbedTitle.isBlank() && privateEmbedDesc.isBlank() &&
                        privateEmbedFooter.isBlank() && privateEmbedImageURL.isBlank() &&
                        privateEmbedThumbnailURL.isBlank()) {
                        return Pair(false, getString(R.string.embed_requirement))
                    }
                }
                ActionType.DELETE_X -> {
                    // Inclusive range: 1 and 99 pass, while 0, which is also what empty or
                    // unparseable input becomes, fails.
                    if (deleteNum < 1 || deleteNum > 99) {
                        return Pair(false, getString(R.string.delete_x_requirement))
                    }
                }
                ActionType.ROLE_ASSIGNER -> {
                    if (roleToAssign.isBlank()) {
                        return Pair(false, getString(R.string.role_required))
                    }
                }
                ActionType.SPECIFIC_CHANNEL -> {
                    if (specificChannel.isBlank()) {
                        return Pair(false, getString(R.string.channel_required))
                    }
                }
                ActionType.REACTION -> {
                    if (reaction.isBlank()) {
                        return Pair(false, getString(R.string.reaction_required))
                    }
                }
                ActionType.DELETE_IF -> {
                    if (deleteIfStrings.isBlank()) {
                        return Pair(false, getString(R.string.delete_strings_required))
                    }
                }
                ActionType.REQUIRED_ROLE -> {
                    if (requiredRole.isBlank()) {
                        return Pair(false, getString(R.string.role_required))
                    }
                }
                else -> {
                    // No specific validation required
                }
            }
        }
        
        return Pair(true, "")
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.command_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
    
    /**
     * The import and save entries are handled here, and the result of super is returned for every
     * item either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_import -> showImportDialog()
            R.id.menu_save -> saveCommand()
        }
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Parses pasted JSON into the form. Blank input, or any exception from parsing or filling,
     * only shows invalid_json and leaves the current actions alone, because the action list is
     * cleared only after the fields are copied.
     */
    private fun showImportDialog() {
        val importLayout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            hint = getString(R.string.json_format)
            // These padding values are raw pixels, not passed through dpToPx, so their on-screen
            // size varies with density.
            setPadding(48, 32, 48, 0)
        }
        
        val editText = TextInputEditText(importLayout.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }
        importLayout.addView(editText)
        
        MaterialAlertDialogBuilder(this, R.style.AlertDialogStyle)
            .setTitle(R.string.import_item)
            .setView(importLayout)
            .setPositiveButton(R.string.import_item) { _, _ ->
                val json = editText.text?.toString() ?: ""
                if (json.isBlank()) {
                    showError(getString(R.string.invalid_json))
                    return@setPositiveButton
                }
                
                try {
                    val item = Gson().fromJson(json, CommandItem::class.java)
                    descriptionEditText.setText(item.commandDescription)
                    commandEditText.setText(item.command)
                    // As on load, this selection reaches onTypeChanged through the spinner
                    // listener, which may later drop limited actions from the rebuilt list.
                    typeSpinner.setSelection(item.type)

                    // Map trigger booleans to spinner selection
                    val triggerPosition = when {
                        item.isPhrase -> 2
                        item.isStartsWith -> 1
                        else -> 0
                    }
                    triggerSpinner.setSelection(triggerPosition)
                    
                    channelMessage = item.channelMessage
                    privateMessage = item.privateMessage
                    roleToAssign = item.roleToAssign
                    reaction = item.reaction
                    requiredRole = item.requiredRole
                    specificChannel = item.specificChannel
                    deleteIfStrings = item.deleteIfStrings
                    deleteNum = item.deleteNum
                    specificMessage = item.specificMessage
                    
                    // An import without an embed leaves the embed fields untouched, since each
                    // block only runs when the embed is present.
                    item.channelEmbed?.let {
                        channelEmbedTitle = it.title ?: ""
                        channelEmbedDesc = it.description ?: ""
                        channelEmbedFooter = it.footer ?: ""
                        channelEmbedImageURL = it.imageURL ?: ""
                        channelEmbedThumbnailURL = it.thumbnailURL ?: ""
                        channelEmbedColor = it.hexColor ?: ""
                    }
                    
                    item.privateEmbed?.let {
                        privateEmbedTitle = it.title ?: ""
                        privateEmbedDesc = it.description ?: ""
                        privateEmbedFooter = it.footer ?: ""
                        privateEmbedImageURL = it.imageURL ?: ""
                        privateEmbedThumbnailURL = it.thumbnailURL ?: ""
                        privateEmbedColor = it.hexColor ?: ""
                    }
                    
                    // Rebuild actions
                    activeActions.clear()
                    actionsContainer.removeAllViews()
                    initializeActionsFromCommand(item)
                    
                    Snackbar.make(findViewById<View>(R.id.snackbar_layout),
                        getString(R.string.imported_command_s_successfully),
                        Snackbar.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    showError(getString(R.string.invalid_json))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    /**
     * Asks for confirmation before leaving; finish is only called on confirm, and since no result
     * is set on that path the caller receives RESULT_CANCELED.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this, R.style.AlertDialogStyle)
            .setTitle(R.string.go_back)
            .setMessage(R.string.go_back_warn)
            .setPositiveButton(R.string.confirm) { _, _ -> finish() }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }
    
    /**
     * An empty message shows nothing and returns false; this is how the empty message from a
     * passing validateActions would be ignored.
     */
    private fun showError(message: String): Boolean {
        if (message.isNotEmpty()) {
            Snackbar.make(findViewById<View>(R.id.snackbar_layout), message, Snackbar.LENGTH_LONG).show()
            return true
        }
        return false
    }
    
    /**
     * Validation runs description, command, then actions, stopping at the first failure. On
     * success each flag is true only when its action is present, and each text or number is kept
     * only alongside its flag, else "" or 0.
     */
    private fun saveCommand() {
        val type = typeSpinner.selectedItemPosition
        
        // Validate description (required for all)
        if (!validateDescription()) {
            showError(getString(R.string.description_required))
            return
        }
        
        // Validate command
        if (!validateCommand()) {
            showError(getString(R.string.command_required_for_type_channel))
            return
        }
        
        // Validate actions
        val (isValid, error) = validateActions()
        if (!isValid) {
            showError(error)
            return
        }
        
        // Build the command item
        val hasChannelMessage = activeActions.any { it.type == ActionType.SEND_MESSAGE }
        val hasPrivateMessage = activeActions.any { it.type == ActionType.SEND_PRIVATE_MESSAGE }
        // The two entries mirror the indices initializeActionsFromCommand reads: 0 for the channel
        // message, 1 for the private message.
        val actionArr = booleanArrayOf(hasChannelMessage, hasPrivateMessage)
        
        // An embed object is built only when its action is present; otherwise null is stored and
        // loading skips it.
        val channelEmbed = if (activeActions.any { it.type == ActionType.SEND_CHANNEL_EMBED }) {
            EmbedMessageTemplate(
                channelEmbedTitle,
                channelEmbedDesc,
                channelEmbedFooter,
                channelEmbedImageURL,
                channelEmbedThumbnailURL,
                channelEmbedColor
            )
        } else null
        
        val privateEmbed = if (activeActions.any { it.type == ActionType.SEND_PRIVATE_EMBED }) {
            EmbedMessageTemplate(
                privateEmbedTitle,
                privateEmbedDesc,
                privateEmbedFooter,
                privateEmbedImageURL,
                privateEmbedThumbnailURL,
                privateEmbedColor
            )
        } else null
        
        // Reads the trigger even for types 2, 3 and 4, where the spinner is hidden, so whatever
        // position it last held is saved.
        val trigger = triggerSpinner.selectedItemPosition
        val isStartsWith = trigger == 1
        val isPhrase = trigger == 2
        
        // CommandItem takes its values by position, so this argument order has to match its
        // constructor; a flag and its value sit next to each other, and the value is blanked when
        // the flag is false.
        val item = CommandItem(
            type,
            descriptionEditText.text.toString(),
            commandEditText.text.toString(),
            if (actionArr[0]) channelMessage else "",
            if (actionArr[1]) privateMessage else "",
            actionArr,
            isPhrase,
            activeActions.any { it.type == ActionType.KICK },
            activeActions.any { it.type == ActionType.BAN },
            activeActions.any { it.type == ActionType.VOICE_MUTE },
            activeActions.any { it.type == ActionType.ROLE_ASSIGNER },
            if (activeActions.any { it.type == ActionType.ROLE_ASSIGNER }) roleToAssign else "",
            activeActions.any { it.type == ActionType.SEND_CHANNEL_EMBED },
            channelEmbed,
            activeActions.any { it.type == ActionType.SEND_PRIVATE_EMBED },
            privateEmbed,
            activeActions.any { it.type == ActionType.REACTION },
            if (activeActions.any { it.type == ActionType.REACTION }) reaction else "",
            activeActions.any { it.type == ActionType.REQUIRED_ROLE },
            if (activeActions.any { it.type == ActionType.REQUIRED_ROLE }) requiredRole else "",
            activeActions.any { it.type == ActionType.SPECIFIC_CHANNEL },
            if (activeActions.any { it.type == ActionType.SPECIFIC_CHANNEL }) specificChannel else "",
            activeActions.any { it.type == ActionType.IGNORE_ERRORS },
            false,
            "",
            activeActions.any { it.type == ActionType.DELETE_IF },
            if (activeActions.any { it.type == ActionType.DELETE_IF }) deleteIfStrings else "",
            activeActions.any { it.type == ActionType.DELETE_AFTER },
            activeActions.any { it.type == ActionType.DELETE_X },
            if (activeActions.any { it.type == ActionType.DELETE_X }) deleteNum else 0,
            activeActions.any { it.type == ActionType.NSFW },
            activeActions.any { it.type == ActionType.REQUIRE_ADMIN },
            isStartsWith
        )
        
        val json = Gson().toJson(item)
        // The caller reads the same "JSON" and "POS" keys this screen accepts on launch; POS is -1
        // for a new command.
        val intent = Intent().apply {
            putExtra("JSON", json)
            putExtra("POS", position)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
