package com.ralrafen.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the library's full-screen pages.
 */
open class BaseActivity : AppCompatActivity()
