package service

import store.SessionStore

/** Truecaller sign-in; the public API makes it but calls nothing on it yet. */
class TruecallerService(private val store: SessionStore)
