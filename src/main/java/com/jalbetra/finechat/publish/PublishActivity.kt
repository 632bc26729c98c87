/*
 * Hosts a publish form chosen by the "action" extra: "audio" selects the audio fragment, and any
 * other value selects the default one. Both receive the full intent extras. The publish button
 * forwards to the fragment's publish(), and cancel closes the activity.
 */
package com.jalbetra.finechat.publish

import android.os.Bundle
import android.widget.TextView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseSupportActivity

class PublishActivity : BaseSupportActivity() {

    private lateinit var publishFragment: PublishFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val action = intent.getStringExtra("action")

        setContentView(R.layout.activity_publish)

        findViewById<TextView>(R.id.action_publish).setOnClickListener { publishFragment.publish() }
        findViewById<TextView>(R.id.cancel_action).setOnClickListener { finish() }

        // On first creation commitNow attaches the fragment at once. After recreation the fragment
        // manager restores it, so it is looked up in the container instead of adding a duplicate.
        if (savedInstanceState == null) {
            publishFragment = if ("audio" == action) {
                AudioPublishFragment.newInstance(intent.extras) as PublishFragment
            } else {
                DefaultPublishFragment.newInstance(intent.extras) as PublishFragment
            }

            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, publishFragment)
                    .commitNow()
        } else {
            (supportFragmentManager.findFragmentById(R.id.container) as? PublishFragment)?.let { publishFragment = it }
        }
    }

    companion object
}
