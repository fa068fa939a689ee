// Gson's field-name annotation under its minified name; the real one from Gson is used.
package a8

typealias c_2 = com.google.gson.annotations.SerializedName
