/*
 * Fetches the voice catalog and picks one of three dialogs from the result: the full chooser, the
 * installed-voice chooser, or a notice. If the fetch fails, only installed voices are offered,
 * with a toast saying so. Picking an entry passes that voice to chooseTtsVoice on the fragment,
 * and the installed chooser comes from showInstalledVoiceChooser. The loading dialog passed in is
 * dismissed once the fetch ends.
 */
package ir.callarex.app.reader

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import ir.callarex.app.reader.tts.voice.VoiceModelManager

// Fetches the voice catalog and shows the chooser, listing only downloaded
// voices when the server cannot be reached.
internal suspend fun loadAndShowTtsVoices(
    fragment: VisualReaderFragment,
    context: Context,
    loading: AlertDialog,
) {
        val manager = VoiceModelManager.get(context)
        // runCatching turns any fetch exception into a failure result, so the offline path is
        // handled in the fold below rather than thrown.
        val catalogResult = runCatching { manager.fetchCatalog() }
        // The fetch suspends, so the fragment may have been detached meanwhile; stop before
        // showing any dialog.
        if (!fragment.isAdded) return
        loading.dismiss()

        catalogResult.fold(
            onSuccess = { catalog ->
                if (catalog.isEmpty()) {
                    // Nothing in the catalog: fall back to downloaded voices,
                    // or explain that the owner still has to provide them.
                    val fallback = manager.installedVoices()
                    if (fallback.isNotEmpty()) {
                        fragment.showInstalledVoiceChooser(manager, fallback)
                    } else {
                        AlertDialog.Builder(context)
                            .setTitle("صداها هنوز آماده نیستند")
                            .setMessage("مالک کتابستان خیال باید فایل مدل\u200cهای صوتی را در پنل بارگذاری و فعال کند.")
                            .setPositiveButton("باشه", null)
                            .show()
                    }
                    // Returns from the lambda and the function, skipping the full chooser.
                    return
                }
                val selectedId = manager.selectedVoiceId()
                val labels = catalog.map { v ->
                    val installed = manager.isInstalled(v)
                    buildString {
                        // The check mark needs both conditions, so a selected voice that is not
                        // installed shows unmarked.
                        if (v.id == selectedId && installed) append("✓ ")
                        append(v.displayName)
                        // A voice that is not installed shows its download size, the model size
                        // plus the config size, formatted by formatVoiceSize.
                        append(if (installed) "  •  نصب\u200cشده" else "  •  دریافت ${fragment.formatVoiceSize(v.modelSize + v.configSize)}")
                    }
                }.toTypedArray()
                AlertDialog.Builder(context)
                    .setTitle("انتخاب صدای راوی")
                    .setItems(labels) { _, which -> fragment.chooseTtsVoice(manager, catalog[which]) }
                    .setNegativeButton("انصراف", null)
                    .show()
            },
            onFailure = { error ->
                val fallback = manager.installedVoices()
                if (fallback.isNotEmpty()) {
                    // The chooser opens first, then the toast explains that only installed voices
                    // are listed.
                    fragment.showInstalledVoiceChooser(manager, fallback)
                    Toast.makeText(context, "اتصال برقرار نشد؛ فقط صداهای نصب\u200cشده نمایش داده می\u200cشوند.", Toast.LENGTH_LONG).show()
                } else {
                    // With no installed voices at all, show the error's message, or a generic text
                    // when it has none.
                    Toast.makeText(context, error.message ?: "فهرست صداها دریافت نشد.", Toast.LENGTH_LONG).show()
                }
            },
        )
}
