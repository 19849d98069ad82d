/*
 * Renders one deleted shop as a row with its name and deletion age, followed by Restore and
 * permanent-delete buttons. Both handlers come from shopRestoreAction and shopPurgeAction, built
 * from this instance's view model, shop and toast callback.
 */
package com.symeto.hishabledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class RecentlyDeletedRow(
    private val vm: BakiViewModel,
    private val shop: Shop,
    private val toast: (String) -> Unit,
) {
    @Composable
    @Suppress("UnusedReceiverParameter")
    operator fun ColumnScope.invoke() {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text all width the two buttons leave, pushing them to the
                // row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(shop.name, fontWeight = FontWeight.SemiBold)
                    Text("Deleted " + relativeDate(shop.deletedAt), style = MaterialTheme.typography.bodySmall)
                }
                // remember keyed on vm, shop and toast reuses one handler across recompositions
                // and rebuilds it only when any key changes.
                TextButton(onClick = remember(vm, shop, toast) { shopRestoreAction(vm, shop, toast) }) { Text("Restore") }
                IconButton(onClick = remember(vm, shop, toast) { shopPurgeAction(vm, shop, toast) }) { Icon(Icons.Outlined.DeleteForever, null) }
            }
    }
}
