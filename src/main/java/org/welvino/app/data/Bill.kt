package org.welvino.app.data

data class Bill(val id: Long, val name: String, val amount: String, val dueDay: Int, val paidMonth: Int = 0)
