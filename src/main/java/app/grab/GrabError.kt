package app.grab

/** An error whose message is handed to the page as-is. */
class GrabError(message: String) : Exception(message)
