/*
 * A comment composer that stays GONE until showEmojiPanel gives it a CircleComment target. send
 * copies that target with the typed text and hands it out. hidePanel then notifies, closes the
 * keyboard, clears the text and grid, and drops the target. A toggle button switches between the
 * soft keyboard and the emoji grid, so only one of them is shown at a time. The grid shows nothing
 * until initEmojiPanel supplies the emoji, and results go to EventBus unless setCallback was
 * called.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.bean.event.NeighborhoodEvernt
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.PanelViewCallback
import org.greenrobot.eventbus.EventBus

/**
 * The comment input of the feed: a text box, an emoji grid and a send button. It stays hidden until
 * showEmojiPanel is called. Without a PanelViewCallback it posts NeighborhoodEvernt 1 (send) and
 * 2 (hide) instead.
 */
class EmojiPanelView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val etInput: EditText
    private val emojiGrid: GridView
    private var callback: PanelViewCallback? = null
    private var target: CircleComment? = null

    init {
        orientation = VERTICAL
        // The layout is attached to this LinearLayout, so the panel's views are its own children.
        LayoutInflater.from(context).inflate(R.layout.view_emoji_panel, this, true)
        etInput = findViewById(R.id.view_emoji_panel_et_input)
        emojiGrid = findViewById(R.id.view_emoji_panel_grid)
        visibility = View.GONE
        findViewById<View>(R.id.view_emoji_panel_tv_send).setOnClickListener { send() }
        findViewById<View>(R.id.view_emoji_panel_tv_emoji).setOnClickListener {
            // Opening the grid hides the keyboard first, and closing the grid brings the keyboard
            // back.
            if (emojiGrid.visibility == View.VISIBLE) {
                emojiGrid.visibility = View.GONE
                showKeyboard()
            } else {
                inputManager().hideSoftInputFromWindow(etInput.windowToken, 0)
                emojiGrid.visibility = View.VISIBLE
            }
        }
        // Back closes the keyboard first (handled by the IME); the next back closes the panel.
        etInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && visibility == View.VISIBLE) {
                // Both the down and the up of back are consumed while the panel is visible, but
                // the panel closes only on up, so one press closes it once.
                if (event.action == KeyEvent.ACTION_UP) hidePanel()
                true
            } else false
        }
    }

    fun initEmojiPanel(sources: List<String>) {
        emojiGrid.adapter = object : BaseAdapter() {
            override fun getCount(): Int = sources.size

            override fun getItem(position: Int): Any = sources[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses the recycled TextView. Only a new one gets the centring, size and
                // padding.
                val textView = (convertView as TextView?) ?: TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 24f
                    setPadding(0, 12, 0, 12)
                }
                textView.text = sources[position]
                return textView
            }
        }
        emojiGrid.setOnItemClickListener { _, _, position, _ ->
            val start = Math.max(etInput.selectionStart, 0)
            val end = Math.max(etInput.selectionEnd, 0)
            etInput.text.replace(Math.min(start, end), Math.max(start, end), sources[position])
        }
    }

    fun setCallback(callback: PanelViewCallback) {
        this.callback = callback
    }

    /**
     * Opens the panel for comment: a reply when repliedName is set, otherwise a comment on the post.
     */
    fun showEmojiPanel(comment: CircleComment) {
        // The target stays set until hidePanel, so send can only work while the panel is open.
        target = comment
        // Clears any draft left from an earlier target.
        etInput.setText("")
        etInput.hint = if (comment.repliedName != null) "回复 ${comment.repliedName}" else "评论"
        emojiGrid.visibility = View.GONE
        visibility = View.VISIBLE
        showKeyboard()
    }

    private fun send() {
        val text = etInput.text.toString()
        val comment = target ?: return
        // Whitespace-only input is ignored, but accepted text is sent untrimmed.
        if (text.trim().isEmpty()) return
        val result = comment.copy(content = text)
        callback?.onComment(result) ?: EventBus.getDefault().post(NeighborhoodEvernt(1, null, result))
        // hidePanel runs after a successful send, which clears the target, so a second tap on send
        // does nothing.
        hidePanel()
    }

    private fun hidePanel() {
        // Listeners are told about the hide before the keyboard and the view state are reset.
        callback?.onHideIntput() ?: EventBus.getDefault().post(NeighborhoodEvernt<Any>(2, null, null))
        inputManager().hideSoftInputFromWindow(etInput.windowToken, 0)
        etInput.setText("")
        etInput.clearFocus()
        emojiGrid.visibility = View.GONE
        visibility = View.GONE
        // Dropping the target makes send a no-op until showEmojiPanel is called again.
        target = null
    }

    private fun showKeyboard() {
        etInput.requestFocus()
        // Deferred with post so the keyboard request runs after this pass's focus and visibility
        // changes have been handled.
        etInput.post { inputManager().showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT) }
    }

    private fun inputManager() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
