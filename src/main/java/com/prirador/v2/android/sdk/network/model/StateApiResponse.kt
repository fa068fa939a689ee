/*
 * Wraps one nullable state string that Gson reads from the JSON key "state".
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class StateApiResponse(@field:SerializedName("state") val state: String?): Serializable
