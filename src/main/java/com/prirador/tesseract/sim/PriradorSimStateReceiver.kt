/*
 * Reacts to SIM state change broadcasts. It reads the state extra into a timestamped SimStateInfo,
 * passes it to SimStateManager.update, and hands that result to every listener from
 * SimStateListeners.
 */
package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import siminfo.SimStateInfo
import simstate.SimStateListeners
import simstate.SimStateManager

class PriradorSimStateReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != "android.intent.action.SIM_STATE_CHANGED"){
            return
        }

        // Without extras or a context, nothing is recorded or sent.
        val extrasBundle = intent.extras?:return
        context?.apply {
            // A missing state extra becomes the text "null" through toString.
            val state = SimStateInfo(
                state = extrasBundle.getString("ss").toString(),
                timestamp = System.currentTimeMillis()
            )

            SimStateManager.update(this, state).apply {
               SimStateListeners.listeners().forEach {
                   it.invoke(this)
               }
            }

            Log.d("TESSERACT", "Sim state receiver called with state: ${state.state} at ${System.currentTimeMillis()}")
        }
    }
}
