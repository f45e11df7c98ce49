/*
 * Holds the fixed content of the Midgard campaign: identifying constants, Persian narration text,
 * two sets of guide pages and the faction roster. Everything sits in one singleton object and
 * nothing here changes it after it is built. GuidePage and FactionMission are the value types the
 * lists are made from. faction(code) is the only lookup; it resolves a code string to a
 * FactionMission and falls back to the first roster entry. List order matters, because it is the
 * order callers receive and the fallback depends on which entry comes first.
 */
package ir.callarex.app.midgard

/**
 * As a Kotlin object this is a single shared instance whose vals are initialized once, on first
 * access. Every caller therefore reads the same list instances. They are typed as read-only List,
 * and no method here alters them.
 */
object MidgardStoryBible {
    /**
     * These const vals are compile-time constants, which Kotlin inlines into the code that uses
     * them. Code compiled against an old value keeps that value until it is recompiled.
     */
    const val CAMPAIGN_CODE = "NAMELESS_VAULT"
    const val CAMPAIGN_TITLE = "خزانهٔ بی‌نام"
    const val GUIDE_VERSION = 3

    const val CAMPAIGN_HOOK = "زیر تالار پیمان‌ها خزانه‌ای بیدار شده که با نیروی یک خاندان گشوده نمی‌شود. هر قبیله بخشی متفاوت از راه را کامل می‌کند؛ اگر یک حلقه نرسد، دروازه برای همه بسته می‌ماند."

    const val factionGateNarration = "شما به هیچ تباری تعلق ندارید. برای ورود به گیتی نور و آتش باید عضو یکی از تبارها شوید. اگر جناح تبارها را نمی‌شناسید، از همان راهی که آمدید بازگردید."

    /**
     * Kept as one whole string, unlike the segment lists below, which split their narration into
     * separate entries.
     */
    const val lastSoldierPartTwo = "چه ظالم سکوتی‌ست در این تاریکی اعماق قبر. تصویر منقار کلاغان، آخرین نگاره‌ای‌ست که بر دیوارهٔ خاطرات رنگ‌ورورفته‌ام نقش بسته. قرارداد هزار خدمت به الهه، تنها چراغی بود که کورسوی آن تاریکی قبر را به مبارزه می‌طلبید؛ قراردادی که نوید هزار نبرد می‌داد و پاداش آن مرگ بود."

    /**
     * Six narration segments in reading order, each a single string. Any code that steps through
     * them by index sees a size of 6, so adding or removing an entry changes the count it iterates
     * over.
     */
    val lastSoldierIntroSegments = listOf(
        "کِتابِ مَمنوعهٔ آخَرین سَرباز... سیصَد هِزار سال اَست کِه مُرده‌اَم. مُردَن، بَرای کَسی کِه او را بِه صَخره‌هایِ مُشرِف بِه دَریا بَستَند تا با گُذَشتِ روزها، پَرَنده‌ها پیکَرَش را ذَرّه‌ذَرّه بِخورَند، کَلِمِهٔ چَندان مُناسِبی نیست.",
        "کَلاغان، مُرواریدِ چَشمَم را اَز حُفره بیرون کِشیدَند؛ و خَرچَنگ‌ها زَبانَم را ذَرّه‌ذَرّه بُردَند. فَکِ آویزانَم، خوابگاهِ مَوجوداتی شُد کِه هَر شَب با مَدِ دَریا بازمی‌گَشتَند. آن‌ها نِیز مأمورِ اینانا بودند.",
        "آنچِه اِمروز اَز مَن بِه‌جا مانْدِه، تَنی پوسیده دَر گوری تاریک اَست؛ چَند اُستُخوان دَر پوستینی روغَنی، تا پوسیدَنَم را بِه تَعویق بیندازَد و عَذابِ نَپیوستَن بِه نیاکانَم را اَبَدی سازَد.",
        "و حالا، پَس اَز سیصَد هِزار سال، هَنوز مُرده‌ای ناآرام دَر گورَم؛ نِگاهَم بِه روبه‌روست، اَمّا چِشم‌هایِ نادیدِه‌اَم بِه پُشتِ سَر. آخَرین نِگارهٔ خاطِراتَم، سایِهٔ مِنقارِ کَلاغی‌ست کِه هَنوز بَر جُمجُمِه‌اَم می‌چَرخَد.",
        "تَنها یِک خِدمَت اَز هِزار خِدمَتِ تَبعید دَر مَرگ، میانِ مَن و عِشقِ مَمنوعه‌اَم حائِل اَست. و این، صِدایِ قَدَم‌هایِ فِرِشتِهٔ عَذابِ مَن اَست؛ صِدایی کِه نُهصَد و نَوَد و نُه بار دَر جُمجُمِهٔ پوسیده‌اَم طَنین اَنداخت.",
        "هَر بار، یِک دَرخواست بَرایِ اِلٰهِه اینانا؛ و اِمروز، دَرخواستِ آخَر اَست. یا دَستِ‌کَم می‌توانِست آخَرین دَرخواست باشَد، اَگَر مَن قَصدِ عِصیان نَداشتَم. تَنها یِک مأموریت... و پَس اَز آن، واقِعاً خواهَم مُرد."
    )

    /**
     * Has the same shape as the intro list: six segments in reading order, here for the first
     * stage. Its length is independent of the intro list, so the two need not stay equal.
     */
    val lastSoldierStageOneSegments = listOf(
        "صِدایِ قَدَم‌ها دَر گورِستانِ شَیاطینِ کِلو ایستاد. فِرِشتِهٔ عَذاب، بَرایِ بارِ هِزارُم، چِشم‌هایِ نادیدِه‌اَم را رو بِه عَقَب گُشود. اَمّا این بار، زَنجیرها را نَکِشید؛ فَقط گُفت: اینانا، آخَرین خِدمَتَت را می‌خواهَد.",
        "فَرمان، دَر لَوحی اَز سَنگِ سیاه مُهر شُده بود. دَروازه‌ای دَر اَعماقِ دَریایِ سُرخ بیدار شُده؛ دَروازه‌ای با سِه مُهر: خون، نام و حافِظه. پیش اَز بازگَشتَنِ مَد، باید مُهرِ حافِظه را بَرایِ اِلٰهِه باز می‌کَردَم.",
        "پوستینِ روغَنی را بَر دوش کِشیدَم و اَز گور بیرون آمَدَم. رَدِّ پایَم بَر ماسِه نَمانْد؛ مُرده‌ها راه می‌رَوَند، اَمّا جَهان حُضورِشان را بِه رَسمیَّت نِمی‌شِناسَد. لَوحِ فَرمان، مِثلِ گُناهی تازِه، بَر پُشتَم زَنجیر شُده بود.",
        "دَروازه را یافْتَم؛ دو مُهر، دَر بَرابَرِ مَن بیدار شُدَند و سِوُمی خاموش مانْد. مُهرِ حافِظه، شَهادَتِ یِک زِنده را می‌خواست؛ زِنده‌ای کِه نامَش دَر پیشگویی نَباشَد. اینانا تو را نَخوانْده بود... دَروازه، تو را اَنتِخاب کَرد.",
        "نِشانِ حافِظه دَر میانِ صَفحِه‌هایِ یِک کِتاب پَنهان شُده اَست. کِتابِ حامِل را باز کُن، بِخوان و تا بیدار شُدَنِ نِشان پیش بِرو. جایِ آن بَرایِ هَمِه یِکسان نیست. نِشان را لَمس کُن تا دَر دَفتَرِ تو و حَرَمِ تَبارَت ثَبت شَوَد.",
        "اینانا گُمان می‌کُنَد لَوحِ فَرمان را بَرایِ او حَمل می‌کُنَم. اَمّا بَر پُشتِ لَوح، مُهری شِکَسته پَنهان اَست؛ نِشانِ عِصیانِ مَن. تو مُهرِ حافِظه را بیدار کُن... و وَقتی دَروازه باز شُد، بِه مُهرِ دُوُّم اِعتِماد نَکُن."
    )

    /**
     * Six GuidePage entries built with positional arguments in the order eyebrow, title, body,
     * sigil. The sigils run from "I" to "VI" in list order, but they are literal strings rather
     * than derived from position. Moving a page means editing its sigil by hand.
     */
    val guidePages = listOf(
        GuidePage(
            "قانون نخست",
            "تو قهرمان پیشگویی نیستی",
            "تو «بی‌نشان»ی؛ کسی که نشانه‌های پنهان میان کتاب‌ها را می‌بیند. خواندن، بخشی از مسیر بازی است و هر کشف می‌تواند جهان را تغییر دهد.",
            "I"
        ),
        GuidePage(
            "قانون پیمان",
            "هر قبیله راه خودش را دارد",
            "همه برای یک مقصد نمی‌دوند. یک قبیله نقشه را می‌سازد، دیگری قفل‌ها را می‌گشاید و قبیله‌ای دیگر نگهبانان راه را مهار می‌کند. مأموریت تو با پیمانت معنا پیدا می‌کند.",
            "II"
        ),
        GuidePage(
            "قانون آورده",
            "هیچ یافته‌ای فقط برای تو نیست",
            "هر شیء یک ثبت شخصی و یک سهم قبیله‌ای دارد. تکرار یک کشف امتیاز تازه نمی‌سازد؛ اما نخستین ثبت تو بخشی واقعی از سازهٔ مشترک هم‌قسمانت را کامل می‌کند.",
            "III"
        ),
        GuidePage(
            "حرم هم‌قسمان",
            "آورده‌ها اینجا به هم می‌رسند",
            "در حرم هر قبیله می‌توانی ببینی اعضای آن چه چیزی گرد می‌آورند، سازه‌شان تا کجا کامل شده و سهم آن قبیله در گشودن مرحله چیست. حرم‌ها برای همه دیدنی‌اند.",
            "IV"
        ),
        GuidePage(
            "رصدخانهٔ همگرایی",
            "رقابت را زنده ببین",
            "رصدخانه پیشرفت همهٔ قبایل و آمادگی کل جهان را نشان می‌دهد. قبیله‌ها رقیب‌اند، اما شکست کامل یک قبیله می‌تواند دروازه را برای همه بسته نگه دارد.",
            "V"
        ),
        GuidePage(
            "قانون آخرین سرباز",
            "پنج پرده، یک پایان واقعی",
            "ردهای کتابی و سه شاهد، ابزار قبیله را می‌سازند. سپس اعضا در آیین حرم میان سه جایگاه تقسیم می‌شوند، ابزارها در شب همگرایی کنار هم می‌نشینند و در پایان از هر پیمان یک بی‌نشان قدم آخر را برمی‌دارد. رتبه با درصد تکمیل سنجیده می‌شود، نه با تعداد خام اعضا.",
            "VI"
        )
    )

    /**
     * The stage-one guide uses the same four-field positional layout as guidePages. It also has
     * six pages, and its sigils start again at "I", so a sigil is unique only within one list.
     */
    val stageOneGuidePages = listOf(
        GuidePage(
            "هدف مأموریت",
            "مُهر حافظه را بیدار کن",
            "سردار به دروازهٔ سه‌مُهر رسیده، اما یک مرده نمی‌تواند شاهد زنده باشد. سهم تو یافتن نشانی است که حافظهٔ دروازه را باز می‌کند.",
            "I"
        ),
        GuidePage(
            "فعالیت نخست",
            "کتاب حامل را پیدا کن",
            "کتاب از پنل مدیریت تعیین می‌شود. آن را از کتابخانه باز کن و واقعاً بخوان؛ نشانه چند صفحه جلوتر از موقعیت تو و برای هر کاربر در جای متفاوتی ظاهر می‌شود.",
            "II"
        ),
        GuidePage(
            "فعالیت دوم",
            "نشان را بردار",
            "با لمس نشان، یک Claim امن و یک‌بارمصرف ثبت می‌شود. بستن Reader یا قطع اینترنت یافته را جعل نمی‌کند؛ می‌توانی از آخرین موقعیت دوباره ادامه بدهی.",
            "III"
        ),
        GuidePage(
            "فعالیت سوم",
            "دو مُهر را مقایسه کن",
            "پارهٔ کشف‌شده دو اثر ناسازگار دارد. پس از ثبت، آن را در دفتر پیشگویی بررسی کن؛ تشخیص مُهر دوم، پایان بخش نخست مأموریت است.",
            "IV"
        ),
        GuidePage(
            "سهم تبار",
            "کشف تو فقط شخصی نیست",
            "نخستین ثبت معتبر، هم‌زمان یک آوردهٔ ویژه برای تبارت می‌سازد و هدف مشترک را جلو می‌برد. تکرار همان کشف، پاداش یا سهم جعلی ایجاد نمی‌کند.",
            "V"
        ),
        GuidePage(
            "قانون رقابت",
            "شکست، دارایی تو را نمی‌سوزاند",
            "در این مرحله چیزی از کارت، کیف پول یا XP تو دزدیده نمی‌شود. رتبه و پاداش فقط پس از کشف معتبر ثبت می‌شوند؛ پیشتازی تبارها بر پایهٔ درصد پیشرفت است، نه جمعیت خام.",
            "VI"
        )
    )

    /**
     * Eight FactionMission entries built with named arguments, so the order of fields inside each
     * entry does not matter. The eight codes are distinct. This matters because faction() returns
     * the first match, and a duplicate code would hide every later entry. The first entry,
     * KINGDOM, is the fallback for any unmatched code. Only DARKNESS passes joinable = false; the
     * other seven use the default of true.
     */
    val factions = listOf(
        FactionMission(
            code = "KINGDOM",
            title = "خاندان پادشاهی",
            artifactSingular = "پارهٔ مهر سلطنتی",
            artifactPlural = "پاره‌های مهر سلطنتی",
            personalTask = "فرمان‌های پراکنده را در کتاب‌ها پیدا کن و پارهٔ مهر معتبر را از فرمان جعلی تشخیص بده.",
            internalAssembly = "اعضا مهر شکستهٔ ورود را بازسازی می‌کنند.",
            convergenceRole = "مهر کامل، خزانه را وادار می‌کند ورود گروه‌ها را به رسمیت بشناسد.",
            accentColor = -1653921
        ),
        FactionMission(
            code = "ZANAHREH",
            title = "خاندان زِناهره",
            artifactSingular = "تکهٔ نقشهٔ وارونه",
            artifactPlural = "تکه‌های نقشهٔ وارونه",
            personalTask = "قطعات نقشه را از حاشیه‌ها و نشانه‌های ناسازگار متن بیرون بکش و جهت واقعی هر قطعه را حل کن.",
            internalAssembly = "اعضا نقشهٔ متغیر دهلیزها را کنار هم می‌چینند.",
            convergenceRole = "نقشه، مسیر امن رسیدن از تالار پیمان‌ها تا درِ خزانه را آشکار می‌کند.",
            accentColor = -6397185
        ),
        FactionMission(
            code = "SAAR",
            title = "ثارهای باستانی",
            artifactSingular = "کلید آبی",
            artifactPlural = "کلیدهای آبی",
            personalTask = "کلیدهای ساخته‌شده از حافظهٔ آب را پیدا کن؛ هر کلید فقط یکی از آب‌بندهای دهلیز را می‌گشاید.",
            internalAssembly = "اعضا حلقهٔ کلیدهای آب‌بند را کامل می‌کنند.",
            convergenceRole = "کلیدها جریان‌های محافظ خزانه را خاموش و راه عبور را باز می‌کنند.",
            accentColor = -11150849
        ),
        FactionMission(
            code = "UNALIGNED_JINN",
            title = "قبیله جن‌های غیرمتحد",
            artifactSingular = "نام راستین نگهبان",
            artifactPlural = "نام‌های راستین نگهبانان",
            personalTask = "از میان نجواهای متناقض، نام راستین یکی از نگهبانان دهلیز را شکار کن.",
            internalAssembly = "شاخه‌های پراکنده، دفتر نام‌های ممنوعه را پر می‌کنند.",
            convergenceRole = "نام‌ها نگهبانان را بی‌نیاز از نبرد و برای مدتی کوتاه مطیع می‌کنند.",
            accentColor = -25771
        ),
        FactionMission(
            code = "AUTUMN",
            title = "فرقه پاییزی",
            artifactSingular = "نشان نفوذ",
            artifactPlural = "نشان‌های نفوذ",
            personalTask = "رد کسانی را پیدا کن که پیش از بیداری خزانه وارد دهلیز شده‌اند و نشانه‌های دستکاری آنان را ثبت کن.",
            internalAssembly = "اعضا شبکهٔ نفوذ و تله‌های تازه را روی یک لوح مشترک علامت می‌زنند.",
            convergenceRole = "شبکهٔ کامل، تله‌های کاشته‌شده در مسیر دیگر قبایل را پیش از فعال‌شدن افشا می‌کند.",
            accentColor = -25542
        ),
        FactionMission(
            code = "NABAT",
            title = "فرقه نبات",
            artifactSingular = "گرهٔ ریشهٔ حافظه",
            artifactPlural = "گره‌های ریشهٔ حافظه",
            personalTask = "ریشه‌های خشکیده‌ای را بیدار کن که آخرین عبور از دهلیز را در خود نگه داشته‌اند.",
            internalAssembly = "اعضا شبکهٔ ریشه‌ای زیر تالار را دوباره به هم پیوند می‌زنند.",
            convergenceRole = "ریشه‌ها سقف‌های فروریخته را نگه می‌دارند و حافظهٔ مسیرهای نابودشده را بازمی‌گردانند.",
            accentColor = -7283880
        ),
        FactionMission(
            code = "FOREST_JINN",
            title = "قبیله جن‌های جنگلی",
            artifactSingular = "سوزن قطب‌نمای زنده",
            artifactPlural = "سوزن‌های قطب‌نمای زنده",
            personalTask = "سوزن‌هایی را بیاب که به جای شمال، بوی درِ متحرک خزانه را دنبال می‌کنند.",
            internalAssembly = "اعضا قطب‌نمای زنده را در حرم جنگل می‌سازند.",
            convergenceRole = "قطب‌نما جای دروازه‌ای را پیدا می‌کند که هر شب میان دیوارها جابه‌جا می‌شود.",
            accentColor = -9320101
        ),
        FactionMission(
            code = "DARKNESS",
            title = "فرقه تاریکی",
            artifactSingular = "حلقهٔ زنجیر سیاه",
            artifactPlural = "حلقه‌های زنجیر سیاه",
            personalTask = "مأموریت این فرقه هنوز با فراخوان خفقان گشوده نشده است.",
            internalAssembly = "زنجیر آخر در جایی بیرون از دسترس بی‌نشان‌ها نگهداری می‌شود.",
            convergenceRole = "نقش آن در گشودن خزانه دیده می‌شود، اما هنوز برای هیچ بازیکنی قابل تصاحب نیست.",
            accentColor = -4817665,
            joinable = false
        )
    )

    /**
     * Scans the roster in order with an exact, case-sensitive String comparison and returns the
     * first entry whose code matches. With no match, it returns the first entry. For example,
     * "SAAR" yields the third entry, while "saar", an unknown code and null all yield KINGDOM,
     * because no stored code is null. A caller therefore cannot tell a real KINGDOM match from a
     * miss by the result alone. The lookup ignores joinable, so "DARKNESS" returns that
     * non-joinable entry. first() would throw on an empty list, which this fixed roster avoids.
     */
    fun faction(code: String?): FactionMission =
        factions.find { it.code == code } ?: factions.first()

    /**
     * Being a data class, it gets equals, hashCode, copy and componentN over all nine properties,
     * so two entries with identical values compare equal. joinable defaults to true, so roster
     * entries state it only when it is false.
     */
    data class FactionMission(
        val code: String,
        val title: String,
        val artifactSingular: String,
        val artifactPlural: String,
        val personalTask: String,
        val internalAssembly: String,
        val convergenceRole: String,
        val accentColor: Int,
        val joinable: Boolean = true
    )

    /**
     * The guide lists construct this positionally. Since all four properties are String, swapping
     * two arguments or reordering these parameters still compiles and silently moves text into the
     * wrong field.
     */
    data class GuidePage(
        val eyebrow: String,
        val title: String,
        val body: String,
        val sigil: String
    )
}
