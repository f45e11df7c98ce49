/*
 * JNI glue behind ir.callarex.app.tts.Phonemizer's external funs, on libespeak-ng's public API
 * (speak_lib.h). The build compiles it for the machine it runs on (pom.xml, build/native.sh).
 */
#include <jni.h>
#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

/* Clause ends kept as tokens of their own, as Phonemizer.normalizePhonemes expects; the Persian
 * comma is given as ",", the mark the voices know. */
static const char *const MARKS[][2] = {
    {".", "."}, {",", ","}, {"،", ","}, {"!", "!"}, {"?", "?"}, {"؟", "؟"}, {"؛", "؛"}, {":", ":"}, {"…", "…"},
};

struct tokens { char **items; size_t count, cap; };

static void add(struct tokens *t, const char *token)
{
    if (t->count == t->cap)
        t->items = realloc(t->items, (t->cap = t->cap * 2 + 16) * sizeof(char *));
    t->items[t->count++] = strdup(token);
}

/* The token of a clause end at s (a mark followed by a space, the end of the text or another
 * clause end, as in "؟!"), or NULL. */
static const char *mark_at(const char *s, size_t *len)
{
    size_t next;
    for (size_t i = 0; i < sizeof(MARKS) / sizeof(*MARKS); i++) {
        size_t n = strlen(MARKS[i][0]);
        if (strncmp(s, MARKS[i][0], n) == 0
            && (s[n] == '\0' || isspace((unsigned char)s[n]) || mark_at(s + n, &next) != NULL)) {
            *len = n;
            return MARKS[i][1];
        }
    }
    return NULL;
}

/* Drops espeak's language switches, such as "(en)" and "(fa)", from phonemes, in place. */
static void drop_language_marks(char *p)
{
    char *out = p;
    while (*p != '\0') {
        size_t n = *p == '(' ? strspn(p + 1, "abcdefghijklmnopqrstuvwxyz-") : 0;
        if (n > 0 && p[n + 1] == ')')
            p += n + 2;
        else
            *out++ = *p++;
    }
    *out = '\0';
}

/* espeak reads ahead of the clause it returns, so each clause is handed over alone; its words
 * come back split by spaces. */
static void phonemize_clause(struct tokens *t, const char *clause)
{
    const void *pos = clause;
    while (pos != NULL) {
        const char *phonemes = espeak_TextToPhonemes(&pos, espeakCHARS_UTF8, espeakPHONEMES_IPA);
        char *words = strdup(phonemes != NULL ? phonemes : ""), *save = NULL;
        drop_language_marks(words);
        for (char *w = strtok_r(words, " ", &save); w != NULL; w = strtok_r(NULL, " ", &save))
            add(t, w);
        free(words);
    }
}

JNIEXPORT jint JNICALL
Java_ir_callarex_app_tts_Phonemizer_nativeInit(JNIEnv *env, jobject self, jstring dataPath, jstring lang)
{
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, lang, NULL);
    /* Its sample rate, or a negative code; without DONT_EXIT espeak would end the whole process
     * when its data is missing. */
    int rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, path, espeakINITIALIZE_DONT_EXIT);
    if (rate > 0 && espeak_SetVoiceByName(name) != EE_OK)
        rate = -2;
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    (*env)->ReleaseStringUTFChars(env, lang, name);
    return rate;
}

JNIEXPORT jobjectArray JNICALL
Java_ir_callarex_app_tts_Phonemizer_nativePhonemize(JNIEnv *env, jobject self, jstring text, jstring lang)
{
    const char *input = (*env)->GetStringUTFChars(env, text, NULL);
    const char *name = (*env)->GetStringUTFChars(env, lang, NULL);
    espeak_SetVoiceByName(name);

    struct tokens t = {NULL, 0, 0};
    char *clause = malloc(strlen(input) + 1);
    size_t n = 0, len = 0;
    for (const char *s = input;;) {
        const char *mark = *s != '\0' ? mark_at(s, &len) : NULL;
        if (*s != '\0' && mark == NULL) {
            clause[n++] = *s++;
            continue;
        }
        clause[n] = '\0';
        phonemize_clause(&t, clause);
        n = 0;
        if (mark == NULL)
            break;
        add(&t, mark);
        s += len;
    }
    free(clause);

    jobjectArray out = (*env)->NewObjectArray(env, (jsize)t.count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < t.count; i++) {
        jstring s = (*env)->NewStringUTF(env, t.items[i]);
        (*env)->SetObjectArrayElement(env, out, (jsize)i, s);
        (*env)->DeleteLocalRef(env, s);
        free(t.items[i]);
    }
    free(t.items);
    (*env)->ReleaseStringUTFChars(env, text, input);
    (*env)->ReleaseStringUTFChars(env, lang, name);
    return out;
}

JNIEXPORT void JNICALL
Java_ir_callarex_app_tts_Phonemizer_nativeTerminate(JNIEnv *env, jobject self)
{
    espeak_Terminate();
}
