/* Stand-in for the native game libgame.so: the recorder bridge (see game.h). */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "game.h"

typedef struct {
    char *text;
    size_t len;
    size_t size;
} buffer;

static void append(buffer *b, const char *s)
{
    size_t n = strlen(s);
    if (b->len + n + 1 > b->size) {
        b->size = (b->len + n + 1) * 2;
        b->text = realloc(b->text, b->size);
    }
    memcpy(b->text + b->len, s, n + 1);
    b->len += n;
}

static void append_object(JNIEnv *env, buffer *b, jobject value)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf",
            "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string_class, value_of, value);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    append(b, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, string_class);
}

void game_record(JNIEnv *env, const char *name, const char *types, ...)
{
    buffer b = { NULL, 0, 0 };
    char number[32];
    va_list args;
    const char *t;

    append(&b, name);
    append(&b, "(");
    va_start(args, types);
    for (t = types; *t; t++) {
        if (t != types) {
            append(&b, ", ");
        }
        switch (*t) {
        case 'i':
            snprintf(number, sizeof number, "%d", (int) va_arg(args, jint));
            append(&b, number);
            break;
        case 'z':
            append(&b, va_arg(args, int) ? "true" : "false");
            break;
        case 'j':
            snprintf(number, sizeof number, "%lld", (long long) va_arg(args, jlong));
            append(&b, number);
            break;
        default:
            append_object(env, &b, va_arg(args, jobject));
            break;
        }
    }
    va_end(args);
    append(&b, ")");

    jclass recorder = (*env)->FindClass(env, "org/cocos2dx/lib/GameRecorder");
    jmethodID record = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    jstring call = (*env)->NewStringUTF(env, b.text);
    (*env)->CallStaticVoidMethod(env, recorder, record, call);
    (*env)->DeleteLocalRef(env, call);
    (*env)->DeleteLocalRef(env, recorder);
    free(b.text);
}
