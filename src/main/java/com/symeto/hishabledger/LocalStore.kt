/*
 * Keeps shops and transactions as one JSON document in app-private storage and keeps small
 * settings in SharedPreferences. read decodes the data file leniently and falls back to empty
 * lists, while validateAndDecode parses an imported backup strictly and rejects orphaned or
 * non-positive transactions. encode builds the one layout used for both the data file and backups,
 * and save writes it through a temp file and then a rename. Both decoders use the same keys and
 * defaults, so adding or renaming a field means changing encode and both decoders together.
 */
package com.symeto.hishabledger

import android.content.Context
import android.content.SharedPreferences

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalStore(private val context: Context) {
    /**
     * These are getters, not stored fields, so the File and SharedPreferences are looked up from
     * the context on each access.
     */
    private val dataFile get() = File(context.filesDir, "baki_data.json")
    private val prefs: SharedPreferences get() = context.getSharedPreferences("baki_settings", Context.MODE_PRIVATE)

    // Returns (shops, transactions); empty lists if the file is missing or unreadable.
    fun read(): Pair<List<Shop>, List<Tx>> {
        if (!dataFile.exists()) return Pair(emptyList(), emptyList())
        // Any error from a single bad entry causes the whole result to be empty lists, not just
        // the entries that parsed.
        return try {
            val root = JSONObject(dataFile.readText())
            val shopsJson = root.optJSONArray("shops") ?: JSONArray()
            val shops = buildList {
                for (i in 0 until shopsJson.length()) {
                    val o = shopsJson.getJSONObject(i)
                    // `type` and `deletedAt` are optional → SHOP / 0 (active).
                    val type = runCatching { PartyType.valueOf(o.optString("type", "SHOP")) }
                        .getOrDefault(PartyType.SHOP)
                    // id and name are required because getString throws when they are missing;
                    // phone and address default to empty strings and the timestamps default to 0.
                    add(Shop(o.getString("id"), o.getString("name"), o.optString("phone"), o.optString("address"), o.optLong("createdAt"), type, o.optLong("deletedAt", 0)))
                }
            }
            val txsJson = root.optJSONArray("transactions") ?: JSONArray()
            val txs = buildList {
                for (i in 0 until txsJson.length()) {
                    val o = txsJson.getJSONObject(i)
                    // An unknown transaction type makes TxType.valueOf throw, unlike PartyType,
                    // which falls back to SHOP, so one such entry empties the whole read.
                    add(Tx(o.getString("id"), o.getString("shopId"), o.getLong("amount"), TxType.valueOf(o.getString("type")), o.optString("note"), o.optLong("timestamp"), o.optLong("reminderAt", 0), o.optLong("deletedAt", 0)))
                }
            }
            Pair(shops, txs)
        } catch (e: Exception) {
            Pair(emptyList(), emptyList())
        }
    }

    /**
     * Only format is checked on import, and neither decoder here reads version or backupCreatedAt.
     */
    fun encode(shops: List<Shop>, txs: List<Tx>): String {
        val root = JSONObject()
            .put("format", "baki-backup")
            .put("version", 2)
            .put("backupCreatedAt", System.currentTimeMillis())
        val shopsArr = JSONArray()
        shops.forEach {
            shopsArr.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("phone", it.phone)
                .put("address", it.address)
                .put("createdAt", it.createdAt)
                .put("type", it.type.name)
                .put("deletedAt", it.deletedAt))
        }
        root.put("shops", shopsArr)
        val txsArr = JSONArray()
        txs.forEach {
            txsArr.put(JSONObject()
                .put("id", it.id)
                .put("shopId", it.shopId)
                .put("amount", it.amount)
                .put("type", it.type.name)
                .put("note", it.note)
                .put("timestamp", it.timestamp)
                .put("reminderAt", it.reminderAt)
                .put("deletedAt", it.deletedAt))
        }
        root.put("transactions", txsArr)
        return root.toString(2)
    }

    // Atomic-ish write: write to temp file, then rename. Falls back to writing the data
    // file directly if the rename fails.
    fun save(shops: List<Shop>, txs: List<Tx>) {
        // The temp file sits in the same directory as the data file, so the rename stays on one
        // filesystem.
        val tmp = File(context.filesDir, "baki_data.tmp")
        tmp.writeText(encode(shops, txs))
        // If the rename fails, the lists are encoded a second time and written straight to the
        // data file, so backupCreatedAt can differ from the value in the temp write.
        if (!tmp.renameTo(dataFile)) {
            dataFile.writeText(encode(shops, txs))
            tmp.delete()
        }
    }

    // Parses a backup JSON string and returns (shops, transactions). Throws on malformed
    // or invalid files. Entries without `deletedAt` decode as active (optLong → 0).
    @Throws(JSONException::class)
    fun validateAndDecode(json: String): Pair<List<Shop>, List<Tx>> {
        val root = JSONObject(json)
        // The format check runs before any entry is parsed, so a foreign JSON file fails with
        // IllegalArgumentException in addition to the JSONException that parsing can raise.
        if (root.optString("format") != "baki-backup") {
            throw IllegalArgumentException("Invalid Hishab Ledger backup file.")
        }
        val shopsJson = root.optJSONArray("shops") ?: JSONArray()
        val shops = buildList {
            for (i in 0 until shopsJson.length()) {
                val o = shopsJson.getJSONObject(i)
                val type = runCatching { PartyType.valueOf(o.optString("type", "SHOP")) }
                    .getOrDefault(PartyType.SHOP)
                add(Shop(o.getString("id"), o.getString("name"), o.optString("phone"), o.optString("address"), o.optLong("createdAt"), type, o.optLong("deletedAt", 0)))
            }
        }
        val txsJson = root.optJSONArray("transactions") ?: JSONArray()
        val txs = buildList {
            for (i in 0 until txsJson.length()) {
                val o = txsJson.getJSONObject(i)
                add(Tx(o.getString("id"), o.getString("shopId"), o.getLong("amount"), TxType.valueOf(o.getString("type")), o.optString("note"), o.optLong("timestamp"), o.optLong("reminderAt", 0), o.optLong("deletedAt", 0)))
            }
        }
        // For example, shops with ids a and b and a transaction whose shopId is c reject the whole
        // backup, and so does any amount of 0 or below. Duplicate ids are not checked.
        val ids = shops.map { it.id }.toSet()
        if (!txs.all { it.shopId in ids }) throw IllegalArgumentException("Backup contains an unknown shop reference.")
        if (!txs.all { it.amount > 0 }) throw IllegalArgumentException("Backup contains an invalid amount.")
        return Pair(shops, txs)
    }

    /**
     * A value of 0 means no backup has been recorded, and apply() writes to disk asynchronously.
     */
    fun lastBackup(): Long = prefs.getLong("last_backup", 0)
    fun markBackup() { prefs.edit().putLong("last_backup", System.currentTimeMillis()).apply() }

    fun lockEnabled(): Boolean = prefs.getBoolean("lock_enabled", false)
    fun setLockEnabled(on: Boolean) { prefs.edit().putBoolean("lock_enabled", on).apply() }

    /**
     * A setting that is unset or holds an unrecognised name yields SYSTEM.
     */
    fun theme(): AppTheme = runCatching { AppTheme.valueOf(prefs.getString("theme", null) ?: "SYSTEM") }
        .getOrDefault(AppTheme.SYSTEM)
    fun setTheme(theme: AppTheme) { prefs.edit().putString("theme", theme.name).apply() }

}
