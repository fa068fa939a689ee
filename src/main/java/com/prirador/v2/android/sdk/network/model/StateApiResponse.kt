package com.prirador.v2.android.sdk.network.model

import a8.c_2
import java.io.Serializable

/**
 * Serializable, so any field added here must also be a serializable type.
 */
class StateApiResponse(@field:c_2("state") val state: String?): Serializable
