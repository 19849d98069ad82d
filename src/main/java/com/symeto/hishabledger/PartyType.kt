package com.symeto.hishabledger

// A ledger party is a shop/business or an individual person. Stored by name in the local file;
// a missing or unknown value reads back as SHOP.
enum class PartyType { SHOP, PERSON }
