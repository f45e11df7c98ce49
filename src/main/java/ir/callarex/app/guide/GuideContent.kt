/*
 * Holds the app's help content: a fixed list of question-and-answer topics, a map from UI control
 * keys to numbers, and a keyword search over the topics. The search runs the query and each
 * topic's title and answer through normalize. It then splits the query into words and keeps only
 * topics whose text contains every word. Matches from the caller's section are moved to the front.
 * Nothing here changes after the object is first loaded, so callers can read the list and the map
 * freely.
 */
package ir.callarex.app.guide

/**
 * As a Kotlin object, both vals are built once on first access, in declaration order; explanations
 * holds only literals and does not depend on topics.
 */
object GuideContent {
    // Maps Arabic yeh/kaf to their Persian forms and treats the zero-width non-joiner as a space
    fun normalize(value: String): String = value.replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ').trim().lowercase()
    /**
     * Returns matches rather than throwing when nothing is found. A query that is empty or only
     * whitespace yields no tokens, and because all over an empty list is true, every topic comes
     * back, with those in the given section first.
     */
    fun search(query: String, section: String): List<GuideTopic> {
        val tokens = normalize(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Each token must appear as a substring of the normalized title and answer joined by a
        // space; a token holds no whitespace, so it cannot span that joint. Since topic text is
        // normalized the same way, a query typed with Arabic yeh or kaf still finds Persian text.
        // For example, "صوتي" becomes "صوتی" and matches the audio topics. sortedBy is stable, so
        // within each group the topics keep their list order.
        return topics.filter { topic -> tokens.all { token -> normalize("${topic.title} ${topic.answer}").contains(token) } }
            .sortedBy { if (it.section == section) 0 else 1 }
    }

    /**
     * Each number matches the zero-based position in topics of a topic about that control. For
     * example, "sleepTimerButton" to 12 is the sleep-timer topic, "tab_services" to 13 is the
     * services-tab topic, and 31, the largest, is the last of the 32 topics, the
     * account-information one. Several keys share a number, such as all the catalog filters at 21
     * and the playback controls at 18. Inserting, removing or reordering topics breaks these
     * matches unless the numbers are updated with them.
     */
    val explanations = mapOf(
        "tab_home" to 0,
        "tab_bookshelf" to 1,
        "tab_search" to 2,
        "tab_services" to 13,
        "tab_profile" to 14,
        "profilePurchases" to 5,
        "profilePhysicalOrders" to 14,
        "profileAppearance" to 15,
        "guideEnabled" to 16,
        "profileCards" to 17,
        "profileRank" to 17,
        "profileMissions" to 17,
        "profileAccountButton" to 31,
        "audioMoreButton" to 9,
        "downloadAllChaptersButton" to 9,
        "chapterList" to 11,
        "chaptersButton" to 9,
        "sleepTimerButton" to 12,
        "settings" to 6,
        "search" to 7,
        "toc" to 7,
        "fantasyWorldMap" to 2,
        "playPause" to 18,
        "skipBackward" to 18,
        "skipForward" to 18,
        "timelineBar" to 18,
        "audioSettingsButton" to 19,
        "bookmarkButton" to 20,
        "homeOpenLibrary" to 1,
        "homeOpenSearch" to 2,
        "homeDiscoverButton" to 2,
        "homeOpenServices" to 13,
        "homeOpenProfile" to 14,
        "homeContinueButton" to 23,
        "homeNotebookButton" to 30,
        "bookshelf_continueButton" to 23,
        "bookshelf_addBookFab" to 24,
        "bookshelf_refreshPurchases" to 22,
        "bookshelf_exploreButton" to 2,
        "catalogSearchInput" to 21,
        "catalogGenreFilter" to 21,
        "catalogAuthorFilter" to 21,
        "catalogPublisherFilter" to 21,
        "catalogResetFilters" to 21,
        "catalogFormatAll" to 21,
        "catalogFormatText" to 21,
        "catalogFormatAudio" to 21,
        "catalogFormatPodcast" to 21,
        "catalogFormatComic" to 21,
        "catalogAccessAll" to 21,
        "catalogAccessFree" to 21,
        "catalogAccessPaid" to 21,
        "catalogAccessSubscription" to 21,
        "serviceNewsletter" to 25,
        "serviceSupport" to 26,
        "supportSubmit" to 26,
        "serviceEvents" to 27,
        "serviceRequests" to 28,
        "serviceRules" to 29
    )

    /**
     * Each topic holds a Persian question as its title, an answer, and a section name. The section
     * is what search compares against to put same-section results first. Some topics add a fourth
     * argument, and every one given is a tab key also found in explanations. Search reads only the
     * title, answer and section.
     */
    val topics = listOf(
        GuideTopic("خانه چه کاربردی دارد؟", "در خانه، پیشنهادها و تازه‌های کتابستان را می‌بینی. برای مشاهده جزئیات هر اثر، جلد یا نام آن را لمس کن.", "home", "tab_home"),
        GuideTopic("کتاب‌های من کجاست؟", "کتابخانه محل بازکردن کتاب‌های اضافه‌شده به دستگاه و ادامه مطالعه است. اگر اثری را خریدی اما اینجا نیست، ابتدا خریدهای من را در پروفایل بررسی کن و کتاب را دریافت کن.", "library", "tab_bookshelf"),
        GuideTopic("در جهان به کجا بروم؟", "تالار نجواها برای کتاب صوتی، شهر کتیبه‌ها برای کتاب متنی، جزایر نقش‌ونگار برای پادکست و دژ نویسندگان برای داستان‌های سریالی است. ابتدا مکان را لمس کن و سپس وارد آن شو. بعضی مکان‌ها هنوز بسته‌اند.", "world", "tab_search"),
        GuideTopic("پادکست‌ها کجاست؟", "در جهان، جزایر نقش‌ونگار را انتخاب کن. سپس پادکست و قسمت دلخواهت را باز کن.", "podcast", "tab_search"),
        GuideTopic("چطور کتاب بخرم؟", "صفحه اثر را باز کن، نوع نسخه و قیمت را بررسی کن و خرید را ادامه بده. برای ثبت خرید باید وارد حساب شوی. پرداخت و دریافت کتاب را از مسیر رسمی داخل برنامه انجام بده.", "catalog"),
        GuideTopic("کتاب خریده‌ام؛ چرا دیده نمی‌شود؟", "مطمئن شو با همان شماره‌ای وارد شده‌ای که خرید را انجام داده‌ای. در پروفایل، خریدهای من را بررسی کن. اگر پرداخت موفق ثبت نشده، پیش از پرداخت مجدد وضعیت سفارش را پیگیری کن.", "profile", "tab_profile"),
        GuideTopic("چطور اندازه و ظاهر متن را عوض کنم؟", "داخل کتاب متنی، مرکز صفحه را لمس کن تا ابزارها دیده شوند؛ سپس تنظیمات مطالعه را باز کن. گزینه‌های موجود به نوع کتاب وابسته‌اند.", "reading"),
        GuideTopic("چطور در کتاب جست‌وجو کنم؟", "در کتاب‌خوان، ابزارها را با لمس مرکز صفحه ظاهر کن. از جست‌وجو برای یافتن واژه و از فهرست برای رفتن به فصل‌ها استفاده کن؛ امکانات هر نوع فایل ممکن است متفاوت باشد.", "reading"),
        GuideTopic("خواندن متن با صدا چگونه است؟", "در کتاب متنیِ پشتیبانی‌شده، ابزار خواندن با صدا را باز کن. کیفیت تلفظ به موتور صدا و متن بستگی دارد؛ این قابلیت با نسخه کتاب صوتی متفاوت است.", "reading"),
        GuideTopic("چطور همه فصل‌های صوتی را دانلود کنم؟", "در پلیر صوتی، منوی سه‌نقطه را باز کن و «دانلود تمام فصل‌ها» را بزن. در صفحه فصل‌ها نیز دکمه دانلود همه وجود دارد. دانلود به فضای خالی و دسترسی مجاز به اثر نیاز دارد.", "audio"),
        GuideTopic("با خروج از صفحه، صدا قطع می‌شود؟", "می‌توانی به بخش‌های دیگر بروی و از مینی‌پلیر برای مکث، ادامه و جابه‌جایی ۱۵ثانیه‌ای استفاده کنی. لمس عنوان یا جلد مینی‌پلیر، پلیر کامل را باز می‌کند. خروج از حساب پخش را متوقف می‌کند.", "audio"),
        GuideTopic("دانلود فصل‌ها کجا ادامه پیدا می‌کند؟", "بعد از شروع دانلود می‌توانی از صفحه فصل‌ها خارج شوی. با بازگشت، وضعیت دانلودها را می‌بینی. این قابلیت به معنی تضمین ادامه دانلود پس از بستن کامل فرایند برنامه یا خروج از حساب نیست.", "audio"),
        GuideTopic("تایمر خواب چیست؟", "در پلیر صوتی، تایمر خواب را باز کن و زمان موردنظر را انتخاب کن تا پخش در پایان زمان متوقف شود.", "audio"),
        GuideTopic("خدمات کتابستان کجاست؟", "زبانه خدمات، راه دسترسی به امکانات جانبی برنامه است. فقط امکاناتی که در همین نسخه نمایش داده می‌شوند قابل استفاده‌اند.", "services", "tab_services"),
        GuideTopic("خریدها و سفارش‌های چاپی را کجا ببینم؟", "در پروفایل، خریدهای من و سفارش‌های چاپی را باز کن. برای کتاب چاپی، فقط پس از تحویل واقعی، دریافت را تأیید کن.", "profile", "tab_profile"),
        GuideTopic("چطور ظاهر برنامه را عوض کنم؟", "در بالای پروفایل، «ظاهر برنامه» را بزن و حالت روشن، تاریک یا هماهنگ با سیستم را انتخاب کن.", "profile", "tab_profile"),
        GuideTopic("چطور راهنما را خاموش کنم؟", "در پروفایل، کلید «راهنمای کتابستان» را خاموش کن. آموزش خودکار، ورودی پیر دانا و راهنمای جهان غیرفعال می‌شوند. برای فعال‌سازی دوباره، همان کلید را روشن کن.", "profile", "tab_profile"),
        GuideTopic("کارت‌ها و امتیازها کجاست؟", "در پروفایل، دفتر کارت‌ها، امتیازهای باشگاه، رتبه و مأموریت‌ها ورودی جدا دارند. برای هر مورد، وضعیت و شرایطی را که خود صفحه نشان می‌دهد بررسی کن.", "profile", "tab_profile"),
        GuideTopic("پخش، مکث و جابه‌جایی در صدا", "دکمه وسط برای پخش یا مکث است. دکمه‌های دو طرف، صدا را ۱۵ ثانیه عقب یا جلو می‌برند. نوار زمان برای رفتن به زمان دلخواه است.", "audio"),
        GuideTopic("تنظیمات صدای کتاب", "از تنظیمات پلیر برای تغییر سرعت و تن صدا استفاده کن. منوی سه‌نقطه نیز تنظیم‌های آماده صدا و گزینه‌های دانلود را دارد.", "audio"),
        GuideTopic("نشان‌گذاری هنگام شنیدن", "از نشان‌گذاری برای ذخیره موقعیت دلخواه هنگام شنیدن استفاده کن تا بعداً بتوانی به آن برگردی.", "audio"),
        GuideTopic("چطور کتاب دلخواهم را پیدا کنم؟", "در فهرست آثار، از کادر جست‌وجو و فیلترهای نوع اثر، دسترسی، ژانر، نویسنده و ناشر استفاده کن. برای حذف محدودیت‌ها، بازنشانی فیلترها را بزن.", "catalog"),
        GuideTopic("همگام‌سازی خریدها چیست؟", "در کتابخانه، تازه‌سازی خریدها را بزن تا خریدهای حساب فعلی دوباره بررسی شوند. این کار به اینترنت و ورود با شماره درست نیاز دارد.", "library"),
        GuideTopic("چطور مطالعه قبلی را ادامه بدهم؟", "کارت ادامه مطالعه، آخرین کتابِ بازشده را نشان می‌دهد. دکمه ادامه را بزن تا همان کتاب باز شود.", "library"),
        GuideTopic("اضافه‌کردن فایل به کتابخانه", "دکمه افزودن کتاب برای واردکردن فایل از دستگاه است. فرمت باید توسط کتاب‌خوان پشتیبانی شود؛ این کار خریدی در حساب ثبت نمی‌کند.", "library"),
        GuideTopic("خبرنامه کتابستان چیست؟", "در خبرنامه، اطلاعیه‌ها و مطالب منتشرشده کتابستان را دنبال کن.", "services"),
        GuideTopic("چطور با پشتیبانی تماس بگیرم؟", "در خدمات، پشتیبانی را باز کن، موضوع و شرح دقیق مشکل را بنویس و درخواست را ارسال کن. رمز ورود و اطلاعات حساس بانکی را در متن درخواست ننویس.", "services"),
        GuideTopic("رویدادهای کتابستان کجاست؟", "در خدمات، صفحه رویدادها را باز کن. زمان، شرایط و وضعیت هر رویداد را از همان صفحه بررسی کن.", "services"),
        GuideTopic("درخواست همکاری چگونه است؟", "در خدمات، درخواست همکاری را باز کن و اطلاعات مربوط به همکاری خود را ثبت کن. ثبت درخواست به معنی تأیید خودکار همکاری نیست.", "services"),
        GuideTopic("قوانین را کجا بخوانم؟", "در خدمات، بخش قوانین را باز کن. پیش از خرید یا استفاده از امکانات، شرایط نمایش‌داده‌شده را بخوان.", "services"),
        GuideTopic("دفترچه نویسندگان چیست؟", "از دفترچه و دژ نویسندگان به داستان‌های سریالی و فضای نویسندگان دسترسی داری. امکانات قابل نمایش به حساب و دسترسی تو بستگی دارند.", "home"),
        GuideTopic("اطلاعات حساب من", "دکمه اطلاعات حساب در پروفایل، صفحه اطلاعات شخصی حساب را باز می‌کند. وضعیت ورود و شماره حساب فعلی را همان‌جا بررسی کن.", "profile")
    )
}
