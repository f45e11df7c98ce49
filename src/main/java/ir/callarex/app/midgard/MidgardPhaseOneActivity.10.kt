package ir.callarex.app.midgard

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class MidgardPhaseOneActivity : AppCompatActivity() {
    private lateinit var worldView: MidgardPhaseOneView
    private lateinit var eyebrow: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton

    private var lastResponse: MidgardResponse? = null

    private fun showUnmarkedQuestion() {
        worldView.setScene(MidgardPhaseOneView.Scene.UNMARKED)
        eyebrow.text = "نام بازی"
        titleView.text = "بی‌نشان"
        bodyView.text = "نه از خاندان پادشاهی.\nنه از فرقه تاریکی.\nو نه نامی در پیشگویی.\n\nپس چرا دروازه برای تو باز شد؟"
        // A faction is known either from the last server response or from the local store
        val hasFaction = lastResponse?.faction != null || !getStore().factionCode.isNullOrBlank()
        primaryButton.text = if (hasFaction) "دریافت نخستین مأموریت" else "ورود به تالار پیمان‌ها"
        primaryButton.setOnClickListener {
            // hasFaction is read once, when this screen is shown, so the click follows that value
            // even if a faction is stored later.
            if (hasFaction) advance("quest_assigned") else showFactionSelection(lastResponse)
        }
    }

    private fun showQuest(response: MidgardResponse?) {
        worldView.setScene(MidgardPhaseOneView.Scene.QUEST)
        eyebrow.text = "مرحلهٔ نخست • فعالیت کتابی"
        titleView.text = "نشانِ حافظه را پیدا کن"
        val bookTitle = response?.phase1?.bound_book_title ?: getStore().boundBookTitle
        // When the response carries a starter, its ready value wins even if false; the store is
        // used only when that part is absent.
        val ready = response?.starter?.ready ?: getStore().starterReady
        val starterTitle = response?.starter?.book_title ?: getStore().starterBookTitle
        val factionTitle = response?.faction?.title ?: getStore().factionTitle
        val objectiveTitle = response?.team_objective?.title ?: getStore().teamObjectiveTitle
        val objectiveProgress = response?.team_objective?.progress_value ?: getStore().teamObjectiveProgress
        val objectiveTarget = response?.team_objective?.target_value ?: getStore().teamObjectiveTarget
        val objectiveUnit = response?.team_objective?.unit_label ?: getStore().teamObjectiveUnit ?: "شاهد"
        val factionCode = response?.faction?.code ?: getStore().factionCode
        val factionLens = MidgardStoryBible.faction(factionCode)
        val liveFaction = response?.factions?.find { it.code == factionLens.code }
        // A blank artifact name from the server counts as missing, so the story bible value is
        // used instead.
        val artifactSingular = liveFaction?.artifact_singular?.takeIf { it.isNotBlank() } ?: factionLens.artifactSingular
        // Faction preamble placed before the quest body; empty when no faction is joined
        val lensBlock = buildString {
            if (!factionTitle.isNullOrBlank()) {
                append("پیمان تو با «${factionTitle}» ثبت شده است. ")
                append("نشانِ حافظه را پیدا کن؛ حرم پیمان تو اثر همان کشف را به «${artifactSingular}» تبدیل می‌کند. ")
                append("نشان در دفتر تو می‌ماند و آوردهٔ قبیله فقط با نخستین ثبت یک گام جلو می‌رود.")
                if (!objectiveTitle.isNullOrBlank()) {
                    append("\n\nهدف مشترک: $objectiveTitle")
                    // The progress line is left out when the target is zero or less, which avoids
                    // text such as "3 / 0".
                    if (objectiveTarget > 0) append("\n$objectiveProgress / $objectiveTarget $objectiveUnit")
                }
                append("\n\n")
            }
        }
        // Branches run in priority order: a bound book wins, then a ready starter book, then the
        // setup notice. Each branch returns so the later ones never overwrite it.
        if (!bookTitle.isNullOrBlank()) {
            bodyView.text = lensBlock + "ردِ پاره در «$bookTitle» تثبیت شده است.\n\nبه همان کتاب برگرد و به خواندن ادامه بده. محل نشانه برای هر بی‌نشان متفاوت است."
            primaryButton.text = "ورود به کتاب حامل"
            primaryButton.setOnClickListener { openLibrary() }
            secondaryButton.text = "تازه‌سازی وضعیت تیم"
            // The button must be shown again here because the setup-notice branch sets it to GONE.
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener { loadStatus() }
            return
        }
        // The starter is used only when it is ready and has a non-blank title.
        if (ready && !starterTitle.isNullOrBlank()) {
            bodyView.text = lensBlock + "نخستین رد در «$starterTitle» دیده شده است.\n\nکتاب را باز کن و نشانه را پیدا کن. جای پاره برای همه یکسان نیست و با شماره صفحه ثابت تعیین نمی‌شود."
            primaryButton.text = "ورود به کتاب حامل"
            primaryButton.setOnClickListener { openLibrary() }
            secondaryButton.text = "تازه‌سازی وضعیت تیم"
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener { loadStatus() }
            return
        }
        bodyView.text = lensBlock + "متن پاره ثبت شده، اما کتاب حامل پاره نخست هنوز تعیین نشده است.\n\nدر پنل مدیریت میدگارد، برای «کتاب حامل پاره نخست» یک اثر انتخاب و تنظیمات را ذخیره کن."
        primaryButton.text = "بررسی دوباره"
        primaryButton.setOnClickListener { loadStatus() }
        secondaryButton.visibility = View.GONE
    }

}
