package ir.callarex.app.midgard.cards

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.callarex.app.R

/** گالری QA همهٔ کارت‌های کاتالوگ؛ فقط با اشارهٔ پنهان صفحهٔ میدگارد باز می‌شود. */
class MidgardCardGalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cards = MidgardCardCatalog.all
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(CardCenterActivity.BACKGROUND)
            setPadding(24, 24, 24, 24)
        }
        root.addView(cardLabel(this, "‹  گالری کارت‌ها • ${cards.size} کارت", CardCenterActivity.GOLD, 18f).apply { setOnClickListener { finish() } })
        val list = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@MidgardCardGalleryActivity, 2)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = cards.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply { setPadding(8, 8, 8, 8) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val card = cards[position]
                    (holder.itemView as FrameLayout).apply {
                        removeAllViews()
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(cardArt(context, card))
                            addView(cardLabel(context, "${rankLabel(card.rank)} • ${card.lineage.labelFa}\n${card.reliefEmblem.meaningFa}", CardCenterActivity.MUTED, 11f))
                        })
                    }
                }
            }
        }
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }
}

internal fun rankLabel(rank: MidgardCardRank): String = when (rank) {
    is MidgardCardRank.Numbered -> "سطح ${rank.level}"
    MidgardCardRank.Divine -> "مرتبهٔ الهی"
}

/** Card face: base by front, frame by art family or lineage, relief emblem, names. */
internal fun cardArt(context: Context, card: MidgardCharacterCard): View {
    val density = context.resources.displayMetrics.density
    fun dp(value: Int) = (value * density).toInt()
    fun image(res: Int) = ImageView(context).apply {
        setImageResource(res)
        scaleType = ImageView.ScaleType.FIT_XY
    }
    return FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(dp(140), dp(196))
        addView(image(baseArt(card)), FrameLayout.LayoutParams(-1, -1))
        addView(image(frameArt(card)), FrameLayout.LayoutParams(-1, -1))
        val emblem = emblemArt(card.reliefEmblem)
        val center = FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER)
        if (emblem != null) {
            addView(image(emblem), center)
        } else {
            // Torches have no drawable: one mark per level.
            val level = (card.rank as? MidgardCardRank.Numbered)?.level ?: 1
            addView(TextView(context).apply {
                text = "▲".repeat(level)
                gravity = Gravity.CENTER
                setTextColor(0xFFFFB347.toInt())
            }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        addView(TextView(context).apply {
            text = card.latinName
            gravity = Gravity.CENTER
            textSize = 10f
            setTextColor(Color.WHITE)
        }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = dp(10) })
        addView(TextView(context).apply {
            text = card.displayName
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.WHITE)
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = dp(12) })
    }
}

private fun baseArt(card: MidgardCharacterCard): Int = when {
    card.rank is MidgardCardRank.Divine -> R.drawable.midgard_card_base_divine
    card.front == MidgardWarFront.LIGHT -> R.drawable.midgard_card_base_light_l1
    card.front == MidgardWarFront.DARKNESS -> R.drawable.midgard_card_base_darkness
    else -> R.drawable.midgard_card_base_ancient_evil
}

private fun frameArt(card: MidgardCharacterCard): Int = when (card.artFamily) {
    MidgardArtFamily.RAINBOW_SISTERHOOD -> when (card.multiverseGroupId) {
        "zarrin" -> R.drawable.midgard_card_sister_zarrin
        "kasgin" -> R.drawable.midgard_card_sister_kasgin
        "nasvar" -> R.drawable.midgard_card_sister_nasvar
        "abgineh" -> R.drawable.midgard_card_sister_abgineh
        "simin" -> R.drawable.midgard_card_sister_simin
        "sakhrin" -> R.drawable.midgard_card_sister_sakhrin
        else -> R.drawable.midgard_card_sister_bolourin
    }
    MidgardArtFamily.NABAT_NETWORK -> R.drawable.midgard_card_special_nabat_network
    null -> when (card.lineage) {
        MidgardLineage.HUMAN -> R.drawable.midgard_card_lineage_human
        MidgardLineage.FAIRY -> R.drawable.midgard_card_lineage_fairy
        MidgardLineage.PARIZAD -> R.drawable.midgard_card_lineage_parizad
        MidgardLineage.THAAR_WATER -> R.drawable.midgard_card_lineage_thaar
        MidgardLineage.JINN -> R.drawable.midgard_card_lineage_jinn
        MidgardLineage.DEMON -> R.drawable.midgard_card_lineage_demon
        MidgardLineage.ANCIENT_EVIL -> R.drawable.midgard_card_lineage_ancient_evil
        MidgardLineage.DIVINE -> R.drawable.midgard_card_lineage_divine
    }
}

private fun emblemArt(emblem: MidgardReliefEmblem): Int? = when (emblem) {
    MidgardReliefEmblem.MONARCH_CROWN_CASTLE -> R.drawable.midgard_emblem_crown_castle
    MidgardReliefEmblem.ROYAL_HALF_CROWN_SWORD -> R.drawable.midgard_emblem_half_crown_sword
    MidgardReliefEmblem.LEVEL_TORCHES -> null
    MidgardReliefEmblem.JINN_MAGIC_LAMP -> R.drawable.midgard_emblem_jinn_lamp
    MidgardReliefEmblem.DEMON_LONG_HORN_BULL -> R.drawable.midgard_emblem_demon_bull
    MidgardReliefEmblem.XERXES_TWISTED_HORN_GOAT -> R.drawable.midgard_emblem_xerxes_goat
    MidgardReliefEmblem.WARRIOR_SWORD -> R.drawable.midgard_emblem_warrior_sword
    MidgardReliefEmblem.WARRIOR_SPEAR -> R.drawable.midgard_emblem_warrior_spear
    MidgardReliefEmblem.MAGE_STAFF -> R.drawable.midgard_emblem_mage_staff
    MidgardReliefEmblem.THAAR_TRIDENT_WAVE -> R.drawable.midgard_emblem_thaar
    MidgardReliefEmblem.FAIRY_WINGS -> R.drawable.midgard_emblem_fairy
    MidgardReliefEmblem.PARIZAD_TWIN_WINGS -> R.drawable.midgard_emblem_parizad
    MidgardReliefEmblem.DIVINE_SEVENFOLD_HALO -> R.drawable.midgard_emblem_divine
    MidgardReliefEmblem.ANCIENT_ECLIPSE -> R.drawable.midgard_emblem_eclipse
    MidgardReliefEmblem.GUARDIAN_SHIELD -> R.drawable.midgard_emblem_shield
}
