/*
 * Draws every screen of the ledger from one composable whose local state picks the page and which
 * dialog is open; data is read from BakiViewModel and edits are sent back through it. The home
 * page lists active parties with their balances; tapping one stores its id in shopId and switches
 * to the shop page, where dues and payments are added through AddTxDialog and rows are
 * soft-deleted with an Undo snackbar. Backup, restore and CSV export use Storage Access Framework
 * launchers whose callbacks run after the picker returns, so any input they need is put in state
 * before launching. Restore first reads the file into restoreText, which opens a Merge or Replace
 * dialog.
 */
package com.symeto.hishabledger

import android.app.DatePickerDialog
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.Calendar

// The whole ledger UI. Navigation is plain state: home, one party's ledger, recently deleted,
// settings; Android's back returns home.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BakiApp(vm: BakiViewModel) {
    val context = LocalContext.current
    // Remembered per context so one lambda is handed to the row and action helpers below;
    // LENGTH_LONG keeps longer messages such as restore errors on screen.
    val toast: (String) -> Unit = remember(context) { { Toast.makeText(context, it, Toast.LENGTH_LONG).show() } }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Page names are plain strings, "home", "shop", "deleted" and "settings"; any other value
    // renders the home list through the else branch below.
    var page by remember { mutableStateOf("home") }
    // Id of the party shown on the shop page, empty until a home row is tapped; the transaction
    // dialog saves to this id.
    var shopId by remember { mutableStateOf("") }
    var addShop by remember { mutableStateOf(false) }
    // Null means no transaction dialog; DUE or PAYMENT opens AddTxDialog for that type.
    var addTx by remember { mutableStateOf<TxType?>(null) }
    // A copy read once from the view model; the backup callback reads it again after markBackup so
    // the Last backup line updates, and 0 is shown as never.
    var lastBackup by remember { mutableLongStateOf(vm.lastBackup()) }
    // Holds the whole picked backup as text; while it is non-null the restore dialog at the end of
    // this function is shown.
    var restoreText by remember { mutableStateOf<String?>(null) }
    // Set by exportCsv before the picker opens, because the CSV callback runs later and reads it:
    // null exports all parties, an id exports only that party, as the CSV test checks.
    var csvShop by remember { mutableStateOf<String?>(null) }
    val flags by vm.settingsFlags.collectAsState()
    // Enabled only off home, so back on the home page falls through to the system.
    BackHandler(page != "home") { page = "home" }

    // True only when a URI came back and a stream opened; a cancelled picker gives null and the
    // callers skip their work. Mode "wt" truncates, so a shorter file leaves no old bytes at its
    // end. Write errors are not caught here.
    fun write(uri: Uri?, text: String): Boolean = uri != null &&
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } != null
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        // markBackup runs only after a successful write, so a cancelled save keeps the old
        // last-backup time.
        if (write(it, vm.backup())) { vm.markBackup(); lastBackup = vm.lastBackup(); toast("Backup saved") }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) {
        if (write(it, vm.csv(csvShop))) toast("CSV exported")
    }
    // Reads the file as UTF-8 text; a cancelled picker leaves restoreText null, so no dialog
    // opens.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) restoreText = context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
    }
    fun exportCsv(id: String?) { csvShop = id; csvLauncher.launch("ledger.csv") }

    // Looked up on each recomposition; if no party has this id, the shop page falls through to the
    // home list below.
    val shop = vm.shops.firstOrNull { it.id == shopId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(when (page) { "shop" -> shop?.name ?: ""; "deleted" -> "Recently deleted"; "settings" -> "Settings"; else -> "Ledger" }) },
                navigationIcon = {
                    if (page != "home") IconButton(onClick = { page = "home" }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
                },
                actions = {
                    when (page) {
                        "home" -> {
                            IconButton(onClick = { exportCsv(null) }) { Icon(Icons.Outlined.Share, "Export CSV") }
                            IconButton(onClick = { page = "deleted" }) { Icon(Icons.Outlined.Restore, "Recently deleted") }
                            IconButton(onClick = { page = "settings" }) { Icon(Icons.Outlined.Settings, "Settings") }
                        }
                        "shop" -> {
                            IconButton(onClick = { exportCsv(shopId) }) { Icon(Icons.Outlined.Share, "Export CSV") }
                            // The party is soft-deleted and the page returns home; the delete test
                            // then finds it in vm.deletedShops.
                            IconButton(onClick = { vm.softDeleteShop(shopId); page = "home"; toast("Party deleted") }) {
                                Icon(Icons.Outlined.Delete, "Delete party")
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (page == "home") ExtendedFloatingActionButton(onClick = { addShop = true }) { Icon(Icons.Outlined.Add, null); Text("Add party") }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Branch order matters: the shop branch also needs its party to be found, and else
            // covers home and any unknown page name.
            when {
                page == "shop" && shop != null -> {
                    // All three figures come from the view model per party; the ledger test shows
                    // the opening amount counts toward total due added.
                    Text("Balance: " + money(vm.balance(shopId)), style = MaterialTheme.typography.titleLarge)
                    Text("Total due added: " + money(vm.totalDueAdded(shopId)))
                    Text("Total paid: " + money(vm.totalPaid(shopId)))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { addTx = TxType.DUE }) { Text("Add due") }
                        OutlinedButton(onClick = { addTx = TxType.PAYMENT }) { Text("Add payment") }
                    }
                    HorizontalDivider()
                    // Newest first by timestamp.
                    for (tx in vm.activeTxs(shopId).sortedByDescending { it.timestamp }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(tx.type.name + "  " + money(tx.amount), fontWeight = FontWeight.SemiBold)
                                Text(dateTime(tx.timestamp) + "  " + tx.note, style = MaterialTheme.typography.bodySmall)
                                // reminderAt 0 means no reminder, so this line shows only when one
                                // was set.
                                if (tx.reminderAt > 0L) Text("Reminder: " + dateTime(tx.reminderAt), style = MaterialTheme.typography.bodySmall)
                            }
                            // The delete happens at once; showSnackbar suspends until the snackbar
                            // goes, so restoreTx runs only when Undo was tapped, in a coroutine
                            // tied to this composition's scope.
                            IconButton(onClick = {
                                vm.softDeleteTx(tx.id)
                                scope.launch {
                                    val r = snackbar.showSnackbar("Transaction deleted", "Undo", duration = SnackbarDuration.Long)
                                    if (r == SnackbarResult.ActionPerformed) vm.restoreTx(tx.id)
                                }
                            }) { Icon(Icons.Outlined.Delete, "Delete transaction") }
                        }
                    }
                }
                page == "deleted" -> {
                    Text("Parties", fontWeight = FontWeight.SemiBold)
                    for (s in vm.deletedShops) with(RecentlyDeletedRow(vm, s, toast)) { invoke() }
                    Text("Transactions", fontWeight = FontWeight.SemiBold)
                    for (tx in vm.deletedTxs()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The party name comes from vm.shops by id and is left empty when
                                // none matches.
                                Text((vm.shops.firstOrNull { it.id == tx.shopId }?.name ?: "") + "  " + tx.type.name + "  " + money(tx.amount))
                                Text("Deleted " + relativeDate(tx.deletedAt), style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = RestoreTxAction(vm, tx, toast)) { Text("Restore") }
                            IconButton(onClick = PurgeTxAction(vm, tx, toast)) { Icon(Icons.Outlined.DeleteForever, "Delete forever") }
                        }
                    }
                }
                page == "settings" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("App lock", Modifier.weight(1f))
                        // checked follows flags.lockEnabled from the collected flow, so the switch
                        // moves only when that flow carries the new value.
                        Switch(checked = flags.lockEnabled, onCheckedChange = vm::setLockEnabled)
                    }
                    Text("Theme", fontWeight = FontWeight.SemiBold)
                    // One row per AppTheme; vm.theme marks the current one.
                    for (t in AppTheme.entries) Choice(t, vm.theme == t) { vm.selectTheme(t) }
                    HorizontalDivider()
                    Text("Last backup: " + if (lastBackup == 0L) "never" else dateTime(lastBackup))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { backupLauncher.launch("ledger-backup.json") }) { Text("Back up") }
                        OutlinedButton(onClick = { restoreLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("Restore") }
                    }
                }
                else -> {
                    Text("Total due: " + money(vm.totalDue()), style = MaterialTheme.typography.titleLarge)
                    HorizontalDivider()
                    for (s in vm.activeShops) {
                        Row(Modifier.fillMaxWidth().clickable { shopId = s.id; page = "shop" }.padding(vertical = 12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(s.name, fontWeight = FontWeight.SemiBold)
                                Text(s.type.name.lowercase() + "  " + s.phone, style = MaterialTheme.typography.bodySmall)
                            }
                            Text(money(vm.balance(s.id)))
                        }
                    }
                }
            }
        }
    }

    // The dialog closes through onAdd or dismiss only; onAdd is called only for a non-blank name,
    // so a refused save keeps it open with its error.
    if (addShop) AddShopDialog(onDismiss = { addShop = false }) { name, phone, address, opening, type ->
        vm.addShop(name, phone, address, opening, type)
        addShop = false
    }
    addTx?.let { type ->
        AddTxDialog(type, flags.notificationsAllowed, onDismiss = { addTx = null }) { amount, note, reminderAt ->
            vm.addTx(shopId, amount, type, note, reminderAt)
            addTx = null
        }
    }
    restoreText?.let { json ->
        fun restore(replace: Boolean) {
            // Cleared first, so the dialog closes whether the restore works or throws.
            restoreText = null
            try {
                // The pair counts restored parties and transactions; in the backup test, Replace
                // with one party holding an opening and a due toasts "Restored: 1 parties, 2
                // transactions".
                val (shops, txs) = vm.restore(json, replace)
                toast("Restored: $shops parties, $txs transactions")
            } catch (e: Exception) {
                // Any exception, such as an invalid amount in the file, becomes a toast; the
                // backup test shows a refused Merge leaves the data as it was.
                toast("Restore failed: " + e.message)
            }
        }
        AlertDialog(
            onDismissRequest = { restoreText = null },
            title = { Text("Restore backup") },
            text = { Text("Merge adds what is new; Replace swaps all data for the backup.") },
            confirmButton = { TextButton(onClick = { restore(false) }) { Text("Merge") } },
            dismissButton = { TextButton(onClick = { restore(true) }) { Text("Replace") } },
        )
    }
}

// One radio option, labelled with the enum's name ("Dark", "Person"); the whole row selects it.
@Composable
private fun Choice(value: Enum<*>, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        // onClick is null so the row's selectable handles the tap and the row acts as one control.
        RadioButton(selected = selected, onClick = null)
        Text(value.name.lowercase().replaceFirstChar { it.uppercase() })
    }
}

/**
 * Collects a new party's fields; Save refuses a blank name, and a Previous Due that is empty or
 * not a whole number is sent as 0, so "1,000" or "12.5" gives 0 while "200" gives 200. The type
 * starts as SHOP.
 */
@Composable
private fun AddShopDialog(onDismiss: () -> Unit, onAdd: (String, String, String, Long, PartyType) -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var opening by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(PartyType.SHOP) }
    // Empty means no error; it is set only by saving with a blank name.
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add party") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") })
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") })
                OutlinedTextField(address, { address = it }, label = { Text("Address") })
                OutlinedTextField(opening, { opening = it }, label = { Text("Previous Due") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // One radio row per PartyType; tapping a row only changes this dialog's choice.
                for (t in PartyType.entries) Choice(t, type == t) { type = t }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) error = "Enter a name" else onAdd(name, phone, address, opening.toLongOrNull() ?: 0L, type)
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Takes an amount, a note and, for dues only, a reminder day. Save trims the amount and needs a
 * whole number above 0: "0", "", "-5" and "12.5" are all refused with the error text, while " 500
 * " is saved as 500. Payments never show the picker, so they always send reminderAt 0.
 */
@Composable
private fun AddTxDialog(type: TxType, notificationsAllowed: Boolean, onDismiss: () -> Unit, onAdd: (Long, String, Long) -> Unit) {
    val context = LocalContext.current
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // 0 means no reminder; only the date picker below changes it.
    var reminderAt by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (type == TxType.DUE) "Add due" else "Add payment") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(amount, { amount = it }, label = { Text("Amount") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                OutlinedTextField(note, { note = it }, label = { Text("Note") })
                if (type == TxType.DUE) {
                    // The picker opens on today's date, read from a fresh Calendar at each tap.
                    TextButton(onClick = {
                        val c = Calendar.getInstance()
                        DatePickerDialog(context, { _, y, m, d ->
                            // The reminder fires at 9:00 on the chosen day.
                            reminderAt = Calendar.getInstance().apply { set(y, m, d, 9, 0, 0) }.timeInMillis
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
                    }) { Text(if (reminderAt == 0L) "Set reminder" else "Reminder: " + dateTime(reminderAt)) }
                    // Only a warning; the reminder is still saved with the due.
                    if (!notificationsAllowed) Text("Notifications are off: reminders will not show.", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val value = amount.trim().toLongOrNull() ?: 0L
                if (value <= 0L) error = "Enter an amount above 0" else onAdd(value, note, reminderAt)
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
