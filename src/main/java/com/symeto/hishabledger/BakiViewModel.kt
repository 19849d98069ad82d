/*
 * Keeps the ledger's shops and transactions as Compose state, loaded from LocalStore when the view
 * model is built. Each list change builds new lists, saves both through the store and only then
 * assigns the state, so the UI recomposes with what was saved. Soft deletion stamps deletedAt with
 * the current time, and the active, deleted and balance helpers all filter on deletedAt being
 * zero. ReminderScheduler calls keep DUE reminders in step with adds, deletes, restores and
 * imports, while the lock, theme and notification flags are persisted and exposed as a StateFlow
 * and Compose state.
 */
package com.symeto.hishabledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The context backs LocalStore, the notification check and every ReminderScheduler call.
 */
class BakiViewModel(private val app: Context) : ViewModel() {

    // ====== in‑memory data ======
    var shops by mutableStateOf<List<Shop>>(emptyList())
        private set
    /**
     * Setters are private, so only the methods below replace these lists.
     */
    var txs   by mutableStateOf<List<Tx>>(emptyList())
        private set

    // ====== local storage ======
    private val store = LocalStore(app)

    /**
     * Initializers run in declaration order, so store must stay declared above this block, since
     * reload reads it.
     */
    init { reload() }

    /* -------------------- SETTINGS -------------------- */
    private val _settingsFlags = MutableStateFlow(SettingsFlags(lockEnabled = store.lockEnabled()))
    /**
     * The mutable flow stays private and callers see a read-only StateFlow.
     */
    val settingsFlags: StateFlow<SettingsFlags> = _settingsFlags

    /**
     * Read once from the store at construction and then changed only through selectTheme.
     */
    var theme by mutableStateOf(store.theme())
        private set

    /**
     * The setting is written to the store before the flow is updated, so observers never see a
     * value that has not been persisted.
     */
    fun setLockEnabled(on: Boolean) {
        store.setLockEnabled(on)
        _settingsFlags.update { it.copy(lockEnabled = on) }
    }

    fun selectTheme(t: AppTheme) {
        store.setTheme(t)
        theme = t
    }

    // Re-reads whether notifications (and so due reminders) can be shown.
    fun refreshNotificationPermission() {
        // areNotificationsEnabled reports whether the app may post notifications right now, so
        // this must be called again after the user changes it in system settings.
        val allowed = NotificationManagerCompat.from(app).areNotificationsEnabled()
        _settingsFlags.update { it.copy(notificationsAllowed = allowed) }
    }

    fun reload() {
        val (s, t) = store.read()
        // Items soft-deleted more than 30 days ago are dropped for good.
        val cutoff = System.currentTimeMillis() - 2_592_000_000L
        // 2_592_000_000 ms is 30 days, so with now at day 40, an item stamped at day 9 is dropped
        // and one stamped at day 11 is kept.
        val keptShops = s.filter { it.deletedAt == 0L || it.deletedAt > cutoff }
        val keptTxs = t.filter { it.deletedAt == 0L || it.deletedAt > cutoff }
        // The store is only rewritten when something was actually dropped.
        if (keptShops.size != s.size || keptTxs.size != t.size) {
            store.save(keptShops, keptTxs)
        }
        this.shops = keptShops
        this.txs = keptTxs
    }

    /* -------------------- ACTIVE / DELETED LISTS -------------------- */
    val activeShops: List<Shop>
        get() = shops.filter { it.deletedAt == 0L }

    val deletedShops: List<Shop>
        get() = shops.filter { it.deletedAt != 0L }

    /**
     * A null shopId returns the active transactions of every shop.
     */
    fun activeTxs(shopId: String? = null): List<Tx> =
        txs.filter { it.deletedAt == 0L && (shopId == null || it.shopId == shopId) }

    fun deletedTxs(): List<Tx> =
        txs.filter { it.deletedAt != 0L }

    /* -------------------- BALANCE HELPERS -------------------- */
    // NET = sum of non-payment amounts − payments
    fun balance(shopId: String): Long =
        txs.asSequence()
            .filter { it.shopId == shopId && it.deletedAt == 0L }
            .sumOf { if (it.type == TxType.PAYMENT) -it.amount else it.amount }

    // Money still owed across all active shops = sum of each shop's NET
    // balance (negatives — advances / overpayments — reduce the total).
    fun totalDue(): Long =
        activeShops.sumOf { balance(it.id) }

    /** Lifetime value added: every non-payment tx. */
    fun totalDueAdded(shopId: String): Long =
        txs.filter { it.shopId == shopId && it.deletedAt == 0L && it.type != TxType.PAYMENT }
            .sumOf { it.amount }

    /** Lifetime cash received: only PAYMENT transactions. */
    fun totalPaid(shopId: String): Long =
        txs.filter { it.shopId == shopId && it.deletedAt == 0L && it.type == TxType.PAYMENT }
            .sumOf { it.amount }

    /* -------------------- MUTATIONS -------------------- */
    fun addShop(
        name: String,
        phone: String,
        address: String,
        opening: Long,
        type: PartyType
    ) {
        // A blank name throws IllegalArgumentException, and all text fields are stored trimmed.
        require(name.isNotBlank())
        val sh = Shop(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            phone = phone.trim(),
            address = address.trim(),
            type = type
        )
        // Only a positive opening amount creates an OPENING_BALANCE transaction, which balance
        // counts as owed. For example, 500 gives a balance of 500, and zero or a negative value
        // adds nothing.
        val openingTx = if (opening > 0) {
            Tx(
                id = UUID.randomUUID().toString(),
                shopId = sh.id,
                amount = opening,
                type = TxType.OPENING_BALANCE,
                note = "Previous Due"
            )
        } else null

        val newShops = shops + sh
        val newTxs   = if (openingTx != null) txs + openingTx else txs
        // If save throws, the assignments below are skipped and the in-memory lists stay as they
        // were.
        store.save(newShops, newTxs)
        shops = newShops; txs = newTxs
    }

    fun addTx(shopId: String, amount: Long, type: TxType, note: String, reminderAt: Long = 0L) {
        // The amount must be positive, and the direction comes from the type: PAYMENT reduces the
        // balance and every other type adds to it.
        require(amount > 0)
        val tx = Tx(
            id = UUID.randomUUID().toString(),
            shopId = shopId,
            amount = amount,
            type = type,
            note = note.trim(),
            reminderAt = reminderAt
        )
        val newTxs = txs + tx
        store.save(shops, newTxs)
        txs = newTxs
        // Schedule a reminder notification for due transactions that have a future timestamp.
        if (type == TxType.DUE && reminderAt > System.currentTimeMillis()) {
            val shopName = shops.firstOrNull { it.id == shopId }?.name ?: ""
            // The reminder is keyed by the transaction id, which is the same key that cancel uses
            // on delete and purge.
            ReminderScheduler.schedule(app, tx.id, shopName, amount, reminderAt)
        }
    }

    // Soft delete transaction, returning the updated `Tx` instance.
    // Returns null if nothing was deleted.
    fun softDeleteTx(id: String): Tx? {
        // A transaction that is already deleted returns null, so its deletedAt is not stamped
        // again and its 30-day window is not restarted.
        val tx = txs.firstOrNull { it.id == id && it.deletedAt == 0L } ?: return null
        // Cancel any pending reminder for this transaction.
        if (tx.reminderAt > 0L) ReminderScheduler.cancel(app, tx.id)
        val updated = tx.copy(deletedAt = System.currentTimeMillis())
        val newTxs = txs.map { if (it.id == id) updated else it }
        store.save(shops, newTxs)
        txs = newTxs
        return updated
    }

    fun restoreTx(id: String) {
        // The lookup ignores deletedAt, so restoring an active transaction just rewrites it with
        // deletedAt 0.
        val tx = txs.firstOrNull { it.id == id } ?: return
        val restored = tx.copy(deletedAt = 0L)
        val newTxs = txs.map { if (it.id == id) restored else it }
        store.save(shops, newTxs)
        txs = newTxs
        // Re-schedule reminder if the restored transaction had one set in the future.
        if (restored.type == TxType.DUE && restored.reminderAt > System.currentTimeMillis()) {
            val shopName = shops.firstOrNull { it.id == restored.shopId }?.name ?: ""
            ReminderScheduler.schedule(app, restored.id, shopName, restored.amount, restored.reminderAt)
        }
    }

    fun purgeTxForever(id: String) {
        val tx = txs.firstOrNull { it.id == id }
        // The reminder is cancelled before the transaction is removed, since its reminderAt cannot
        // be read afterwards.
        if (tx != null && tx.reminderAt > 0L) ReminderScheduler.cancel(app, tx.id)
        val newTxs = txs.filterNot { it.id == id }
        store.save(shops, newTxs); txs = newTxs
    }

    fun softDeleteShop(id: String) {
        // The shop's transactions keep deletedAt 0, so activeTxs and balance still include them,
        // while totalDue leaves them out because it only sums activeShops.
        val shop = shops.firstOrNull { it.id == id && it.deletedAt == 0L } ?: return
        val updated = shop.copy(deletedAt = System.currentTimeMillis())
        val newShops = shops.map { if (it.id == id) updated else it }
        // Cancel reminders for all transactions of this shop that have one.
        txs.filter { it.shopId == id && it.reminderAt > 0L }
            .forEach { ReminderScheduler.cancel(app, it.id) }
        // The transaction list is unchanged, so only shops is reassigned.
        store.save(newShops, txs); shops = newShops
    }

    fun restoreShop(id: String) {
        // An unknown id leaves every shop as it was, but the lists are still saved and
        // scheduleFuture gets an empty shop list.
        val newShops = shops.map {
            if (it.id == id) it.copy(deletedAt = 0L) else it
        }
        store.save(newShops, txs); shops = newShops
        // Re-schedule the future due reminders that softDeleteShop cancelled.
        ReminderScheduler.scheduleFuture(app, newShops.filter { it.id == id }, txs)
    }

    fun purgeShopForever(id: String) {
        // Every transaction of the shop is removed together with it, whether or not it was
        // soft-deleted.
        val newShops = shops.filterNot { it.id == id }
        val newTxs   = txs.filterNot { it.shopId == id }
        store.save(newShops, newTxs); shops = newShops; txs = newTxs
    }

    /* -------------------- BACKUP / RESTORE -------------------- */
    fun backup(): String =
        store.encode(shops, txs)

    fun markBackup() = store.markBackup()
    fun lastBackup() = store.lastBackup()

    // Throws if the JSON is invalid.
    @Throws(JSONException::class)
    fun restore(json: String, replace: Boolean): Pair<Int, Int> {
        // Decoding runs first, so invalid JSON throws before anything is saved or changed.
        val (incomingS, incomingT) = store.validateAndDecode(json)

        // On an id collision when merging, the local item wins. For example, local shops a and b
        // with incoming b and c add only c, and local b is kept unchanged.
        val (mergedS, mergedT) = if (replace) {
            // REPLACE = restore backup mode (no duplicate prevention needed)
            incomingS to incomingT
        } else {
            // MERGE = only import items that don't already exist
            // Duplicate prevention by ID - prevents data duplication
            val existingShopIds = shops.map { it.id }.toSet()
            val newShops = shops + incomingS.filterNot { it.id in existingShopIds }
            
            val existingTxIds = txs.map { it.id }.toSet()
            val newTxs = txs + incomingT.filterNot { it.id in existingTxIds }
            
            newShops to newTxs
        }
        store.save(mergedS, mergedT)
        // Replace drops the old transactions, so their pending reminders are cancelled; then the
        // future dues of active shops are scheduled.
        if (replace) txs.filter { it.reminderAt > 0L }.forEach { ReminderScheduler.cancel(app, it.id) }
        // State is reassigned only after the cancel above, because that loop reads the old txs.
        shops = mergedS; txs = mergedT
        ReminderScheduler.scheduleFuture(app, mergedS, mergedT)
        // Returns the total counts after the restore, not the number imported. For example, 2
        // local shops plus 3 incoming with one duplicate returns 4 shops.
        return mergedS.size to mergedT.size
    }

    /* -------------------- CSV EXPORT -------------------- */
    private fun csvEscape(s: String): String =
        "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * A null shopId exports the active transactions of all shops, with one row per transaction.
     */
    fun csv(shopId: String? = null): String {
        val list = txs.filter { shopId == null || it.shopId == shopId }
            .filter { it.deletedAt == 0L }
        val sb = StringBuilder("Shop,Date,Time,Type,Amount,Note\n")
        // Rows are written oldest first.
        for (t in list.sortedBy { it.timestamp }) {
            val shopName = shops.firstOrNull { it.id == t.shopId }?.name ?: ""
            // Dates and times use the device's default locale and time zone, and fresh formatters
            // are built for each row.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(t.timestamp))
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t.timestamp))
            // Only the shop name and the note are quoted, with inner quotes doubled, so a note
            // reading He said "hi" becomes "He said ""hi""". The other fields are written raw.
            sb.append(csvEscape(shopName)).append(',')
                .append(d).append(',')
                .append(time).append(',')
                .append(t.type.name).append(',')
                .append(t.amount).append(',')
                .append(csvEscape(t.note))
                .append('\n')
        }
        return sb.toString()
    }
}

/**
 * notificationsAllowed stays true until refreshNotificationPermission runs.
 */
data class SettingsFlags(val lockEnabled: Boolean = false, val notificationsAllowed: Boolean = true)
