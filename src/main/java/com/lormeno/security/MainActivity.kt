/*
 * Hosts the Compose UI: on create, the activity draws edge to edge and sets the LormeNoApp
 * composable as its whole content.
 */
package com.lormeno.security

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lormeno.security.ui.navigation.LormeNoApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LormeNoApp()
        }
    }
}
