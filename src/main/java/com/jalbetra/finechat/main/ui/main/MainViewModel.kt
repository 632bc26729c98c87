/*
 * Declares an empty ViewModel with no state or behavior of its own.
 */
package com.jalbetra.finechat.main.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel()
