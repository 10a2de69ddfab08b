/*
 * Shows a modal welcome dialog that describes the app's chat types and warns that data may be
 * lost, and lets the user accept only after ticking a checkbox. The checkbox state lives inside
 * this composable. The caller decides what accepting means through onAccept, and must stop showing
 * the dialog itself, since nothing here hides it.
 */
package com.drasavio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AgreementDialog(onAccept: () -> Unit) {
    // Starts unchecked each time the dialog enters composition, so the confirm button begins
    // disabled; plain remember does not keep the tick across activity recreation.
    var checked by remember { mutableStateOf(false) }

    // The empty dismiss handler ignores back presses and taps outside, so the only way out is the
    // confirm button, which stays disabled until checked is true.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onAccept, enabled = checked) {
                Text("Да, я принимаю")
            }
        },
        title = { Text("Добро пожаловать!", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "Tevi - это мессенджер для друзей и близких, чтобы оставаться на связи.",
                    style = MaterialTheme.typography.bodyMedium
                )
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // The long copy is built by concatenating literals, so each piece needs its
                // trailing space or the sentences run together.
                Text(
                    "В Tevi есть два типа чатов: открытые и секретные. " +
                    "Открытые чаты сохраняются на сервере и доступны после переустановки. " +
                    "Секретные чаты защищены сквозным шифрованием (AES-256 + ECDH) — ключ хранится только на устройстве. " +
                    "Также можно шифровать отдельные сообщения в открытом чате",
                    style = MaterialTheme.typography.bodyMedium
                )
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // The muted onSurfaceVariant colour sets this disclaimer apart from the two
                // descriptive paragraphs above it.
                Text(
                    "Приложение создано для личного использования. " +
                    "Мы не гарантируем сохранность данных — они могут быть утрачены в любой момент",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Writing the new value back into checked recomposes the dialog, which enables
                    // or disables the confirm button.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { checked = it }
                    )
                    // Only the checkbox toggles the state; tapping this label does nothing.
                    Text(
                        "Я понимаю и принимаю условия",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
