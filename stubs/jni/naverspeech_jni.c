/*
 * Stand-in for the speech engine's native library libNaverspeechJNI-1.1.0.so, which can't be had
 * here, nor can its recognition server. It implements the eight native methods of
 * com.naver.speech.clientapi.SpeechRecognizer and drives a session the way that class and its
 * listener describe: ready, recorded frames, end point, result, inactive.
 *
 * No recognition is done: the text a session hands to onResult is what the speaker is taken to
 * have said, read from the JVM system property "naverspeech.standin.text" when the session starts
 * (empty when unset). The AUTO end point comes after STANDIN_UTTERANCE_FRAMES recorded frames.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EPD_AUTO 0
#define EPD_MANUAL 1
#define EPD_HYBRID 2
#define EPD_UNDECIDED -1

#define ERROR_AUDIO_INITIALIZE 20
#define ERROR_AUDIO_RECORD 22

/* 200 ms frames: five make a one-second utterance */
#define STANDIN_UTTERANCE_FRAMES 5
/* a real capture blocks for each frame; this keeps the frame loop from spinning */
#define FRAME_PACE_US 10000

static JavaVM *g_vm;
static jclass g_object_class;
static jmethodID m_on_ready, m_on_record, m_on_end_point, m_on_result, m_on_error, m_on_inactive,
        m_on_epd_selected, m_start_audio, m_stop_audio, m_record;

typedef struct {
    jobject recognizer;
    char *text;
    int running;
    int threads;
    int cancelled;
    int user_epd;
    int epd_type;
} session_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_changed = PTHREAD_COND_INITIALIZER;
static session_t *g_session;

static int cache_methods(JNIEnv *env, jclass cls) {
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    if (object_class == NULL) return 0;
    g_object_class = (*env)->NewGlobalRef(env, object_class);
    m_on_ready = (*env)->GetMethodID(env, cls, "onReady", "()V");
    m_on_record = (*env)->GetMethodID(env, cls, "onRecord", "([S)V");
    m_on_end_point = (*env)->GetMethodID(env, cls, "onEndPointDetected", "()V");
    m_on_result = (*env)->GetMethodID(env, cls, "onResult", "([Ljava/lang/Object;)V");
    m_on_error = (*env)->GetMethodID(env, cls, "onError", "(I)V");
    m_on_inactive = (*env)->GetMethodID(env, cls, "onInactive", "()V");
    m_on_epd_selected = (*env)->GetMethodID(env, cls, "onEndPointDetectTypeSelected", "(I)V");
    m_start_audio = (*env)->GetMethodID(env, cls, "startAudioRecording", "()I");
    m_stop_audio = (*env)->GetMethodID(env, cls, "stopAudioRecording", "()I");
    m_record = (*env)->GetMethodID(env, cls, "record", "()[S");
    return m_on_ready && m_on_record && m_on_end_point && m_on_result && m_on_error && m_on_inactive
            && m_on_epd_selected && m_start_audio && m_stop_audio && m_record;
}

/* Java exceptions thrown by a listener are printed and cleared so the session can go on. */
static void settle(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int flag(int *field) {
    pthread_mutex_lock(&g_lock);
    int value = *field;
    pthread_mutex_unlock(&g_lock);
    return value;
}

/* Waits for the listener's choice of end point in a hybrid session; EPD_UNDECIDED if cancelled. */
static int wait_for_hybrid_choice(session_t *s) {
    pthread_mutex_lock(&g_lock);
    while (s->epd_type == EPD_HYBRID && !s->cancelled) {
        pthread_cond_wait(&g_changed, &g_lock);
    }
    int type = s->cancelled ? EPD_UNDECIDED : s->epd_type;
    pthread_mutex_unlock(&g_lock);
    return type;
}

static void *session_main(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    jobject self = s->recognizer;
    char *text = s->text;

    (*env)->CallVoidMethod(env, self, m_on_ready);
    settle(env);

    jint audio = (*env)->CallIntMethod(env, self, m_start_audio);
    settle(env);
    if (audio != 0) {
        (*env)->CallVoidMethod(env, self, m_on_error, ERROR_AUDIO_INITIALIZE);
        settle(env);
    } else {
        int epd = flag(&s->epd_type);
        if (epd == EPD_HYBRID) {
            (*env)->CallVoidMethod(env, self, m_on_epd_selected, EPD_AUTO);
            settle(env);
            epd = wait_for_hybrid_choice(s);
        }
        int frames = 0;
        int end_point = 0;
        int failed = 0;
        while (epd != EPD_UNDECIDED && !flag(&s->cancelled)) {
            jshortArray speech = (*env)->CallObjectMethod(env, self, m_record);
            settle(env);
            if (speech == NULL) {
                (*env)->CallVoidMethod(env, self, m_on_error, ERROR_AUDIO_RECORD);
                settle(env);
                failed = 1;
                break;
            }
            (*env)->CallVoidMethod(env, self, m_on_record, speech);
            settle(env);
            (*env)->DeleteLocalRef(env, speech);
            frames++;
            if ((epd == EPD_AUTO && frames >= STANDIN_UTTERANCE_FRAMES)
                    || (epd == EPD_MANUAL && flag(&s->user_epd))) {
                end_point = 1;
                break;
            }
            usleep(FRAME_PACE_US);
        }
        if (end_point) {
            (*env)->CallVoidMethod(env, self, m_on_end_point);
            settle(env);
        }
        (*env)->CallIntMethod(env, self, m_stop_audio);
        settle(env);
        if (end_point && !failed) {
            jstring heard = (*env)->NewStringUTF(env, text);
            jobjectArray results = (*env)->NewObjectArray(env, 1, g_object_class, heard);
            (*env)->CallVoidMethod(env, self, m_on_result, results);
            settle(env);
            (*env)->DeleteLocalRef(env, results);
            (*env)->DeleteLocalRef(env, heard);
        }
    }

    pthread_mutex_lock(&g_lock);
    s->running = 0;
    pthread_mutex_unlock(&g_lock);

    (*env)->CallVoidMethod(env, self, m_on_inactive);
    settle(env);
    (*env)->DeleteGlobalRef(env, self);
    free(text);
    (*g_vm)->DetachCurrentThread(g_vm);

    pthread_mutex_lock(&g_lock);
    s->threads--;
    pthread_cond_broadcast(&g_changed);
    pthread_mutex_unlock(&g_lock);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_setupJNI(JNIEnv *env, jclass cls,
        jstring clientVersion, jstring deviceModel, jstring osVersion, jstring rootca, jobject context) {
    (*env)->GetJavaVM(env, &g_vm);
    if (!cache_methods(env, cls)) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "speech engine: SpeechRecognizer callbacks not found");
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_initializeJNI(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    if (g_session == NULL) {
        g_session = calloc(1, sizeof(session_t));
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_releaseJNI(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    session_t *s = g_session;
    g_session = NULL;
    if (s != NULL) {
        s->cancelled = 1;
        pthread_cond_broadcast(&g_changed);
        /* the session thread is detached: wait until it has let go of the state */
        while (s->threads > 0) {
            pthread_cond_wait(&g_changed, &g_lock);
        }
        free(s);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_selectEPDTypeInHybridJNI(JNIEnv *env,
        jobject self, jint epdType) {
    jboolean selected = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (g_session != NULL && g_session->running && g_session->epd_type == EPD_HYBRID
            && (epdType == EPD_AUTO || epdType == EPD_MANUAL)) {
        g_session->epd_type = epdType;
        pthread_cond_broadcast(&g_changed);
        selected = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return selected;
}

JNIEXPORT jboolean JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_sendUserEPDJNI(JNIEnv *env, jobject self) {
    jboolean sent = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (g_session != NULL && g_session->running) {
        g_session->user_epd = 1;
        sent = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_stopListeningJNI(JNIEnv *env, jobject self) {
    jboolean stopped = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (g_session != NULL && g_session->running) {
        g_session->cancelled = 1;
        pthread_cond_broadcast(&g_changed);
        stopped = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return stopped;
}

JNIEXPORT jboolean JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_isRunningJNI(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    jboolean running = g_session != NULL && g_session->running;
    pthread_mutex_unlock(&g_lock);
    return running;
}

/* The text the stand-in "hears": System.getProperty("naverspeech.standin.text", ""). */
static char *standin_text(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "naverspeech.standin.text");
    jstring fallback = (*env)->NewStringUTF(env, "");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, key, fallback);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *text = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return text;
}

JNIEXPORT jboolean JNICALL Java_com_naver_speech_clientapi_SpeechRecognizer_startListeningJNI(JNIEnv *env,
        jobject self, jint serviceType, jint languageType, jboolean questionDetection, jint epdType, jstring extraInfo) {
    char *text = standin_text(env);
    jobject recognizer = (*env)->NewGlobalRef(env, self);
    jboolean started = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    session_t *s = g_session;
    if (s != NULL && !s->running) {
        s->recognizer = recognizer;
        s->text = text;
        s->cancelled = 0;
        s->user_epd = 0;
        s->epd_type = epdType;
        s->running = 1;
        pthread_t thread;
        pthread_attr_t attr;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&thread, &attr, session_main, s) == 0) {
            s->threads++;
            started = JNI_TRUE;
        } else {
            s->running = 0;
        }
        pthread_attr_destroy(&attr);
    }
    pthread_mutex_unlock(&g_lock);
    if (!started) {
        (*env)->DeleteGlobalRef(env, recognizer);
        free(text);
    }
    return started;
}
