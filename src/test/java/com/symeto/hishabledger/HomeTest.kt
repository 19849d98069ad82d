package com.symeto.hishabledger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun homeShowsPartiesBalancesAndTotalDue() {
        LocalStore(ApplicationProvider.getApplicationContext()).save(
            listOf(Shop("a", "Karim Store"), Shop("b", "Rahim", type = PartyType.PERSON)),
            listOf(
                Tx("1", "a", 1500, TxType.OPENING_BALANCE), Tx("2", "a", 500, TxType.PAYMENT),
                Tx("3", "b", 300, TxType.DUE), Tx("4", "b", 9000, TxType.DUE, deletedAt = 1L),
            ),
        )
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Karim Store").assertIsDisplayed()
        rule.onNodeWithText("৳1,000").assertIsDisplayed()
        rule.onNodeWithText("Rahim").assertIsDisplayed()
        rule.onNodeWithText("৳300").assertIsDisplayed()
        rule.onNodeWithText("Total due: ৳1,300").assertIsDisplayed()
    }
}
