package com.symeto.hishabledger

// One ledger party. Field order is the one LocalStore constructs; deletedAt 0 means active.
data class Shop(
    val id: String,
    val name: String,
    val phone: String = "",
    val address: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val type: PartyType = PartyType.SHOP,
    val deletedAt: Long = 0L,
)

// Amounts are always positive; the type gives the sign (PAYMENT lowers the balance).
enum class TxType { DUE, PAYMENT, OPENING_BALANCE }

data class Tx(
    val id: String,
    val shopId: String,
    val amount: Long,
    val type: TxType,
    val note: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val reminderAt: Long = 0L,
    val deletedAt: Long = 0L,
)
