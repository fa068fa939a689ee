package bd

/** A failure the backend reported with its own code. */
class ApiException(val errorCode: Int, val errorMessage: String) : Exception(errorMessage)
