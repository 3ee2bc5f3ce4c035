/*
 * Initializes MMKV when the process starts, before MmkvManager's storage is used.
 */
package com.belvetec.ang

import android.app.Application
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
