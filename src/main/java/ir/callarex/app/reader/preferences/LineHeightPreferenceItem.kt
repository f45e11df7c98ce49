/*
 * Renders a line-height control: a heading row with the current multiplier, a hint, a slider, and
 * decrease/default/increase buttons. The composable keeps a local pending value so the slider can
 * move freely. A value is stored only through applyLineHeight, when a drag ends or a step button
 * is pressed. That call snaps the value, turns publisher styles off, writes the preference and
 * then calls commit, in that order.
 */
package ir.callarex.app.reader.preferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.RangePreference

@Composable
fun LineHeightPreferenceItem(
  preference: RangePreference<Double>,
  publisherPreference: Preference<Boolean>?,
  commit: () -> Unit,
) {
  val range = preference.supportedRange
  // A user-set value wins; otherwise the effective value is shown, clamped so the slider never
  // gets a value outside its range.
  val currentValue = (preference.value ?: preference.effectiveValue).coerceIn(range)
  // Keyed on both values, so pending is rebuilt from the preference whenever it changes elsewhere,
  // such as after a reset to default.
  var pending by remember(preference.value, preference.effectiveValue) { mutableStateOf(currentValue.toFloat()) }
  val step = 0.1
  // Slider steps counts only the stops between the ends; for a range of 1.0..2.0 that is 10 - 1 =
  // 9, giving 11 positions at 0.1 apart.
  val steps = (((range.endInclusive - range.start) / step).roundToInt() - 1).coerceAtLeast(0)

  // Snaps the value to the step grid inside the supported range and stores it.
  fun applyLineHeight(value: Double) {
    // Rounds relative to range.start: with start 1.0 and input 1.26, 0.26 / 0.1 = 2.6 rounds to 3,
    // giving 1.3.
    val snapped = ((range.start + ((value - range.start) / step).roundToInt() * step).coerceIn(range))
    // Publisher styles are switched off first, as the hint text below says, so the custom value
    // takes effect.
    publisherPreference?.set(false)
    preference.set(snapped)
    pending = snapped.toFloat()
    commit()
  }

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("فاصلهٔ خطوط", style = MaterialTheme.typography.titleMedium)
      Text("%.1f ×".format(Locale("fa"), pending.toDouble()), style = MaterialTheme.typography.titleMedium)
    }
    Text(
      "برای فاصلهٔ دلخواه، سبک ناشر خودکار خاموش می‌شود.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    Slider(
      value = pending,
      onValueChange = { pending = it },
      modifier = Modifier
        .fillMaxWidth()
        .semantics {
          contentDescription = "فاصلهٔ خطوط"
          stateDescription = "%.1f برابر اندازهٔ قلم".format(Locale("fa"), pending.toDouble())
        },
      valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
      steps = steps,
      onValueChangeFinished = { applyLineHeight(pending.toDouble()) },
    )
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      OutlinedButton(
        onClick = { applyLineHeight(pending - step) },
        enabled = pending > range.start + 0.001,
      ) { Text("کم") }
      TextButton(
        onClick = {
          preference.set(null)
          commit()
        },
        enabled = preference.value != null,
      ) { Text("پیش‌فرض") }
      OutlinedButton(
        onClick = { applyLineHeight(pending + step) },
        enabled = pending < range.endInclusive - 0.001,
      ) { Text("زیاد") }
    }
  }
}
