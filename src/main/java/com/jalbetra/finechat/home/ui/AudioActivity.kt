/*
 * Full-screen host for AudioFragment. start() launches it from any context with
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT, and onCreate inflates a layout without a title bar and puts the
 * fragment into its content container.
 */
package com.jalbetra.finechat.home.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dorritra.framework.base.BaseActivity
import com.jalbetra.finechat.R
import com.jalbetra.finechat.home.fragment.AudioFragment

class AudioActivity : BaseActivity() {
    companion object {
        fun start(context:Context){
            val intent = Intent(context, AudioActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_no_title)
        // Every onCreate, including recreation after a configuration change, replaces whatever
        // sits in R.id.fragment_content with a new AudioFragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content,AudioFragment.newInstance()).commit()
    }
}
