package t8

import java.io.IOException

/** Raised when the device has no network to send a request on. */
class NetworkException(message: String) : IOException(message)
