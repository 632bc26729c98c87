/*
 * Shows the state of the background publish with a status line, a progress bar, and retry and
 * cancel buttons that call Publisher directly. setStart and setProgress show the task's progress
 * with the buttons hidden, and setUnfinishedTask shows the buttons. setError replaces the text and
 * shows the buttons, leaving the bar at its last value. The caller chooses which setter to call as
 * publish events arrive.
 */
package com.jalbetra.finechat.publish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.publish.publisher.PublishTask
import com.jalbetra.finechat.publish.publisher.Publisher

/**
 * Banner over a feed showing the background publish: its progress, or its error with retry and
 * cancel.
 */
class PublishProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val status: TextView
    private val progress: ProgressBar
    private val actions: View

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.publish_progress_view, this)
        status = findViewById(R.id.publishProgressStatus)
        progress = findViewById(R.id.publishProgressBar)
        actions = findViewById(R.id.publishProgressActions)
        findViewById<View>(R.id.publishProgressRetry).setOnClickListener { Publisher.retry() }
        findViewById<View>(R.id.publishProgressCancel).setOnClickListener { Publisher.cancel() }
    }

    fun setStart(task: PublishTask) {
        show("正在发布…", task, false)
    }

    fun setProgress(task: PublishTask) {
        // getProgress is treated as a fraction and toInt truncates, e.g. 0.375 shows 37%.
        show("正在发布 ${(task.getProgress() * 100).toInt()}%", task, false)
    }

    fun setUnfinishedTask(task: PublishTask) {
        show("有一条内容未发布完成", task, true)
    }

    fun setError(msg: String) {
        status.text = msg
        actions.visibility = View.VISIBLE
    }

    private fun show(text: String, task: PublishTask, showActions: Boolean) {
        status.text = text
        // The bar is set from the same truncated percentage.
        progress.progress = (task.getProgress() * 100).toInt()
        actions.visibility = if (showActions) View.VISIBLE else View.GONE
    }
}
