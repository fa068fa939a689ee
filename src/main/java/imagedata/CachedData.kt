package imagedata

/**
 * Image bytes already fetched for a URL.
 */
class CachedData(val bytes: ByteArray)
