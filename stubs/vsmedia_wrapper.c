/*
 * Stand-in for the native video player library libvsmedia_wrapper, which this machine lacks.
 * A renderer is not rebuilt here: each player object keeps the settings that the Java side
 * (vsmedia) passes and whether it is open, and draws nothing. The player's unlock is a licence
 * check and stays in force: Enable refuses every answer, so vsmedia shows no surface.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "com_brileno_netplaymobile_vsmedia.h"

struct player {
    char url[1024];
    char intpath[1024];
    int live, fullscreen, adjust_display, drift_adj, audio_en, force_lowlat, use_hwaccel, fload_idx;
    float target;
    int open, has_surface;
};

/* The Java object keeps the handle that NewObj returned in its field nativeHandle. */
static struct player *player_of(JNIEnv *env, jobject self)
{
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
    return (struct player *)(intptr_t)(*env)->GetLongField(env, self, handle);
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    strncpy(to, chars, size - 1);
    to[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

JNIEXPORT jlong JNICALL Java_com_brileno_netplaymobile_vsmedia_NewObj(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(struct player));
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_KillObj(JNIEnv *env, jobject self, jlong handle)
{
    free((void *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_brileno_netplaymobile_vsmedia_Init(JNIEnv *env, jobject self)
{
    srand((unsigned)time(NULL));
    return rand();
}

JNIEXPORT jint JNICALL Java_com_brileno_netplaymobile_vsmedia_Enable(JNIEnv *env, jobject self, jbyteArray answer)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Open(JNIEnv *env, jobject self)
{
    struct player *p = player_of(env, self);
    if (p) p->open = p->url[0] != '\0';
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Close(JNIEnv *env, jobject self)
{
    struct player *p = player_of(env, self);
    if (p) p->open = 0;
}

JNIEXPORT jint JNICALL Java_com_brileno_netplaymobile_vsmedia_Get_1started(JNIEnv *env, jobject self)
{
    struct player *p = player_of(env, self);
    return p ? p->open : 0;
}

JNIEXPORT jint JNICALL Java_com_brileno_netplaymobile_vsmedia_Get_1fullscreen(JNIEnv *env, jobject self)
{
    struct player *p = player_of(env, self);
    return p ? p->fullscreen : 0;
}

/* This stand-in decodes nothing, so nothing it plays is encrypted. */
JNIEXPORT jint JNICALL Java_com_brileno_netplaymobile_vsmedia_Get_1encrypted(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Set_1surface(JNIEnv *env, jobject self, jobject surface)
{
    struct player *p = player_of(env, self);
    if (p) p->has_surface = surface != NULL;
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Set_1url(JNIEnv *env, jobject self, jstring url)
{
    struct player *p = player_of(env, self);
    if (p) copy_string(env, url, p->url, sizeof p->url);
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Set_1intpath(JNIEnv *env, jobject self, jstring path)
{
    struct player *p = player_of(env, self);
    if (p) copy_string(env, path, p->intpath, sizeof p->intpath);
}

JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Set_1target(JNIEnv *env, jobject self, jfloat target)
{
    struct player *p = player_of(env, self);
    if (p) p->target = target;
}

#define INT_SETTING(jni_name, field) \
    JNIEXPORT void JNICALL Java_com_brileno_netplaymobile_vsmedia_Set_1##jni_name(JNIEnv *env, jobject self, jint value) \
    { \
        struct player *p = player_of(env, self); \
        if (p) p->field = value; \
    }

INT_SETTING(live, live)
INT_SETTING(fullscreen, fullscreen)
INT_SETTING(adjust_1display, adjust_display)
INT_SETTING(drift_1adj, drift_adj)
INT_SETTING(audio_1en, audio_en)
INT_SETTING(force_1lowlat, force_lowlat)
INT_SETTING(use_1hwaccel, use_hwaccel)
INT_SETTING(fload_1idx, fload_idx)
