/*
 * A wanted item: name, price text and when it was added.
 */
package org.welvino.app.data

data class Wish(val id: Long, val name: String, val price: String, val addedAt: Long)
