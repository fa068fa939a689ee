/*
 * Groups directive types; Entry keeps only the time a directive was issued.
 */
package directives

import java.util.Date

class Directive {
	/**
	 * A directive as read from the server, with the time it was issued.
	 */
	data class Entry(val timestamp: Date)
}
