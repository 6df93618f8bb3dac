/*
 * Opens BookActivity when LicenseStore reports an activation and ActivateActivity otherwise,
 * without showing its own screen.
 */
package com.brilelin.fizika

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Başlatma qapısı. Aktivasiya varsa → birbaşa kitab, yoxdursa → açar ekranı.
 */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (LicenseStore.get(this).isActivated) BookActivity::class.java else ActivateActivity::class.java
        startActivity(Intent(this, next))
        // Finishing removes this activity, so pressing Back never returns to it.
        finish()
    }
}
