/*
 * Shows release notes in a Material 3 alert dialog that pages through a hard-coded list of
 * versions, one entry at a time. ChangelogDialog keeps a single remembered integer index and reads
 * the matching entry on each recomposition. The two arrow buttons in the title move that index by
 * one and cannot leave the list bounds. The dialog never hides itself: both ways of dismissing it
 * call the caller's onDismiss, so the caller decides whether it stays shown.
 */
package com.drasavio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries appear in list order, so index 0 is the page the dialog opens on and each arrow press
 * moves one entry. With the six entries here, the valid index range is 0 to 5, and any entry added
 * at the front becomes the opening page.
 */
val changelog = listOf(
    ChangelogEntry("2.1.0", listOf(
        "Онлайн-статус в реальном времени через heartbeat",
        "Сохранение фото из чата в галерею",
        "Полноэкранный просмотр фото с панелями управления"
    ), listOf(
        "Сообщения больше не помечаются прочитанными при выключенном экране",
        "Стабильность входящих звонков (Telecom API + WakeLock)",
        "Корректное отключение онлайн-статуса при сворачивании"
    )),
    ChangelogEntry("2.0.0", listOf(
        "Открытые и секретные чаты — выбирайте уровень приватности",
        "Шифрование отдельных сообщений в открытом чате",
        "Карточка пользователя — нажмите на аватар в чате",
        "@упоминания — кликабельные ники в сообщениях",
        "Серверные объявления",
        "Принудительное обновление при критических изменениях"
    ), listOf(
        "Корректное отображение времени (UTC)",
        "Уведомления о звонках на Samsung",
        "Валидация никнеймов"
    )),
    ChangelogEntry("1.3.0", listOf(
        "Отправка нескольких фото — коллаж 2/3/4 в чате",
        "Свайп между фото в полноэкранном просмотре",
        "Статус прочтения сообщений в списке чатов",
        "Индикатор онлайн на аватарке собеседника",
        "Функция \"Поделиться\" — отправка из других приложений"
    ), listOf(
        "Мгновенная загрузка чатов и сообщений (кеширование)",
        "Подгрузка старых сообщений при скролле вверх",
        "Уведомления при закрытом приложении",
        "Дублирование отправленных фото"
    )),
    ChangelogEntry("1.2.0", listOf(
        "Превью своей камеры при видеозвонке — перетаскиваемое мини-окно",
        "Автоматическое включение громкой связи при включении камеры"
    ), listOf(
        "Загрузка аватара с камер высокого разрешения (Samsung и др.)",
        "Поворот аватара при загрузке (EXIF)"
    )),
    ChangelogEntry("1.1.0", listOf(
        "Голосовые сообщения — запись и воспроизведение",
        "Управление инвайтами — список ожидающих и отмена",
        "Уведомление о входящем звонке при свёрнутом приложении",
        "Новым пользователям теперь даётся 3 инвайта",
        "Окно \"Что нового\" при обновлении и в настройках",
        "Копирование инвайта теперь включает инструкцию"
    ), listOf(
        "Зеркальное отображение видео собеседника при звонке",
        "Мигание экрана логина при запуске приложения",
        "Поворот фото при отправке из галереи"
    )),
    ChangelogEntry("1.0.1", listOf(
        "Видеозвонки",
        "Шифрование фото (E2E)",
        "Превью ссылок в сообщениях",
        "Редактирование и удаление сообщений"
    ), listOf(
        "Стабильность WebSocket соединения"
    ))
)

@Composable
fun ChangelogDialog(onDismiss: () -> Unit) {
    // This uses plain remember rather than rememberSaveable, so the page resets to index 0 each
    // time the dialog enters composition and after a configuration change such as rotation.
    var currentIndex by remember { mutableIntStateOf(0) }
    // This is read on every recomposition, so changing currentIndex alone swaps the title and both
    // sections. The list must hold at least one entry for this lookup to succeed.
    val entry = changelog[currentIndex]

    // onDismissRequest fires on an outside tap or a back press, and the OK button calls the same
    // callback, so both paths leave visibility to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Stepping back lowers the index toward 0, and the enabled flag stops it at 0 so
                // the index never goes negative.
                IconButton(
                    onClick = { currentIndex-- },
                    modifier = Modifier.size(32.dp),
                    enabled = currentIndex > 0
                ) {
                    // The tint repeats the enabled condition, so the arrow fades to alpha 0.2 at
                    // exactly the point where it stops responding.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Новее",
                        tint = if (currentIndex > 0) MaterialTheme.colorScheme.onSurface
                               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                    )
                }

                // The version string is the only part of the title that changes. The "v" prefix is
                // added here, so stored versions omit it and 2.1.0 shows as v2.1.0.
                Text(
                    "v${entry.version}",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )

                // The button is enabled while the index is below size - 1. With six entries, the
                // step from 4 to 5 is the last one allowed, and at 5 the button disables, so
                // changelog[6] is never read.
                IconButton(
                    onClick = { currentIndex++ },
                    modifier = Modifier.size(32.dp),
                    enabled = currentIndex < changelog.size - 1
                ) {
                    // This uses the same fade rule as the back arrow, mirrored for the last entry.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Старее",
                        tint = if (currentIndex < changelog.size - 1) MaterialTheme.colorScheme.onSurface
                               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The column scrolls vertically so long lists stay reachable. Each section renders
                // only when its list is non-empty, so an entry with no features or no fixes shows
                // no empty heading.
                if (entry.features.isNotEmpty()) {
                    Text("Новое", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // Features get a "+" prefix in the default text colour, which sets them apart
                    // from fixes, which get a bullet and onSurfaceVariant.
                    entry.features.forEach { feature ->
                        Text("+ $feature", fontSize = 13.sp, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (entry.fixes.isNotEmpty()) {
                    // The 12dp gap is added only when a features block sits above it, so an entry
                    // with only fixes starts with its heading at the top of the body.
                    if (entry.features.isNotEmpty()) Spacer(Modifier.height(12.dp))
                    Text("Исправления", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    entry.fixes.forEach { fix ->
                        Text(
                            "• $fix",
                            fontSize = 13.sp,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    )
}
