/*
 * Robolectric UI tests drive MainActivity through the Compose test rule, with data either saved
 * through LocalStore before launch or added through the view model after it, then tap by visible
 * text or content description. launch must run before any rule lookup, since the empty rule only
 * finds content once the activity scenario is up, and the scenario is closed after each test. File
 * pickers are answered by pick, which returns a cache file as the result of the last started
 * activity. Alarms, notifications, toasts, dialogs and biometric prompts are read or driven
 * through Robolectric shadows.
 */
package com.symeto.hishabledger

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * An empty rule starts no activity of its own; it finds whatever Compose content launch()
     * brought up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds, used to place deletions and reminders days before or after now.
     */
    private val day = 86_400_000L
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(): BakiViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: BakiViewModel
        // Asked with the activity as owner, so calls on this instance show in the running UI,
        // which the tests rely on.
        scenario.onActivity { vm = ViewModelProvider(it)[BakiViewModel::class.java] }
        return vm
    }
    /**
     * Guarded because a test that fails before launch leaves scenario unset.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    /**
     * Counts matches instead of asserting absence, so zero passes and any match fails.
     */
    private fun absent(text: String) = assertEquals(0, rule.onAllNodesWithText(text).fetchSemanticsNodes().size)

    // Answers the document picker that the last click started with this file.
    private fun pick(file: File) {
        rule.waitForIdle()
        scenario.onActivity {
            // -1 is Activity.RESULT_OK; the file URI is what the CreateDocument or OpenDocument
            // callback receives.
            val started = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(started, -1, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    @Test
    fun homeShowsPartiesBalancesAndTotalDue() {
        // Party a is 1,500 opening minus 500 paid, ৳1,000; party b counts only its live 300 due
        // because the 9,000 one has deletedAt set, so the total is ৳1,300.
        LocalStore(ctx).save(
            listOf(Shop("a", "Karim Store"), Shop("b", "Rahim", type = PartyType.PERSON)),
            listOf(
                Tx("1", "a", 1500, TxType.OPENING_BALANCE), Tx("2", "a", 500, TxType.PAYMENT),
                Tx("3", "b", 300, TxType.DUE), Tx("4", "b", 9000, TxType.DUE, deletedAt = 1L),
            ),
        )
        launch()
        shown("Karim Store"); shown("৳1,000"); shown("Rahim"); shown("৳300")
        shown("Total due: ৳1,300")
    }

    @Test
    fun addPartyRefusesBlankName() {
        val vm = launch()
        click("Add party"); click("Save")
        shown("Enter a name")
        // Person is scrolled to first because the dialog's column scrolls and the radio rows sit
        // below the fields.
        type("Name", "Karim Store"); type("Phone", "017"); type("Previous Due", "200"); rule.onNodeWithText("Person").performScrollTo().performClick(); click("Save")
        shown("Karim Store"); shown("Total due: ৳200")
        assertEquals(PartyType.PERSON to "017", vm.activeShops.single().let { it.type to it.phone })
    }

    @Test
    fun ledgerAddsDueAndPaymentAndRefusesZero() {
        launch().addShop("Karim", "", "", 1000, PartyType.SHOP)
        click("Karim"); click("Add due"); type("Amount", "0"); click("Save")
        shown("Enter an amount above 0")
        // Replaces the "0" still in the Amount field, since a refused save keeps the dialog open.
        rule.onNodeWithText("0").performTextReplacement("500"); type("Note", "rice"); click("Save")
        click("Add payment"); type("Amount", "300"); click("Save")
        // 1,000 opening plus 500 due minus 300 paid gives 1,200; due added counts the opening too,
        // 1,500.
        shown("Balance: ৳1,200"); shown("Total due added: ৳1,500"); shown("Total paid: ৳300")
        rule.onNodeWithText("rice", substring = true).assertIsDisplayed()
    }

    @Test
    fun deleteTransactionWithUndoThenDeleteParty() {
        val vm = launch()
        vm.addShop("Karim", "", "", 1000, PartyType.SHOP)
        // The new party has only its opening transaction, so the single delete icon removes it and
        // the balance drops to 0.
        click("Karim"); icon("Delete transaction")
        shown("Balance: ৳0")
        click("Undo")
        shown("Balance: ৳1,000")
        icon("Delete party")
        // After the party is deleted, home no longer lists it or counts its balance.
        shown("Total due: ৳0"); absent("Karim")
        assertEquals("Karim", vm.deletedShops.single().name)
    }

    @Test
    fun recentlyDeletedRestoresAndPurgesAndDropsOldItems() {
        val now = System.currentTimeMillis()
        LocalStore(ctx).save(
            listOf(Shop("a", "Karim", deletedAt = now - day), Shop("b", "Old", deletedAt = now - 31 * day), Shop("c", "Rahim")),
            listOf(
                Tx("1", "c", 700, TxType.DUE, deletedAt = now - 2 * day), Tx("2", "c", 50, TxType.DUE, deletedAt = now - 31 * day),
                Tx("3", "a", 100, TxType.DUE, reminderAt = now + day),
            ),
        )
        val vm = launch()
        icon("Recently deleted")
        absent("Old"); shown("Deleted 1 day ago"); shown("Deleted 2 days ago")
        // The first Restore node is taken as the deleted party's, which the page lists before
        // transactions.
        rule.onAllNodesWithText("Restore")[0].performClick()
        assertEquals("Restored", ShadowToast.getTextOfLatestToast())
        // With the party restored, the one Delete forever left is tx 1; afterwards only tx 3
        // remains and the store keeps two parties.
        icon("Delete forever")
        assertEquals("Permanently deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Karim", "Rahim"), vm.activeShops.map { it.name }.sorted())
        assertEquals(listOf("3"), vm.txs.map { it.id })
        assertEquals(2, LocalStore(ctx).read().first.size)
        // Restoring the party is expected to bring back the alarm for its future due, tx 3.
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals("3", shadowOf(alarm.operation).savedIntent.getStringExtra("txId"))
    }

    @Test
    fun backupThenRestoreReplaceAndRefuseBadFile() {
        val vm = launch()
        vm.addShop("Karim", "", "", 1000, PartyType.SHOP)
        // The due gets a reminder a day ahead so the restore can be checked for rescheduling.
        vm.addTx(vm.shops[0].id, 500, TxType.DUE, "", System.currentTimeMillis() + day)
        icon("Settings"); shown("Last backup: never")
        val file = File(ctx.cacheDir, "backup.json")
        click("Back up"); pick(file)
        absent("Last backup: never")
        // After the backup, the due is deleted and a second party with its own reminder added, so
        // Replace must bring back the due and drop the rest.
        vm.softDeleteTx(vm.txs[1].id)
        vm.addShop("Rahim", "", "", 0, PartyType.SHOP)
        vm.addTx(vm.shops[1].id, 300, TxType.DUE, "", System.currentTimeMillis() + day)
        click("Restore"); pick(file); click("Replace")
        assertEquals("Restored: 1 parties, 2 transactions", ShadowToast.getTextOfLatestToast())
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // Only the restored due's alarm is expected; the second party's reminder is gone.
        assertEquals(vm.txs[1].id, shadowOf(alarm.operation).savedIntent.getStringExtra("txId"))
        // Breaks the file by setting the opening amount to 0, relying on the backup JSON writing
        // "amount": 1000 with that spacing.
        file.writeText(vm.backup().replace("\"amount\": 1000", "\"amount\": 0"))
        click("Restore"); pick(file); click("Merge")
        assertEquals("Restore failed: Backup contains an invalid amount.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Karim"), vm.shops.map { it.name })
    }

    @Test
    fun csvExportsAllPartiesOrOne() {
        val vm = launch()
        vm.addShop("Karim", "", "", 1000, PartyType.SHOP)
        vm.addShop("Rahim", "", "", 200, PartyType.PERSON)
        val file = File(ctx.cacheDir, "all.csv")
        icon("Export CSV"); pick(file)
        val rows = file.readLines()
        assertEquals("Shop,Date,Time,Type,Amount,Note", rows[0])
        // Row 0 is the header; each data row starts with the quoted party name.
        assertEquals(listOf("\"Karim\"", "\"Rahim\""), rows.drop(1).map { it.substringBefore(',') })
        click("Rahim"); icon("Export CSV"); pick(file)
        // Exporting from a party page writes only that party, whose opening appears as
        // OPENING_BALANCE with the note "Previous Due".
        assertTrue(file.readLines().drop(1).single().endsWith("OPENING_BALANCE,200,\"Previous Due\""))
    }

    @Test
    fun reminderFiresNotificationAndDeleteCancelsIt() {
        launch().addShop("Karim", "", "", 0, PartyType.SHOP)
        click("Karim"); click("Add due"); type("Amount", "500"); click("Set reminder")
        // Next year keeps the chosen day in the future.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        click("Save")
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // Compared in whole seconds because this Calendar keeps the current milliseconds, as the
        // one in AddTxDialog does.
        assertEquals(Calendar.getInstance().apply { set(year, 0, 15, 9, 0, 0) }.timeInMillis / 1000, alarm.triggerAtMs / 1000)
        alarms.fireAlarm(alarm)
        // Runs the broadcast from the fired alarm so the notification exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Due reminder: Karim", n.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        // Deleting the transaction is expected to cancel its alarm.
        icon("Delete transaction")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun bootReschedulesOnlyFutureDuesOfActiveParties() {
        val later = System.currentTimeMillis() + day
        // Only tx 1 qualifies: 2 is past, 3 belongs to a deleted party, 4 is deleted and 5 is a
        // payment.
        LocalStore(ctx).save(
            listOf(Shop("a", "Karim"), Shop("b", "Gone", deletedAt = 1L)),
            listOf(
                Tx("1", "a", 100, TxType.DUE, reminderAt = later), Tx("2", "a", 100, TxType.DUE, reminderAt = 1L),
                Tx("3", "b", 100, TxType.DUE, reminderAt = later), Tx("4", "a", 100, TxType.DUE, reminderAt = later, deletedAt = 1L),
                Tx("5", "a", 100, TxType.PAYMENT, reminderAt = later),
            ),
        )
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals("1", shadowOf(alarm.operation).savedIntent.getStringExtra("txId"))
    }

    @Test
    fun notificationPermissionIsAskedAndItsAnswerShown() {
        // With notifications disabled, the activity is expected to request POST_NOTIFICATIONS when
        // it starts.
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch().addShop("Karim", "", "", 0, PartyType.SHOP)
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // -1 is PERMISSION_DENIED.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        }
        click("Karim"); click("Add due")
        shown("Notifications are off: reminders will not show.")
    }

    @Test
    fun appLockUnlocksOnlyThroughAuthentication() {
        LocalStore(ctx).setLockEnabled(true)
        launch()
        shown("Ledger is locked"); absent("Add party")
        // Reads FLAG_SECURE from the activity's window each time it is called.
        val secure = { var f = 0; scenario.onActivity { f = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }; f != 0 }
        assertTrue(secure())
        // Error code 5 is BiometricPrompt's cancel; the overlay must stay up and show the message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Canceled")
        rule.waitForIdle()
        shown("Canceled"); absent("Add party")
        // Unlock starts a new session, which then succeeds.
        click("Unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        // After unlock the home screen shows and the window is no longer secure.
        shown("Add party"); assertTrue(!secure())
    }

    @Test
    fun themeAndLockSettingsSurviveRestart() {
        launch()
        // Picking Dark and relaunching checks that the theme is read back from storage.
        icon("Settings"); click("Dark")
        scenario.close()
        assertEquals(AppTheme.DARK, launch().theme)
        // The settings page has one toggleable node, the app-lock switch; relaunching must then
        // show the lock.
        icon("Settings"); rule.onNode(isToggleable()).performClick()
        scenario.close(); launch()
        shown("Ledger is locked")
    }
}
